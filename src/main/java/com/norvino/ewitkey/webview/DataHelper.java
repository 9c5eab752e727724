/*
 * Maps fixed remote script, stylesheet and image URLs of the site to files packaged in the app's
 * assets, so a WebView can serve them locally instead of downloading them. A single shared
 * instance fills the map once at construction; callers first ask hasLocalResource for a URL and
 * then call getReplacedWebResourceResponse, which opens the asset and chooses a MIME type. Lookups
 * are exact string matches, so the request URL must equal a key character for character, query
 * string included.
 */
package com.norvino.ewitkey.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DataHelper {

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance, map
     * included, to other threads.
     */
    private static volatile DataHelper instance;
    private String host = "https://www.app-site.example/";
    /**
     * Remote URL to asset path; written only during construction and read afterwards.
     */
    private Map<String, String> mMap = new HashMap<>();

    public DataHelper() {
        initData();
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists, and the second check
     * inside the lock keeps two racing threads from both constructing one.
     */
    public static DataHelper getInstance() {
        if (instance == null) {
            synchronized (DataHelper.class) {
                if (instance == null) {
                    instance = new DataHelper();
                }
            }
        }
        return instance;
    }

    // 远程资源地址 -> assets 中的本地文件
    private void initData() {

        mMap.put(host+"public/static/index/haval/shop/jquery-1.8.3.min.js", "js/jquery-1.8.3.min.js");

        mMap.put(host+"public/ewitkey/jsbridge-mini.js", "js/jsbridge-mini.js");
        mMap.put(host+"public/static/js/moment.min.js", "js/moment.min.js");
        // The key keeps its query suffix, so only a request for exactly this URL with ?d is served
        // from assets; the same holds for the ?f and ?v=3.1.1 entries below.
        mMap.put(host+"public/static/libs/viewer/viewer-jquery.min.js?d", "js/viewer-jquery.min.js");

        mMap.put(host+"public/static/js/moment-timezone-with-data-10-year-range.min.js", "js/moment-timezone-with-data-10-year-range.min.js");


        mMap.put(host+"public/ewitkey/H-ui.min.css", "css/H-ui.min.css");
        mMap.put(host+"public/ewitkey/layui.css", "css/layui.css");
        mMap.put(host+"public/ewitkey/icon.css", "css/icon.css");
        mMap.put(host+"public/ewitkey/zhuanti_logo.png", "images/zhuanti_logo.png");


        mMap.put(host+"public/ewitkey/icon/kefu.png", "images/kefu.png");
        mMap.put(host+"public/ewitkey/icon/fanhui.png", "images/fanhui.png");



        mMap.put(host+"public/ewitkey/icon/wap_foot_on01.png", "images/wap_foot_on01.png");
        mMap.put(host+"public/ewitkey/icon/wap_foot_off01.png", "images/wap_foot_off01.png");

        mMap.put(host+"public/ewitkey/icon/wap_foot_off02.png", "images/wap_foot_off02.png");
        mMap.put(host+"public/ewitkey/icon/wap_foot_on02.png", "images/wap_foot_on02.png");

        mMap.put(host+"public/ewitkey/icon/wap_foot_on0.png", "images/wap_foot_on0.png");
        mMap.put(host+"public/ewitkey/icon/wap_foot_off03.png", "images/wap_foot_off03.png");
        mMap.put(host+"public/ewitkey/icon/wap_foot_on03.png", "images/wap_foot_on03.png");


        mMap.put(host+"public/ewitkey/icon/wap_foot_off04.png", "images/wap_foot_off04.png");
        mMap.put(host+"public/ewitkey/icon/wap_foot_on04.png", "images/wap_foot_on04.png");

        mMap.put(host+"public/ewitkey/wap/home_banner_mengdong.png", "images/home_banner_mengdong.png");
        mMap.put(host+"public/ewitkey/wap/home_banner_mncs.png", "images/home_banner_mncs.png");
        mMap.put(host+"public/ewitkey/wap/home_banner_ylmy.png", "images/home_banner_ylmy.png");
        mMap.put(host+"public/ewitkey/banner4.png", "images/banner4.png");
        mMap.put(host+"public/ewitkey/wap/home_banner_qkpx.png", "images/home_banner_qkpx.png");
        mMap.put(host+"public/ewitkey/wap/mob_loginbg.png", "images/mob_loginbg.png");

        mMap.put(host+"public/ewitkey/cms_top.png", "images/cms_top.png");
        mMap.put(host+"public/static/haibao_style/haibao/yuandan.jpg", "images/yuandan.jpg");
        mMap.put(host+"public/ewitkey/wap/xiaoxi.png", "images/xiaoxi.png");
        mMap.put(host+"public/ewitkey/wap/zan1.png", "images/zan1.png");
        mMap.put(host+"public/ewitkey/wap/zan.png", "images/zan.png");
        mMap.put(host+"public/ewitkey/wap/shoucang.png", "images/shoucang.png");
        mMap.put(host+"public/ewitkey/wap/wxfenxiang.png", "images/wxfenxiang.png");

        mMap.put(host+"public/ewitkey/wap/icon/cms_jiantou.png", "images/cms_jiantou.png");

        mMap.put(host+"public/static/css/qb_ui.css", "css/qb_ui.css");

        mMap.put(host+"public/static/js/swiper/swiper-bundle.min.css", "css/swiper-bundle.min.css");

        mMap.put(host+"public/static/layui/css/admin.css", "css/admin.css");
        mMap.put(host+"public/static/index/haval/wap_head.css", "css/wap_head.css");
        mMap.put(host+"public/static/layui/css/admin.css", "css/admin.css");
        mMap.put(host+"public/static/index/haval/wap_head.css", "css/wap_head.css");

        mMap.put(host+"public/static/libs/viewer/viewer.min.css?f", "css/viewer.min.css");

        mMap.put(host+"public/static/index/haval/cms/article.css", "css/article.css");

        mMap.put(host+"public/static/index/haval/wap_foot.css", "css/wap_foot.css");
        mMap.put(host+"public/static/index/haval/wap_bui.css", "css/wap_bui.css");

        mMap.put(host+"public/static/css/login.css", "css/login.css");
        mMap.put(host+"public/static/css/base.css", "css/base.css");
        mMap.put(host+"public/static/layui/css/modules/layer/default/layer.css?v=3.1.1", "css/layer.css");



    }

    public boolean hasLocalResource(String url) {
        return mMap.containsKey(url);
    }

    /**
     * Returns null, leaving the WebView to fetch the URL itself, when the URL has no mapping or
     * the asset cannot be opened; otherwise a UTF-8 response streaming the asset.
     */
    public WebResourceResponse getReplacedWebResourceResponse(Context context,
                                                              String url) {
        String name = mMap.get(url);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Log.i("DataHelper",url);

        InputStream is = null;

        // Assets come from the application context, so the result does not depend on which
        // activity context was passed in.
        try {
            is = context.getApplicationContext().getAssets().open(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The MIME type is chosen in order: a URL containing css is text/css, then one containing
        // jpg is image/jpeg, then an asset name ending in .js is JavaScript, and anything else
        // falls back to PNG. Example: the viewer-jquery key with ?d contains neither css nor jpg,
        // and its asset js/viewer-jquery.min.js ends in .js, so it is served as
        // application/javascript.
        String type = "image/png";
        if (url.contains("css")) {
            type = "text/css";
        } else if (url.contains("jpg")) {
            type = "image/jpeg";
        } else if (name.endsWith(".js")) {
            type = "application/javascript";
        }

        // The open stream is handed to the WebView inside the response and is not closed here.
        return new WebResourceResponse(type, "utf-8", is);
    }
}
