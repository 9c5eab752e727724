/*
 * Decides from system properties and the manufacturer name which vendor push service the device
 * can use. Only the HMS branch is acted on: getToken hands the activity to PushHW to fetch a
 * token.
 */
package com.norvino.ewitkey.push;

import android.os.Build;
import android.util.Log;

import com.norvino.ewitkey.MainActivity;

import java.lang.reflect.Method;

public class Push {
    // EMUI API 等级大于 0 时可用华为推送
    public static Boolean canHuaWeiPush() {
        try {
            // Reads a hidden system property through reflection. A missing or non-numeric value
            // makes parseInt or the reflection throw, and the method then returns false.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = SystemProperties.getDeclaredMethod("get", String.class);
            String hwEmui_api = (String) getMethod.invoke(SystemProperties, "ro.build.hw_emui_api_level");
            if (Integer.parseInt(hwEmui_api) > 0)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean canXMPush() {
        String BRAND = Build.MANUFACTURER;
        Log.i("Push", "==========" + BRAND);
        // Compares Build.MANUFACTURER against a fixed brand name, ignoring case.
        if ("xiaomi".equalsIgnoreCase(BRAND)) {
            return true;
        }
        return false;
    }

    public static void getToken(MainActivity activity) {
        // canXMPush is not consulted here, so on devices without the HMS property nothing happens.
        if (canHuaWeiPush()) {
            PushHW p = new PushHW();
            p.getToken(activity);
        }
    }

}
