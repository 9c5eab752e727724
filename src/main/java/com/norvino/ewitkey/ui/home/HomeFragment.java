/*
 * Builds the home screen: two image banners, a grid of shortcut entries and a seven-tab news list.
 * The list is filled from a JSON index request on every resume and grows page by page when the
 * scroll view reaches its bottom. Worker threads run the blocking OkHttp calls and pass the parsed
 * replies to handlerShowData, which alone changes the views and the seven news lists. Each list
 * object is created once and only cleared or appended to, because the tab's ListNewsAdapter keeps
 * a reference to it; showLstNews builds that adapter when the tab is first shown. Tabs are matched
 * by tag in the lists, page counters and request type, and by index in the tab content view, so
 * both orders must stay as onCreateView sets them up.
 */
package com.norvino.ewitkey.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.MainActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.activity.FileShareActivity;
import com.norvino.ewitkey.adapter.BannerImageAdapter;
import com.norvino.ewitkey.adapter.HomeTabAdapter;
import com.norvino.ewitkey.adapter.ListNewsAdapter;
import com.norvino.ewitkey.db.DBBanner;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.db.DBNews;
import com.norvino.ewitkey.utils.MyPreferences;
import com.norvino.ewitkey.utils.Util;
import com.norvino.ewitkey.view.ScrollViewMore;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment{
    static String TAG = "HomeFragment";
    /**
     * Backing list of the hot tab's adapter. Like the other six lists, it keeps its identity:
     * clear and addNews change it in place, and the adapter shows whatever the object holds.
     */
    List<DBNews> lstDataNewsHot = new ArrayList<>();
    /**
     * Maps each tab tag to the last page loaded for it. Page 1 comes with the index reply, so the
     * first load-more for a tab asks for page 2.
     */
    Map<String, Integer> curPageNews = new HashMap<String, Integer>();
    List<DBNews> lstDataNewsZc = new ArrayList<>();
    List<DBNews> lstDataNewsMed = new ArrayList<>();
    List<DBNews> lstDataNewsKy = new ArrayList<>();
    List<DBNews> lstDataNewsKp = new ArrayList<>();
    List<DBNews> lstDataNewsWx = new ArrayList<>();
    List<DBNews> lstDataNewsQk = new ArrayList<>();
    private HomeViewModel homeViewModel;
    TabHost tabHost;
    ArrayList<DBHomeTabItem> lstImageItem;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * These limits apply to MotionEvent pixel coordinates. More than 200 px of vertical travel
     * rejects a fling, and a tab change needs over 120 px of horizontal travel and over 200 px per
     * second of horizontal speed.
     */
    final private static int SWIPE_MAX_OFF_PATH = 200;
    final private static int SWIPE_MIN_DISTANCE = 120;
    final private static int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Reused buffer for getLocationOnScreen; index 1 receives the tab host's top edge in screen
     * pixels.
     */
    int[] tabHostLocation = new int[]{0, 0};
    HorizontalScrollView tabHostScroller;
    Banner bannerTop;
    Banner bannerMid;
    /**
     * Shared by both banners: when the mid banner is set up, its indicator replaces the top
     * banner's in this field.
     */
    CircleIndicator indicator;
    LinearLayout linearLayoutBannerMid;
    ScrollViewMore scrollViewHome;
    View loadMore;
    /**
     * Stays 0 until onCreateView reads the display width; hScrollManagment compares the tab
     * strip's width against it.
     */
    int screenWidth = 0;

    /**
     * This handler is bound to the looper of the thread that creates the fragment, so views are
     * touched only there. The worker threads send what=1 with the homeIndex reply, whose "st" is
     * "ok", and what=2 with the requested tab's index as arg1, its type in its data and, only
     * when the reply's "st" is "ok", that tab's page as obj.
     */
    private final Handler handlerShowData = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // what=1 rebuilds the banners and all seven lists from the index reply, in a fixed
            // order; an exception at any step skips every later step.
            if(msg.what == 1) {
                try {
                    JSONObject jobj = (JSONObject) msg.obj;
                    // The reply comes again on every resume: it replaces the first pages shown.
                    for(String type : curPageNews.keySet()) {
                        curPageNews.put(type, 1);
                    }
                    //top banner
                    JSONArray jarr = jobj.getJSONObject("data").getJSONObject("swiper").getJSONArray("top");
                    if(jarr.length() >0) {
                        List<DBBanner> lst = new ArrayList<>();
                        for(int i=0; i<jarr.length(); i++) {
                            JSONObject tmp = jarr.getJSONObject(i);
                            DBBanner b = new DBBanner();
                            b.setImgUrl(tmp.getString("pic"));
                            b.setUrl(tmp.getString("url"));
                            lst.add(b);
                        }

                        indicator = new CircleIndicator(getActivity());
                        bannerTop.addBannerLifecycleObserver(HomeFragment.this)
                                .setAdapter(new BannerImageAdapter(lst))
                                .setIndicator(indicator);
                        bannerTop.setBannerRound(20);
                        bannerTop.isAutoLoop(true);
                    }

                    //mid banner
                    try {
                        JSONArray jarr2 = jobj.getJSONObject("data").getJSONObject("swiper").getJSONArray("mid");
                        if (jarr2.length() > 0) {
                            List<DBBanner> lst = new ArrayList<>();
                            for (int i = 0; i < jarr2.length(); i++) {
                                JSONObject tmp = jarr2.getJSONObject(i);
                                DBBanner b = new DBBanner();
                                b.setImgUrl(tmp.getString("pic"));
                                b.setUrl(tmp.getString("url"));
                                lst.add(b);
                            }

                            indicator = new CircleIndicator(getActivity());
                            bannerMid.addBannerLifecycleObserver(HomeFragment.this)
                                    .setAdapter(new BannerImageAdapter(lst))
                                    .setIndicator(indicator);
                            bannerMid.setBannerRound(20);
                            bannerMid.isAutoLoop(true);
                            linearLayoutBannerMid.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception ex){}

                    // hot news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("hot");
                    // clear keeps the object the adapter holds, and addNews returns that same
                    // list, so the assignments below never change which object the field refers
                    // to.
                    lstDataNewsHot.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsHot = addNews(lstDataNewsHot, jarr.getJSONObject(i));
                        }
                    }

                    // zc news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("zc");
                    lstDataNewsZc.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsZc = addNews(lstDataNewsZc, jarr.getJSONObject(i));
                        }
                    }

                    // med news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("med");
                    lstDataNewsMed.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsMed = addNews(lstDataNewsMed, jarr.getJSONObject(i));
                        }
                    }

                    // ky news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("ky");
                    lstDataNewsKy.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsKy = addNews(lstDataNewsKy, jarr.getJSONObject(i));
                        }
                    }

                    // kp news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("kp");
                    lstDataNewsKp.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsKp = addNews(lstDataNewsKp, jarr.getJSONObject(i));
                        }
                    }

                    // wx news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("wx");
                    lstDataNewsWx.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsWx = addNews(lstDataNewsWx, jarr.getJSONObject(i));
                        }
                    }

                    // qk news
                    jarr = jobj.getJSONObject("data").getJSONObject("news").getJSONArray("qk");
                    lstDataNewsQk.clear();
                    if(jarr.length() > 0) {
                        for(int i=0; i<jarr.length(); i++) {
                            lstDataNewsQk = addNews(lstDataNewsQk, jarr.getJSONObject(i));
                        }
                    }

                    // Every tab whose adapter is built is notified, as a repeated reply replaces
                    // its list. Other tabs build their adapter over the same field list when they
                    // are first shown.
                    for(int i=0; i<tabHost.getTabContentView().getChildCount(); i++) {
                        // Child i of the tab content view is the layout inflated i-th in
                        // onCreateView, and each of those layouts holds a listViewNews.
                        ListView lstNews = tabHost.getTabContentView().getChildAt(i).findViewById(R.id.listViewNews);
                        if(lstNews.getAdapter() != null) {
                            ((ListNewsAdapter) lstNews.getAdapter()).notifyDataSetChanged();
                        }
                    }

                    // optJSONObject yields null when "share" is missing or not an object, so the
                    // share info is optional, unlike the news keys above.
                    if(jobj.getJSONObject("data").optJSONObject("share") != null) {
                        JSONObject jshare = jobj.getJSONObject("data").getJSONObject("share");
                        ((MainActivity) getActivity()).setShareInfo(jshare.getString("title"),
                                jshare.getString("url"),
                                jshare.getString("desc")
                        );
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            } else if(msg.what == 2) {
                //load more news
                try {
                    JSONObject jobj = (JSONObject) msg.obj;
                    // When the worker failed, obj is null and this line throws, which leads to the
                    // rollback in the catch. A reply with an empty list keeps the advanced
                    // counter.
                    JSONArray jarr = jobj.getJSONObject("data").getJSONArray("list");
                    if(jarr.length() > 0) {
                        // Items are appended to the list of the tab the page was requested for,
                        // even if the user has switched tabs since.
                        String curTabTag = msg.getData().getString("type");
                        // A tag that matches no branch appends nothing.
                        for(int i=0; i<jarr.length(); i++) {
                            if(curTabTag.equals("hot")) {
                                lstDataNewsHot = addNews(lstDataNewsHot, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("zc")) {
                                lstDataNewsZc = addNews(lstDataNewsZc, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("med")) {
                                lstDataNewsMed = addNews(lstDataNewsMed, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("ky")) {
                                lstDataNewsKy = addNews(lstDataNewsKy, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("kp")) {
                                lstDataNewsKp = addNews(lstDataNewsKp, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("wx")) {
                                lstDataNewsWx = addNews(lstDataNewsWx, jarr.getJSONObject(i));
                            } else if(curTabTag.equals("qk")) {
                                lstDataNewsQk = addNews(lstDataNewsQk, jarr.getJSONObject(i));
                            }
                        }
                    }

                    // arg1 is the index of that tab, whose content view holds its list
                    ListView lstNews = tabHost.getTabContentView().getChildAt(msg.arg1).findViewById(R.id.listViewNews);
                    // An adapter is present because getListNews took arg1 from the current tab,
                    // and showLstNews built that tab's adapter when the tab became current.
                    ListNewsAdapter adp = (ListNewsAdapter) lstNews.getAdapter();
                    adp.notifyDataSetChanged();
                }catch (Exception ex){
                    // The request failed: the next load-more asks for the same page again.
                    String type = msg.getData().getString("type");
                    // Example: a request for page 2 fails, so the counter goes from 2 back to 1,
                    // and the next load-more asks for page 2 again.
                    curPageNews.put(type, curPageNews.get(type) - 1);
                }
                // This ends the load-more cycle started in getListNews, also when it failed: the
                // indicator shown there is hidden, and the scroll view is told that loading has
                // finished.
                loadMore.setVisibility(View.GONE);
                scrollViewHome.setLoadFinish();
            }
        }
    };

    /**
     * Fling navigation cycles through tab indexes 0 to maxTabIndex, the last of the seven tabs.
     */
    private static int maxTabIndex = 6;

    /**
     * Fed by the touch listener registered in onCreateView. Its return values go to
     * gestureDetector.onTouchEvent, whose result that listener drops before returning false, so
     * this class never consumes a touch.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // While MainActivity's showMain is false, flings change nothing.
            if(!((MainActivity)getActivity()).showMain) {
                return true;
            }

            TabHost tabHost = HomeFragment.this.tabHost;
            // The tab host is measured on every fling, because scrolling the home page moves it.
            tabHost.getLocationOnScreen(tabHostLocation);
            Log.i(TAG, "tabhost top="+tabHostLocation[1]);
            // A fling that starts or ends above the tab host's top edge, such as on the banners or
            // the grid, leaves the tab unchanged.
            if(e1.getY() < tabHostLocation[1] || e2.getY() < tabHostLocation[1]) {
                return true;
            }

            try {
                // Example: a fling from (600, 900) to (380, 950) moves 50 px vertically and 220 px
                // to the left. With more than 200 px/s of horizontal speed, it moves from tab 6 to
                // tab 0.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // Moving the finger left selects the next tab, and moving it right selects the
                // previous one. In both directions the index wraps between 0 and maxTabIndex.
                // currentTabIndex follows the current tab, also when a tab is tapped directly.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i("test", "right");
                    if (currentTabIndex == maxTabIndex) {
                        currentTabIndex = 0;
                    } else {
                        currentTabIndex++;
                    }
                    tabHost.setCurrentTab(currentTabIndex);

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i("test", "left");
                    if (currentTabIndex == 0) {
                        currentTabIndex = maxTabIndex;
                    } else {
                        currentTabIndex--;
                    }
                    tabHost.setCurrentTab(currentTabIndex);
                }
            }catch (Exception ex){}

            return false;
        }
    }
    /**
     * Written by the fling handler and by the tab change listener, so a fling always steps from
     * the tab on screen.
     */
    int currentTabIndex = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("EduFragment", "onCreateView");
        // onCreateView can run again on the same fragment instance when its view is rebuilt, so
        // the location buffer and page counters are reset here and not only when the field is
        // created.
        tabHostLocation[0] = 0;
        tabHostLocation[1] = 0;
        // These seven keys are the tags passed to newTabSpec below and the categories
        // handlerShowData reads; a tab tag missing here makes getListNews throw.
        curPageNews.put("hot", 1);
        curPageNews.put("zc", 1);
        curPageNews.put("med", 1);
        curPageNews.put("ky", 1);
        curPageNews.put("kp", 1);
        curPageNews.put("wx", 1);
        curPageNews.put("qk", 1);
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        loadMore = root.findViewById(R.id.loadMore);

        scrollViewHome = root.findViewById(R.id.scrollViewHome);
        scrollViewHome.setOnScrollToBottomLintener(new ScrollViewMore.OnScrollToBottomListener() {
            @Override
            public void onScrollBottomListener(boolean isBottom) {
                // Only the bottom case loads. Each such call advances the current tab's counter
                // and shows loadMore until the handler hides it.
                if (isBottom) {
                    Log.i(TAG, "onScrollBottomListener=bottom");
                    getListNews();
                }
            }
        });

        tabHost = root.findViewById(R.id.tabhostNews);
        tabHostScroller = tabHost.findViewById(R.id.tabHostScroller);
        tabHost.setup();
        // The content layouts must be inflated in the same order as the tabs are added below,
        // because handlerShowData finds a tab's list by its index among these children.
        inflater.inflate(R.layout.tabcon_home_news_hot, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_zc, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_med, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_keyan, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_kepu, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_wenxian, tabHost.getTabContentView());
        inflater.inflate(R.layout.tabcon_home_news_qikan, tabHost.getTabContentView());
        // The listener is set before the tabs are added, so adding the first tab makes it current
        // and runs this listener. That builds the hot list's adapter before any data arrives,
        // while screenWidth is still 0.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                Log.i(TAG, "tabId="+s);
                final TabWidget tabWidget = tabHost.getTabWidget();
                // Every label is unbolded first, so only the current tab's label ends up bold.
                for(int i=0; i<tabWidget.getChildCount(); i++) {
                    TextView tv = tabWidget.getChildAt(i).findViewById(R.id.tabcon_home_tabtext);
                    tv.getPaint().setFakeBoldText(false);
                }

                TextView tv = tabHost.getCurrentTabView().findViewById(R.id.tabcon_home_tabtext);
                tv.getPaint().setFakeBoldText(true);

                showLstNews(s);
                currentTabIndex = tabHost.getCurrentTab();
                hScrollManagment(tabHost.getCurrentTab());
            }
        });

        // Each tab gets its own inflated copy of the label layout. The tag given to newTabSpec is
        // also the curPageNews key, the request type and the handler's category.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv = view.findViewById(R.id.tabcon_home_tabtext);
        tv.setText("热点");
        tabHost.addTab(tabHost.newTabSpec("hot").setIndicator(view).setContent(R.id.tabcon_home_news_hot));

        View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv2 = view2.findViewById(R.id.tabcon_home_tabtext);
        tv2.setText("政策");
        tabHost.addTab(tabHost.newTabSpec("zc").setIndicator(view2).setContent(R.id.tabcon_home_news_zc));

        View view3 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv3 = view3.findViewById(R.id.tabcon_home_tabtext);
        tv3.setText("临床");
        tabHost.addTab(tabHost.newTabSpec("med").setIndicator(view3).setContent(R.id.tabcon_home_news_med));

        View view4 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv4 = view4.findViewById(R.id.tabcon_home_tabtext);
        tv4.setText("科研");
        tabHost.addTab(tabHost.newTabSpec("ky").setIndicator(view4).setContent(R.id.tabcon_home_news_keyan));

        View view5 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv5 = view5.findViewById(R.id.tabcon_home_tabtext);
        tv5.setText("科普");
        tabHost.addTab(tabHost.newTabSpec("kp").setIndicator(view5).setContent(R.id.tabcon_home_news_kepu));

        View view6 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv6 = view6.findViewById(R.id.tabcon_home_tabtext);
        tv6.setText("文献");
        tabHost.addTab(tabHost.newTabSpec("wx").setIndicator(view6).setContent(R.id.tabcon_home_news_wenxian));

        View view7 = LayoutInflater.from(getActivity()).inflate(R.layout.tabcon_home_tab, null);
        TextView tv7 = view7.findViewById(R.id.tabcon_home_tabtext);
        tv7.setText("期刊");
        tabHost.addTab(tabHost.newTabSpec("qk").setIndicator(view7).setContent(R.id.tabcon_home_news_qikan));

        final TabWidget tabWidget = tabHost.getTabWidget();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each tab is made at least one 5.5th of the screen width less 20 dp, so about five and a
        // half tabs show at once. If dip2px returns 60 on a 1080 px screen, (1080 - 60) / 5.5 =
        // 185.45, cast to 185.
        int minWidth = (int) ((metrics.widthPixels - Util.dip2px(getActivity(), 20)) / 5.5);
        screenWidth = metrics.widthPixels;
        // maxTabIndex covers the seven tabs added above; adding a tab needs a larger one.
        for(int i=0; i<= maxTabIndex; i++) {
            tabWidget.getChildTabViewAt(i).setMinimumWidth(minWidth);
        }

        // ui gesture detection
        gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
        // Each event is passed to the gesture detector and false is returned, so the touch still
        // goes on to its normal target.
        MainActivity.MyOnTouchListener myOnTouchListener = new MainActivity.MyOnTouchListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        };
        ((MainActivity) getActivity()).registerMyOnTouchListener(myOnTouchListener);

        bannerTop = root.findViewById(R.id.bannerTop);
        bannerMid = root.findViewById(R.id.bannerMid);
        linearLayoutBannerMid = root.findViewById(R.id.linearLayoutBannerMid);

        // The grid entries are built here in display order. Each carries an id, a label, an icon
        // and the URL that ItemClickListener reads back when the entry is tapped.
        GridView gridView = root.findViewById(R.id.gridviewTabMenu);
        lstImageItem = new ArrayList<DBHomeTabItem>();
        lstImageItem.add(new DBHomeTabItem(1, getResources().getString(R.string.home_tabmenu_freepinggu), R.drawable.home_icon1, "https://www.medportal.example/page/21.html", R.drawable.tips_hot));
        lstImageItem.add(new DBHomeTabItem(2, getResources().getString(R.string.home_tabmenu_course), R.drawable.home_icon2, "https://www.medportal.example/hy/content/index/fid/9.html"));
        lstImageItem.add(new DBHomeTabItem(3, getResources().getString(R.string.home_tabmenu_wxhz), R.drawable.home_tab_educourse, "https://www.medportal.example/form/wxhz.html", R.drawable.tips_free));
        lstImageItem.add(new DBHomeTabItem(4, getResources().getString(R.string.home_tabmenu_market), R.drawable.home_icon13, "https://www.medportal.example/szyy/"));
        lstImageItem.add(new DBHomeTabItem(5, getResources().getString(R.string.home_tabmenu_daohang), R.drawable.home_tab_daohang, "https://www.medportal.example/medicine/"));
        lstImageItem.add(new DBHomeTabItem(6, getResources().getString(R.string.home_tabmenu_member), R.drawable.home_tab_mem, "https://www.medportal.example/page/36.html"));
        // top margin 10
        RelativeLayout.LayoutParams relParams7 = new RelativeLayout.LayoutParams(Util.dip2px(getActivity(), 16), ViewGroup.LayoutParams.WRAP_CONTENT);
        relParams7.leftMargin = Util.dip2px(getActivity(), 50);
        relParams7.topMargin = 10;
        lstImageItem.add(new DBHomeTabItem(7, "百宝箱", R.drawable.home_icon_wxxz, "https://www.medportal.example/fileshare", R.drawable.filesharenew, relParams7));
        lstImageItem.add(new DBHomeTabItem(8, "科研基金", R.drawable.home_icon7, "https://www.medportal.example/keyanjijin/funds.html"));
        // Same width and left margin as relParams7, but with a top margin of 0, used by item 9.
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(Util.dip2px(getActivity(), 16), ViewGroup.LayoutParams.WRAP_CONTENT);
        relParams.leftMargin = Util.dip2px(getActivity(), 50);
        relParams.topMargin = 0;
        lstImageItem.add(new DBHomeTabItem(9, getResources().getString(R.string.home_tabmenu_test), R.drawable.home_icon_zlsm, "https://www.medportal.example/exam/info/", R.drawable.tips_hotfire, relParams));
        lstImageItem.add(new DBHomeTabItem(10, "微豆商城", R.drawable.home_icon_wdsc, "https://www.medportal.example/shopex/"));
        lstImageItem.add(new DBHomeTabItem(11, "继续教育", R.drawable.home_icon3, "https://www.medportal.example/conedu/credit/index.html"));
        // The ids run from 1 to 11 and then 13.
        lstImageItem.add(new DBHomeTabItem(13, getResources().getString(R.string.home_tabmenu_lxwm), R.drawable.home_icon8, "https://www.medportal.example/page/13.html"));
        HomeTabAdapter adapter = new HomeTabAdapter(lstImageItem, getActivity());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new ItemClickListener());

        return root;
    }

    // scroll the tab strip so the selected tab moves toward the middle of the screen
    private void hScrollManagment(int currentTab) {
        // Each tab is taken as 179 px wide, both to decide whether the strip overflows and to
        // compute where to scroll.
        int squareScrollWidth = 179;
        int count = tabHost.getTabWidget().getChildCount();
        System.out.println("000111:hScrollManagment count="+count);
        // When all tabs fit within the screen width, the strip is not scrolled.
        if (count * squareScrollWidth > screenWidth) {
            // The cast applies only to the sum, so (int)(currentTab + 1.5) becomes currentTab + 1.
            // Example: on a 1080 px screen, tab 3 gives 4 * 179 - 540 = 176 px.
            int x = (int) (currentTab + 1 + 0.5) * squareScrollWidth - screenWidth / 2;
            tabHostScroller.smoothScrollTo(x, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "home fragment on resume");

        MyPreferences prefs = MyPreferences.getInstance(getActivity());
        // Data is requested only after the user has agreed to the privacy agreement. The request
        // is repeated on every resume, and its reply replaces the lists.
        if(prefs.hasAgreePrivacyAgreement()) {
            initDataFromServer();
        }
    }

    private void getListNews() {
        // Shown here and hidden by handlerShowData when the what=2 message arrives, whether or not
        // the request worked.
        loadMore.setVisibility(View.VISIBLE);

        String type = tabHost.getCurrentTabTag();
        // The tag must be one of the keys put into curPageNews in onCreateView, or unboxing the
        // missing value throws. The counter is advanced before the request is sent; the handler
        // rolls it back when the request fails, so that page is asked for again.
        int curPage = curPageNews.get(type);
        curPageNews.put(type, (curPage+1));

        Log.i(TAG, "curPage="+(curPage+1)+" type="+type);

        OkHttpClient okHttpClient = new OkHttpClient();
        // The next page number and the tab tag are posted as form fields.
        RequestBody formBody = new FormBody.Builder()
                .add("page", String.valueOf(curPage + 1))
                .add("type", type)
                .build();
        Request req = new Request.Builder()
                .url("https://app.medportal.example/api/v3/homeGetListNews")
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(req);
        // The message names the tab the page is for, as the user may switch tabs meanwhile.
        Message msg = new Message();
        msg.what = 2;
        // This index matches the tag only because the content layouts are inflated in the same
        // order as the tabs are added.
        msg.arg1 = tabHost.getCurrentTab();
        msg.getData().putString("type", type);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response resAll = call.execute();
                    // The whole body is read as one string. A non-success HTTP status is still
                    // parsed, and only "st" decides whether obj is set.
                    String strAll = resAll.body().string();
                    Log.i(TAG, strAll);
                    try {
                        JSONObject jObjAll = new JSONObject(strAll);

                        //if success, hand the data to the UI handler
                        if(jObjAll.getString("st").equals("ok")) {
                            msg.obj = jObjAll;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed request is sent too, without obj, so the handler ends the load-more.
                handlerShowData.sendMessage(msg);
            }
        }).start();
    }

    /**
     * A reply reaches the handler only when "st" is "ok". Any failure sends nothing, which leaves
     * the banners and lists as they were.
     */
    private void initDataFromServer() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request req = new Request.Builder()
                .url("https://app.medportal.example/api/v3/homeIndex")
                .get()
                .build();
        Call call = okHttpClient.newCall(req);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response resAll = call.execute();
                    String strAll = resAll.body().string();
                    Log.i(TAG, strAll);
                    try {
                        JSONObject jObjAll = new JSONObject(strAll);

                        //if success, hand the data to the UI handler
                        if(jObjAll.getString("st").equals("ok")) {
                            Message msg = new Message();
                            msg.obj = jObjAll;
                            msg.what = 1;
                            handlerShowData.sendMessage(msg);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * This appends one article and returns the list it was given. If any field is missing, or the
     * id is not an integer string, nothing is added.
     */
    private List<DBNews> addNews(List<DBNews> lst, JSONObject jsonObject) {
        try {
            DBNews item = new DBNews();
            int id = Integer.parseInt(jsonObject.getString("id"));
            item.setId(id);
            item.setTitle(jsonObject.getString("title"));
            item.setDesc(jsonObject.getString("desc"));
            item.setUrl(jsonObject.getString("url"));
            item.setImg(jsonObject.getString("pic"));
            lst.add(item);
            return lst;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * The view tag "1" marks a list whose adapter has been built, so later tab changes return
     * early and keep that adapter, which sees updates through the shared field list.
     * getCurrentView is used, so this must run for the current tab, as the tab change listener
     * does.
     */
    private void showLstNews(String type) {
        ListView lstNews = tabHost.getCurrentView().findViewById(R.id.listViewNews);
        Log.i(TAG, "tag="+lstNews.getTag()+" type="+type);
        if(lstNews.getTag() != null) {
            return;
        } else {
            lstNews.setTag("1");
        }

        if(type.equals("hot")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsHot, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("zc")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsZc, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("med")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsMed, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("ky")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsKy, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("kp")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsKp, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("wx")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsWx, getActivity());
            lstNews.setAdapter(newsAdapter);
        } else if(type.equals("qk")) {
            ListNewsAdapter newsAdapter = new ListNewsAdapter(lstDataNewsQk, getActivity());
            lstNews.setAdapter(newsAdapter);
        }
        lstNews.refreshDrawableState();
        // The item click listener is set once, together with the adapter.
        lstNews.setOnItemClickListener(new ItemClickNewsListener());
    }

    /**
     * An entry whose URL contains "/fileshare" opens FileShareActivity without a URL; of the
     * entries built in onCreateView, only item 7 does. Every other entry opens ContentActivity
     * with its URL as the "url" extra.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            DBHomeTabItem item = (DBHomeTabItem) adapterView.getItemAtPosition(i);
            String url = item.getUrl();
            Intent intent;
            if(url.indexOf("/fileshare") != -1) {
                intent = new Intent(getActivity(), FileShareActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
            } else {
                intent = new Intent(getActivity(), ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("url", url);
            }

            getActivity().startActivity(intent);
        }
    }

    /**
     * The article URL is read from the tapped row's tag, which the list adapter must set; a row
     * with no tag makes toString throw.
     */
    class ItemClickNewsListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            String url = view.getTag().toString();
            Intent intent = new Intent(getActivity(), ContentActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("url", url);

            getActivity().startActivity(intent);
        }
    }
}
