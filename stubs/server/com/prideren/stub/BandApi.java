/*
 * Part of the backend stand-in (see StubServer): the band area's endpoints. GPRS watches bound to
 * an account (table "devicebinds": userid, deviceid), heart-rate uploads ("heartrates"), the
 * band's sleep days ("sleepdatas": one row per element of the upload's sleepdatas, plus userid)
 * and day totals ("rundatas": UserTime, Steps, Calories, Distance, RunTime, GoalSteps, FinishRate,
 * plus userid; a day sent again replaces its row).
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BandApi {
    private static final String[] RUN_FIELDS = {"UserTime", "Steps", "Calories", "Distance", "RunTime", "GoalSteps",
            "FinishRate"};

    static void register(final StubServer server) {
        final Store store = server.store;
        server.on("other/GetDeviceBindList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                return StubServer.replyList(1, "查询成功", store.find("devicebinds", "userid", r.get("userid")));
            }
        });
        server.on("other/DeviceBind.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                String deviceid = r.get("deviceid") == null ? "" : r.get("deviceid").trim();
                if (deviceid.isEmpty()) {
                    return StubServer.reply(0, "设备号不能为空");
                }
                synchronized (store) {
                    JSONObject bound = store.findOne("devicebinds", "deviceid", deviceid);
                    if ("1".equals(r.get("flag"))) {
                        if (bound != null) {
                            return StubServer.reply(0, bound.getString("userid").equals(r.get("userid"))
                                    ? "该设备已绑定" : "该设备已被其他用户绑定");
                        }
                        JSONObject row = new JSONObject(true);
                        row.put("deviceid", deviceid);
                        row.put("userid", r.getInt("userid"));
                        store.insert("devicebinds", row);
                        return StubServer.reply(1, "绑定成功");
                    } else if ("0".equals(r.get("flag"))) {
                        if (bound == null || !bound.getString("userid").equals(r.get("userid"))) {
                            return StubServer.reply(0, "您没有绑定该设备");
                        }
                        store.table("devicebinds").remove(bound);
                        return StubServer.reply(1, "解除绑定成功");
                    }
                }
                return StubServer.reply(0, "参数错误");
            }
        });
        server.on("Health/UploadHeartRate.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                // readings joined by '|', e.g. 72|75|80
                String readings = r.get("heartrate") == null ? "" : r.get("heartrate");
                int sum = 0;
                int count = 0;
                for (String reading : readings.split("\\|")) {
                    if (!reading.trim().matches("\\d+")) {
                        return StubServer.reply(0, "心率数据不正确");
                    }
                    sum += Integer.parseInt(reading.trim());
                    count++;
                }
                String avg = new BigDecimal(sum).divide(new BigDecimal(count), 0, RoundingMode.HALF_UP).toString();
                JSONObject row = new JSONObject(true);
                row.put("userid", r.getInt("userid"));
                row.put("heartrate", readings);
                row.put("starttime", r.get("starttime"));
                row.put("avgvalues", avg);
                store.insert("heartrates", row);
                JSONObject data = new JSONObject(true);
                data.put("avgvalues", avg);
                return StubServer.reply(1, "上传成功", data);
            }
        });
        server.on("UpLoadSleepList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                JSONArray days = array(r.get("sleepdatas"));
                if (days == null || days.isEmpty()) {
                    return StubServer.reply(0, "没有睡眠数据");
                }
                for (Object day : days) {
                    JSONObject row = new JSONObject(true);
                    row.put("userid", r.getInt("userid"));
                    if (day instanceof JSONObject) {
                        row.putAll((JSONObject) day);
                    } else {
                        row.put("data", day);
                    }
                    store.insert("sleepdatas", row);
                }
                return StubServer.reply(1, "上传成功");
            }
        });
        server.on("UpLoadRunList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                JSONArray runs = array(r.get("rundatas"));
                if (runs == null) {
                    // UploadSportData: one day as form fields named like the JSON ones, in lower case
                    JSONObject run = new JSONObject(true);
                    for (String field : RUN_FIELDS) {
                        run.put(field, r.get(field));
                    }
                    runs = new JSONArray();
                    runs.add(run);
                }
                if (runs.isEmpty()) {
                    return StubServer.reply(0, "没有运动数据");
                }
                for (Object item : runs) {
                    JSONObject run = (JSONObject) item;
                    if (run.getString("UserTime") == null || run.getString("UserTime").isEmpty()) {
                        return StubServer.reply(0, "日期不能为空");
                    }
                }
                synchronized (store) {
                    for (Object item : runs) {
                        JSONObject sent = (JSONObject) item;
                        JSONObject row = new JSONObject(true);
                        row.put("userid", r.getInt("userid"));
                        for (String field : RUN_FIELDS) {
                            row.put(field, sent.getString(field));
                        }
                        row.put("uploadtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        for (JSONObject old : store.find("rundatas", "userid", r.get("userid"))) {
                            if (old.getString("UserTime").equals(row.getString("UserTime"))) {
                                store.table("rundatas").remove(old);
                            }
                        }
                        store.insert("rundatas", row);
                    }
                }
                return StubServer.reply(1, "上传成功");
            }
        });
    }

    /** A JSON array sent as an array or as its text; null when absent or not an array. */
    private static JSONArray array(String value) {
        if (value == null || !value.trim().startsWith("[")) {
            return null;
        }
        return JSON.parseArray(value);
    }
}
