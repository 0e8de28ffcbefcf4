/*
 * Reads and writes single values in the private preferences file named by PREFS_NAME, opened
 * through the given context on each call. Writes use apply, so the in-memory values change at once
 * and reach disk in the background. A read right after a put already sees the new value.
 */
package com.qualazo.Bobantang.Base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper around one SharedPreferences file. Missing keys read as -1, false and "".
 */
public class S {
    private static final String PREFS_NAME = "bbt";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key by this method.
        return prefs(context).getInt(key, -1);
    }

    public static boolean getBool(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key, the remember flags and saved accounts included.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
