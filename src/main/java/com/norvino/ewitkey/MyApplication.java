/*
 * Holds app-wide state that outlives single screens: a lazily made Weibo API object and a slot for
 * a third-party auth code. Xiaomi push is registered only when initXMPush is called, since no
 * onCreate does it at startup.
 */
package com.norvino.ewitkey;

import android.app.Application;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MyApplication extends Application {

    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIBO_REDIRECT_URL = "https://www.sample-site.example/";
    private static final String WEIBO_SCOPE = "";
    private static final String XM_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String XM_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    /** Auth code of the last third-party sign-in, read once by the web page. */
    public String tempAuthCode = "";

    private IWBAPI weiboApi;

    /** The Weibo API, made and registered once. */
    public IWBAPI getWeiboSdkObject() {
        // Created on the first call and kept for the life of the process, so registerApp runs only
        // once per process.
        if (weiboApi == null) {
            AuthInfo authInfo = new AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
            weiboApi = WBAPIFactory.createWBAPI(this);
            weiboApi.registerApp(this, authInfo);
        }
        return weiboApi;
    }

    public void initXMPush() {
        // Registers with the push service on every call, using the fixed app id and key.
        MiPushClient.registerPush(this, XM_APP_ID, XM_APP_KEY);
    }
}
