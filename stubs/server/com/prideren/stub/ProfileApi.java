/*
 * Part of the backend stand-in (see StubServer): the profile area's endpoints. The unread count
 * reads the messages that the social area serves for User/UserMsgList.aspx (table "messages",
 * status 0 = unread), which a test puts in the store. The head image upload (user/UpLoadPhoto.aspx)
 * is AccountApi's.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileApi {
    static void register(final StubServer server) {
        final Store store = server.store;
        // Global.GET_MSG_COUNT: the user's unread messages.
        server.on("User/GetMsgCount.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                int unread = 0;
                for (JSONObject message : store.find("messages", "userid", r.get("userid"))) {
                    if (message.getIntValue("status") == 0) {
                        unread++;
                    }
                }
                JSONObject num = new JSONObject(true);
                num.put("isexist", unread > 0 ? "1" : "0");
                num.put("msgcount", String.valueOf(unread));
                return StubServer.reply(1, "", num);
            }
        });
        // EditPersonalInfo: the fields of the personal information screen.
        server.on("user/EditUserInfo.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("userid"));
                if (user == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                int sex;
                int goalstep;
                double weight;
                try {
                    sex = r.getInt("sex");
                    goalstep = r.getInt("goalstep");
                    weight = Double.parseDouble(r.get("weight"));
                } catch (RuntimeException e) {
                    return StubServer.reply(0, "资料格式不正确");
                }
                for (String field : new String[]{"nickname", "truename", "cardid", "height", "email", "phone", "birthday"}) {
                    if (r.get(field) != null) {
                        user.put(field, r.get(field));
                    }
                }
                user.put("sex", sex);
                user.put("goalstep", goalstep);
                user.put("weight", weight);
                return StubServer.reply(1, "修改成功", AccountApi.publicUser(user));
            }
        });
        // SubmitCase: case pictures (FileData) of a user, kept and served back.
        server.on("Health/UpLoadDisease.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<byte[]> files = r.files("FileData");
                if (store.findOne("users", "userid", r.get("userid")) == null || files.isEmpty()) {
                    return StubServer.reply(0, "上传失败");
                }
                for (byte[] file : files) {
                    JSONObject row = new JSONObject(true);
                    row.put("userid", r.get("userid"));
                    row.put("imgurl", server.keepFile(file, ".jpg"));
                    store.insert("cases", row);
                }
                return StubServer.reply(1, "提交成功");
            }
        });
        // SubmitCasePresenter: the user's case pictures, newest first, count of them from the
        // startIndex-th (as the other lists page).
        server.on("health/UpLoadDiseaseList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<JSONObject> rows = store.find("cases", "userid", r.get("userid"));
                int count = r.getInt("count");
                int from = Math.max(r.getInt("startIndex"), 0);
                List<JSONObject> page = new ArrayList<>();
                for (int i = rows.size() - 1 - from; i >= 0 && page.size() < count; i--) {
                    JSONObject item = new JSONObject(true);
                    item.put("imgurl", rows.get(i).getString("imgurl"));
                    page.add(item);
                }
                return StubServer.replyList(1, "", page);
            }
        });
    }
}
