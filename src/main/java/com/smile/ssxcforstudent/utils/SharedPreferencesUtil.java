/*
 * Wraps the private "ssxc" preferences file. Each getInstance call builds a new wrapper over the
 * same file. The save methods write one key each and commit, and getBoolean reads with a default
 * chosen by the caller.
 */
package com.smile.ssxcforstudent.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置的存取
 */
public class SharedPreferencesUtil {

    private final SharedPreferences mPreferences;

    private SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences("ssxc", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context) {
        return new SharedPreferencesUtil(context);
    }

    public void save(String key, boolean value) {
        // commit() writes before it returns, so a value saved just before another activity starts
        // is already readable there.
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void saveString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }
}
