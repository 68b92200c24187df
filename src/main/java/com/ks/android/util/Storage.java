/*
 * Keeps values in one private preferences file. init must run before save, get or remove, as prefs
 * is set only there.
 */
package com.ks.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values kept across restarts, in shared preferences. A value is a String, a JSONObject or a
 * JSONArray, and get gives back the type that was saved: the first character of the stored text
 * tells which.
 */
public class Storage {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("ks_storage", Context.MODE_PRIVATE);
    }

    public static void save(String key, Object value) {
        // Prefixes one type letter: "hi" is stored as "shi" and an empty JSONObject as "o{}". The
        // Integer 5 is stored as "s5", which get returns as the String "5".
        String type = value instanceof JSONObject ? "o" : value instanceof JSONArray ? "a" : "s";
        // commit writes synchronously, so a get right after it sees the new value.
        prefs.edit().putString(key, type + value).commit();
    }

    public static Object get(String key) {
        String value = prefs.getString(key, null);
        // Every value save writes has at least its type letter, so charAt(0) below has a character
        // to read.
        if (value == null) return null;
        try {
            switch (value.charAt(0)) {
                case 'o':
                    return new JSONObject(value.substring(1));
                case 'a':
                    return new JSONArray(value.substring(1));
                default:
                    return value.substring(1);
            }
        } catch (JSONException e) {
            // Stored JSON that doesn't parse surfaces as an unchecked exception naming the key.
            throw new IllegalStateException("Storage " + key, e);
        }
    }

    public static void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
