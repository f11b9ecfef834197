/*
 * Part of the backend stand-in (see StubServer): the social area's endpoints. Company activities
 * (table "communities") and personal posts ("dynamics") are made by the app's publish screens;
 * friends ("friends": userid, frienduserid), messages ("messages": userid, titles, contents,
 * linkurl, createtime, status) and doctors ("doctors": the fields of entity/Doctor) are put in by
 * the test or run that needs them. Doctor comments ("doctor_comments") come from the app.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SocialApi {
    /** The page that shows one company activity. */
    static final String ACTIVITY_PAGE = "http://api.interface.html.fitclub.example/Activity/ActivityDetail.aspx?activityid=";

    static void register(final StubServer server) {
        final Store store = server.store;

        server.on("activity/ActivityCompanyAdd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("userid"));
                if (user == null) {
                    return StubServer.reply(0, "请先登录");
                }
                if (isEmpty(r.get("titles"))) {
                    return StubServer.reply(0, "请输入活动标题");
                }
                if (isEmpty(r.get("activitytemplateid"))) {
                    return StubServer.reply(0, "请选择活动模板");
                }
                JSONObject activity = new JSONObject(true);
                for (String field : new String[]{"userid", "titles", "subtitles", "contents", "address", "companyname",
                        "activitypwd", "activitytemplateid"}) {
                    activity.put(field, r.get(field));
                }
                activity.put("starttime", r.get("startTime"));
                activity.put("endtime", r.get("endtime"));
                JSONArray pictures = new JSONArray();
                for (byte[] picture : r.files("FileData")) {
                    pictures.add(server.keepFile(picture, ".jpg"));
                }
                activity.put("pictures", pictures);
                activity.put("imgurl", pictures.isEmpty() ? "" : pictures.getString(0));
                activity.put("membercount", "0");
                activity = store.insert("communities", activity, "activitycompanyid");
                activity.put("linkurl", ACTIVITY_PAGE + activity.getIntValue("activitycompanyid"));
                if (r.getInt("flag") == 1) {
                    JSONObject group = new JSONObject(true);
                    group.put("chatroomid", "g" + activity.getIntValue("activitycompanyid"));
                    group.put("titles", isEmpty(r.get("groupnamelist")) ? r.get("titles") : r.get("groupnamelist"));
                    group.put("imgurl", activity.getString("imgurl"));
                    store.table("groups").add(group);
                    activity.put("chatroomid", group.getString("chatroomid"));
                }
                return StubServer.reply(1, "提交成功");
            }
        });
        server.on("Activity/ActivityCompanyList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<JSONObject> all = newestFirst(store.table("communities"));
                List<JSONObject> page = new ArrayList<>();
                for (JSONObject row : page(all, r.getInt("startIndex"), r.getInt("count"))) {
                    JSONObject item = new JSONObject(true);
                    for (String field : new String[]{"activitycompanyid", "titles", "subtitles", "imgurl", "linkurl",
                            "starttime", "endtime", "signstarttime", "signendtime", "membercount", "chatroomid"}) {
                        item.put(field, row.get(field));
                    }
                    item.put("activitystatus", status(row.getString("starttime"), row.getString("endtime")));
                    page.add(item);
                }
                return StubServer.replyList(1, "", page);
            }
        });
        server.on("Dynamic/addDynamic.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("Userid"));
                if (user == null) {
                    return StubServer.reply(0, "请先登录");
                }
                if (isEmpty(r.get("Contents"))) {
                    return StubServer.reply(0, "请输入动态内容");
                }
                JSONObject dynamic = new JSONObject(true);
                dynamic.put("userid", user.getIntValue("userid"));
                dynamic.put("contents", r.get("Contents"));
                dynamic.put("tags", r.get("Tags"));
                dynamic.put("address", r.get("Address"));
                JSONArray pictures = new JSONArray();
                for (byte[] picture : r.files("FileData")) {
                    pictures.add(server.keepFile(picture, ".jpg"));
                }
                dynamic.put("pictures", pictures);
                dynamic.put("createtime", now());
                store.insert("dynamics", dynamic);
                return StubServer.reply(1, "发布成功");
            }
        });
        server.on("Friends/GetFriendsList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<JSONObject> friends = new ArrayList<>();
                for (JSONObject link : store.find("friends", "userid", r.get("Userid"))) {
                    JSONObject user = store.findOne("users", "userid", link.get("frienduserid"));
                    if (user != null) {
                        friends.add(friend(user));
                    }
                }
                return StubServer.replyList(1, "", friends);
            }
        });
        server.on("Friends/GetSearchFriendsList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                String phone = r.get("Phone");
                if (isEmpty(phone)) {
                    return StubServer.reply(0, "请输入手机号");
                }
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject user : store.table("users")) {
                    String loginid = user.getString("loginid");
                    if (loginid != null && loginid.contains(phone.trim()) && !user.getString("userid").equals(r.get("userid"))) {
                        found.add(friend(user));
                    }
                }
                return found.isEmpty() ? StubServer.reply(0, "没有找到该用户") : StubServer.replyList(1, "", found);
            }
        });
        server.on("User/UserMsgList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<JSONObject> messages = newestFirst(store.find("messages", "userid", r.get("Userid")));
                return StubServer.replyList(1, "", page(messages, r.getInt("startIndex"), r.getInt("count")));
            }
        });
        server.on("Doctor/DoctorDetail.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject doctor = store.findOne("doctors", "doctorid", r.get("doctorid"));
                return doctor == null ? StubServer.reply(0, "医生不存在") : StubServer.reply(1, "", doctor);
            }
        });
        server.on("Doctor/DoctorCommentList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                List<JSONObject> comments = newestFirst(store.find("doctor_comments", "doctorid", r.get("doctorid")));
                return StubServer.replyList(1, "", page(comments, r.getInt("startIndex"), r.getInt("count")));
            }
        });
        server.on("Doctor/DoctorComment.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject user = store.findOne("users", "userid", r.get("Userid"));
                if (user == null) {
                    return StubServer.reply(0, "请先登录");
                }
                if (store.findOne("doctors", "doctorid", r.get("DoctorId")) == null) {
                    return StubServer.reply(0, "医生不存在");
                }
                int flag = r.getInt("Flag");
                if (flag < 1 || flag > 3) {
                    return StubServer.reply(0, "请选择评价等级");
                }
                if (isEmpty(r.get("Contents"))) {
                    return StubServer.reply(0, "请输入评价内容");
                }
                JSONObject comment = new JSONObject(true);
                comment.put("userid", user.getIntValue("userid"));
                comment.put("nickname", user.getString("nickname"));
                comment.put("doctorid", r.get("DoctorId"));
                comment.put("contents", r.get("Contents"));
                comment.put("createtime", now());
                comment.put("status", flag);
                comment.put("remark", "");
                comment.put("photo", user.getString("photo") == null ? "" : user.getString("photo"));
                store.insert("doctor_comments", comment);
                return StubServer.reply(1, "评价成功");
            }
        });
    }

    /** A user as a row of the friend lists. */
    private static JSONObject friend(JSONObject user) {
        JSONObject friend = new JSONObject(true);
        friend.put("photo", user.getString("photo") == null ? "" : user.getString("photo"));
        friend.put("frienduserid", user.getString("userid"));
        friend.put("nickname", user.getString("nickname"));
        friend.put("chatid", user.getString("chatid"));
        friend.put("sex", user.getString("sex"));
        return friend;
    }

    /** 0 before the start (sign-up), 1 while it runs, 2 after the end; times the stand-in can't read count as not reached. */
    static int status(String start, String end) {
        Date now = new Date();
        Date endDate = parse(end);
        if (endDate != null && now.after(endDate)) {
            return 2;
        }
        Date startDate = parse(start);
        return startDate != null && !now.before(startDate) ? 1 : 0;
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(time.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> sorted = new ArrayList<>(rows);
        Collections.reverse(sorted);
        return sorted;
    }

    private static List<JSONObject> page(List<JSONObject> rows, int startIndex, int count) {
        int from = Math.min(Math.max(startIndex, 0), rows.size());
        int to = count <= 0 ? rows.size() : Math.min(from + count, rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
