/*
 * Robolectric tests of MainActivity's home tab and its four web tabs, all fetching from
 * SiteServer, which is started once per class and reset before each test. startMain builds the
 * activity as a returning user and runs the splash to its end. The tests then drive views directly
 * through tab clicks, scrolls, synthetic touches and handler messages. waitFor polls while network
 * replies come in on other threads and land on the main looper. Started activities are read back
 * from the shadow activity, and web tabs are checked through the WebView shadow's last URL and
 * headers.
 */
package com.norvino.ewitkey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvino.ewitkey.activity.FileShareActivity;
import com.norvino.ewitkey.db.DBNews;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.ui.fragment.NavHostFragment;
import com.norvino.ewitkey.utils.MyPreferences;
import com.youth.banner.Banner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/** The home tab and the four web tabs, reached through MainActivity's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    private MainActivity a;
    /**
     * Kept so that one test can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> ctl;

    @BeforeClass
    public static void startSite() throws Exception {
        SiteServer.start();
    }

    @Before
    public void setUp() {
        // Reset for every test because some tests point the server at an edited copy of the data
        // file.
        SiteServer.reset();
        MyPreferences prefs = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Storing the agreement and versionCode 1 makes startMain skip the privacy prompt and the
        // guide pages and go straight to the countdown splash, the same state as
        // MainActivityTest's returning().
        prefs.setAgreePrivacyAgreement(true);
        prefs.putInt("versionCode", 1);
    }

    @Test
    public void homeIndexFillsBannersNewsAndShare() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        // The news lists fill from a network reply, so the test polls until the current tab holds
        // its three items.
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        assertEquals("医学门户", a.getDbShareCurrent().getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutBannerMid).getVisibility());
        Banner top = a.findViewById(R.id.bannerTop);
        assertEquals(2, top.getRealCount());

        // The banner's ViewPager2 keeps its pages in an inner RecyclerView at child 0. The test
        // creates and binds a page through that adapter and clicks it, which must start
        // ContentActivity with that banner's link.
        RecyclerView pages = (RecyclerView) top.getViewPager2().getChildAt(0);
        RecyclerView.ViewHolder holder = pages.getAdapter().createViewHolder(pages, 0);
        pages.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.performClick();
        assertOpens("https://www.medportal.example/conedu/credit/index.html");

        ListView list = news(tabs);
        // Clicking position 1 opens the link of the second news entry.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertOpens("https://www.medportal.example/news/102.html");

        // Tab 6 is the last news tab; the same home reply fills it with its own three items.
        tabs.setCurrentTab(6);
        assertEquals(3, news(tabs).getAdapter().getCount());
        assertEquals("《临床医学》2024年第1期目录", ((DBNews) news(tabs).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void postNeedTabLoadsItsPageAndForwardsChooserResults() throws Exception {
        startMain();
        // Selecting the tab loads its page into the fragment's WebView. pickFile then checks that
        // a result for request 100, passed to onActivityResult, reaches the page's file callback.
        WebView web = webViewAfter(R.id.bottom_tab_postneed);
        assertEquals("https://www.portal.example/index/index/needShow?appMain=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(Uri.parse("content://media/1"), pickFile(a, web, d -> a.onActivityResult(100, Activity.RESULT_OK, d))[0]);
    }

    @Test
    public void webTabsSendTheUsersHeadersWhenSignedIn() throws Exception {
        startMain();
        // While signed out, the edu tab loads with no extra headers at all.
        assertNull(shadowOf(webViewAfter(R.id.bottom_tab_edu)).getLastAdditionalHttpHeaders());
        DBUser u = new DBUser();
        u.setId(1001);
        u.setSignSid("s1001-7f3a9c2e");
        // After App.setUser, each tab is selected in turn. Each must load its own URL and send the
        // user's signSid plus a signToken of 32 characters.
        App.setUser(a, u);
        int[] ids = {R.id.bottom_tab_qikan, R.id.bottom_tab_edu, R.id.bottom_tab_shop, R.id.bottom_tab_postneed};
        String[] urls = {"https://www.portal.example/hy?hidenavandtop=1", "https://www.portal.example/open/?hidenavandtop=1",
                "https://www.portal.example/shop/?hidenavandtop=1", "https://www.portal.example/index/index/needShow?appMain=1"};
        for (int i = 0; i < ids.length; i++) {
            Map<String, String> headers = shadowOf(webViewAfter(ids[i])).getLastAdditionalHttpHeaders();
            // webView() looks up the current fragment again, so the URL is checked on the view
            // whose headers were just read.
            assertEquals(urls[i], shadowOf(webView()).getLastLoadedUrl());
            assertEquals("s1001-7f3a9c2e", headers.get("signSid"));
            assertEquals(32, headers.get("signToken").length());
        }
    }

    @Test
    public void newsItemWithABadFieldIsSkipped() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        // The first item's id is not a number while the second is valid, so only the second may be
        // added.
        JSONObject bad = new JSONObject("{\"data\":{\"list\":[{\"id\":\"x\",\"title\":\"t\",\"desc\":\"d\",\"url\":\"u\",\"pic\":\"p\"},"
                + "{\"id\":\"9\",\"title\":\"t9\",\"desc\":\"d\",\"url\":\"u9\",\"pic\":\"p\"}]}}");
        Fragment home = fragment();
        // Posts straight to the home fragment's private handler, reached by reflection, without
        // going through the network. Message what 2 with type "hot" must append to the list of the
        // first tab, which is the current one.
        android.os.Handler h = ReflectionHelpers.getField(home, "handlerShowData");
        Message m = Message.obtain(h, 2, bad);
        m.getData().putString("type", "hot");
        h.sendMessage(m);
        // The handler runs only when the main looper is idled.
        shadowOf(getMainLooper()).idle();
        // Three existing items plus the one valid entry make four, and the appended item carries
        // the url "u9".
        assertEquals(4, news(tabs).getAdapter().getCount());
        assertEquals("u9", ((DBNews) news(tabs).getAdapter().getItem(3)).getUrl());
    }

    @Test
    public void loadMorePagesForwardAndAppendsToTheCurrentTabOnly() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        ScrollView scroll = a.findViewById(R.id.scrollViewHome);
        // Scrolling far past the end triggers load more, which shows the loadMore view until the
        // next page arrives.
        scroll.scrollTo(0, 100000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadMore).getVisibility());
        waitFor(() -> news(tabs).getAdapter().getCount() == 4);
        assertEquals(View.GONE, a.findViewById(R.id.loadMore).getVisibility());
        // Page two adds one item, the news 104 entry.
        assertEquals("https://www.medportal.example/news/104.html", ((DBNews) news(tabs).getAdapter().getItem(3)).getUrl());

        // Scrolling up and down again asks for page three, which adds nothing; the loadMore view
        // still has to hide when that reply comes.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        waitFor(() -> a.findViewById(R.id.loadMore).getVisibility() == View.GONE);
        assertEquals(4, news(tabs).getAdapter().getCount());

        // Other tabs keep their own lists, so tab 1 still has its first three items.
        tabs.setCurrentTab(1);
        assertEquals(3, news(tabs).getAdapter().getCount());
    }

    @Test
    public void resumeReplacesTheNewsAndStartsAgainAtPageTwo() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        ScrollView scroll = a.findViewById(R.id.scrollViewHome);
        scroll.scrollTo(0, 100000);
        waitFor(() -> news(tabs).getAdapter().getCount() == 4);
        tabs.setCurrentTab(1);
        // Overwriting the share info makes the refetch visible: the title comes back only when
        // resume loads the home data again.
        a.setShareInfo("x", "x", "x");
        // Pausing and resuming refetches the home data, which replaces every tab's list and resets
        // paging.
        ctl.pause().resume();
        waitFor(() -> "医学门户".equals(a.getDbShareCurrent().getTitle()));
        // Tab 0 is back to three items although it had four, and the current tab, tab 1, has three
        // as well.
        assertEquals(3, listAt(tabs, 0).getCount());
        assertEquals(3, news(tabs).getCount());
        tabs.setCurrentTab(0);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // Load more on tab 0 fetches page two again, because the page number was reset along with
        // the list.
        waitFor(() -> news(tabs).getAdapter().getCount() == 4);
        assertEquals("https://www.medportal.example/news/104.html", ((DBNews) news(tabs).getAdapter().getItem(3)).getUrl());
    }

    @Test
    public void failedLoadMoreEndsAndRetriesItsPageAndAPageStaysWithItsTab() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site-data.json")), StandardCharsets.UTF_8));
        // With the hot list removed from the data, the next load-more request for the first tab
        // fails.
        data.getJSONObject("news").remove("hot");
        File f = File.createTempFile("site", ".json");
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        SiteServer.reset(f.getPath());
        ScrollView scroll = a.findViewById(R.id.scrollViewHome);
        scroll.scrollTo(0, 100000);
        // A failed page must still hide the loadMore view.
        waitFor(() -> a.findViewById(R.id.loadMore).getVisibility() == View.GONE);

        SiteServer.reset();
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // The request goes out for tab 0, and the tab is switched before its reply arrives. The
        // reply must land in tab 0, not in tab 1, which is now current.
        tabs.setCurrentTab(1);
        waitFor(() -> a.findViewById(R.id.loadMore).getVisibility() == View.GONE);
        assertEquals(3, news(tabs).getCount());
        // Tab 0 gets four items and the fourth is the news 104 entry, so the failed page two was
        // requested again rather than skipped.
        assertEquals(4, listAt(tabs, 0).getCount());
        assertEquals("https://www.medportal.example/news/104.html", ((DBNews) listAt(tabs, 0).getItemAtPosition(3)).getUrl());
    }

    @Test
    public void flingChangesTabOnlyBelowTheStripAndWraps() throws Exception {
        startMain();
        TabHost tabs = a.findViewById(R.id.tabhostNews);
        // the home page's reply shows the mid banner, which moves the tab strip down
        waitFor(() -> news(tabs).getAdapter().getCount() == 3);
        int[] loc = new int[2];
        tabs.getLocationOnScreen(loc);
        // The strip's top must lie below the top of the screen so that a touch at y 5 falls above
        // it.
        assertTrue(loc[1] > 0);
        // A horizontal swipe at y 5, above the tab strip, must leave the tab as it is.
        fling(20, 300, 5);
        assertEquals(0, tabs.getCurrentTab());
        // A swipe to the right, from x 20 to 300, below the strip goes to the previous tab and
        // wraps from 0 to 6.
        fling(20, 300, loc[1] + 60);
        assertEquals(6, tabs.getCurrentTab());
        // A swipe to the left goes to the next tab, wrapping from 6 to 0 and then moving on to 1.
        fling(300, 20, loc[1] + 60);
        assertEquals(0, tabs.getCurrentTab());
        fling(300, 20, loc[1] + 60);
        assertEquals(1, tabs.getCurrentTab());
        // A tab chosen by clicking its indicator is where the next fling starts, so 4 goes to 5.
        tabs.getTabWidget().getChildTabViewAt(4).performClick();
        fling(300, 20, loc[1] + 60);
        assertEquals(5, tabs.getCurrentTab());
    }

    @Test
    public void menuGridOpensFileShareIndexOrContentPage() throws Exception {
        startMain();
        GridView grid = a.findViewById(R.id.gridviewTabMenu);
        // Grid position 6 starts FileShareActivity with no url extra; position 0 opens a content
        // page in ContentActivity.
        grid.performItemClick(null, 6, 6);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FileShareActivity.class.getName(), i.getComponent().getClassName());
        assertNull(i.getStringExtra("url"));
        grid.performItemClick(null, 0, 0);
        assertOpens("https://www.medportal.example/page/21.html");
    }

    // ---- helpers ----

    static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** Opens the page's file chooser and hands a picked file back through deliver, as the system would. */
    static Uri[] pickFile(Activity a, WebView web, Consumer<Intent> deliver) {
        Uri[][] got = new Uri[1][];
        // onShowFileChooser must return true, and the value given to its callback is captured in
        // got.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, new Chooser()));
        // The chooser must be started for result with request code 100, the code the caller's
        // deliver passes back.
        assertEquals(100, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // the framework parses the chooser's result through the WebView provider, which Robolectric lacks
        Object statics = Proxy.newProxyInstance(HomeTabsTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, args) -> new Uri[]{((Intent) args[1]).getData()});
        Object provider = Proxy.newProxyInstance(HomeTabsTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (p, m, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            deliver.accept(new Intent().setData(Uri.parse("content://media/1")));
        } finally {
            // Clearing the static provider in finally keeps the fake out of later tests even when
            // deliver throws.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        // Null if the result never reached the callback.
        return got[0];
    }

    private void startMain() {
        // setup runs create, start and resume; the five seconds of looper time then run the
        // countdown splash to its end.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The main view must be up before any test touches the tabs.
        assertTrue(a.showMain);
    }

    private void fling(int x1, int x2, int y) {
        // All three events share the same down time. The move comes halfway across 20 ms later and
        // the up 20 ms after that, giving a quick horizontal swipe of x2 - x1 pixels at height y.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2f, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
        // Idling lets any tab change posted by the gesture handling finish before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    private Fragment fragment() {
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the nav host's child manager is the current
        // destination's fragment.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private WebView webView() {
        // The web tab fragments are expected to have their WebView as the first child of their
        // root view.
        return (WebView) ((ViewGroup) fragment().getView()).getChildAt(0);
    }

    private WebView webViewAfter(int tab) {
        ((BottomNavigationView) a.findViewById(R.id.nav_view_bottom)).setSelectedItemId(tab);
        // Selecting a bottom item navigates, and idling lets the fragment be created and load its
        // page.
        shadowOf(getMainLooper()).idle();
        return webView();
    }

    private static ListView news(TabHost tabs) {
        // The list of whichever tab is current.
        return tabs.getCurrentView().findViewById(R.id.listViewNews);
    }

    private static ListView listAt(TabHost tabs, int tab) {
        // The list of the tab at the given index, whether it is current or not.
        return tabs.getTabContentView().getChildAt(tab).findViewById(R.id.listViewNews);
    }

    private void assertOpens(String url) {
        // Takes the next started activity off the queue, so each call checks a new start.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 200 times with a 50 ms pause, about ten seconds in all, idling the main
        // looper each round so that replies posted from other threads get handled.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("condition not met in time", cond.getAsBoolean());
    }
}
