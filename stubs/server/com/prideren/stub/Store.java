/*
 * Part of the backend stand-in (see StubServer): the records it keeps in memory, shared by every
 * host. Tables hold rows as JSON objects; nothing is put here but by the app's requests, or by a
 * test or run that adds what no screen of the app creates.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** The rows of a table, made empty on first use. */
    public synchronized List<JSONObject> table(String name) {
        if (!tables.containsKey(name)) {
            tables.put(name, new ArrayList<JSONObject>());
        }
        return tables.get(name);
    }

    /** Adds a row with a fresh integer "id" (and any id field named), and returns it. */
    public synchronized JSONObject insert(String table, JSONObject row, String... idFields) {
        int id = nextId++;
        row.put("id", id);
        for (String field : idFields) {
            row.put(field, id);
        }
        table(table).add(row);
        return row;
    }

    /** The rows whose field equals the value, compared as text. */
    public synchronized List<JSONObject> find(String table, String field, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (value != null && String.valueOf(value).equals(row.getString(field))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public synchronized JSONObject findOne(String table, String field, Object value) {
        List<JSONObject> rows = find(table, field, value);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** Makes a new SMS code for a phone number. */
    public synchronized String newCode(String phone) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        return code;
    }

    /** The last code sent to a phone, as its user reads the SMS. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }
}
