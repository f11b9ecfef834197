/*
 * Part of the backend stand-in (see StubServer): the track area's endpoints. A run is uploaded to
 * one host (api.interface.example) and listed from another (api.fitness.example); both read the
 * one store's table "runtrails", whose rows carry an integer "id".
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TrackApi {
    private static final String[] RUN_FIELDS = {"userid", "starttime", "endtime", "distance", "usetime",
            "averagespeed", "calorie", "lbs", "flag"};

    static void register(final StubServer server) {
        final Store store = server.store;
        server.on("Run/RunTrailAdd.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                JSONObject run = new JSONObject(true);
                for (String field : RUN_FIELDS) {
                    run.put(field, r.get(field));
                }
                run.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                store.insert("runtrails", run);
                return StubServer.reply(1, "上传成功");
            }
        });
        server.on("Run/RunTrailList.aspx", new StubServer.Handler() {
            public String handle(StubServer.Request r) {
                if (store.findOne("users", "userid", r.get("userid")) == null) {
                    return StubServer.reply(0, "用户不存在");
                }
                // newest first, from startindex, at most count rows
                List<JSONObject> runs = new ArrayList<>(store.find("runtrails", "userid", r.get("userid")));
                Collections.reverse(runs);
                int from = Math.min(Math.max(r.getInt("startindex"), 0), runs.size());
                int to = Math.min(from + Math.max(r.getInt("count"), 0), runs.size());
                return StubServer.replyList(1, "查询成功", runs.subList(from, to));
            }
        });
    }
}
