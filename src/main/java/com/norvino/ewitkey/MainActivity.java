/*
 * Main screen of the app: on launch it either asks for privacy consent or, once consent is stored,
 * runs initData, which starts a remote config fetch, builds the splash pager, initialises push and
 * wires the drawer and bottom navigation. The bottom tabs drive a NavController, and the left
 * drawer lists open pages in ContentActivity. Network calls run on plain threads and post their
 * JSON to handlerShowData (what 1 = badge counts, 2 = config, 3 = title), so the views are only
 * touched on the main thread. mUpdateManager and relativeWebView exist only after initData, which
 * is why onResume and onPause check the consent flag first. Fragments can register touch listeners
 * that see every touch before normal dispatch.
 */
package com.norvino.ewitkey;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.norvino.ewitkey.adapter.LeftMenuAdapter;
import com.norvino.ewitkey.db.DBLeftMenuItem;
import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.dialog.AgreementDialog;
import com.norvino.ewitkey.dialog.TextClick;
import com.norvino.ewitkey.dialog.UpdateManager;
import com.norvino.ewitkey.push.Push;
import com.norvino.ewitkey.ui.fragment.NavHostFragment;
import com.norvino.ewitkey.ui.home.HomeFragment;
import com.norvino.ewitkey.utils.BitmapFactory;
import com.norvino.ewitkey.utils.LoaderImpl;
import com.norvino.ewitkey.utils.MyCountDownTimer;
import com.norvino.ewitkey.utils.MyPreferences;
import com.norvino.ewitkey.utils.Util;
import com.norvino.ewitkey.view.CircleProgressbar;
import com.norvino.ewitkey.view.ViewPagerAdapter;
import com.norvino.ewitkey.webview.MyWebView;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Holds the delayed reveal runnable. Because delayedShow uses this same handler, it can remove
     * a pending reveal before it schedules a new one.
     */
    private final Handler mShowHandler = new Handler();
    private ViewPager mViewPager;
    /**
     * Set from the stored consent flag in onCreate. When consent is given later through the
     * dialog, the flag stays true, so the initData run that follows shows the multi-page guide
     * instead of the single timed image.
     */
    private boolean mIsFirstRun = true;
    /**
     * This text view is both the countdown display and the skip button. Tapping it reveals the
     * main view at once on either splash path.
     */
    private TextView mCountDownTextView;
    /**
     * Created only on the single-image splash path, so it is null after a guide-page launch;
     * onDestroy cancels it only when it is non-null.
     */
    private MyCountDownTimer mCountDownTimer;
    /**
     * Overlay panel with the share targets. navShare shows it; tapping the backdrop or finishing
     * any share action hides it again.
     */
    RelativeLayout relativeShare;
    private CircleProgressbar mCircleProgressbar;
    /**
     * Backing list of the first drawer list. showTips writes badge counts by fixed position (0
     * cart, 1 order, 3 message), so the order of the adds in onCreate must stay in step with it.
     */
    private List<DBLeftMenuItem> dataLeftMenu1;
    private ListView listViewLeftMenu1;

    private UpdateManager mUpdateManager;

    /**
     * Set to true by showWebView once the main content has been revealed.
     */
    public boolean showMain = false;

    /**
     * Guards the drawer header so it is refilled only once per open/close cycle, because
     * onDrawerSlide fires many times during one drag. It is reset on drawer opened, on drawer
     * closed and in onResume, so the next slide reads the current user again.
     */
    private boolean isMenuHeaderFillUserData = false;

    /**
     * Shared client for getConfig and getTips. Both execute their calls synchronously on their own
     * background threads.
     */
    OkHttpClient okHttpClient = new OkHttpClient();

    private LinearLayout linearDot;
    /**
     * One indicator view per splash page. It is built only when there is more than one page and
     * stays null otherwise, which is why handlerDot checks it for null.
     */
    private ArrayList<View> dots; //存放点的集合
    private View menuHeaderView;

    /**
     * Page index last reported by onPageScrolled. It is written on the main thread and read by
     * handlerDot.
     */
    int count = 0;
    /**
     * Index of the dot that currently has the focus drawable, so only that dot needs resetting
     * when the page changes.
     */
    int olddotindex = 0;
    /**
     * Main-thread handler that moves the dot highlight. A message with what other than 1 also
     * moves the pager to count. The page listener always sends what 1 because the pager is already
     * on that page, so in that case only the dots change.
     */
    Handler handlerDot = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "msg==" + msg.what);
            if (msg != null) {
                // what 1 comes from the pager's own scroll callback. Calling setCurrentItem again
                // from there would only repeat the scroll the user is already making.
                if (msg.what != 1) {
                    mViewPager.setCurrentItem(count);
                }
            }
            if (dots != null) {

                // The old dot is reset before the new one is focused, so when olddotindex equals
                // count the focus drawable is the one left on screen. Example: a drag from page 0
                // settles on page 1, onPageScrolled reports 1, dot 0 goes back to normal, dot 1
                // gets focus, and olddotindex becomes 1.
                dots.get(olddotindex).setBackgroundResource(R.drawable.dot_nomal);
                dots.get(count).setBackgroundResource(R.drawable.dot_focus);
                olddotindex = count;
            }
        }
    };

    /**
     * Removes any pending reveal and schedules a new one, so repeated calls never stack reveals.
     * Only the single-image splash path calls it, with 5000 ms.
     */
    private void delayedShow(int delayMillis) {
        mShowHandler.removeCallbacks(mShowRunnable);
        mShowHandler.postDelayed(mShowRunnable, delayMillis);

    }

    /**
     * Checks the consent flag again when it fires, so the reveal happens only if consent is still
     * recorded at that moment.
     */
    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            if (MyPreferences.getInstance(MainActivity.this).hasAgreePrivacyAgreement())
                showWebView();
        }
    };


    /**
     * Reveals the drawer layout that holds the main content. It also stores the current version
     * code, so the next launch of the same build sees a matching code and skips the guide pages.
     * It relies on relativeWebView, which initData assigns right after initSplashView. Running it
     * twice only repeats the same visibility change and write.
     */
    private void showWebView() {
        relativeWebView.setVisibility(View.VISIBLE);
        MyPreferences myPreferences = MyPreferences.getInstance(this);
        myPreferences.putInt("versionCode", Util.getVersionCode(this));
        showMain = true;
    }

    /**
     * Builds a full-size splash page. FIT_XY stretches the drawable to fill the page whatever its
     * aspect ratio.
     */
    private ImageView getSplashImageView() {
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    LoaderImpl loaderImpl;

    /**
     * Shows the splash container and fills the pager. The guide path builds three pages: the last
     * one holds an invisible button that reveals the main view, and no timer runs, so only a tap
     * moves on. The single-image path shows one page, starts a countdown and schedules an
     * automatic reveal.
     */
    private void initSplashView() {
        findViewById(R.id.relativeSplash).setVisibility(View.VISIBLE);

        linearDot = findViewById(R.id.linearDot);
        mViewPager = findViewById(R.id.viewpager);
        //设置倒计时组件，点击对其监听
        mCountDownTextView = findViewById(R.id.start_skip_count_down);
        // A tap reveals the main view at once. On the timed path the delayed reveal stays
        // scheduled and fires later as well, which only repeats showWebView.
        mCountDownTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView();
            }
        });

        // A fresh page list is built on every call, and the adapter below wraps it.
        datas = new ArrayList<View>();
        // Stored code of the last build that reached the main view. It is compared with the
        // running build to decide whether the guide pages are shown again after an update.
        int v = MyPreferences.getInstance(this).getInt("versionCode");
        int versionCode = Util.getVersionCode(this);
        Log.i(TAG, "versionCode=" + v + " v=" + versionCode + " mIsFirstRun=" + mIsFirstRun);
        if (v != versionCode) {
            Log.i(TAG, "versionCode!=v");
        }
        // The guide pages appear when consent was only just given (mIsFirstRun) or when the stored
        // version code differs from the installed one. Otherwise the short timed splash is shown.
        if (mIsFirstRun || v != versionCode) {
            ImageView imageView11 = getSplashImageView();
            imageView11.setImageResource(R.drawable.splash11);
            datas.add(imageView11);
            ImageView imageView12 = getSplashImageView();
            imageView12.setImageResource(R.drawable.splash12);
            datas.add(imageView12);
            RelativeLayout relativeLayout = new RelativeLayout(this);
            ImageView imageView14 = getSplashImageView();
            imageView14.setImageResource(R.drawable.splash14);
            RelativeLayout.LayoutParams lpsplash14 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeLayout.addView(imageView14, lpsplash14);
            // A transparent button with an empty label and no background, sized 550 by 300 pixels.
            // It sits centred 100 pixels above the bottom of the last guide page, so only that
            // area of the image reacts to taps.
            Button button = new Button(this);
            button.setText("");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWebView();
                }
            });
            button.setId(1);
            button.setBackground(null);
            button.setWidth(550);
            button.setHeight(300);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.bottomMargin = 100;
            relativeLayout.addView(button, lp);
            datas.add(relativeLayout);
            // Only the label changes on this path. No timer is started, so the main view appears
            // only through this label or the button on the last page.
            mCountDownTextView.setText("跳过");
        } else {
            ImageView imageView1 = getSplashImageView();
            imageView1.setImageResource(R.drawable.splash1);
            datas.add(imageView1);

            loaderImpl = new LoaderImpl(new HashMap());
            imageView1.setImageResource(R.drawable.splash1);


            // The timer gets the text view, a 6000 ms total and a 1000 ms tick. The reveal is
            // scheduled at 5000 ms, one second before the full countdown would end.
            mCountDownTimer =
                    new MyCountDownTimer(mCountDownTextView, 6000, 1000);

            mCountDownTimer.start();
            delayedShow(5000);
        }

        adapter = new ViewPagerAdapter(MainActivity.this, datas);
        mViewPager.setAdapter(adapter);

        // Only onPageScrolled is used. It records the position and sends what 1, so handlerDot
        // moves the highlight without calling setCurrentItem again.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Message msg = new Message();
                msg.what = 1;
                count = position;
                handlerDot.sendMessage(msg);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Dots are built only for the three-page guide. The single-image path leaves dots null,
        // and handlerDot skips it.
        if (datas.size() > 1) {
            dots = new ArrayList<>();
            for (int i = 0; i < datas.size(); i++) {
                // The dot layout is inflated without a parent, then added to linearDot. The inner
                // dotview is kept so its background can be swapped.
                View dotView = LayoutInflater.from(this).inflate(R.layout.dot, null);//把dot布局加载进来
                View viewById = dotView.findViewById(R.id.dotview);//拿到点
                dots.add(viewById);//将它放到点的集合里面
                linearDot.addView(dotView);
            }
            //默认选中第一个点
            dots.get(0).setBackgroundResource(R.drawable.dot_focus);
        }
    }

    private List<View> datas;

    private ViewPagerAdapter adapter;

    @Override
    protected void onDestroy() {
        // Stops the countdown so it does not keep ticking against the views of a destroyed
        // activity.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The order matters: the layout and the web view are created first, because the consent
     * dialog's confirm handler and onResume both use webView. The consent branch then runs
     * initData now or shows the dialog. The drawer lists, share panel and post-need tabs are wired
     * in every case, so they are ready whenever initData runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "oncrate");

        setContentView(R.layout.activity_main);
        testdebug();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        myWebView = new MyWebView(this);
        webView = myWebView.getNewWebView();

        // Any exception from initData or the dialog is logged and swallowed, so the menu and share
        // wiring below still runs.
        try {
            if (MyPreferences.getInstance(this).hasAgreePrivacyAgreement()) {
                mIsFirstRun = false;
                initData();
            } else {
                mIsFirstRun = true;
                showPrivacyDialog(this);
            }
        } catch (Exception e) {
            Log.i(TAG, "================================");
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }


        // The order of these items fixes the positions that showTips writes to: cart 0, order 1,
        // account 2, message 3.
        dataLeftMenu1 = new ArrayList<>();
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_cart), "https://www.sample-site.example/shop/car"));
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_order), "https://www.sample-site.example/member.php/shop/order/index.html"));
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_account), "https://www.sample-site.example/member.php/member/plugin/execute/plugin_name/？5marketing/plugin_controller/jifen/plugin_action/index.html"));
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_message), "https://www.sample-site.example/member.php/member/msg/msg.html"));
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_down), "https://www.sample-site.example/member.php/open/fileshare/?appSelfView=1"));
        dataLeftMenu1.add(new DBLeftMenuItem("我的评论", "https://www.sample-site.example/member.php/member/plugin/execute/plugin_name/comment/plugin_controller/comment/plugin_action/index.html"));
        dataLeftMenu1.add(new DBLeftMenuItem(getString(R.string.left_menu_viewhistory), "https://www.sample-site.example/member.php/member/plugin/execute/plugin_name/history/plugin_controller/history/plugin_action/index.html"));


        listViewLeftMenu1 = findViewById(R.id.lst_menu_items1);
        listViewLeftMenu1.setAdapter(new LeftMenuAdapter(dataLeftMenu1, this));
        listViewLeftMenu1.setOnItemClickListener(new LeftMenuItemClickListener());
        listViewLeftMenu1.setDivider(new ColorDrawable(getColor(R.color.menu_left_devider)));
        listViewLeftMenu1.setDividerHeight(2);

        ListView list2 = findViewById(R.id.lst_menu_items2);
        List<DBLeftMenuItem> dataLeftMenu2 = new ArrayList<>();
        // The first item of the second list is added only when Push.canXMPush() is false, so this
        // list has three or four entries depending on the device.
        if (!Push.canXMPush()) {
            dataLeftMenu2.add(new DBLeftMenuItem(getString(R.string.left_menu_zhaopin), "https://www.sample-site.example/zhaopin"));
        }
        dataLeftMenu2.add(new DBLeftMenuItem(getString(R.string.left_menu_datasec), "https://www.sample-site.example/page/11.html"));
        dataLeftMenu2.add(new DBLeftMenuItem(getString(R.string.left_menu_about), "https://www.sample-site.example/page/1.html"));
        dataLeftMenu2.add(new DBLeftMenuItem(getString(R.string.left_menu_privacy), "https://www.sample-site.example/page/17.html"));
        list2.setAdapter(new LeftMenuAdapter(dataLeftMenu2, this));
        list2.setOnItemClickListener(new LeftMenuItemClickListener());
        list2.setDivider(new ColorDrawable(getColor(R.color.menu_left_devider)));
        list2.setDividerHeight(2);

        // Clears the stored user and closes the drawer. Closing resets isMenuHeaderFillUserData,
        // so the next slide redraws the header in its logged-out state.
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.setUser(MainActivity.this, null);
                relativeWebView.closeDrawer(GravityCompat.START);
            }
        });

        // Shows the installed versionName with a suffix. If the package lookup fails, the label
        // keeps its layout text.
        TextView txtVersion = findViewById(R.id.txtVersion);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            Log.i("JSMethod", "getVersionCode" + info.versionCode);
            txtVersion.setText(info.versionName + "版本");
        } catch (Exception e) {
        }

        relativeShare = findViewById(R.id.relativeShare);
        findViewById(R.id.navShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeShare.setVisibility(View.VISIBLE);
            }
        });

        relativeShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeShare.setVisibility(View.GONE);
            }
        });

        LinearLayout linearlayoutWeixin = relativeShare.findViewById(R.id.linearlayoutWeixin);
        linearlayoutWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDbShareCurrent supplies the title, URL and description of whatever is being
                // shared at the moment of the tap.
                DBShare dbShareCurrent = getDbShareCurrent();
                Log.i("BaseActivity", "click" + dbShareCurrent.getTitle());
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = dbShareCurrent.getUrl();
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = dbShareCurrent.getTitle();//标题
                    // The description falls back to the title only when it is null. An empty
                    // description is sent as it is here, while the Weibo handler also replaces
                    // empty ones.
                    msg.description = dbShareCurrent.getDesc() != null ? dbShareCurrent.getDesc() : msg.title;//描述

                    // BitmapFactory here is the project utility class, not the platform one. The
                    // app icon is scaled to 120 by 120, the source bitmap is recycled once the
                    // scaled copy exists, and the copy is turned into bytes for the thumbnail.
                    Bitmap thumbmap = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.icon);
                    if (thumbmap != null) {
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumbmap, 120, 120, true);
                        thumbmap.recycle();
                        msg.thumbData = BitmapFactory.toByteArray(thumbBmp);
                    }

                    final SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction tag is the type plus the current time in milliseconds; for
                    // example "text" at 12345 ms gives "text12345". This keeps tags from separate
                    // taps distinct.
                    req.transaction = buildTransaction("text");
                    req.message = msg;
                    // Session scene sends to a single chat. The next handler builds the same
                    // message but uses the timeline scene.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    final IWXAPI api;
                    api = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WECHAT_APP_ID");
                    Log.i(TAG, "open wx share");
                    api.sendReq(req);
                    // The panel is hidden only after sendReq returns. If any step throws, the
                    // message is logged and the panel stays open.
                    relativeShare.setVisibility(View.GONE);
                } catch (Exception ee) {
                    Log.i(TAG, ee.getMessage());
                }
            }
        });

        // Same message as the chat share above, but sent to the timeline scene.
        LinearLayout linearlayoutPYQuan = relativeShare.findViewById(R.id.linearlayoutPYQuan);
        linearlayoutPYQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DBShare dbShareCurrent = getDbShareCurrent();
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = dbShareCurrent.getUrl();
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = dbShareCurrent.getTitle();//标题
                    msg.description = dbShareCurrent.getDesc() != null ? dbShareCurrent.getDesc() : msg.title;//描述

                    Bitmap thumbmap = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.icon);
                    if (thumbmap != null) {
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumbmap, 120, 120, true);
                        thumbmap.recycle();
                        msg.thumbData = BitmapFactory.toByteArray(thumbBmp);
                    }

                    final SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("text");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    final IWXAPI api;
                    api = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WECHAT_APP_ID");
                    Log.i(TAG, "open wx share");
                    api.sendReq(req);
                    relativeShare.setVisibility(View.GONE);
                } catch (Exception ee) {
                    Log.i(TAG, ee.getMessage());
                }
            }
        });

        LinearLayout linearlayoutWeiBo = relativeShare.findViewById(R.id.linearlayoutWeiBo);
        linearlayoutWeiBo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DBShare dbShareCurrent = getDbShareCurrent();
                    // The Weibo API object comes from the application, so every share uses one
                    // shared instance instead of a new one per tap.
                    MyApplication aplication = ((MyApplication) MainActivity.this.getApplication());
                    IWBAPI wbapi = aplication.getWeiboSdkObject();
                    WeiboMultiMessage message = new WeiboMultiMessage();
                    WebpageObject webpageObject = new WebpageObject();
                    String text = dbShareCurrent.getTitle();
                    // Each share gets a random UUID as its identify value.
                    webpageObject.identify = UUID.randomUUID().toString();
                    webpageObject.defaultText = text;
                    webpageObject.title = text;
                    // Unlike the chat shares, an empty description is also replaced by the title
                    // here.
                    webpageObject.description = dbShareCurrent.getDesc() == null || dbShareCurrent.getDesc().isEmpty() ? webpageObject.title : dbShareCurrent.getDesc();
                    webpageObject.actionUrl = dbShareCurrent.getUrl();
                    Bitmap bm = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.iconshare);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // A PNG is always lossless, so the quality value 85 has no effect on these
                    // thumbnail bytes.
                    bm.compress(Bitmap.CompressFormat.PNG, 85, os);
                    webpageObject.thumbData = os.toByteArray();//图片的数据
                    message.mediaObject = webpageObject;

                    TextObject textObject = new TextObject();
                    textObject.text = text;
                    message.textObject = textObject;

                    wbapi.shareMessage(MainActivity.this, message, true);

                    relativeShare.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        });

        // Copies the share URL to the clipboard as plain text. On success a toast appears and the
        // panel closes; on failure a different toast appears and the panel stays open.
        LinearLayout linearlayoutCopyLink = relativeShare.findViewById(R.id.linearlayoutCopyLink);
        linearlayoutCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DBShare dbShare = getDbShareCurrent();
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", dbShare.getUrl()));
                    Toast.makeText(MainActivity.this, "复制链接成功", Toast.LENGTH_SHORT).show();
                    relativeShare.setVisibility(View.GONE);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "复制链接失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The two post-need headers act as a pair of tabs: the tapped one gets fake-bold text and
        // a visible underline, and the other is reset. Only the look changes here; no navigation
        // happens.
        findViewById(R.id.linearLayoutPostNeed1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "linearLayoutPostNeed1 click");
                TextView txt1 = findViewById(R.id.linearLayoutPostNeedText1);
                txt1.getPaint().setFakeBoldText(true);
                txt1.postInvalidate();

                TextView txt2 = findViewById(R.id.linearLayoutPostNeedText2);
                txt2.getPaint().setFakeBoldText(false);
                txt2.postInvalidate();

                findViewById(R.id.linearLayoutPostNeedLine1).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPostNeedLine2).setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.linearLayoutPostNeed2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "linearLayoutPostNeed2 click");
                TextView txt1 = findViewById(R.id.linearLayoutPostNeedText1);
                txt1.getPaint().setFakeBoldText(false);
                txt1.postInvalidate();

                TextView txt2 = findViewById(R.id.linearLayoutPostNeedText2);
                txt2.getPaint().setFakeBoldText(true);
                txt2.postInvalidate();
                Log.i(TAG, "======" + txt2.getText());

                findViewById(R.id.linearLayoutPostNeedLine1).setVisibility(View.INVISIBLE);
                findViewById(R.id.linearLayoutPostNeedLine2).setVisibility(View.VISIBLE);
            }
        });
        // Starts with the first post-need tab looking selected, which matches the state a tap on
        // linearLayoutPostNeed1 would set.
        TextView txt1 = findViewById(R.id.linearLayoutPostNeedText1);
        txt1.getPaint().setFakeBoldText(true);
        txt1.postInvalidate();
    }

    /**
     * Shared by both drawer lists. It closes the drawer and opens ContentActivity with the tapped
     * item's URL as an ACTION_VIEW extra.
     */
    class LeftMenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            relativeWebView.closeDrawer(GravityCompat.START);
            DBLeftMenuItem leftitem = (DBLeftMenuItem) parent.getItemAtPosition(position);
            Intent intent = new Intent(MainActivity.this, ContentActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("url", leftitem.getUrl());
            startActivity(intent);
        }
    }

    /**
     * Runs once after consent: from onCreate when consent is already stored, or from the dialog's
     * confirm handler. The config request starts first so it can load while the splash shows.
     * relativeWebView must be assigned before any reveal, and mUpdateManager before onResume. Push
     * setup takes the Huawei analytics branch or the XM branch; Push.getToken runs in either case.
     */
    private void initData() {
        getConfig();
        initSplashView();
        relativeWebView = findViewById(R.id.relativeWebView);
        mUpdateManager = new UpdateManager(this);

        if (Push.canHuaWeiPush()) {
            // enable gateway server
            AccessNetworkManager.getInstance().setAccessNetwork(true);
            // enable log
            HiAnalyticsTools.enableLog();

            HiAnalytics.getInstance(getApplicationContext()).setUserProfile("userKey", "value");
        } else if (Push.canXMPush()) {
            ((MyApplication) this.getApplication()).initXMPush();
        }
        Push.getToken(this);

        // A url extra on the launch intent is handled now. Later intents go through onNewIntent.
        Intent intent = getIntent();
        getIntentData(intent);

        MyApplication myApplication = ((MyApplication) this.getApplication());
        myApplication.getWeiboSdkObject();

        navigationView = findViewById(R.id.nav_view);
        menuHeaderView = navigationView.inflateHeaderView(R.layout.nav_header_main);

        // The avatar opens the login page when no user is stored and the member page otherwise,
        // then closes the drawer.
        menuHeaderView.findViewById(R.id.layoutAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                if (App.getUser(MainActivity.this) == null) {
                    intent.putExtra("url", "https://www.sample-site.example/index/login/index.html");
                } else {
                    intent.putExtra("url", "https://www.sample-site.example/member.php/member/index.html");
                }
                startActivity(intent);
                relativeWebView.closeDrawer(GravityCompat.START);
            }
        });
        // Same login check as the avatar; a logged-in user is sent to the rights page instead.
        menuHeaderView.findViewById(R.id.btnMemberCenter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                if (App.getUser(MainActivity.this) == null) {
                    intent.putExtra("url", "https://www.sample-site.example/index/login/index.html");
                } else {
                    intent.putExtra("url", "https://www.sample-site.example/member.php/member/rights/index");
                }
                startActivity(intent);
                relativeWebView.closeDrawer(GravityCompat.START);
            }
        });
        menuHeaderView.findViewById(R.id.btnMemberAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("url", "https://www.sample-site.example/page/36.html");
                startActivity(intent);
                relativeWebView.closeDrawer(GravityCompat.START);
            }
        });

        // The header is refreshed from the first slide callback after each reset, which reflects
        // login changes made elsewhere without an explicit refresh call.
        relativeWebView.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // The user is read on every slide callback but used only on the first one after a
                // reset.
                DBUser user = App.getUser(MainActivity.this);
                if (!isMenuHeaderFillUserData) {
                    isMenuHeaderFillUserData = true;
                    if (user != null) {
                        Log.i(TAG, "uid=" + user.getId() + " avatar=" + user.getAvatar() + " user=" + user.getUsername() + " slideOffset=" + drawerView.getClass().getName());
                        ImageView imageView = menuHeaderView.findViewById(R.id.imageAvatar);
                        RequestOptions optionsuserhead = RequestOptions.bitmapTransform(new CircleCrop());
                        Glide.with(MainActivity.this).load(user.getAvatar()).apply(optionsuserhead).into(imageView);
                        TextView txtUserName = menuHeaderView.findViewById(R.id.txtUserName);
                        txtUserName.setText(user.getUsername() + " > ");
                        TextView txtMemberLevel = menuHeaderView.findViewById(R.id.txtMemberLevel);
                        txtMemberLevel.setText(user.getRightsName());
                        txtMemberLevel.setVisibility(View.GONE);
                        TextView txtDayNum = menuHeaderView.findViewById(R.id.txtDayNum);
                        txtDayNum.setText(user.getRightsLeft());
                        // One 12 dp wide icon is added per star, after the old ones are removed,
                        // so refills never stack. For example, getRightsXingNum returning 3 leaves
                        // exactly three icons.
                        int rightsXingNum = user.getRightsXingNum();
                        LinearLayout viewById = menuHeaderView.findViewById(R.id.layoutXingNum);
                        viewById.removeAllViews();
                        for (int i = 0; i < rightsXingNum; i++) {
                            ImageView imageXing = new ImageView(viewById.getContext());
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(Util.dip2px(MainActivity.this, 12), ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageXing.setLayoutParams(layoutParams);
                            imageXing.setImageResource(R.drawable.icon_level);
                            viewById.addView(imageXing);
                        }
                        // Badge counts are fetched only in the logged-in branch, because getTips
                        // reads the stored user's id.
                        getTips();
                        findViewById(R.id.btnExit).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btnExit).setVisibility(View.GONE);
                        TextView txtVersion = findViewById(R.id.txtVersion);
                        txtVersion.setGravity(Gravity.CENTER);
                        try {
                            ImageView imageView = menuHeaderView.findViewById(R.id.imageAvatar);
                            imageView.setImageResource(R.drawable.weidenglu);
                            TextView txtUserName = menuHeaderView.findViewById(R.id.txtUserName);
                            txtUserName.setText("立即登录>");
                            TextView txtMemberLevel = menuHeaderView.findViewById(R.id.txtMemberLevel);
                            txtMemberLevel.setText("未登录");
                            txtMemberLevel.setVisibility(View.VISIBLE);
                            TextView txtDayNum = menuHeaderView.findViewById(R.id.txtDayNum);
                            txtDayNum.setText("0");
                            navigationView.getMenu().setGroupVisible(R.id.left_menu_group3, false);
                            LinearLayout viewById = menuHeaderView.findViewById(R.id.layoutXingNum);
                            viewById.removeAllViews();
                            showTips(R.id.left_menu_message, 0);
                            showTips(R.id.left_menu_order, 0);
                            showTips(R.id.left_menu_cart, 0);
                        } catch (Exception ee) {
                            Log.i(TAG, "======================>" + ee.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Clearing the guard on open and on close makes the next slide, in either
                // direction, fill the header again.
                isMenuHeaderFillUserData = false;
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                isMenuHeaderFillUserData = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });


        // Controller for the tab content area. The bottom navigation listener navigates it to one
        // destination per tab.
        tabContentController = Navigation.findNavController(this, R.id.nav_host_fragment);

        ImageView imageView = findViewById(R.id.navMenu);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "image button click");
                relativeWebView.openDrawer(GravityCompat.START);
            }
        });

        BottomNavigationView navBottom = findViewById(R.id.nav_view_bottom);
        // Every tab first resets the header: title bold and visible, post-need tabs hidden, share
        // button visible. The switch then adjusts it per tab. Each destination receives srcViewId
        // with the tapped item's id. lp is the kefu icon's own layout params changed in place, so
        // its right margin is re-applied only on the home (45 dp) and post-need (10 dp) tabs.
        navBottom.setOnNavigationItemSelectedListener(item -> {
            Bundle bundle = new Bundle();
            bundle.putInt("srcViewId", item.getItemId());
            TextView txtTitle = findViewById(R.id.navTitle);
            txtTitle.getPaint().setFakeBoldText(true);
            txtTitle.setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutPostNeed).setVisibility(View.INVISIBLE);
            findViewById(R.id.navShare).setVisibility(View.VISIBLE);
            ImageView navKefu = findViewById(R.id.navKefu);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (navKefu.getLayoutParams());

            currentBottomNavIndex = item.getItemId();
            switch (item.getItemId()) {//判断item的id来确定点的是哪个底部按钮
                case R.id.bottom_tab_home://如果点的是首页
                    tabContentController.navigate(R.id.nav_home, bundle);//跳转到首页模块
                    findViewById(R.id.navSearchBar).setVisibility(View.VISIBLE);
                    lp.rightMargin = Util.dip2px(this, 45);
                    navKefu.setLayoutParams(lp);
                    navKefu.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.GONE);
                    break;
                case R.id.bottom_tab_qikan:
                    findViewById(R.id.navSearchBar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.navKefu).setVisibility(View.INVISIBLE);
                    txtTitle.setText(R.string.tabbar_title_qikan);
                    txtTitle.setVisibility(View.VISIBLE);
                    tabContentController.navigate(R.id.nav_qikan, bundle);
                    break;
                case R.id.bottom_tab_edu:
                    findViewById(R.id.navSearchBar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.navKefu).setVisibility(View.INVISIBLE);
                    txtTitle.setText(R.string.tabbar_title_edu);
                    txtTitle.setVisibility(View.VISIBLE);
                    tabContentController.navigate(R.id.nav_edu, bundle);
                    break;
                case R.id.bottom_tab_shop:
                    findViewById(R.id.navSearchBar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.navKefu).setVisibility(View.INVISIBLE);
                    txtTitle.setText(R.string.tabbar_title_shop);
                    txtTitle.setVisibility(View.VISIBLE);
                    tabContentController.navigate(R.id.nav_shop, bundle);
                    break;
                case R.id.bottom_tab_postneed:
                    findViewById(R.id.navSearchBar).setVisibility(View.INVISIBLE);
                    lp.rightMargin = Util.dip2px(this, 10);
                    navKefu.setLayoutParams(lp);
                    navKefu.setVisibility(View.VISIBLE);
                    findViewById(R.id.navShare).setVisibility(View.INVISIBLE);
                    txtTitle.setText(R.string.tabbar_title_need);
                    tabContentController.navigate(R.id.nav_postneed, bundle);
                    break;
            }
            // Returning true lets the bottom navigation mark the tapped item as selected.
            return true;
        });
    }

    /**
     * Posts the title to handlerShowData as what 3, so the title can be set from any thread; the
     * handler writes it on the main thread.
     */
    @Override
    public void setNavTitle(String title) {
        Message msg = new Message();
        msg.obj = title;
        msg.what = 3;
        handlerShowData.sendMessage(msg);
    }

    /**
     * Sends a GET on its own background thread and only logs the response body. IO errors are
     * printed.
     */
    private void initDataFromServer() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .get().url("https://api.sample-site.example/api/v3/homeIndex")
                .build();
        Call call = okHttpClient.newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s = call.execute().body().string();
                    Log.i(TAG, s);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void getIntentData(Intent intent) {
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                for (String key : bundle.keySet()) {
                    Object obj = bundle.getString(key);
                    Log.i(TAG, "receive data from push, key = " + key + ", content = " + obj);
                    if (key.equals("url")) {
                        String strurl = obj.toString();

                        if ((strurl.startsWith("http://") || strurl.startsWith("https://")) && MyWebView.isSiteUrl(strurl)) {
                            Intent intent1 = new Intent(MainActivity.this, ContentActivity.class);
                            intent1.setAction(Intent.ACTION_VIEW);
                            intent1.putExtra("url", strurl);
                            startActivity(intent1);
                        }
                    }
                }
            }
        } else {
            Log.i(TAG, "intent is null");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        isMenuHeaderFillUserData = false;
        if (extras != null) {
            // Reading tid only logs it; failures are ignored.
            try {
            String tid = extras.getString("tid");
            Log.i(TAG, "get tid=" + tid);
            } catch (Exception ee) {

            }
        }
        // mUpdateManager exists only after initData, which runs only after consent, so this check
        // also guards against using it while it is still null.
        if (MyPreferences.getInstance(this).hasAgreePrivacyAgreement()) {
            mUpdateManager.checkUpdateInfo();

            Intent intent = getIntent();
            String scheme = intent.getScheme();
            // 获取intent所带的数据
            Uri data = intent.getData();
            if (data != null) {
                System.out.println("scheme:" + scheme);
                String target = data.toString().replace("ewitkey://", "");
                if ((target.startsWith("http://") || target.startsWith("https://")) && MyWebView.isSiteUrl(target)) {
                    webView.loadUrl(target);
                }
            } else
                webView.loadUrl("javascript:onAppShow()");
        }
        if (App.getUser(this) == null) {
            App.clearCookies();
        }
    }

    /**
     * setIntent makes the new intent the one getIntent returns, so the onResume that follows sees
     * its deep-link data. getIntentData handles any url extra right away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIntentData(intent);
    }

    /**
     * Hides the update notice dialog, again only when consent exists so mUpdateManager has been
     * created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (MyPreferences.getInstance(this).hasAgreePrivacyAgreement())
            mUpdateManager.hideNoticeDialog();
    }

    /**
     * Builds a consent dialog that cannot be dismissed by back or outside taps. Confirm stores
     * consent, shows the web view, runs initData and then calls onResume again on the current home
     * fragment, so that its resume logic runs with consent recorded. Cancel stores refusal and
     * finishes the activity.
     */
    private void showPrivacyDialog(Context context) {

        String text1 = "我们非常重视您的个人信息和隐私保护。在您使用之前，请您仔细阅读、充分理解协议中的条款内容后再点击同意\n" +
                "《用户注册及使用隐私协议》\n" +
                "如您继续使用，请您点击同意后登录。如您对以上协议内容有任何疑问，您可以随时与客服联系。";
        SpannableStringBuilder ssb = new SpannableStringBuilder(text1);

        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#62839A"));
        // 51 and 64 are fixed character offsets into text1. The colour span and the clickable
        // TextClick span both cover that range, so any change to text1 means recomputing both
        // offsets.
        ssb.setSpan(blueSpan, 51, 64, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextClick textClick = new TextClick(MainActivity.this, 1);
        ssb.setSpan(textClick, 51, 64, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        String text2 = "不同意并退出APP";
        SpannableStringBuilder ssb2 = new SpannableStringBuilder(text2);

        ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(Color.parseColor("#ffffff"));
        // text2 is nine characters long, so the range 0 to 9 covers all of it.
        ssb2.setSpan(blueSpan1, 0, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        AgreementDialog privacyDialog = new AgreementDialog(context, "  用户协议和隐私政策提示", ssb, "同  意", ssb2);
        privacyDialog.show();
        privacyDialog.setCancelable(false);

        privacyDialog.setClickListener(new AgreementDialog.ClickInterface() {
            @Override
            public void doCofirm() {
                privacyDialog.dismiss();
                MyPreferences.getInstance(MainActivity.this).setAgreePrivacyAgreement(true);
                webView.setVisibility(View.VISIBLE);
                initData();

                NavHostFragment hostFragment = (NavHostFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                // The primary navigation fragment is the destination currently shown in the nav
                // host. Only a HomeFragment gets the extra onResume call.
                Fragment fragment = hostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                if (fragment instanceof HomeFragment) {
                    fragment.onResume();
                }
            }

            @Override
            public void doCancel() {
                MyPreferences.getInstance(MainActivity.this).setAgreePrivacyAgreement(false);
                privacyDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Forwards every activity result to whichever fragment is currently the nav host's primary
     * navigation fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult==========================>>>>>>>>>>>>>");
        super.onActivityResult(requestCode, resultCode, data);
        NavHostFragment hostFragment = (NavHostFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment fragment = hostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code 1 starts the update download when the first requested permission was granted.
     * Other results in the array are not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mUpdateManager.downloadApkStart();
            }
        }
    }

    NavController tabContentController;

    /**
     * The menu is inflated, but returning false means the options menu is not displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Tries navigation-controller up navigation first and falls back to the default behaviour
        // when it does nothing.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * Needs a stored user, because it sends that user's id as the uid form field. user.getRequest
     * builds the request, which runs on a background thread. Only a reply whose st is "ok" is
     * posted as what 1; IO and JSON errors are printed and nothing changes.
     */
    private void getTips() {
        DBUser user = App.getUser(this);
        FormBody requestBody = new FormBody.Builder()
                .add("uid", String.valueOf(user.getId()))
                .build();
        final Request requestDB = user.getRequest("https://api.sample-site.example/api/v3/userGetTipsNum", requestBody);

        Call callDB = okHttpClient.newCall(requestDB);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response responseDB = callDB.execute();
                    String sDB = responseDB.body().string();
                    Log.i(TAG, "gettips=" + sDB);
                    try {
                        JSONObject jsonObj = new JSONObject(sDB);
                        if (jsonObj.getString("st").equals("ok")) {
                            Message msg = new Message();
                            msg.obj = jsonObj;
                            msg.what = 1;
                            handlerShowData.sendMessage(msg);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created on the thread that builds the activity, so its messages are handled on the main
     * thread and may touch views. what 1 applies the three badge counts, what 2 stores the four
     * config strings and wires the kefu and search views, what 3 sets the header title. A missing
     * JSON field stops that case quietly, leaving later steps undone.
     */
    private Handler handlerShowData = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObjectfinal = (JSONObject) msg.obj;
                        // All three counts are read before any badge changes, so a missing field
                        // leaves every badge as it was.
                        int newMsgNum = jsonObjectfinal.getJSONObject("data").getInt("newMsgNum");
                        int cartNum = jsonObjectfinal.getJSONObject("data").getInt("cartNum");
                        int orderNoPayNum = jsonObjectfinal.getJSONObject("data").getInt("orderNoPayNum");
                        Log.i(TAG, "newMsgNum=" + newMsgNum + " cartNum=" + cartNum + " orderNoPayNum=" + orderNoPayNum);
                        showTips(R.id.left_menu_message, newMsgNum);
                        showTips(R.id.left_menu_order, orderNoPayNum);
                        showTips(R.id.left_menu_cart, cartNum);
                    } catch (Exception ex) {

                    }
                    break;
                case 2:
                    try {
                        JSONObject jsonObjectfinal = (JSONObject) msg.obj;
                        if (jsonObjectfinal.getString("st").equals("ok")) {
                            JSONObject data = jsonObjectfinal.getJSONObject("data");
                            App.config_urlKefu = data.getString("urlKefu");
                            App.config_mainTopNavSearchTip = data.getString("mainTopNavSearchTip");
                            App.config_urlSearch = data.getString("urlSearch");
                            App.config_auth_instro = data.getString("authInstro");

                            // The click handler is installed only when the URL starts with "http":
                            // indexOf returns 0 for an absolute address and -1 for something like
                            // a relative path, in which case no listener is attached.
                            if (App.config_urlKefu.indexOf("http") == 0) {
                                findViewById(R.id.navKefu).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent1 = new Intent(MainActivity.this, ContentActivity.class);
                                        intent1.setAction(Intent.ACTION_VIEW);
                                        intent1.putExtra("url", App.config_urlKefu);
                                        startActivity(intent1);
                                    }
                                });
                            }
                            // The search hint text is always applied. The click target is added
                            // only under the same "http" prefix rule used for the kefu icon.
                            TextView txt = findViewById(R.id.navSearchTip);
                            txt.setText(App.config_mainTopNavSearchTip);
                            if (App.config_urlSearch.indexOf("http") == 0) {
                                txt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent1 = new Intent(MainActivity.this, ContentActivity.class);
                                        intent1.setAction(Intent.ACTION_VIEW);
                                        intent1.putExtra("url", App.config_urlSearch);
                                        startActivity(intent1);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {

                    }
                    break;
                case 3:
                    TextView txt = findViewById(R.id.navTitle);
                    txt.setText(msg.obj.toString());
                    txt.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Maps a menu id to its fixed position in dataLeftMenu1 and sets that item's badge; an unknown
     * id changes nothing. The adapter is notified in every case. Example:
     * showTips(R.id.left_menu_order, 2) sets item 1's count to 2 and redraws the list.
     */
    private void showTips(int id, int tips) {
        switch (id) {
            case R.id.left_menu_cart:
                dataLeftMenu1.get(0).setTipsNum(tips);
                break;
            case R.id.left_menu_order:
                dataLeftMenu1.get(1).setTipsNum(tips);
                break;
            case R.id.left_menu_message:
                dataLeftMenu1.get(3).setTipsNum(tips);
                break;
        }
        ((LeftMenuAdapter) listViewLeftMenu1.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Requests the remote config on a background thread. Only a reply whose st is "ok" is posted
     * as what 2, where the UI changes are applied. Network and parse errors are printed, and the
     * kefu and search views keep their defaults.
     */
    private void getConfig() {
        final Request requestDB = new Request.Builder()
                .get().url("https://api.sample-site.example/api/v3/homeGetConfig")
                .build();

        Call callDB = okHttpClient.newCall(requestDB);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response responseDB = callDB.execute();
                    String sDB = responseDB.body().string();
                    Log.i(TAG, sDB);
                    try {
                        JSONObject jsonObj = new JSONObject(sDB);
                        if (jsonObj.getString("st").equals("ok")) {
                            Message msg = new Message();
                            msg.obj = jsonObj;
                            msg.what = 2;
                            handlerShowData.sendMessage(msg);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Every registered listener sees every touch before normal dispatch. Their return values are
     * ignored, so a listener can observe touches but cannot consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (MyOnTouchListener listener : onTouchListeners) {
            if (listener != null) {
                listener.onTouch(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private long firstTime = 0;

    private void testdebug() {
    }

    /**
     * The return value of onTouch is ignored by dispatchTouchEvent.
     */
    public interface MyOnTouchListener {
        boolean onTouch(MotionEvent ev);
    }

    /**
     * Duplicates are allowed, and remove drops only the first matching entry, so a listener added
     * twice must be removed twice.
     */
    private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>(
            10);

    /**
     * 提供给Fragment通过getActivity()方法来注册自己的触摸事件的方法
     */
    public void registerMyOnTouchListener(MyOnTouchListener listener) {
        onTouchListeners.add(listener);
    }

    /**
     * 提供给Fragment通过getActivity()方法来取消注册自己的触摸事件的方法
     */
    public void unregisterMyOnTouchListener(MyOnTouchListener listener) {
        onTouchListeners.remove(listener);
    }

    /**
     * A null type gives the bare millisecond time. Otherwise the type is used as a prefix, as in
     * the share handlers.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The DrawerLayout holding the main content and the start drawer. initData assigns it, and
     * showWebView makes it visible.
     */
    DrawerLayout relativeWebView;
    NavigationView navigationView;
    /**
     * Calls showWebView only for callback id 1 at progress 100. Every other id or progress value
     * is ignored.
     */
    private CircleProgressbar.OnCountdownProgressListener progressListener = new CircleProgressbar.OnCountdownProgressListener() {
        @Override
        public void onProgress(int what, int progress) {
            if (what == 1 && progress == 100) {
                showWebView();
            }
        }
    };

}
