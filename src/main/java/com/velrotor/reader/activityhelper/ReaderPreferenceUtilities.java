/*
 * Reads and writes reader settings in the private "reader_preferences" file, the same file
 * StructureEditionActivity writes the customer prefix into.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the reader, kept in "reader_preferences".
 */
public final class ReaderPreferenceUtilities {

    private ReaderPreferenceUtilities() {}

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setPreferenceValue(Context context, String key, boolean value) {
        // commit writes to disk before returning, so the next read sees the value.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static String getPreferencesString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
