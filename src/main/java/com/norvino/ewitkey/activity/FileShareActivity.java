/*
 * Shows the file-sharing home screen from one JSON index fetched on each qualifying resume.
 * initDataFromServer runs the request on a worker thread and passes the parsed object to
 * handlerShowData on the main thread. That handler stores the arrays in fields and fills the digit
 * counter, the option chips under the upper three-tab host and the share marquee, then schedules
 * initListFile for the per-category file lists. The lower tab host builds each tab's content
 * lazily from the stored arrays the first time showFiles sees it, marking the content view with
 * the tag inited. Taps on generated views carry string tags such as view_, cate_ and url_, and
 * onClick turns them into screen launches with an id or a URL.
 */
package com.norvino.ewitkey.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayout;
import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.adapter.FileShareTabAdapter;
import com.norvino.ewitkey.adapter.ListFilesAdapter;
import com.norvino.ewitkey.db.DBFile;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.db.DBNews;
import com.norvino.ewitkey.db.DBOption;
import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.utils.Util;
import com.norvino.ewitkey.view.MarqueeView;
import com.norvino.ewitkey.view.ViewPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Logged-in user from App.getUser; it stays null until one is found, and once set it builds
     * the index request and stops onResume from looking again.
     */
    DBUser user;
    TabHost tabHost;
    TabHost tabHostFile;
    /**
     * A value of 1 means the next onResume fetches the index. It starts at 1, so the first resume
     * always loads, and is cleared after each fetch. It is set again only when a user first
     * appears.
     */
    int needUpdate = 1;
    /**
     * Pixel width that hScrollManagment compares the summed tab widths against, and halves to
     * center a tab.
     */
    int screenWidth = 0;
    static String TAG = "FileShareActivity";
    HorizontalScrollView tabHostScroller;
    HorizontalScrollView tabHostFileScroller;

    /**
     * Options parsed from the response's type array, shown by showTypes as 100 dp wide chips on
     * the type tab.
     */
    List<DBOption> listType = new ArrayList<DBOption>();
    /**
     * Options from the lingyu array, shown by showTypes as chips sized to their text on the lingyu
     * tab.
     */
    List<DBOption> listLingyu = new ArrayList<DBOption>();
    /**
     * Entries from the refer array; showFiles turns each one into a row of the share tab's
     * marquee.
     */
    List<DBNews> listShare = new ArrayList<DBNews>();
    /**
     * Last non-empty free array received; showFiles reads it when the free tab is first built.
     */
    JSONArray jsonFree = new JSONArray();
    /**
     * Last non-empty hot array received; read when the hot tab is first built.
     */
    JSONArray jsonHot = new JSONArray();
    MarqueeView marqueeViewRefer;
    LinearLayout linearCates;
    FileShareTabAdapter saImageItems;

    GridView gridView;
    ArrayList<DBHomeTabItem> lstImageItem;
    /**
     * Created without a looper argument in a field initializer, so it posts to the main thread's
     * looper; here it only delays initListFile.
     */
    Handler handler = new Handler();
    /**
     * Pager, adapter and page list of the free tab, created anew when showFiles builds that tab.
     */
    ViewPager pageViewFree;
    ViewPagerAdapter adapterFreeView;
    List<View> dataFreeViews;
    /**
     * Pager, adapter and page list of the hot tab, created when showFiles builds that tab.
     */
    ViewPager pageViewHot;
    ViewPagerAdapter adapterHotView;
    List<View> dataHotViews;

    /**
     * Last non-empty files array; each element is a category with id, name and an items array,
     * rendered by initListFile.
     */
    JSONArray jsonFiles = new JSONArray();
    /**
     * The free tab's countdown, cancelled when the screen is destroyed.
     */
    CountDownTimer countDownTimer;


    /**
     * Bound to the main looper like handler, so views may be changed here after the worker thread
     * in initDataFromServer posts message what 1. Sections are parsed in a fixed order. Any
     * exception, such as a missing key, ends the parse at that point and leaves the later sections
     * as they were.
     */
    private Handler handlerShowData = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == 1)
            {
                try
                {
                    JSONObject rspObj = (JSONObject)msg.obj;
                    JSONObject data = rspObj.getJSONObject("data");
                    JSONObject share = data.getJSONObject("share");
                    if(share != null)
                    {
                        // dbShare receives the title, description and link of this response's
                        // share object.
                        dbShare = new DBShare();
                        dbShare.setTitle(share.getString("title"));
                        dbShare.setDesc(share.getString("desc"));
                        dbShare.setUrl(share.getString("url"));
                    }
                    // Kept as a string so showTotalNum can draw one box per character.
                    String totalNum = data.getString("totalNum");
                    showTotalNum(totalNum);
                    JSONArray type = data.getJSONArray("type");
                    DBOption dbOption = null;
                    // Both option lists are cleared before parsing, so a new response replaces the
                    // old options rather than appending to them.
                    listType.clear();
                    listLingyu.clear();
                    if(type.length() > 0)
                    {
                        for (int i = 0; i < type.length(); i++)
                        {
                            JSONObject jb = type.getJSONObject(i);
                            dbOption = new DBOption();
                            dbOption.setName(jb.getString("name"));
                            dbOption.setUrl(jb.getString("url"));
                            listType.add(dbOption);
                        }
                    }
                    JSONArray lingyu = data.getJSONArray("lingyu");
                    if(lingyu.length() > 0)
                    {
                        for (int i = 0; i < lingyu.length(); i++)
                        {
                            JSONObject jb = lingyu.getJSONObject(i);
                            dbOption = new DBOption();
                            dbOption.setName(jb.getString("name"));
                            dbOption.setUrl(jb.getString("url"));
                            listLingyu.add(dbOption);
                        }
                    }
                    // TabHost.setCurrentTab does nothing when the index is already current.
                    // Stepping to tab 1 first makes the return to tab 0 fire the change listener.
                    // That listener restyles the indicators and refills the shared chip layout
                    // with the type options.
                    tabHost.setCurrentTab(1);
                    showTypes("type");
                    tabHost.setCurrentTab(0);
                    JSONArray refer = data.getJSONArray("refer");
                    DBNews dbNews = null;
                    // The marquee list is rebuilt from scratch for each response.
                    listShare.clear();
                    if(refer.length() > 0)
                    {
                        for (int i = 0; i < refer.length(); i++)
                        {
                            JSONObject jb = refer.getJSONObject(i);
                            dbNews = new DBNews();
                            dbNews.setImg(jb.getString("pic"));
                            dbNews.setTitle(jb.getString("title"));
                            dbNews.setId(jb.getInt("id"));
                            listShare.add(dbNews);
                        }
                    }
                    // The share tab is current from the start and no change event has fired for
                    // it, so its underline is shown here directly before its content is built.
                    tabHostFile.getCurrentTabView().findViewById(R.id.linearLine).setVisibility(View.VISIBLE);
                    showFiles("share");
                    JSONArray free = data.getJSONArray("free");
                    // An empty free array leaves the previously stored one in place; hot and files
                    // follow the same rule.
                    if(free.length() > 0)
                    {
                        jsonFree = free;
                    }
                    JSONArray hot = data.getJSONArray("hot");
                    if(hot.length() > 0)
                    {
                        jsonHot = hot;
                        Log.i(TAG, hot.toString());
                    }

                    JSONArray files = data.getJSONArray("files");
                    if(files.length() > 0)
                    {
                        jsonFiles = files;
                        // The category lists are built one second later on the main thread,
                        // reading jsonFiles, which already holds this response's array.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                initListFile();
                            }
                        },1000);
                    }
                }
                catch (Exception ex)
                {
                    // Errors are only printed; whatever was drawn before the failing key stays on
                    // screen.
                    ex.printStackTrace();
                }
            }
        }
    };


    /**
     * Clicks are routed by tag first. Generated views carry string tags, while the search and
     * upload buttons have none and are told apart by id. The prefix checks run in order: view_ and
     * cate_ match anywhere in the tag, while url_ must begin it.
     */
    @Override
    public void onClick(View view)
    {
        Log.i(TAG, "onclick tag=" + view.getTag());
        if(view.getTag() != null)
        {
            String tag = view.getTag().toString();
            if(tag.indexOf("view_") != -1)
            {
                // Takes the text after the first underscore, so view_42 gives 42, which is passed
                // to the detail screen as the extra id.
                tag = tag.substring(tag.indexOf("_") + 1);
                int id = Integer.parseInt(tag);
                Intent intent = new Intent(FileShareActivity.this, FileShareDetailActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("id", id);
                startActivity(intent);
            }
            else if(tag.indexOf("cate_") != -1)
            {
                // Removes the prefix, so cate_7 becomes 7 and opens the list screen for that
                // category.
                int id = Integer.parseInt(tag.replace("cate_", ""));
                Intent intent = new Intent(FileShareActivity.this, FileShareListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("id", id);
                startActivity(intent);
            }
            else if(tag.indexOf("url_") == 0)
            {
                Intent intent = new Intent(FileShareActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The rest of the tag is the address handed to ContentActivity; showTypes builds
                // these tags from each option's url.
                intent.putExtra("url", tag.replace("url_", ""));
                startActivity(intent);
            }
            else if(tag.equals("heji"))
            {
                Intent intent = new Intent(FileShareActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("url", "https://www.portal.example/fileshare/listzhuanti/");
                startActivity(intent);
            }
        }
        else
        {
            int viewId = view.getId();
            if (viewId == R.id.btnSearch)
            {
                EditText et = findViewById(R.id.serachkey);
                String key = et.getText().toString();
                Log.i(TAG, "search key=" + et.getText());
                // An empty key only returns focus to the field; a non-empty key opens the list
                // screen with id 0 and the key as a search term.
                if (key.equals(""))
                {
                    et.requestFocus();
                } else {
                    Intent intent = new Intent(FileShareActivity.this, FileShareListActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("id", 0);
                    intent.putExtra("key", key);
                    startActivity(intent);
                }
            }
            else if (viewId == R.id.btnShareUpload)
            {
                Intent intent = new Intent(FileShareActivity.this, FileShareUploadActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the upper tab host, then the lower one through initTabFiles. Data arrives later
        // from onResume, so every list starts empty.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileshare_index);
        linearCates = findViewById(R.id.linearCates);
        initNav();
        TextView txtSubTitle = findViewById(R.id.txtFileShare);
        txtSubTitle.getPaint().setFakeBoldText(true);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.btnShareUpload).setOnClickListener(this);
        tabHost = findViewById(R.id.tabhostNews);
        tabHostScroller = tabHost.findViewById(R.id.tabHostScroller);
        tabHost.setup();
        // All three upper tabs point at this single inflated content view. showTypes therefore
        // clears and refills the same FlexboxLayout whenever the tab changes.
        getLayoutInflater().inflate(R.layout.tabcon_fileshare_type, tabHost.getTabContentView());
        // The listener is set before any tab is added. Adding the first tab makes it current,
        // which already runs the listener once with empty lists.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabTitle)
            {
                Log.i(TAG, "tabId=" + tabTitle);
                TabWidget tabwigets = tabHost.getTabWidget();
                // Every indicator is reset to the normal background and dark text, and then only
                // the current one is highlighted in white on the selected background.
                for(int i = 0; i < tabwigets.getChildCount(); i++) {
                    View view = tabwigets.getChildAt(i);
                    TextView tv = view.findViewById(R.id.tabcon_fileshare_tabtext);
                    tv.setBackground(getDrawable(R.drawable.bg_tab_fileshare_type));
                    tv.setTextColor(getResources().getColor(R.color.font_black));
                }

                TextView tv = tabHost.getCurrentTabView().findViewById(R.id.tabcon_fileshare_tabtext);
                tv.setBackground(getDrawable(R.drawable.bg_tab_fileshare_type_cur));
                tv.setTextColor(Color.WHITE);
                showTypes(tabTitle);
            }
        });

        // The same params, 80 dp wide with a 6 dp left margin, are shared by all three indicators.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(this, 80), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Util.dip2px(this, 6);

        LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.tabcon_fileshare_tab, null);
        linearLayout.setLayoutParams(params);
        TextView tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("按类别");
        tabHost.addTab(tabHost.newTabSpec("type")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_type));

        linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tabcon_fileshare_tab, null);
        linearLayout.setLayoutParams(params);
        tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("按领域");
        tabHost.addTab(tabHost.newTabSpec("lingyu")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_type));

        linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tabcon_fileshare_tab, null);
        linearLayout.setLayoutParams(params);
        tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("更多");
        tabHost.addTab(tabHost.newTabSpec("more")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_type));

        initTabFiles();
    }

    /**
     * Sets up the lower tab host with one content layout per tab and indicators 110 dp wide. Its
     * change listener moves the underline to the selected tab and asks showFiles to build that
     * tab's content.
     */
    public void initTabFiles()
    {
        tabHostFile = findViewById(R.id.tabhostFile);
        tabHostFileScroller = tabHostFile.findViewById(R.id.tabHostFileScroller);
        tabHostFile.setup();
        // The three layouts are inflated into the content frame up front, and each tab then
        // selects its own layout by id.
        getLayoutInflater().inflate(R.layout.tabcon_fileshare_share, tabHostFile.getTabContentView());
        getLayoutInflater().inflate(R.layout.tabcon_fileshare_hot, tabHostFile.getTabContentView());
        getLayoutInflater().inflate(R.layout.tabcon_fileshare_free, tabHostFile.getTabContentView());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(this, 110), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Util.dip2px(this, 6);

        LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.tabcon_fileshare_tab_file, null);
        linearLayout.setLayoutParams(params);
        TextView tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("最新分享");
        tabHostFile.addTab(tabHostFile.newTabSpec("share")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_share));

        // tab 热门资料
        linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.tabcon_fileshare_tab_file, null);
        linearLayout.setLayoutParams(params);
        tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("热门资料");
        tabHostFile.addTab(tabHostFile.newTabSpec("hot")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_hot));

        linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.tabcon_fileshare_tab_file, null);
        linearLayout.setLayoutParams(params);
        tv = linearLayout.findViewById(R.id.tabcon_fileshare_tabtext);
        tv.setText("今日免费");
        tabHostFile.addTab(tabHostFile.newTabSpec("free")
                .setIndicator(linearLayout)
                .setContent(R.id.tabcon_fileshare_free));

        tabHostFile.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabTitle)
            {
                Log.i(TAG, "tabId=" + tabTitle);
                // Every tab's underline is hidden first, so only the selected tab shows one
                // afterwards.
                TabWidget tabwigets = tabHostFile.getTabWidget();
                for(int i = 0; i < tabwigets.getChildCount(); i++) {
                    View view = tabwigets.getChildAt(i);
                    View v = view.findViewById(R.id.linearLine);
                    v.setVisibility(View.INVISIBLE);
                }
                TextView tv = tabHostFile.getCurrentTabView().findViewById(R.id.tabcon_fileshare_tabtext);
                tv.setBackgroundColor(Color.parseColor("#f6f6f6"));
                tabHostFile.getCurrentTabView().findViewById(R.id.linearLine).setVisibility(View.VISIBLE);

                showFiles(tabTitle);
            }
        });
    }

    /**
     * Builds the content of the lower tab named by title from the stored data. When it finishes,
     * the content view is tagged inited, and any later call that finds a tag returns at once,
     * leaving the built views unchanged. An unknown title builds nothing, and the method returns
     * true in every case.
     */
    public boolean showFiles(String title)
    {
        Log.i(TAG, "hothothothottitle=" + title);
        View v = tabHostFile.getCurrentView();
        if(v.getTag() != null)
        {
            return true;
        }
        if(title.equals("share"))
        {
            marqueeViewRefer = v.findViewById(R.id.marqueeView);
            // The marquee is stopped and emptied before rows are queued, and scrolling restarts
            // only after every row is added.
            marqueeViewRefer.setParentView(v.findViewById(R.id.linearlayoutRefererScroll));
            marqueeViewRefer.stopScroll();
            marqueeViewRefer.removeAllViews();
            for(int i = 0; i < listShare.size(); i++)
            {
                DBNews dbFileShare = listShare.get(i);
                Log.i(TAG, dbFileShare.getTitle());

                View view = View.inflate(this, R.layout.item_gridview_fileshare_scroll, null);
                TextView txtTitle = view.findViewById(R.id.txtTitle);
                txtTitle.setText(dbFileShare.getTitle());
                marqueeViewRefer.addViewInQueue(view);
                ImageView imgIcon = view.findViewById(R.id.cover);
                // RoundedCorners(10) rounds the image corners by 10 pixels, and override(300, 300)
                // loads the image at 300 by 300 pixels.
                RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).override(300, 300);
                Glide.with(this).load(dbFileShare.getImg()).apply(options).into(imgIcon);
                // Each row opens the detail screen for its id through onClick.
                view.setTag("view_" + dbFileShare.getId());
                view.setOnClickListener(this);
            }
            marqueeViewRefer.startScroll(0);
            ImageView view = v.findViewById(R.id.imgHeji);
            view.setTag("heji");
            view.setOnClickListener(this);
            v.setTag("inited");
        }
        else if(title.equals("hot"))
        {
            Log.i(TAG, "dotsHot=" + jsonHot.length());
            // A fresh page list and adapter are made each time this tab is built, and the adapter
            // is notified once all pages are added.
            dataHotViews = new ArrayList<View>();
            adapterHotView = new ViewPagerAdapter(FileShareActivity.this, dataHotViews);
            // The hot layout also names its pager pageViewFree; searching inside v, this tab's own
            // content, finds the hot pager.
            pageViewHot = v.findViewById(R.id.pageViewFree);
            pageViewHot.setAdapter(adapterHotView);
            // onPageScrolled reports the first page currently shown. It is stored in countHot and
            // sent to handlerDotHot as message what 1 so the focus dot follows the page.
            pageViewHot.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1)
                {
                    Message message = new Message();
                    message.what = 1;
                    countHot = i;
                    handlerDotHot.sendMessage(message);
                }

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            LayoutInflater inflater = getLayoutInflater();
            try
            {
                Log.i(TAG, "title=" + jsonHot.length());
                for(int i = 0; i < jsonHot.length(); i++)
                {
                    JSONObject jsonObject = jsonHot.getJSONObject(i);
                    Log.i(TAG, "title=" + jsonObject.getString("title"));
                    View view = inflater.inflate(R.layout.item_gridview_fileshare_hot, null);
                    TextView txtTitle = view.findViewById(R.id.txtTitle);
                    txtTitle.setText(jsonObject.getString("title"));
                    ImageView imgIcon = view.findViewById(R.id.cover);
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).override(300, 300);
                    Glide.with(this).load(jsonObject.getString("pic")).apply(options).into(imgIcon);
                    TextView txtPrice = view.findViewById(R.id.txtPrice);
                    Button btnDown = view.findViewById(R.id.btnDown);
                    btnDown.setText(jsonObject.getString("txtDown"));
                    txtPrice.setText(jsonObject.getString("price"));
                    // Only the download button carries the view_ tag, so tapping it, not the whole
                    // page, opens the detail screen.
                    btnDown.setTag("view_" + jsonObject.getString("id"));
                    btnDown.setOnClickListener(this);
                    dataHotViews.add(view);
                }
                adapterHotView.notifyDataSetChanged();
                // Dots are drawn only for two or more pages, one per page, with the first one
                // focused. With fewer pages dotsHot is not created, and handlerDotHot skips its
                // dot update.
                if (dataHotViews.size() > 1)
                {
                    LinearLayout linearLayout = v.findViewById(R.id.linearDot);
                    linearLayout.removeAllViews();
                    dotsHot = new ArrayList<View>();
                    for (int i = 0; i < dataHotViews.size(); i++) {
                        View viewDot = inflater.inflate(R.layout.dot, null);
                        View v1 = viewDot.findViewById(R.id.dotview);
                        dotsHot.add(v1);
                        linearLayout.addView(viewDot);
                    }
                    dotsHot.get(0).setBackgroundResource(R.drawable.dot_focus);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            ImageView view = v.findViewById(R.id.imgHeji);
            view.setTag("heji");
            view.setOnClickListener(this);
            v.setTag("inited");
        }
        else if(title.equals("free"))
        {
            dataFreeViews = new ArrayList<View>();
            adapterFreeView = new ViewPagerAdapter(FileShareActivity.this, dataFreeViews);
            pageViewFree = v.findViewById(R.id.pageViewFree);
            pageViewFree.setAdapter(adapterFreeView);
            pageViewFree.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1)
                {
                    Message message = new Message();
                    message.what = 1;
                    count = i;
                    handlerDot.sendMessage(message);
                }

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            LayoutInflater inflater = getLayoutInflater();
            // i and start are declared outside the loop. start is left holding the last item's
            // time, and that value sets the single countdown below.
            int i = 0;
            long start = 0;
            // Collects the timer text of each item whose time is 0 or more, so one countdown can
            // update them all.
            ArrayList<TextView> nums = new ArrayList<>();
            try
            {
                for(i = 0; i < jsonFree.length(); i++)
                {
                    JSONObject jsonObject = jsonFree.getJSONObject(i);
                    View view = inflater.inflate(R.layout.item_gridview_fileshare_free, null);
                    TextView txtTitle = view.findViewById(R.id.txtTitle);
                    txtTitle.setText(jsonObject.getString("title"));
                    ImageView imgIcon = view.findViewById(R.id.cover);
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).override(300, 300);
                    Glide.with(this).load(jsonObject.getString("pic")).apply(options).into(imgIcon);
                    TextView txtPrice = view.findViewById(R.id.txtPrice);
                    TextView txtPriceYuan = view.findViewById(R.id.txtPriceYuan);
                    TextView txtTimer = view.findViewById(R.id.txtTimer);
                    Button btnDown = view.findViewById(R.id.btnDown);
                    btnDown.setText(jsonObject.getString("txtDown"));
                    txtPrice.setText(jsonObject.getString("price"));
                    txtPriceYuan.setText(jsonObject.getString("priceYuan"));
                    // setFlags replaces the paint's flags with strike-through plus anti-aliasing,
                    // so the original price is drawn crossed out.
                    txtPriceYuan.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
                    // time is a count of seconds, later multiplied by 1000 for the countdown; a
                    // negative value hides that item's counter row instead.
                    start = Long.parseLong(jsonObject.getString("time"));
                    if(start >= 0)
                    {
                        nums.add(txtTimer);
                    }
                    else
                    {
                        view.findViewById(R.id.linearlayoutCounter).setVisibility(View.GONE);
                    }
                    btnDown.setTag("view_" + jsonObject.getString("id"));
                    btnDown.setOnClickListener(this);
                    dataFreeViews.add(view);
                }
                adapterFreeView.notifyDataSetChanged();
                if (dataFreeViews.size() > 1)
                {
                    LinearLayout linearLayout = v.findViewById(R.id.linearDot);
                    linearLayout.removeAllViews();
                    dots = new ArrayList<View>();
                    for (i = 0; i < dataFreeViews.size(); i++) {
                        View viewDot = inflater.inflate(R.layout.dot, null);
                        View v1 = viewDot.findViewById(R.id.dotview);
                        dots.add(v1);
                        linearLayout.addView(viewDot);
                    }
                    dots.get(0).setBackgroundResource(R.drawable.dot_focus);
                }

                // Runs for start seconds, ticking every 1000 ms, where start is the last free
                // item's time, or 0 when the array is empty. For example, a time of 3600 gives
                // 3,600,000 ms, so the texts count down from about one hour.
                countDownTimer = new CountDownTimer(start * 1000, 1000) {
                    @Override
                    public void onTick(long millisUnitFinished) {
                        String timer = getFormatDateTime(millisUnitFinished);
                        for (int i = 0; i < nums.size(); i++) {
                            TextView timerOut = nums.get(i);
                            timerOut.setText(timer);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    // The argument is in milliseconds. For example, 90061000
                    // gives 1 day (86400000), then 1 hour (3600000), then 1 minute (60000), then 1
                    // second, with each later unit taken from what remains.
                    private String getFormatDateTime(long millis) {
                        try {
                            int day = 60 * 60 * 24;
                            int hour = 60 * 60;
                            int minute = 60;
                            // 1000 * day is computed in int as 86,400,000, which fits before being
                            // widened to long.
                            long _day = 1000 * day;
                            long dayCount = millis / _day;
                            long _hour = 1000 * hour;
                            long hurCount = (millis - (dayCount * _day)) / _hour;
                            long minCount = (millis - (dayCount * _day) - (hurCount * _hour)) / (1000 * minute);
                            long scdCount = (millis - dayCount * _day - hurCount * _hour - minCount * (minute * 1000)) / 1000;
                            String timer = "距离恢复原价还有：" + dayCount + "天" + hurCount + "小时" + minCount + "分" + scdCount + "秒";
                            return timer;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "";
                    }

                };
                countDownTimer.start();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Set after the try block, so the collection link works even if parsing the free items
            // failed.
            ImageView view = v.findViewById(R.id.imgHeji);
            view.setTag("heji");
            view.setOnClickListener(this);
            v.setTag("inited");
        }
        return true;
    }

    /**
     * Fills the shared FlexboxLayout with one clickable chip per option of the named upper tab,
     * each tagged url_ plus its link for onClick. type uses listType, and lingyu uses listLingyu.
     * more opens a page in ContentActivity and returns with the layout already cleared. The method
     * returns true in every case.
     */
    public boolean showTypes(String title)
    {
        Log.i(TAG, "showTypes tabid=" + title + "=" + listType.size());
        View v = tabHost.getCurrentView();
        FlexboxLayout linearLayoutType =  v.findViewById(R.id.listViewType);
        linearLayoutType.removeAllViews();
        // An unknown title keeps this empty list, so the layout stays blank.
        List<DBOption> list = new ArrayList<>();
        if(title.equals("type"))
        {
            list = listType;
        }
        else if(title.equals("lingyu"))
        {
            list = listLingyu;
        }
        else if(title.equals("more"))
        {
            Intent intent = new Intent(FileShareActivity.this, ContentActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("url", "https://www.portal.example/fileshare/list.html");
            startActivity(intent);
            return true;
        }

        for(int i = 0; i < list.size(); i++)
        {
            DBOption dbOption = list.get(i);
            TextView txtType = new TextView(this);
            if(title.equals("type"))
            {
                // Type chips have a fixed width of 100 dp, so they line up in even columns as the
                // flexbox wraps.
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(Util.dip2px(this, 100), Util.dip2px(this, 25));
                params.setMargins(Util.dip2px(this, 5), Util.dip2px(this, 3), Util.dip2px(this, 5), Util.dip2px(this, 3));
                txtType.setLayoutParams(params);
            }
            else if(title.equals("lingyu"))
            {
                // Lingyu chips wrap their text and add 15 dp of side padding instead of using a
                // fixed width.
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dip2px(this, 25));
                params.setMargins(Util.dip2px(this, 5), Util.dip2px(this, 3), Util.dip2px(this, 5), Util.dip2px(this, 3));
                txtType.setPadding(Util.dip2px(this, 15), 0, Util.dip2px(this, 15), 0);
                txtType.setLayoutParams(params);
            }
            txtType.setBackground(getDrawable(R.drawable.shape_border_fileshare_type));
            txtType.setTextColor(Color.parseColor("#333333"));
            txtType.setGravity(Gravity.CENTER);
            txtType.setTag("url_" + dbOption.getUrl());
            txtType.setOnClickListener(this);
            txtType.setText(dbOption.getName());
            txtType.setTextSize(Util.dip2px(this, 4));
            linearLayoutType.addView(txtType);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // countDownTimer stays null until the free tab is built; cancelling the timer stops its
        // ticks from writing into this screen's views.
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Scrolls the upper tab strip to bring a tab toward the middle. Each tab is treated as 45 +
     * 134 = 179 pixels wide, and the method acts only when all tabs together are wider than
     * screenWidth.
     */
    private void hScrollManagment(int currentTab)
    {
        int lastCount = tabHost.getTabWidget().getChildCount();
        System.out.println("000111:hScrollManagment count=" + lastCount);
        if((45 + 134) * lastCount > screenWidth)
        {
            // The cast truncates currentTab + 1.5 to currentTab + 1. For tab 2 the target is 3 ×
            // 179 = 537 pixels minus half of screenWidth.
            int scrollPixels = (int)(currentTab + 1 + 0.5) * (45 + 134) - screenWidth / 2;
            tabHostScroller.smoothScrollTo(scrollPixels, 0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The user is looked up only while none is known. Finding one for the first time triggers
        // a reload, so the index can be fetched again with that user.
        if(user == null)
        {
            user = App.getUser(this);
            if(user != null)
            {
                needUpdate = 1;
            }
        }
        if(needUpdate == 1)
        {
            initDataFromServer();
            needUpdate = 0;
        }
        // Returning from the page opened by the more tab leaves tab 2 current. Switching to tab 0
        // runs the change listener, which refills the chips with the type options.
        if(tabHost.getCurrentTab() == 2)
        {
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Fetches the index without blocking the main thread: the OkHttp call runs synchronously on a
     * new thread. Only a JSON body whose st field is ok reaches handlerShowData. Network failures,
     * other st values and parse errors are printed, and the screen keeps its current content. With
     * a user, user.getRequest builds the request instead of a plain GET.
     */
    private void initDataFromServer()
    {
        String url = "https://app.portal.example/api/v3/fileshare/index";
        Request request = null;
        if(user == null)
        {
            request = new Request.Builder().url(url).get().build();
        }
        else
        {
            request = user.getRequest(url);
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        final Call call = okHttpClient.newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Response response = call.execute();
                    String json = response.body().string();
                    Log.i(TAG, json);
                    try {
                        JSONObject object = new JSONObject(json);
                        // Other st values are ignored without any message to the main thread.
                        if(object.getString("st").equals("ok"))
                        {
                            Message message = new Message();
                            message.obj = object;
                            message.what = 1;
                            handlerShowData.sendMessage(message);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Rebuilds the category section from jsonFiles: one inflated block per category, each with its
     * name, a more link and a ListView of its files. The container is always cleared first, so an
     * empty array leaves the section blank.
     */
    public void initListFile()
    {
        linearCates.removeAllViews();
        if(jsonFiles.length() > 0)
        {
            int i = 0;
            // Any exception silently ends the loop, keeping the categories already added.
            try {
                for (i = 0; i < jsonFiles.length(); i++) {
                    JSONObject jsonObject = jsonFiles.getJSONObject(i);
                    JSONArray items = jsonObject.getJSONArray("items");

                    // The block is added to the container before its contents are filled.
                    View v = View.inflate(FileShareActivity.this, R.layout.item_gridview_fileshare_cate, null);
                    linearCates.addView(v);

                    TextView view = v.findViewById(R.id.cateMore);
                    // The more link opens the category's list through onClick as cate_ plus the
                    // id.
                    view.setTag("cate_" + jsonObject.getString("id"));
                    view.setOnClickListener(this);
                    TextView txtName = v.findViewById(R.id.txtName);
                    txtName.setText(jsonObject.getString("name"));
                    //显示每一个类别下的项目
                    List<DBFile> listFiles = new ArrayList<>();

                    for (int k = 0; k < items.length(); k++) {
                        JSONObject objectFile = items.getJSONObject(k);
                        DBFile dbFile = new DBFile();
                        dbFile.setId(objectFile.getInt("id"));
                        dbFile.setTitle(objectFile.getString("title"));
                        dbFile.setSize(objectFile.getString("size"));
                        dbFile.setPrice(objectFile.getString("price"));
                        dbFile.setIcon(objectFile.getString("icon"));
                        dbFile.setPriceUnit(objectFile.getString("priceUnit"));
                        dbFile.setTxtDown(objectFile.getString("txtDown"));
                        dbFile.setIsDowned(objectFile.getInt("isDowned"));
                        listFiles.add(dbFile);
                    }
                    // Every file field comes from the item's JSON; one missing key throws and ends
                    // the whole section.
                    ListFilesAdapter adapter = new ListFilesAdapter(listFiles, FileShareActivity.this);
                    ListView listView = v.findViewById(R.id.listViewItems);
                    listView.setAdapter(adapter);

                    // Each row is measured with unspecified size, and the list height is set to
                    // the sum of row heights plus one divider between each pair, so all rows fit
                    // at once. Example: 3 rows of 120 px with a 2 px divider give 360 + 4 = 364
                    // px.
                    int totalHeight = 0;
                    for (int j = 0, len = adapter.getCount(); j < len; j++) {
                        View listItem = adapter.getView(j, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
                    listView.setLayoutParams(params);
                }
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Moves the free tab's focus dot from olddotindex to count. Message what 1, the only kind the
     * page listener sends, skips the pager move; any other value first sets pageViewFree to count.
     * While dots is null, as when the pager has fewer than two pages, nothing changes.
     */
    Handler handlerDot = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg == null || msg.what == 1)
            {

            }
            else
            {
                pageViewFree.setCurrentItem(count);
            }
            if (dots != null)
            {
                dots.get(olddotindex).setBackgroundResource(R.drawable.dot_nomal);
                dots.get(count).setBackgroundResource(R.drawable.dot_focus);
                olddotindex = count;
            }
        }
    };
    /**
     * Page index last reported by the free pager's onPageScrolled.
     */
    int count = 0;
    /**
     * Index of the free tab's dot that currently has focus, so the next update can reset it.
     */
    int olddotindex = 0;
    private ArrayList<View> dots;


    /**
     * The same dot update for the hot tab, driven by countHot and olddotindexHot and guarded by
     * dotsHot being built.
     */
    Handler handlerDotHot = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg == null || msg.what == 1)
            {

            }
            else
            {
                pageViewHot.setCurrentItem(count);
            }
            if (dotsHot != null)
            {
                dotsHot.get(olddotindexHot).setBackgroundResource(R.drawable.dot_nomal);
                dotsHot.get(countHot).setBackgroundResource(R.drawable.dot_focus);
                olddotindexHot = countHot;
            }
        }
    };
    /**
     * Page index last reported by the hot pager.
     */
    int countHot = 0;
    /**
     * Index of the hot tab's dot that currently has focus.
     */
    int olddotindexHot = 0;
    private ArrayList<View> dotsHot;



    /**
     * Draws totalNum as separate boxed characters, each 15 by 20 dp with a 5 dp left gap. "12345"
     * gives five boxes, and an empty string leaves the row empty after clearing.
     */
    public void showTotalNum(String totalNum)
    {
        LinearLayout linearLayout = findViewById(R.id.linearLayoutTotalNum);
        linearLayout.removeAllViews();
        for(int i = 0; i < totalNum.length(); i++)
        {
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(this, 15), Util.dip2px(this, 20));
            params.leftMargin = Util.dip2px(this, 5);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(params);
            textView.setBackground(getDrawable(R.drawable.num_bg));
            textView.setTextColor(Color.WHITE);
            textView.setText(totalNum.substring(i, i + 1));
            linearLayout.addView(textView);
        }
    }

    /**
     * Opens the item a grid tap points at; the adapter must hold DBHomeTabItem objects, since each
     * item is cast to that type. Id 76 opens the item's url in ContentActivity, and every other id
     * opens the list screen for that id.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            DBHomeTabItem dt = (DBHomeTabItem)adapterView.getItemAtPosition(i);
            int id = dt.getId();
            if(id == 76)
            {
                Intent intent = new Intent(FileShareActivity.this, ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("url", dt.getUrl());
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(FileShareActivity.this, FileShareListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        }
    }
}
