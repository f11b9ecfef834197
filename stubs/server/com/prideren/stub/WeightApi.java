/*
 * Part of the backend stand-in (see StubServer): the weight area's endpoints. An account's scale
 * users (table "weightusers": weightuserid, userid = the account, truename, sex "1"/"2", birthday,
 * bodyheight, goalweight, createtime) and their records (table "weights": the figures the app
 * uploads, bmi from its BMI, createtime, and the texts made from the figures). WeightList is
 * served on both hosts the app uses, newest record first.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WeightApi {
    private static final String[] FIGURES = {"height", "weight", "muscle", "fat", "visceralfat", "basalmetabolism",
            "water", "protein", "bone", "bodyage", "flag"};

    static void register(final StubServer server) {
        final Store store = server.store;
        server.on("Health/WeightUserList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                List<JSONObject> users = store.find("weightusers", "userid", r.get("userid"));
                return StubServer.replyList(1, "查询成功", page(users, r.getInt("startIndex"), r.getInt("count")));
            }
        });
        server.on("Health/WeightUserAdd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                for (String field : new String[]{"truename", "bodyheight", "sex", "birthday", "goalweight"}) {
                    if (r.get(field) == null || r.get(field).trim().isEmpty()) {
                        return StubServer.reply(0, "请填写完整");
                    }
                }
                if (!r.get("sex").equals("1") && !r.get("sex").equals("2")) {
                    return StubServer.reply(0, "性别不正确");
                }
                if (!r.get("birthday").matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return StubServer.reply(0, "出生日期不正确");
                }
                JSONObject user = new JSONObject(true);
                user.put("userid", r.getInt("userid"));
                user.put("truename", r.get("truename"));
                user.put("sex", r.get("sex"));
                user.put("birthday", r.get("birthday"));
                user.put("bodyheight", r.get("bodyheight"));
                user.put("goalweight", r.get("goalweight"));
                user.put("createtime", now());
                return StubServer.reply(1, "添加成功", store.insert("weightusers", user, "weightuserid"));
            }
        });
        server.on("Health/WeightList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject owner = store.findOne("weightusers", "weightuserid", r.get("weightuserid"));
                if (owner == null || !owner.getString("userid").equals(r.get("userid"))) {
                    return StubServer.reply(0, "用户不存在");
                }
                List<JSONObject> records = new ArrayList<>(store.find("weights", "weightuserid", r.get("weightuserid")));
                Collections.reverse(records);
                if (records.isEmpty()) {
                    return StubServer.reply(1, "暂无测量数据");
                }
                return StubServer.replyList(1, "查询成功", page(records, r.getInt("startindex"), r.getInt("count")));
            }
        });
        server.on("Health/WeightAdd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                JSONObject owner = store.findOne("weightusers", "weightuserid", r.get("weightuserid"));
                if (owner == null || !owner.getString("userid").equals(r.get("userid"))) {
                    return StubServer.reply(0, "用户不存在");
                }
                double bmi;
                try {
                    Double.parseDouble(r.get("weight"));
                    bmi = Double.parseDouble(r.get("BMI"));
                } catch (Exception e) {
                    return StubServer.reply(0, "体重数据不正确");
                }
                JSONObject record = new JSONObject(true);
                record.put("weightuserid", r.get("weightuserid"));
                record.put("userid", r.get("userid"));
                for (String field : FIGURES) {
                    record.put(field, r.get(field) == null ? "0" : r.get(field));
                }
                record.put("bmi", r.get("BMI"));
                record.put("createtime", now());
                describe(record, bmi);
                store.insert("weights", record);
                return StubServer.reply(1, "上传成功", record);
            }
        });
    }

    /** The texts the server makes from a record's figures (BMI bands as the app draws them). */
    private static void describe(JSONObject record, double bmi) {
        String band;
        String advice;
        if (bmi < 18.5) {
            band = "偏瘦";
            advice = "体重偏低，建议适当增加营养";
        } else if (bmi < 24) {
            band = "标准";
            advice = "体重标准，请继续保持";
        } else if (bmi < 28) {
            band = "偏胖";
            advice = "体重偏高，建议控制饮食、多运动";
        } else {
            band = "肥胖";
            advice = "已属肥胖，建议尽快减重并咨询医生";
        }
        int visceral = (int) number(record.getString("visceralfat"));
        String visceralText = visceral <= 0 ? "暂无" : visceral <= 9 ? "正常" : visceral <= 14 ? "偏高" : "过高";
        int score = (int) Math.max(50, Math.round(100 - Math.abs(bmi - 22) * 5 - (visceral > 9 ? 5 : 0)));
        record.put("balancetext", band);
        record.put("doctortext", advice);
        record.put("visceralfattext", visceralText);
        record.put("score", String.valueOf(score));
        record.put("scoretext", score >= 90 ? "身体状况很好" : score >= 75 ? "身体状况良好" : "身体状况一般");
        record.put("testtext", "体重" + record.getString("weight") + "kg，BMI " + record.getString("bmi") + "，" + band);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<JSONObject> page(List<JSONObject> rows, int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = count <= 0 ? rows.size() : Math.min(rows.size(), from + count);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
