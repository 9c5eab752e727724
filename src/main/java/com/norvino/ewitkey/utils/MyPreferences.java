/*
 * Wraps one private SharedPreferences file that holds the app's settings: the privacy agreement
 * flag, plain int and string values under keys the caller picks, and the splash picture URL under
 * a fixed key. Each getInstance call builds a new wrapper over the same file. Every write goes
 * through apply, so it is written to disk later but later reads in the same process see it at
 * once.
 */
package com.norvino.ewitkey.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings: the privacy choice, the last run's version code, the splash picture, the user. */
public class MyPreferences {

    private static final String NAME = "ewitkey";
    private static final String KEY_AGREE_PRIVACY = "agreePrivacyAgreement";
    private static final String KEY_SPLASH_FIRST = "splashFirst";

    private final SharedPreferences prefs;

    private MyPreferences(Context context) {
        // Taking the application context means the wrapper never holds on to an Activity that was
        // passed in.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The system caches the preferences file itself, so a light wrapper is made each time. */
    public static MyPreferences getInstance(Context context) {
        return new MyPreferences(context);
    }

    public boolean hasAgreePrivacyAgreement() {
        return prefs.getBoolean(KEY_AGREE_PRIVACY, false);
    }

    public void setAgreePrivacyAgreement(boolean agree) {
        prefs.edit().putBoolean(KEY_AGREE_PRIVACY, agree).apply();
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a versionCode that was never stored is 0.
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as null, which callers can test to see whether a value was ever
        // stored.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setKeySplashFirst(String url) {
        // The value is stored under the key "splashFirst", so getString("splashFirst") reads it
        // back.
        putString(KEY_SPLASH_FIRST, url);
    }
}
