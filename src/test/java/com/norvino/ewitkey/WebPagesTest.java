/*
 * Drives ContentActivity, DocViewActivity and the JSMethod bridge under Robolectric the way a
 * loaded page would. Each test first calls open(), which builds a fully set-up ContentActivity and
 * a fresh JSMethod bound to it. The test then calls bridge methods or the WebView's clients
 * directly and checks what the shadows recorded. The fields c and js are replaced on every open()
 * call, so any assertion after a second open() looks at the new activity. Started activities are
 * read off c's shadow queue with next(), and a link tap is simulated by tap(), which sets a
 * hit-test result before calling shouldOverrideUrlLoading. WeChat SDK calls are counted from its
 * log lines.
 */
package com.norvino.ewitkey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.activity.CaptureActivity;
import com.norvino.ewitkey.activity.DocViewActivity;
import com.norvino.ewitkey.activity.FileShareDetailActivity;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.webview.JSMethod;
import com.norvino.ewitkey.webview.MyWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Web pages in ContentActivity and DocViewActivity, MyWebView's routing, the JS bridge as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Page loaded by almost every test; the last-loaded-url and header assertions compare against
     * it.
     */
    private static final String PAGE = "https://www.sample-site.example/member.php/member/index.html";
    /**
     * Login JSON for the bridge; its signSid must come back both as the stored user's field and as
     * the signSid header on the next load, and without that pair login stores nothing.
     */
    private static final String USER = "{\"id\":1001,\"username\":\"zhangsan\",\"name\":\"张三\",\"avatar\":\"a.png\","
            + "\"rightsName\":\"VIP\",\"rightsLeft\":\"30\",\"rightsXingNum\":\"3\",\"signSid\":\"s1001-7f3a9c2e\"}";
    /**
     * Share payload: the url is what copy and the system chooser carry, and the scheme is what the
     * qq branch opens as an ACTION_VIEW intent.
     */
    private static final String SHARE = "{\"title\":\"会员\",\"url\":\"https://www.sample-site.example/m.html\",\"desc\":\"d\","
            + "\"scheme\":\"mqqapi://share/to_fri?url=m\"}";
    /**
     * Application context for App.getUser and system services; unlike c it is not replaced between
     * open() calls.
     */
    private Context app;
    /**
     * Activity and bridge from the latest open(); next() and the clients read from this activity.
     */
    private ContentActivity c;
    private JSMethod js;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
    }

    @Test
    public void contentPageLoadsWithHeadersAndHasTitleShareAndBack() {
        open(PAGE);
        js.login(USER);
        // Reopening after login is what puts signSid into the load's extra headers, since the
        // first activity loaded while signed out.
        open(PAGE);
        ShadowWebView w = shadowOf(c.webView);
        assertEquals(PAGE, w.getLastLoadedUrl());
        assertEquals("s1001-7f3a9c2e", w.getLastAdditionalHttpHeaders().get("signSid"));

        // setNavTitle must reach the navTitle view directly, with no reload.
        js.setNavTitle("会员中心");
        assertEquals("会员中心", ((TextView) c.findViewById(R.id.navTitle)).getText().toString());
        // initData hands over the page's share payload, which navShare then sends as a chooser
        // whose EXTRA_INTENT carries the url in EXTRA_TEXT.
        js.initData("{\"share\":" + SHARE + "}");
        c.findViewById(R.id.navShare).performClick();
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.sample-site.example/m.html"));

        // With history available, navMenu steps the WebView back once and keeps the activity; with
        // none, the bridge's back() finishes it.
        w.setCanGoBack(true);
        c.findViewById(R.id.navMenu).performClick();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(c.isFinishing());
        w.setCanGoBack(false);
        js.back();
        assertTrue(c.isFinishing());
    }

    @Test
    public void linkOpensNewPageAndChooserResultReachesThePage() {
        open(PAGE);
        // A tapped link to this page is handled (true) by starting a new ContentActivity with the
        // url extra, not by navigating this WebView.
        assertTrue(tap(c.webView, "https://www.sample-site.example/page/1.html"));
        assertOpens("https://www.sample-site.example/page/1.html");
        Uri[] picked = HomeTabsTest.pickFile(c, c.webView, d -> c.onActivityResult(100, Activity.RESULT_OK, d));
        assertEquals(Uri.parse("content://media/1"), picked[0]);
    }

    @Test
    public void pageDrivesTheBridge() {
        open(PAGE);
        // getVersionCode answers a string, not a number.
        assertEquals("1", js.getVersionCode());
        js.initData("{\"share\":" + SHARE + "}");
        assertEquals("会员", c.getDbShareCurrent().getTitle());
        // Granting CAMERA first makes startScanErcode start CaptureActivity for a result at once;
        // without it a dialog comes first, as scanWithoutCameraPermissionExplainsThenAsks shows.
        shadowOf(c.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        js.startScanErcode();
        Intent scan = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // toPay is seen only as a WeChat SDK sendReq log line, not as a started activity.
        js.toPay("{\"appId\":\"wx1\",\"partnerId\":\"p\",\"prepayId\":\"pp\",\"nonceStr\":\"n\",\"timeStamp\":\"1\","
                + "\"packageValue\":\"Sign=WXPay\",\"sign\":\"s\"}");
        assertEquals(1, weChatRequests());
        js.close();
        assertTrue(c.isFinishing());
    }

    @Test
    public void docViewShowsTitleAndFile() {
        open(PAGE);
        // fileshareview starts DocViewActivity; building that activity from the same intent checks
        // that it shows the title and loads the remote file url unchanged.
        js.openNative("{\"page\":\"fileshareview\",\"id\":\"681\",\"title\":\"高血压诊疗指南2023\","
                + "\"file\":\"https://www.docshop.example/open/fileshare/pdf?id=681\"}");
        Intent i = next();
        assertEquals(DocViewActivity.class.getName(), i.getComponent().getClassName());
        DocViewActivity d = Robolectric.buildActivity(DocViewActivity.class, i).setup().get();
        assertEquals("高血压诊疗指南2023", ((TextView) d.findViewById(R.id.navTitle)).getText().toString());
        assertEquals("https://www.docshop.example/open/fileshare/pdf?id=681", shadowOf(d.webView).getLastLoadedUrl());
        // A local path in the file extra is loaded as a file: uri, so one activity serves both
        // downloaded and remote documents.
        i.putExtra("file", "/sdcard/Download/a.pdf");
        d = Robolectric.buildActivity(DocViewActivity.class, i).setup().get();
        assertEquals("file:///sdcard/Download/a.pdf", shadowOf(d.webView).getLastLoadedUrl());
    }

    @Test
    public void shouldOverrideUrlLoadingTakesEachBranch() {
        open(PAGE);
        WebView w = c.webView;
        WebViewClient client = shadowOf(w).getWebViewClient();
        // An UNKNOWN_TYPE hit test models a load the user did not tap, such as a redirect; it is
        // left to the WebView (false).
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(client.shouldOverrideUrlLoading(w, req("https://www.sample-site.example/redirect.html")));
        // fileshare show-N links open FileShareDetailActivity with N as the int id; a query string
        // after the number does not change the id (685).
        assertTrue(tap(w, "https://www.sample-site.example/fileshare/show-684.html"));
        Intent i = next();
        assertEquals(FileShareDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(684, i.getIntExtra("id", 0));
        assertTrue(tap(w, "https://www.sample-site.example/fileshare/show-685.html?from=list"));
        assertEquals(685, next().getIntExtra("id", 0));
        // Both cms list links stay in this WebView (false) and start nothing; adding
        // apptarget=_blank makes the same link open a new ContentActivity.
        assertFalse(tap(w, "https://www.sample-site.example/cms/list.html?appSelfView=1"));
        assertFalse(tap(w, "https://www.sample-site.example/cms/list.html?page=2"));
        assertNull(next());
        assertTrue(tap(w, "https://www.sample-site.example/cms/list.html?page=2&apptarget=_blank"));
        assertOpens("https://www.sample-site.example/cms/list.html?page=2&apptarget=_blank");
        assertTrue(client.shouldOverrideUrlLoading(w, req("openUrl://www.sample-site.example/p.html")));
        assertOpens("https://www.sample-site.example/p.html");
        // tel: urls go to the system as ACTION_VIEW with the uri unchanged.
        assertTrue(client.shouldOverrideUrlLoading(w, req("tel:10086")));
        i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("tel:10086"), i.getData());

        // A MyWebView built with false keeps the link that opened a new page above inside itself
        // (false) and starts nothing.
        WebView noNewWindows = new MyWebView(c, false).getNewWebView();
        assertFalse(tap(noNewWindows, "https://www.sample-site.example/page/1.html"));
        assertNull(next());
    }

    @Test
    public void mappedSiteAssetsComeFromAssetsOthersFromTheNetwork() throws Exception {
        open(PAGE);
        WebViewClient client = shadowOf(c.webView).getWebViewClient();
        // Mapped asset urls are answered from packaged files: the first byte 0x89 is the start of
        // the PNG signature, and the MIME type follows the extension.
        WebResourceResponse png = client.shouldInterceptRequest(c.webView, req("https://www.app-site.example/public/ewitkey/icon/kefu.png"));
        assertEquals("image/png", png.getMimeType());
        assertEquals(0x89, png.getData().read());
        WebResourceResponse jpg = client.shouldInterceptRequest(c.webView, req("https://www.app-site.example/public/static/haibao_style/haibao/yuandan.jpg"));
        assertEquals("image/jpeg", jpg.getMimeType());
        // Unmapped urls return null so the WebView fetches them itself, even in the same folder or
        // with a mapped extension.
        assertNull(client.shouldInterceptRequest(c.webView, req("https://www.app-site.example/public/ewitkey/layui.css")));
        assertNull(client.shouldInterceptRequest(c.webView, req("https://www.app-site.example/public/ewitkey/other.png")));
    }

    @Test
    public void loginStoresTheUserAndLogoutClearsIt() {
        open(PAGE);
        // isLogined answers the strings 0 and 1.
        assertEquals("0", js.isLogined());
        // Login data without signSid is rejected, so no user is stored.
        js.login(USER.replace(",\"signSid\":\"s1001-7f3a9c2e\"", ""));
        assertNull(App.getUser(app));
        js.login(USER);
        DBUser u = App.getUser(app);
        assertEquals(1001, u.getId());
        assertEquals("s1001-7f3a9c2e", u.getSignSid());
        // rightsXingNum arrives as the string 3 and is stored as an int.
        assertEquals(3, u.getRightsXingNum());
        assertEquals("1", js.isLogined());
        js.logout();
        assertNull(App.getUser(app));
        assertEquals("0", js.isLogined());
    }

    @Test
    public void openNativeOpensItsThreePages() {
        open(PAGE);
        // openNative takes either a bare url, opened in a new ContentActivity, or JSON naming a
        // page; ids arrive as strings and are passed on as int extras.
        js.openNative("https://www.sample-site.example/page/36.html");
        assertOpens("https://www.sample-site.example/page/36.html");
        js.openNative("{\"page\":\"filesharedetail\",\"id\":\"683\"}");
        Intent i = next();
        assertEquals(FileShareDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(683, i.getIntExtra("id", 0));
        js.openNative("{\"page\":\"fileshareview\",\"id\":\"681\",\"title\":\"t\",\"file\":\"/sdcard/a.pdf\"}");
        i = next();
        assertEquals(DocViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(681, i.getIntExtra("id", 0));
        assertEquals("/sdcard/a.pdf", i.getStringExtra("file"));
        // An unknown page name starts nothing.
        js.openNative("{\"page\":\"unknown\",\"id\":\"1\"}");
        assertNull(next());
    }

    @Test
    public void shareSendsToEachPlatform() {
        open(PAGE);
        // Both WeChat targets go through the SDK, so each adds one sendReq log line.
        js.share("weixin", SHARE);
        js.share("weixintimeline", SHARE);
        assertEquals(2, weChatRequests());
        // copy puts only the share url on the clipboard.
        js.share("copy", SHARE);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.sample-site.example/m.html", cm.getPrimaryClip().getItemAt(0).getText().toString());
        js.share("qq", SHARE);
        Intent qq = next();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals(Uri.parse("mqqapi://share/to_fri?url=m"), qq.getData());
        // sharePic takes a Base64 image encoded with flag 0; an 8x8 bitmap is enough to produce
        // the third WeChat request.
        js.sharePic("weixin", android.util.Base64.encodeToString(com.norvino.ewitkey.utils.BitmapFactory.toByteArray(
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)), 0));
        assertEquals(3, weChatRequests());
    }

    @Test
    public void doLoginReachesTheSdksAndGetAuthCodeHandsItsCodeOnce() throws Exception {
        open(PAGE);
        js.doLogin("wx");
        assertEquals(1, weChatRequests());
        js.doLogin("weibo");
        // Weibo login starts the Weibo SDK's WebActivity.
        assertEquals("com.sina.weibo.sdk.web.WebActivity", next().getComponent().getClassName());

        // getAuthCode answers the empty string when nothing is pending, and clears tempAuthCode
        // once it hands a code out, so the second call is empty again.
        assertEquals("", js.getAuthCode());
        ((MyApplication) c.getApplication()).tempAuthCode = "token#=5001";
        assertEquals("token#=5001", js.getAuthCode());
        assertEquals("", js.getAuthCode());
    }

    @Test
    public void downRefusesANameOutsideDownloads() {
        open(PAGE);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A name that climbs out of the Downloads folder is refused before anything happens: no
        // progress dialog and no DownloadManager request.
        js.down("https://www.sample-site.example/f.pdf", "../evil.apk");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(dm).getRequestCount());
        // A plain name shows the dialog and enqueues one request saved under that name in the
        // public Downloads directory; downloadId is read by reflection to find that request.
        js.down("https://www.sample-site.example/f.pdf", "f.pdf");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(ReflectionHelpers.<Long>getField(js, "downloadId"));
        assertEquals(Uri.parse("https://www.sample-site.example/f.pdf"), shadowOf(r).getUri());
        assertEquals(Uri.fromFile(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "f.pdf")),
                shadowOf(r).getDestination());
    }

    @Test
    public void downReleasesItsReceiverWhenDoneAndCancelStopsIt() {
        open(PAGE);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        js.down("https://www.sample-site.example/f.pdf", "f.pdf");
        long id = ReflectionHelpers.<Long>getField(js, "downloadId");
        // Carries the id the bridge stored, as the system would for this download.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The finished download's row has no "_data" column, as on newer platforms.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // moveToFirst reports a row while getColumnIndex answers -1 for every column; close is a
        // no-op so the receiver can close the cursor.
        shadowOf(c.getContentResolver()).setCursor(new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { }
        });
        // delivered as the platform does for a receiver that an activity registered: with the activity as context
        ReflectionHelpers.<BroadcastReceiver>getField(js, "downloadReceiver").onReceive(c, done);
        // Once the download finishes, the receiver is unregistered and the same broadcast finds no
        // receiver.
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(c.getApplication()).hasReceiverForIntent(done));

        // A fresh activity and bridge for the cancel case.
        open(PAGE);
        js.down("https://www.sample-site.example/g.pdf", "g.pdf");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the negative button's posted click, which cancels the second request,
        // leaving the count at 1, and leaves no receiver behind.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertFalse(shadowOf(c.getApplication()).hasReceiverForIntent(done));
    }

    @Test
    public void geolocationOnlyForTheSitesOwnPages() {
        open(PAGE);
        WebChromeClient chrome = shadowOf(c.webView).getWebChromeClient();
        // One slot per origin, filled by the callbacks' allow flag: the site's own origin must be
        // allowed and a foreign one refused.
        boolean[] granted = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt("https://www.sample-site.example/", (o, allow, keep) -> granted[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.org/", (o, allow, keep) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    @Test
    public void scanWithoutCameraPermissionExplainsThenAsks() {
        open(PAGE);
        // config_auth_instro supplies the dialog message, and no scanner may start until the user
        // agrees.
        App.config_auth_instro = "扫一扫需要使用相机权限";
        js.startScanErcode();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("扫一扫需要使用相机权限", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(c).getNextStartedActivityForResult());
        // The positive button requests CAMERA with request code 11003 once the looper runs its
        // click.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(11003, shadowOf(c).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
    }

    // ---- helpers ----

    private ContentActivity open(String url) {
        // Builds and fully sets up a ContentActivity for url through ACTION_VIEW with a url extra,
        // then binds a new JSMethod to it; c and js are the state every test reads afterwards.
        Intent i = new Intent(app, ContentActivity.class).setAction(Intent.ACTION_VIEW).putExtra("url", url);
        c = Robolectric.buildActivity(ContentActivity.class, i).setup().get();
        js = new JSMethod(c);
        return c;
    }

    /** The user taps a link to url in w. */
    private static boolean tap(WebView w, String url) {
        // SRC_ANCHOR_TYPE marks the load as a tap on a link, which the client routes differently
        // from an UNKNOWN_TYPE load.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, req(url));
    }

    private Intent next() {
        // Pops the next activity started by the current c, or null when none is left, which tests
        // use to show that nothing started.
        return shadowOf(c).getNextStartedActivity();
    }

    private void assertOpens(String url) {
        Intent i = next();
        // Also fails when nothing started, because getComponent is then called on null.
        assertEquals(ContentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
    }

    /** Requests handed to the WeChat SDK (its app is not on this host, so it logs each and stops). */
    private static long weChatRequests() {
        // Logs build up over a test, so counts are cumulative: 2 after two shares and 3 after
        // sharePic.
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(l -> l.msg.startsWith("sendReq")).count();
    }

    private static WebResourceRequest req(String url) {
        // Minimal main-frame GET with a gesture, no redirect and null headers; only getUrl differs
        // between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
