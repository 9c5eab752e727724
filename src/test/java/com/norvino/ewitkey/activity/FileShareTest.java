/*
 * Exercises the file-share index, list, detail and upload activities and FreeAssesActivity against
 * SiteServer. The server is started once per class and reset before each test, and each test
 * begins with no user signed in. The activities get their data from the site on other threads and
 * post the results to the main looper, so tests wait with waitFor. waitFor sleeps in real time and
 * idles the paused looper until a condition holds or ten seconds pass. When the site's answers
 * depend on the user, signIn must run before the activity is built; the signSid s1001-expired
 * makes the site refuse. Purchases, favourites, mail and uploads are checked both on screen and in
 * SiteServer's per-user records.
 */
package com.norvino.ewitkey.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.norvino.ewitkey.App;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.adapter.ListFilesListAdapter;
import com.norvino.ewitkey.db.DBFile;
import com.norvino.ewitkey.db.DBUser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/** The file-share screens and FreeAssesActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    /**
     * User id set by signIn and used to query SiteServer's per-user records.
     */
    private static final int UID = 1001;
    private Context app;

    @BeforeClass
    public static void startSite() {
        // Started once for the class; reset() in setUp clears its state between tests.
        SiteServer.start();
    }

    @Before
    public void setUp() {
        SiteServer.reset();
        app = ApplicationProvider.getApplicationContext();
        // Clearing the user makes every test start signed out.
        App.setUser(app, null);
    }

    /**
     * Stores a user with a fixed id, name and email plus the given signSid; the email is what the
     * detail's send panel prefills.
     */
    private void signIn(String signSid) {
        DBUser u = new DBUser();
        u.setId(UID);
        u.setName("张三");
        u.setSignSid(signSid);
        u.setEmail("zhangsan@mail.example");
        App.setUser(app, u);
    }

    private void signIn() {
        signIn("s1001-7f3a9c2e");
    }

    /** Lets the worker threads answer and the main looper (and its clock) move on until done. */
    private static void waitFor(BooleanSupplier done) {
        // Real time is needed because the answers come from other threads, and each round also
        // advances the looper clock by 50 ms so delayed posts and timers fire; the limit turns a
        // hang into a failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so loading begins at once.
        return Robolectric.buildActivity(c, intent).setup();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // If nothing started, this fails with a NullPointerException rather than an assertion
        // message.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitToast(String expected) {
        // Polls because the toast appears only after the site's answer reaches the main looper.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---- index ----

    private ActivityController<FileShareActivity> index() {
        // The index is ready once linearCates holds its four category blocks, and every index test
        // waits for that first.
        ActivityController<FileShareActivity> c = start(FileShareActivity.class, new Intent());
        ViewGroup cates = c.get().findViewById(R.id.linearCates);
        waitFor(() -> cates.getChildCount() == 4);
        return c;
    }

    private static String firstButton(Activity a, int cate) {
        // Download-button text of the first row in category block cate, built fresh from the
        // adapter.
        ListView files = ((ViewGroup) a.findViewById(R.id.linearCates)).getChildAt(cate).findViewById(R.id.listViewItems);
        return ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.btnDown)).getText().toString();
    }

    @Test
    public void indexShowsTheSiteAndOpensDetailUploadAndMore() {
        ActivityController<FileShareActivity> c = index();
        FileShareActivity a = c.get();
        // Counts and first entries come from the site's reset data: a total of 7, the first type
        // tag and five marquee items.
        assertEquals("7", ((TextView) ((ViewGroup) a.findViewById(R.id.linearLayoutTotalNum)).getChildAt(0)).getText());
        assertEquals("指南", ((TextView) ((ViewGroup) a.findViewById(R.id.listViewType)).getChildAt(0)).getText());
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.marqueeView)).getChildCount());
        View cate = ((ViewGroup) a.findViewById(R.id.linearCates)).getChildAt(0);
        assertEquals("临床指南", ((TextView) cate.findViewById(R.id.txtName)).getText());
        ListView files = cate.findViewById(R.id.listViewItems);
        // Clicking a row opens the detail for that file's id.
        files.getAdapter().getView(0, null, files).performClick();
        assertEquals(686, next(a, FileShareDetailActivity.class).getIntExtra("id", 0));

        TabHost fileTabs = a.findViewById(R.id.tabhostFile);
        // The second and third file tabs each hold a ViewPager whose page counts, 4 and 1, come
        // from the site data.
        fileTabs.setCurrentTab(1);
        assertEquals(4, ((ViewPager) fileTabs.getCurrentView().findViewById(R.id.pageViewFree)).getAdapter().getCount());
        fileTabs.setCurrentTab(2);
        assertEquals(1, ((ViewPager) fileTabs.getCurrentView().findViewById(R.id.pageViewFree)).getAdapter().getCount());

        a.findViewById(R.id.btnShareUpload).performClick();
        next(a, FileShareUploadActivity.class);
        ((TabHost) a.findViewById(R.id.tabhostNews)).setCurrentTab(2);
        // Selecting the third news tab opens the full list page in a ContentActivity instead of
        // switching content.
        assertTrue(next(a, ContentActivity.class).getStringExtra("url").endsWith("/fileshare/list.html"));
        c.pause().stop().destroy();
        // After destroy the countdown timer must no longer be running.
        assertFalse(shadowOf((CountDownTimer) ReflectionHelpers.getField(a, "countDownTimer")).hasStarted());
    }

    @Test
    public void index_emptySearchKeyOnlyFocusesTheField() {
        FileShareActivity a = index().get();
        TextView key = a.findViewById(R.id.serachkey);
        // Focus is moved to the button first so that the field's gaining focus can be seen; an
        // empty key starts nothing.
        a.findViewById(R.id.btnSearch).requestFocus();
        a.findViewById(R.id.btnSearch).performClick();
        assertTrue(key.hasFocus());
        assertNull(shadowOf(a).getNextStartedActivity());
        key.setText("糖尿病");
        a.findViewById(R.id.btnSearch).performClick();
        Intent list = next(a, FileShareListActivity.class);
        // A keyword search opens the list with id 0 and the key.
        assertEquals(0, list.getIntExtra("id", -1));
        assertEquals("糖尿病", list.getStringExtra("key"));
    }

    @Test
    public void index_tagsRouteToDetailListPageAndCollection() {
        FileShareActivity a = index().get();
        ((ViewGroup) a.findViewById(R.id.marqueeView)).getChildAt(0).performClick();
        // The first marquee tag opens a detail, a category's more button opens the list for that
        // category id, and a type tag and the collection image open site pages in ContentActivity.
        assertEquals(687, next(a, FileShareDetailActivity.class).getIntExtra("id", 0));
        ((ViewGroup) a.findViewById(R.id.linearCates)).getChildAt(1).findViewById(R.id.cateMore).performClick();
        assertEquals(70, next(a, FileShareListActivity.class).getIntExtra("id", 0));
        ((ViewGroup) a.findViewById(R.id.listViewType)).getChildAt(1).performClick();
        assertEquals("https://www.portal.example/fileshare/list.html?type=kejian",
                next(a, ContentActivity.class).getStringExtra("url"));
        a.findViewById(R.id.imgHeji).performClick();
        assertEquals("https://www.portal.example/fileshare/listzhuanti/", next(a, ContentActivity.class).getStringExtra("url"));
    }

    @Test
    public void index_signingInReloadsItWithoutRepeatingTheTypes() {
        ActivityController<FileShareActivity> c = index();
        FileShareActivity a = c.get();
        // Signed out, the first row of the third category shows the buy label; after signing in
        // and resuming, the reload shows it as bought.
        assertEquals("立即下载", firstButton(a, 2));
        signIn();
        c.pause().resume();
        waitFor(() -> firstButton(a, 2).equals("已购买"));
        // The reload must not add the type tags again: there are still two, and listShare still
        // holds five entries.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.listViewType)).getChildCount());
        assertEquals(5, a.listShare.size());
    }

    // ---- list ----

    private static String listTitles(Activity a) {
        // Waits for the one category block the list screen shows, then returns its header and
        // every row title joined with |, building each row from the adapter.
        ViewGroup cates = a.findViewById(R.id.linearCates);
        waitFor(() -> cates.getChildCount() == 1);
        ListView files = cates.getChildAt(0).findViewById(R.id.listViewItems);
        StringBuilder titles = new StringBuilder(((TextView) cates.getChildAt(0).findViewById(R.id.txtName)).getText());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            titles.append('|').append(((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.txtTitle)).getText());
        }
        return titles.toString();
    }

    @Test
    public void listShowsCategoryTabsSwitchAndRowsOpenDetail() {
        FileShareListActivity a = start(FileShareListActivity.class, new Intent().putExtra("id", 70)).get();
        assertEquals("病例分析|糖尿病足病例汇编|急性心梗病例分析", listTitles(a));
        ViewGroup tabs = a.findViewById(R.id.linearFreeContent);
        // The tab of the current category is blue (#246DCB); once another tab is clicked it turns
        // grey (#333333).
        assertEquals(Color.parseColor("#246DCB"), ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
        tabs.getChildAt(3).performClick();
        assertEquals("科研论文|肿瘤免疫治疗综述", listTitles(a));
        assertEquals(Color.parseColor("#333333"), ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
        ListView files = ((ViewGroup) a.findViewById(R.id.linearCates)).getChildAt(0).findViewById(R.id.listViewItems);
        files.getAdapter().getView(0, null, files).performClick();
        assertEquals(685, next(a, FileShareDetailActivity.class).getIntExtra("id", 0));

        // One row has an empty icon and one has an icon, to check that a recycled row view is
        // rebound both ways.
        DBFile plain = new DBFile(), file = new DBFile();
        plain.setTitle("说明");
        plain.setIcon("");
        file.setId(685);
        file.setIcon("https://www.portal.example/uploads/fileshare/685.png");
        ListFilesListAdapter rows = new ListFilesListAdapter(Arrays.asList(plain, file), a);
        View row = rows.getView(1, rows.getView(0, null, files), files);
        // VISIBLE is 0, so the OR is 0 only when both the icon and the download button are visible
        // on the recycled row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility() | row.findViewById(R.id.btnDown).getVisibility());
        // Rebinding the recycled view to the plain row leaves no tag on it.
        assertNull(rows.getView(0, row, files).getTag());
    }

    @Test
    public void list_showsOnlyTheLastTabsAnswerAndEndsLoadingOnARefusal() throws Exception {
        FileShareListActivity a = start(FileShareListActivity.class, new Intent().putExtra("id", 70)).get();
        listTitles(a);
        ViewGroup tabs = a.findViewById(R.id.linearFreeContent);
        // Two tab clicks in quick succession; after idling, only the list of the last clicked tab
        // may be shown.
        tabs.getChildAt(3).performClick();
        tabs.getChildAt(0).performClick();
        Thread.sleep(1500);   // both answers wait in the main looper's queue
        shadowOf(getMainLooper()).idle();
        assertEquals("临床指南|儿科常见病指南|糖尿病用药指南|高血压诊疗指南2023", listTitles(a));

        // With a refused sign-in, the loading dialog shown at start must still be dismissed.
        signIn("s1001-expired");
        start(FileShareListActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void list_byDefaultIdAgainstByKey() {
        // Without an id the list shows the default category; with id 0 and a key it shows a search
        // header with the key and only the matching titles.
        FileShareListActivity byId = start(FileShareListActivity.class, new Intent()).get();
        assertEquals("临床指南|儿科常见病指南|糖尿病用药指南|高血压诊疗指南2023", listTitles(byId));
        FileShareListActivity byKey = start(FileShareListActivity.class,
                new Intent().putExtra("id", 0).putExtra("key", "糖尿病")).get();
        assertEquals("糖尿病", text(byKey, R.id.serachkey));
        assertEquals("搜索：糖尿病|糖尿病足病例汇编|糖尿病用药指南", listTitles(byKey));
        ((TextView) byId.findViewById(R.id.serachkey)).setText("指南");
        byId.findViewById(R.id.btnSearch).performClick();
        assertEquals("搜索：指南|儿科常见病指南|糖尿病用药指南|高血压诊疗指南2023", listTitles(byId));
    }

    // ---- detail ----

    private ActivityController<FileShareDetailActivity> detail(int id) {
        // The detail is ready once its title is filled in from the site.
        ActivityController<FileShareDetailActivity> c = start(FileShareDetailActivity.class, new Intent().putExtra("id", id));
        waitFor(() -> text(c.get(), R.id.txtTitle).length() > 0);
        return c;
    }

    /** The purchase confirmation, agreed, then the chain of site calls it starts. */
    private static void confirmDownload(Activity a) {
        // Expects the confirm panel to be up already; agree must be ticked before diaDown, since
        // an unticked click only shows a toast (see
        // detail_shortBalanceAnswersCodeOneWithTheChargeDialog).
        assertTrue(shown(a, R.id.relativeDownConfirm));
        ((CheckBox) a.findViewById(R.id.agree)).setChecked(true);
        a.findViewById(R.id.diaDown).performClick();
    }

    @Test
    public void detailBuysAFreeFileAndHandsItToTheSystemDownloader() {
        signIn();
        ActivityController<FileShareDetailActivity> c = detail(687);
        FileShareDetailActivity a = c.get();
        // A file priced at 0, so the purchase goes through to a download.
        assertEquals("0微豆", text(a, R.id.price));
        ListView refer = a.findViewById(R.id.listViewRefer);
        // Related entries open their site page in ContentActivity.
        refer.performItemClick(refer.getAdapter().getView(0, null, refer), 0, 0);
        assertEquals("https://www.docshop.example/fileshare/show-683.html", next(a, ContentActivity.class).getStringExtra("url"));
        a.findViewById(R.id.linearlayoutDown).performClick();
        confirmDownload(a);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The chain ends in one DownloadManager request for the site's file-down url, saved in an
        // ewitkey folder under the file's title; the site records the purchase and the confirm
        // panel closes.
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        long id = ReflectionHelpers.getField(a, "downloadId");
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString()
                .startsWith("https://www.docshop.example/open/order/filedown/"));
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath().endsWith("/ewitkey/糖尿病足病例汇编.zip"));
        assertTrue(SiteServer.bought(UID).contains(687));
        assertFalse(shown(a, R.id.relativeDownConfirm));

        // The finished download's row has no "_data" column, as on newer platforms.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // moveToFirst succeeds while every column lookup answers -1, so the completion handler has
        // a row but no path.
        shadowOf(a.getContentResolver()).setCursor(new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { }
        });
        // Sent as a real broadcast this time, so it reaches the receiver the activity registered;
        // idling runs it.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        // Destroying the activity must unregister that receiver.
        c.pause().stop().destroy();
        assertFalse(shadowOf((Application) app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void detail_shortBalanceAnswersCodeOneWithTheChargeDialog() {
        signIn();
        FileShareDetailActivity a = detail(683).get();
        // Without agree ticked, diaDown only shows a toast and adds nothing to the cart.
        a.findViewById(R.id.linearlayoutDown).performClick();
        a.findViewById(R.id.diaDown).performClick();
        assertEquals("请打勾接受协议后再进行下载", ShadowToast.getTextOfLatestToast());
        assertTrue(SiteServer.cart(UID).isEmpty());
        confirmDownload(a);
        // With a short balance the site answers code 1, and the charge panel replaces the confirm
        // panel; its button opens the recharge page and nothing is bought.
        waitFor(() -> shown(a, R.id.relativeChargeConfirm));
        assertTrue(text(a, R.id.diaChargeMsg).contains("不足"));
        assertFalse(shown(a, R.id.relativeDownConfirm));
        a.findViewById(R.id.diaChargeTo).performClick();
        assertTrue(next(a, ContentActivity.class).getStringExtra("url").contains("plugin_action/add.html"));
        assertFalse(SiteServer.bought(UID).contains(683));
    }

    @Test
    public void detail_expiredLoginAnswers500ThenTheDownloadIsReplayedAfterLogin() {
        signIn();
        ActivityController<FileShareDetailActivity> c = detail(683);
        FileShareDetailActivity a = c.get();
        signIn("s1001-expired");
        // A detail that this sign-in could not load has no file: tapping download does nothing.
        start(FileShareDetailActivity.class, new Intent().putExtra("id", 683)).get().findViewById(R.id.linearlayoutDown).performClick();
        // Buying with the stale sign-in opens the login page and records loginedAction 2 so the
        // download can be replayed.
        a.findViewById(R.id.linearlayoutDown).performClick();
        confirmDownload(a);
        ShadowActivity sa = shadowOf(a);
        waitFor(() -> sa.peekNextStartedActivity() != null);
        assertEquals("https://www.sample-site.example/index/login/index.html", next(a, ContentActivity.class).getStringExtra("url"));
        assertEquals(2, a.loginedAction);
        // Cancel closes the confirm panel.
        a.findViewById(R.id.diaCancel).performClick();
        assertFalse(shown(a, R.id.relativeDownConfirm));

        // Signing in again and resuming replays the download: the confirm panel comes back and
        // loginedAction returns to 0.
        signIn();
        c.pause().resume();
        waitFor(() -> shown(a, R.id.relativeDownConfirm));
        assertEquals(0, a.loginedAction);
    }

    @Test
    public void detail_fileAlreadyDownloadedOpensWithoutPurchase() throws Exception {
        signIn();
        FileShareDetailActivity a = detail(681).get();
        // A file already in Downloads/ewitkey under the title and extension opens in
        // DocViewActivity with its path and title, with no confirm panel and nothing in the cart.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ewitkey");
        dir.mkdirs();
        File f = new File(dir, "高血压诊疗指南2023.pdf");
        Files.write(f.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        a.findViewById(R.id.linearlayoutDown).performClick();
        Intent doc = next(a, DocViewActivity.class);
        assertEquals(f.getAbsolutePath(), doc.getStringExtra("file"));
        assertEquals("高血压诊疗指南2023", doc.getStringExtra("title"));
        assertFalse(shown(a, R.id.relativeDownConfirm));
        assertTrue(SiteServer.cart(UID).isEmpty());
    }

    @Test
    public void detail_favouriteFlipsOnTheSiteAndTheIcon() {
        signIn();
        FileShareDetailActivity a = detail(683).get();
        ImageView fav = a.findViewById(R.id.imgFav);
        // The icon resource follows the site's favourite state, and each click flips it once the
        // site answers.
        assertEquals(R.drawable.shoucang, shadowOf(fav.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.linearlayoutFav).performClick();
        waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.shoucang1);
        assertTrue(SiteServer.faved(UID).contains(683));
        a.findViewById(R.id.linearlayoutFav).performClick();
        waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.shoucang);
        assertFalse(SiteServer.faved(UID).contains(683));
    }

    @Test
    public void detail_emailIsCheckedBeforeTheFileIsSent() {
        signIn();
        FileShareDetailActivity a = detail(681).get();
        // The email action goes through the same confirmation, then shows the send panel prefilled
        // with the user's email.
        assertTrue(shown(a, R.id.linearlayoutEmail));
        a.findViewById(R.id.linearlayoutEmail).performClick();
        confirmDownload(a);
        waitFor(() -> shown(a, R.id.relativeSend));
        assertEquals("zhangsan@mail.example", text(a, R.id.txtEmail));
        ((TextView) a.findViewById(R.id.txtEmail)).setText("zhangsan.mail.example");
        // A malformed address is rejected with a toast; a valid one is sent, closes the panel and
        // leaves one mail recorded on the site.
        a.findViewById(R.id.btnSendEmail).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.txtEmail)).setText("zs@mail.example");
        a.findViewById(R.id.btnSendEmail).performClick();
        waitFor(() -> !shown(a, R.id.relativeSend));
        assertEquals("已发送到zs@mail.example", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SiteServer.mails().size());
    }

    // ---- upload ----

    @Test
    public void uploadChecksFieldsInOrderThenUploadsTheFileAndPostsTheForm() throws Exception {
        signIn();
        FileShareUploadActivity a = start(FileShareUploadActivity.class, new Intent()).get();
        Spinner cates = a.findViewById(R.id.spinnerCate);
        // The category spinner is filled once the site answers, with four entries.
        waitFor(() -> cates.getAdapter() != null);
        assertEquals(4, cates.getAdapter().getCount());
        assertTrue(text(a, R.id.txtShengming).contains("本站不对用户上传内容的准确性负责"));
        cates.setSelection(1);
        // Idling delivers the selection to its listener before submit is tried.
        shadowOf(getMainLooper()).idle();

        View submit = a.findViewById(R.id.btnSubmit);
        // Each row holds the toast expected from the next submit, the view id name to fill, and
        // the text to put there; weidou first gets non-digit text so that the numeric check is
        // reached.
        String[][] steps = {{"资料名称必须填写", "txtName", "心衰病例"}, {"悬赏微豆必须填写", "weidou", "五"},
                {"悬赏微豆必须为数字", "weidou", "5"}, {"内容介绍必须填写", "instro", "三则心衰病例"}};
        for (String[] step : steps) {
            submit.performClick();
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            ((TextView) a.findViewById(a.getResources().getIdentifier(step[1], "id", a.getPackageName()))).setText(step[2]);
        }
        submit.performClick();
        assertEquals("请选择要上传的文件", ShadowToast.getTextOfLatestToast());
        // Picking a file starts an activity for result with request code 10004; the returned data
        // uri names the file, and its name becomes the button text.
        a.findViewById(R.id.btnSelFile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10004, pick.requestCode);
        File f = new File(a.getCacheDir(), "xinshuai.docx");
        Files.write(f.toPath(), "case notes".getBytes("UTF-8"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("xinshuai.docx", text(a, R.id.btnSelFile));
        submit.performClick();
        // The disclaimer is checked last, after the file.
        assertEquals("请接受免责声明", ShadowToast.getTextOfLatestToast());

        ((CheckBox) a.findViewById(R.id.agree)).setChecked(true);
        submit.performClick();
        // After the upload and form post, the success toast appears and the new file id 688 heads
        // category 70's list.
        waitToast("提交成功，资料已发布");
        assertEquals(688, (int) SiteServer.fileIds(70).get(0));
    }

    // ---- FreeAssesActivity ----

    @Test
    public void freeAssesShowsItsLayout() {
        FreeAssesActivity a = start(FreeAssesActivity.class, new Intent()).get();
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only the layout is checked: the first child of the content root's first child holds the
        // screen title.
        assertEquals("免费评估", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText());
    }
}
