/*
 * Stores and reads simple values in one private preferences file. The typed SharedPreferences call
 * is picked from the runtime type of the value on write, and of the default on read. A value must
 * therefore be read back with a default of the type it was written as.
 */
package com.prideren.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地参数存储，所有参数存于同一个SharedPreferences文件
 */
public class SPUtil {
    private static final String FILE_NAME = "prideren";

    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Integer) {
            // Integer, Boolean, Float and Long keep their types. Anything else, including null and
            // Double, is stored through String.valueOf, so null becomes the text "null".
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        // commit writes synchronously, so a getParam right after this sees the value; the calling
        // thread waits for the disk write.
        editor.commit();
    }

    /**
     * 读取参数，返回值的类型与默认值相同
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A String or null default ends up here. A default of any other type, such as Double,
        // fails this cast with ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }

    public static void setObjectParam(Context context, String key, Object object) {
        // Does the same as setParam; there is no separate encoding for objects.
        setParam(context, key, object);
    }
}
