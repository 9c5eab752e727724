// Stand-in for Huawei analytics (not served by a registry): logging switch only.
package com.huawei.hms.analytics;

public class HiAnalyticsTools {
    public static boolean logEnabled;

    /**
     * Only sets the flag; nothing logs.
     */
    public static void enableLog() {
        logEnabled = true;
    }
}
