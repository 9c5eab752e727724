// Stand-in for Huawei analytics (not served by a registry): keeps the user profile it is given.
package com.huawei.hms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HiAnalytics {
    private static HiAnalytics instance;
    public final Map<String, String> userProfile = new HashMap<>();

    public static synchronized HiAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new HiAnalytics();
        }
        return instance;
    }

    /**
     * Only keeps the value in the map; nothing is reported.
     */
    public void setUserProfile(String name, String value) {
        userProfile.put(name, value);
    }
}
