/*
 * Robolectric tests of MainActivity's start-up and shell against SiteServer. They cover the
 * privacy prompt, the guide and countdown splash, the bottom tabs and drawer, the site config
 * links, the share panel, the update check with its APK download, push token reporting and links
 * passed in by intent. Each test first sets stored preferences or device traits, then builds the
 * activity with start or startMain. Results are read back from views, preferences, the clipboard,
 * the shadow activity's started intents and the requests SiteServer recorded.
 */
package com.norvino.ewitkey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.norvino.ewitkey.db.DBLeftMenuItem;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.dialog.AgreementDialog;
import com.norvino.ewitkey.dialog.UpdateManager;
import com.norvino.ewitkey.utils.MyPreferences;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/** MainActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @BeforeClass
    public static void startSite() throws Exception {
        SiteServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // This static field outlives each test, so a registration left from an earlier test would
        // skew the push checks.
        MiPushClient.registeredAppId = null;
        SiteServer.reset();
        app = ApplicationProvider.getApplicationContext();
        // Turns on the update check through its private static flag, so the version reply can
        // produce a notice.
        ReflectionHelpers.setStaticField(UpdateManager.class, "enableCheck", true);
    }

    // ---- privacy prompt ----

    @Test
    public void privacyLinkOpensPolicyAndAgreeStartsApp() {
        // No agreement is stored yet, so the activity opens with the agreement dialog.
        MainActivity a = start(null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AgreementDialog);
        assertTrue(d.isShowing());
        TextView content = d.findViewById(R.id.agreementContent);
        // The first clickable span in the agreement text must open the policy page in
        // ContentActivity.
        ClickableSpan[] spans = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        spans[0].onClick(content);
        Intent page = nextStarted(a);
        assertEquals(ContentActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("/page/17.html"));

        // Confirming must close the dialog, store the agreement and move on to the splash.
        d.findViewById(R.id.agreementConfirm).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(MyPreferences.getInstance(app).hasAgreePrivacyAgreement());
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeSplash).getVisibility());
    }

    @Test
    public void disagreeClosesApp() {
        MainActivity a = start(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.agreementCancel).performClick();
        // Cancelling finishes the activity and leaves the agreement unset, so the prompt comes
        // back on the next start.
        assertTrue(a.isFinishing());
        assertFalse(MyPreferences.getInstance(app).hasAgreePrivacyAgreement());
    }

    // ---- splash ----

    @Test
    public void firstRunShowsThreeGuidePagesAndLastButtonOpensMain() {
        MainActivity a = start(null);
        // No versionCode is stored yet, so it reads as 0 and differs from the app's code; after
        // agreeing, the guide shows three pages with one dot each.
        ShadowDialog.getLatestDialog().findViewById(R.id.agreementConfirm).performClick();
        shadowOf(getMainLooper()).idle();
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.linearDot)).getChildCount());
        assertEquals("跳过", text(a.getWindow().getDecorView(), R.id.start_skip_count_down));
        // Jumps to the last page without animation; its start button is the child view whose id is
        // 1.
        pager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        pager.findViewById(1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeWebView).getVisibility());
        // Leaving the guide stores the running version code, 1 here, so the guide is not shown
        // again.
        assertEquals(1, MyPreferences.getInstance(app).getInt("versionCode"));
    }

    @Test
    public void returningUserSeesCountdownSplashThenMainAfterFiveSeconds() {
        returning();
        MainActivity a = start(null);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // A returning user gets a single splash page and no dots.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.linearDot)).getChildCount());
        // After two seconds the skip label carries a count after a space and the main view is
        // still hidden; at five seconds in all, the main view shows.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(text(a.getWindow().getDecorView(), R.id.start_skip_count_down).startsWith("跳过 "));
        assertEquals(View.GONE, a.findViewById(R.id.relativeWebView).getVisibility());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeWebView).getVisibility());
        assertTrue(a.showMain);
    }

    @Test
    public void newVersionShowsGuideAgainAndSkipStoresVersion() {
        MyPreferences prefs = MyPreferences.getInstance(app);
        prefs.setAgreePrivacyAgreement(true);
        // A stored 0 differs from the app's code 1, so the guide shows again; tapping skip goes
        // straight to the main view and stores 1.
        prefs.putInt("versionCode", 0);
        MainActivity a = start(null);
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        a.findViewById(R.id.start_skip_count_down).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeWebView).getVisibility());
        assertEquals(1, prefs.getInt("versionCode"));
    }

    // ---- bottom tabs ----

    @Test
    public void bottomTabsSwitchDestinationAndNavBar() {
        MainActivity a = startMain();
        BottomNavigationView nav = a.findViewById(R.id.nav_view_bottom);
        // Each row holds a bottom item id, the expected navigation destination and the expected
        // title string.
        int[][] tabs = {
                {R.id.bottom_tab_qikan, R.id.nav_qikan, R.string.tabbar_title_qikan},
                {R.id.bottom_tab_edu, R.id.nav_edu, R.string.tabbar_title_edu},
                {R.id.bottom_tab_shop, R.id.nav_shop, R.string.tabbar_title_shop},
                {R.id.bottom_tab_postneed, R.id.nav_postneed, R.string.tabbar_title_need}};
        for (int[] tab : tabs) {
            nav.setSelectedItemId(tab[0]);
            shadowOf(getMainLooper()).idle();
            assertEquals(tab[1], Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId());
            assertEquals(a.getString(tab[2]), text(a.getWindow().getDecorView(), R.id.navTitle));
            // Web tabs hide the search bar, which stays laid out as INVISIBLE, and show the tab's
            // title instead.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.navSearchBar).getVisibility());
            // currentBottomNavIndex holds the selected menu item id, not a position.
            assertEquals(tab[0], a.currentBottomNavIndex);
        }
        // On the web tabs the share button is hidden and the service button is shown.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.navShare).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.navKefu).getVisibility());

        // Back on home the search bar returns, the title is GONE and sharing is offered again.
        nav.setSelectedItemId(R.id.bottom_tab_home);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.nav_home, Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.navSearchBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.navTitle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.navShare).getVisibility());
    }

    // ---- drawer ----

    @Test
    public void drawerSignedOutOffersLoginAndOpensMenuPages() {
        MainActivity a = startMain();
        openDrawer(a);
        NavigationView navView = a.findViewById(R.id.nav_view);
        View header = navView.getHeaderView(0);
        // While signed out, the header offers login, the exit button and the cart entry are
        // hidden, and the second list has four entries.
        assertEquals("立即登录>", text(header, R.id.txtUserName));
        assertEquals("未登录", text(header, R.id.txtMemberLevel));
        assertEquals(View.GONE, a.findViewById(R.id.btnExit).getVisibility());
        assertFalse(navView.getMenu().findItem(R.id.left_menu_cart).isVisible());
        assertEquals(4, ((ListView) a.findViewById(R.id.lst_menu_items2)).getAdapter().getCount());

        // Tapping the avatar opens the login page.
        header.findViewById(R.id.layoutAvatar).performClick();
        assertOpens(a, "https://www.sample-site.example/index/login/index.html");
        ListView list1 = a.findViewById(R.id.lst_menu_items1);
        // Item clicks go by position: position 1 in the first list opens the orders page, and
        // position 3 in the second opens the policy page.
        list1.performItemClick(null, 1, 0);
        assertOpens(a, "https://www.sample-site.example/member.php/shop/order/index.html");
        ListView list2 = a.findViewById(R.id.lst_menu_items2);
        list2.performItemClick(null, 3, 0);
        assertOpens(a, "https://www.sample-site.example/page/17.html");
    }

    @Test
    public void drawerSignedInShowsUserAndTipsAndExitSignsOut() throws Exception {
        // The user is stored before the activity starts, so the drawer is built for that user.
        signIn(1001, "s1001-7f3a9c2e");
        MainActivity a = startMain();
        DrawerLayout drawer = openDrawer(a);
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("zhangsan > ", text(header, R.id.txtUserName));
        // One star view per RightsXingNum, 3 here.
        assertEquals(3, ((android.view.ViewGroup) header.findViewById(R.id.layoutXingNum)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnExit).getVisibility());
        // The tip counts arrive from the server after start, so the test waits until item 3 shows
        // 2; item 1 then has 1 and item 0 has none.
        waitFor(() -> tips(a, 3) == 2);
        assertEquals(1, tips(a, 1));
        assertEquals(0, tips(a, 0));
        // Layout checks: the tips list must take up some height, and the exit button must end
        // inside the decor view.
        assertTrue("tips list has no height", a.findViewById(R.id.lst_menu_items1).getHeight() > 0);
        View exit = a.findViewById(R.id.btnExit);
        int[] at = new int[2];
        exit.getLocationInWindow(at);
        assertTrue("exit button out of reach", at[1] + exit.getHeight() <= a.getWindow().getDecorView().getHeight());
        header.findViewById(R.id.btnMemberCenter).performClick();
        assertOpens(a, "https://www.sample-site.example/member.php/member/rights/index");

        // Exit clears the stored user. Reopening the drawer must show the signed-out header with
        // the tip counts back at 0.
        a.findViewById(R.id.btnExit).performClick();
        assertNull(App.getUser(app));
        // Closes without animation so that openDrawer starts from a closed drawer.
        drawer.closeDrawer(GravityCompat.START, false);
        openDrawer(a);
        assertEquals("立即登录>", text(header, R.id.txtUserName));
        assertEquals(0, tips(a, 3));
        assertEquals(0, tips(a, 1));
    }

    // ---- site config ----

    @Test
    public void configFillsSearchTipAndLinksKefuAndSearch() throws Exception {
        MainActivity a = startMain();
        // The search hint comes from the config reply, so the test polls for it.
        waitFor(() -> "搜索资讯、课程、资料".equals(text(a.getWindow().getDecorView(), R.id.navSearchTip)));
        a.findViewById(R.id.navKefu).performClick();
        assertOpens(a, "https://www.sample-site.example/page/kefu.html");
        a.findViewById(R.id.navSearchTip).performClick();
        assertOpens(a, "https://www.sample-site.example/search/index.html");
        // The config reply also sets App.config_auth_instro, a static string.
        assertEquals("扫一扫需要使用相机权限，用于识别二维码。", App.config_auth_instro);
    }

    @Test
    public void configLinksNotStartingWithHttpAreNotWired() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site-data.json")), StandardCharsets.UTF_8));
        // A tel: service link and a relative search path are not http links, so neither view may
        // start anything. The new hint shows that the edited config is the one that was loaded.
        data.getJSONObject("config").put("urlKefu", "tel:4000000000").put("urlSearch", "/search/index.html")
                .put("mainTopNavSearchTip", "找资料");
        File f = File.createTempFile("site", ".json");
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Serves the edited copy for this test only, because setUp resets to the default data
        // before the next one.
        SiteServer.reset(f.getPath());
        MainActivity a = startMain();
        waitFor(() -> "找资料".equals(text(a.getWindow().getDecorView(), R.id.navSearchTip)));
        a.findViewById(R.id.navKefu).performClick();
        a.findViewById(R.id.navSearchTip).performClick();
        assertNull(nextStarted(a));
    }

    // ---- share panel ----

    @Test
    public void sharePanelSendsCurrentShareInfo() {
        MainActivity a = startMain();
        // Each of the four share targets is tried on a freshly opened panel, and each must close
        // it.
        a.setShareInfo("标题", "https://www.sample-site.example/s/1.html", "描述");
        View panel = a.findViewById(R.id.relativeShare);
        for (int id : new int[]{R.id.linearlayoutWeixin, R.id.linearlayoutPYQuan, R.id.linearlayoutWeiBo, R.id.linearlayoutCopyLink}) {
            a.findViewById(R.id.navShare).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            a.findViewById(id).performClick();
            assertEquals(View.GONE, panel.getVisibility());
        }
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy-link target must have put the share URL on the clipboard.
        assertEquals("https://www.sample-site.example/s/1.html", cm.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.navShare).performClick();
        // A tap on the panel itself, outside the targets, also closes it.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ---- update check ----

    @Test
    public void newerVersionDownloadsApkIntoInstallerAndSplashIsCached() throws Exception {
        // Mounted external storage lets the download be written to the Download directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = startMain();
        // The update notice is the dialog that has a buttonYes; it comes from the version reply,
        // so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes) != null);
        String splash = "https://app.taskhub.example/uploads/splash/s2.png";
        assertEquals(splash, MyPreferences.getInstance(app).getString("splashFirst"));
        // The splash picture is cached in the images folder of the cache directory, under the hex
        // MD5 of its URL.
        File cached = new File(app.getCacheDir(), "images/" + com.norvino.ewitkey.utils.Util.getMD5Str(splash));
        waitFor(cached::exists);

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        // Yes first asks for the storage permission with request code 1. The test grants it and
        // hands the result back itself, with 0 meaning PERMISSION_GRANTED.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent[] install = new Intent[1];
        // Polls for the install intent. nextStarted takes each started intent off the queue, so
        // the assignment keeps the one that matched.
        waitFor(() -> (install[0] = nextStarted(a)) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is offered through the app's FileProvider authority with the package archive
        // MIME type, and the file on external storage must not be empty.
        assertEquals("com.norvino.ewitkey.fileprovider", install[0].getData().getAuthority());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/ewitkey-2.apk").length() > 0);
    }

    @Test
    public void sameVersionShowsNoNotice() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site-data.json")), StandardCharsets.UTF_8));
        // A server version of 1 equals the app's version code, so no update dialog may appear.
        // Waiting for the stored splash URL shows the version reply was handled before the check.
        data.getJSONObject("version").put("version", 1);
        File f = File.createTempFile("site", ".json");
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        SiteServer.reset(f.getPath());
        MainActivity a = startMain();
        waitFor(() -> MyPreferences.getInstance(app).getString("splashFirst") != null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- push and links ----

    @Test
    public void huaweiDeviceReportsPushToken() throws Exception {
        // Setting ro.build.hw_emui_api_level makes the activity take that platform's push path; it
        // is put back to 0 in finally so later tests are not affected.
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        try {
            signIn(1001, "s1001-7f3a9c2e");
            startMain();
            // The token is sent from another thread, so the test waits until SiteServer has
            // recorded one phone info request.
            waitFor(() -> SiteServer.phoneInfos().size() == 1);
            JSONObject info = SiteServer.phoneInfos().get(0);
            assertEquals("1001", info.optString("uid"));
            // The report must carry the user's uid, type 0 and a non-empty token, and MiPushClient
            // must not be registered on this path.
            assertEquals("0", info.optString("type"));
            assertFalse(info.optString("token").isEmpty());
            assertNull(MiPushClient.registeredAppId);
        } finally {
            ShadowSystemProperties.override("ro.build.hw_emui_api_level", "0");
        }
    }

    @Test
    public void xiaomiDeviceRegistersPushAndHidesJobsEntry() throws Exception {
        // With this manufacturer the activity registers with MiPushClient and drops one entry from
        // the second drawer list, leaving 3 instead of 4.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity a = startMain();
        assertNotNull(MiPushClient.registeredAppId);
        assertEquals(3, ((ListView) a.findViewById(R.id.lst_menu_items2)).getAdapter().getCount());
        // A short wait gives any phone info request time to arrive before the test checks that
        // none was sent.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(SiteServer.phoneInfos().isEmpty());
    }

    @Test
    public void launchIntentUrlExtraOpensPageOnlyForHttpOnTheSite() {
        returning();
        Intent i = new Intent(app, MainActivity.class);
        // A url extra on the site's host opens that page in ContentActivity at start.
        i.putExtra("url", "https://www.sample-site.example/page/5.html");
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, i).setup();
        assertOpens(c.get(), "https://www.sample-site.example/page/5.html");

        Intent push = new Intent(app, MainActivity.class).putExtra("url", "https://www.sample-site.example/page/6.html");
        // newIntent on the running activity handles the extra the same way.
        c.newIntent(push);
        assertOpens(c.get(), "https://www.sample-site.example/page/6.html");
        // Schemes other than http(s) and other hosts are ignored, and nothing is started.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("url", "ftp://www.sample-site.example/x"));
        assertNull(nextStarted(c.get()));
        c.newIntent(new Intent(app, MainActivity.class).putExtra("url", "https://www.example.org/page/6.html"));
        assertNull(nextStarted(c.get()));
    }

    @Test
    public void ewitkeyLinkLoadsSiteTargetInMainWebView() {
        returning();
        // The ewitkey scheme wraps a full URL; a URL on the site is loaded in the main WebView.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("ewitkey://https://www.sample-site.example/page/9.html"));
        MainActivity a = start(i);
        assertEquals("https://www.sample-site.example/page/9.html", shadowOf(a.webView).getLastLoadedUrl());
        // A wrapped URL on another host is not loaded at all.
        a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("ewitkey://https://www.example.org/page/9.html")));
        assertNull(shadowOf(a.webView).getLastLoadedUrl());
    }

    // ---- helpers ----

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Keeps the last result so that a condition with side effects, such as taking the next
        // started intent, is not evaluated again for the final assert.
        boolean met = false;
        // Runs up to 200 rounds of 50 ms, about ten seconds, idling the main looper each time.
        for (int i = 0; i < 200 && !(met = cond.getAsBoolean()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("condition not met in time", met);
    }

    /** A returning user of this version: agreed, same version code stored. */
    private void returning() {
        MyPreferences prefs = MyPreferences.getInstance(app);
        prefs.setAgreePrivacyAgreement(true);
        prefs.putInt("versionCode", 1);
    }

    private MainActivity start(Intent intent) {
        if (intent == null) {
            intent = new Intent(app, MainActivity.class);
        }
        // setup runs create, start and resume; idling then runs the work they posted for now, but
        // not delayed work such as the countdown.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** Returning user whose splash has run out: the main view shows. */
    private MainActivity startMain() {
        returning();
        MainActivity a = start(null);
        // Five seconds of looper time run out the countdown so that the main view shows.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeWebView).getVisibility());
        return a;
    }

    private static Intent nextStarted(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(MainActivity a, String url) {
        // nextStarted takes the intent off the queue, so repeated calls check successive starts.
        Intent i = nextStarted(a);
        assertNotNull("nothing started", i);
        assertEquals(ContentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
    }

    private void signIn(int id, String sid) {
        DBUser u = new DBUser();
        u.setId(id);
        // Besides id and sid, the user gets the name and rights fields that the drawer header
        // shows.
        u.setUsername(id == 1001 ? "zhangsan" : "lisi");
        u.setSignSid(sid);
        u.setRightsName("VIP");
        u.setRightsLeft("30");
        u.setRightsXingNum(3);
        App.setUser(app, u);
    }

    private static DrawerLayout openDrawer(MainActivity a) {
        // The DrawerLayout has the id relativeWebView, the same view the splash tests check to see
        // the main screen.
        DrawerLayout drawer = a.findViewById(R.id.relativeWebView);
        // Opened without animation and then idled so the drawer's views are laid out and filled.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return drawer;
    }

    private static int tips(MainActivity a, int index) {
        ListView list = a.findViewById(R.id.lst_menu_items1);
        // Tip count of the entry at the given index in the first drawer list.
        return ((DBLeftMenuItem) list.getAdapter().getItem(index)).getTipsNum();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
