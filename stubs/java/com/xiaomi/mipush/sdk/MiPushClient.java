// Stand-in for the Xiaomi push client (not served by a registry): registration records the app
// id and key it was given, with a registration id kept per install.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
    public static String registeredAppId;

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE);
        if (prefs.getString("regId", null) == null) {
            // Makes the registration id locally, once; the real client gets it from Xiaomi's push
            // servers.
            prefs.edit().putString("regId", UUID.randomUUID().toString()).putString("appKey", appKey).apply();
        }
        registeredAppId = appId;
    }

}
