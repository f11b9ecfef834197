/*
 * Part of the backend stand-in (see StubServer): accounts, sign-in, codes, passwords, head images,
 * chat look-ups, and WeChat's sign-in service (api.weixin.qq.com), whose users a test registers
 * with weixinUser.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public class AccountApi {
    private static final String[] USER_FIELDS = {"userid", "loginid", "nickname", "truename", "phone", "sex", "photo",
            "birthday", "goalstep", "chatid", "openid", "tokenid", "channelid", "apptype", "devicename", "version",
            "signcode", "height", "weight", "email", "cardid", "sickness"};

    static void register(final StubServer server) {
        final Store store = server.store;
        server.on("user/Login.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user;
                if ("1".equals(r.get("isweixin"))) {
                    user = store.findOne("users", "openid", r.get("openid"));
                    if (user == null) {
                        user = newUser(store, "", "");
                        user.put("openid", r.get("openid"));
                        user.put("nickname", r.get("nickname"));
                        user.put("sex", r.getInt("sex"));
                        user.put("photo", r.get("headimgurl"));
                    }
                } else {
                    user = store.findOne("users", "loginid", r.get("loginid"));
                    if (user == null || !user.getString("pwd").equalsIgnoreCase(r.get("pwd"))) {
                        return StubServer.reply(0, "用户名或密码错误");
                    }
                }
                user.put("channelid", r.get("channelid"));
                user.put("devicename", r.get("devicename"));
                user.put("version", r.get("version"));
                return StubServer.reply(1, "登录成功", publicUser(user));
            }
        });
        server.on("User/GetVerifyCode.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                String phone = r.get("phone");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return StubServer.reply(0, "手机号码不正确");
                }
                store.newCode(phone);
                return StubServer.reply(1, "验证码已发送");
            }
        });
        server.on("user/Registr.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                String phone = r.get("loginid");
                if (!codeMatches(store, phone, r.get("code"))) {
                    return StubServer.reply(0, "验证码错误");
                }
                if (store.findOne("users", "loginid", phone) != null) {
                    return StubServer.reply(0, "该手机号已注册");
                }
                JSONObject user = newUser(store, phone, r.get("pwd"));
                user.put("devicename", r.get("devicename"));
                user.put("channelid", r.get("channelid"));
                return StubServer.reply(1, "注册成功", publicUser(user));
            }
        });
        server.on("User/FindPwd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                String phone = r.get("phone");
                JSONObject user = store.findOne("users", "loginid", phone);
                if (!codeMatches(store, phone, r.get("code"))) {
                    return StubServer.reply(0, "验证码错误");
                }
                if (user == null) {
                    return StubServer.reply(0, "该手机号未注册");
                }
                user.put("pwd", r.get("pwd"));
                return StubServer.reply(1, "密码已重置");
            }
        });
        server.on("user/UpdatePwd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("userid"));
                if (user == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                user.put("pwd", r.get("newpwd"));
                return StubServer.reply(1, "密码修改成功");
            }
        });
        server.on("Other/Upgrade.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject newest = null;
                for (JSONObject row : store.table("versions")) {
                    if (newest == null || compareVersions(row.getString("version"), newest.getString("version")) > 0) {
                        newest = row;
                    }
                }
                return newest != null && compareVersions(r.get("versionno"), newest.getString("version")) < 0
                        ? StubServer.reply(1, "有新版本", newest)
                        : StubServer.reply(0, "已是最新版本");
            }
        });
        server.on("user/GetUserInfoByChatId.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "chatid", r.get("chatid"));
                if (user == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                JSONObject friend = new JSONObject(true);
                for (String field : new String[]{"userid", "loginid", "nickname", "truename", "chatid"}) {
                    friend.put(field, user.get(field));
                }
                friend.put("photo", user.getString("photo") == null ? "" : user.getString("photo"));
                friend.put("Tokenid", user.get("tokenid"));
                return StubServer.reply(1, "", friend);
            }
        });
        server.on("Activity/GetGroupInfoByGroupId.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject group = store.findOne("groups", "chatroomid", r.get("groupid"));
                return group == null ? StubServer.reply(0, "群组不存在") : StubServer.reply(1, "", group);
            }
        });
        server.on("user/UpLoadPhoto.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("userId"));
                if (user == null || r.files("Filedata").isEmpty()) {
                    return StubServer.reply(0, "上传失败");
                }
                user.put("photo", server.keepFile(r.files("Filedata").get(0), ".jpg"));
                if (r.get("truename") != null) {
                    user.put("truename", r.get("truename"));
                    user.put("nickname", r.get("truename"));
                }
                JSONObject photo = new JSONObject();
                photo.put("photo", user.getString("photo"));
                return StubServer.reply(1, "上传成功", photo);
            }
        });
        // WeChat's real sns/oauth2/access_token also needs appid, secret and grant_type, and its
        // answer also carries expires_in, refresh_token and scope. This stub ignores every
        // parameter but code and returns only access_token and openid. It also accepts the same
        // code again, each time replacing the stored token with a new random one, whereas WeChat
        // lets a code be exchanged only once.
        server.on("sns/oauth2/access_token", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject wx = store.findOne("weixin", "code", r.get("code"));
                JSONObject answer = new JSONObject();
                if (wx == null) {
                    answer.put("errcode", 40029);
                    answer.put("errmsg", "invalid code");
                } else {
                    wx.put("access_token", UUID.randomUUID().toString());
                    answer.put("access_token", wx.getString("access_token"));
                    answer.put("openid", wx.getString("openid"));
                }
                return answer.toJSONString();
            }
        });
        // WeChat's real sns/userinfo also returns fields such as province, city, country,
        // privilege and unionid, and its error answers carry errmsg beside errcode. This stub
        // returns only openid, nickname, sex and headimgurl, and for an unknown token or a
        // mismatched openid it returns errcode 40001 alone.
        server.on("sns/userinfo", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject wx = store.findOne("weixin", "access_token", r.get("access_token"));
                JSONObject answer = new JSONObject();
                if (wx == null || !wx.getString("openid").equals(r.get("openid"))) {
                    answer.put("errcode", 40001);
                    return answer.toJSONString();
                }
                for (String field : new String[]{"openid", "nickname", "sex", "headimgurl"}) {
                    answer.put(field, wx.get(field));
                }
                return answer.toJSONString();
            }
        });
    }

    /** Registers a WeChat user who signs in with the given authorisation code. */
    public static void weixinUser(Store store, String code, String openid, String nickname, int sex, String headimgurl) {
        JSONObject wx = new JSONObject();
        wx.put("code", code);
        wx.put("openid", openid);
        wx.put("nickname", nickname);
        wx.put("sex", sex);
        wx.put("headimgurl", headimgurl);
        store.table("weixin").add(wx);
    }

    /** Compares dotted version numbers part by part: below 0 when a is older than b. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static boolean codeMatches(Store store, String phone, String code) {
        return code != null && phone != null && code.equals(store.code(phone));
    }

    private static JSONObject newUser(Store store, String phone, String pwd) {
        JSONObject user = new JSONObject(true);
        user.put("loginid", phone);
        user.put("phone", phone);
        user.put("pwd", pwd);
        user.put("goalstep", 10000);
        user = store.insert("users", user, "userid");
        user.put("chatid", "1" + user.getIntValue("userid"));
        return user;
    }

    static JSONObject publicUser(JSONObject user) {
        JSONObject out = new JSONObject(true);
        for (String field : USER_FIELDS) {
            out.put(field, user.get(field));
        }
        return out;
    }
}
