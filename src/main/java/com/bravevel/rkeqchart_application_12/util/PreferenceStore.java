/*
 * Reads and writes single preference values of mixed types. The typed SharedPreferences call is
 * chosen from the runtime class of the default or of the value.
 */
package com.bravevel.rkeqchart_application_12.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences file named by the caller. get returns the stored value with
 * the runtime type of its default (Integer, Float, Boolean or String), or the default itself
 * when the key is missing; callers cast the result to that type.
 */
public class PreferenceStore {

    public static Object get(Context context, String file, String key, Object def) {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // The stored entry must have the same type as def, because SharedPreferences throws
        // ClassCastException when a key saved as one type is read as another.
        if (def instanceof Integer) return prefs.getInt(key, (Integer) def);
        if (def instanceof Float) return prefs.getFloat(key, (Float) def);
        if (def instanceof Boolean) return prefs.getBoolean(key, (Boolean) def);
        // Every other def, null included, takes this String branch.
        return prefs.getString(key, (String) def);
    }

    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // following get sees the new value.
        editor.apply();
    }
}
