/*
 * Writes string values into one private shared-preferences store named by NAME. KEY_TOKEN names
 * the entry for a token.
 */
package com.lorvenia.dotgethersport.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small values in the app's shared preferences.
 */
public class PreferenceStore {

    public static final String KEY_TOKEN = "token";

    private static final String NAME = "dotgethersport";

    public static void put(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // apply returns at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
