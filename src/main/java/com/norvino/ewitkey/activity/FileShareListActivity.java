/*
 * Shows a list of shared files from a web API, either for one category picked from a horizontal
 * tab row or for a search key. onCreate reads the id and key from the intent, starts the first
 * fetch and wires the tabs and the search button. A tab tap or a search changes the shared id and
 * key, clears linearCates and fetches again. initDataFromServer runs the request on a worker
 * thread and posts the parsed JSON, tagged with its request number, to handlerShowData.
 * handlerShowData ignores every reply except the latest, stores the share info and appends a
 * category block holding a full-height file list.
 */
package com.norvino.ewitkey.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.adapter.FileShareTabAdapter;
import com.norvino.ewitkey.adapter.ListFilesListAdapter;
import com.norvino.ewitkey.db.DBFile;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.view.MarqueeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareListActivity extends BaseActivity implements View.OnClickListener{
    ArrayList<DBHomeTabItem> lstImageItem;
    FileShareTabAdapter saImageItems;
    GridView gridView;
    LinearLayout linearFreeContent;
    MarqueeView marqueeViewRefer;
    static String TAG = "FileShareActivity";
    /**
     * Category id sent as the "id" query parameter, and matched against the tab tags to pick the
     * tab that is highlighted and centered.
     */
    int id ;
    /**
     * Search text sent as "key". Tab taps leave it unchanged, so a tab tapped after a search still
     * sends the same key.
     */
    String key;
    /**
     * Holds the category blocks that handlerShowData appends. It is emptied before each tab or
     * search fetch, so blocks from earlier fetches don't pile up.
     */
    LinearLayout linearCates;
    /**
     * Counts the requests sent. Only the answer to the latest one is shown, so a tab or search
     * that replaces a request still in flight gets no stale list appended.
     */
    int requestNum = 0;

    @Override
    public void onClick(View view) {
        Log.i(TAG,"onclick tag="+view.getTag());
        if (view.getTag() != null) {
            String viewTag = view.getTag().toString();
            // The number after the first underscore is the action id, so "view_15" gives 15. It is
            // parsed before the prefix is checked, so every tagged view routed here needs a
            // numeric suffix.
            int actionId = Integer.parseInt(viewTag.substring(viewTag.indexOf("_") + 1));
            if (viewTag.indexOf("view_") != -1) {
                Intent it = new Intent(FileShareListActivity.this, FileShareDetailActivity.class);
                it.setAction(Intent.ACTION_VIEW);
                it.putExtra("id", actionId);
                startActivity(it);
            } else if (viewTag.indexOf("cate_") != -1) {
                // 切换查看
            }
        }else {
            // Views without a tag reach this branch, and only the search button is handled.
            if(view.getId() == R.id.btnSearch){
                EditText txtKey = findViewById(R.id.serachkey);
                String key = txtKey.getText().toString();
                Log.i(TAG, "search key=" + txtKey.getText());
                // An empty key starts no search and only puts focus back on the box.
                if(key.equals("")){
                    txtKey.requestFocus();
                }else{
                    this.key = key;
                    // The search sends id 0 instead of the current tab's id.
                    id = 0;
                    // 执行查询
                    LinearLayout linearCates = findViewById(R.id.linearCates);
                    linearCates.removeAllViews();
                    initDataFromServer();
                }
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs after layout, when widths are known, so the tab whose tag equals id can be
        // centered. Every tab's tag must be an integer string or parseInt throws.
        super.onWindowFocusChanged(hasFocus);
        LinearLayout layout = findViewById(R.id.linearFreeContent);
        int count = layout.getChildCount();
        for(int i =0;i<count;i++){
            if(Integer.parseInt(layout.getChildAt(i).getTag().toString()) == id){
                // 滚动条滚动到中间
                getCenterItem(layout.getChildAt(i));
            }
        }

    }

    private void getCenterItem(View child) {
        HorizontalScrollView mHscrollView = findViewById(R.id.horizontalScrollView);
        int hsvWidth = mHscrollView.getWidth();
        int textViewLeft = child.getLeft();
        int textViewWidth = child.getWidth();
        // Puts the child's center at the scroll view's center. With a 1080 px view and a tab at
        // left 900 that is 200 wide: 900 + 100 - 540 = 460.
        int offset = textViewLeft + textViewWidth / 2 - hsvWidth / 2;
        Log.i(TAG, "hsvWidth="+hsvWidth+" offset="+offset+" textViewLeft="+textViewLeft+" textViewWidth="+textViewWidth);
        mHscrollView.smoothScrollTo(offset, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileshare_list);
        initNav();
        id = getIntent().getIntExtra("id",69);
        key = getIntent().getStringExtra("key");
        // With no key, an id of 0 becomes 69, so a plain open always asks for a category. When a
        // key is passed, id stays as given, 0 included.
        if(key == null){
            key ="";
            if(id == 0){
                id = 69;
            }
        }else {
            if (!key.equals("")) {
                EditText txtKey = findViewById(R.id.serachkey);
                txtKey.setText(key);
            }
        }

        linearFreeContent = findViewById(R.id.linearFreeContent);
        linearCates = findViewById(R.id.linearCates);
        // The reply is handled on the main thread through the handler, so it is processed only
        // after onCreate returns and the tabs are wired.
        initDataFromServer();

        LinearLayout layout = findViewById(R.id.linearFreeContent);
        int count = layout.getChildCount();
        for(int i =0;i<count;i++){
            if(Integer.parseInt(layout.getChildAt(i).getTag().toString()) == id){
                // Each tab is a LinearLayout whose second child is its label. Blue and bold mark
                // the tab whose tag equals id.
                TextView txtItem = (TextView) (((LinearLayout) layout.getChildAt(i)).getChildAt(1));
                txtItem.setTextColor(Color.parseColor("#246DCB"));
                txtItem.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            layout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every highlight first, so only the tapped tab stays marked.
                    resetTab();
                    LinearLayout tabItem = (LinearLayout)view;
                    TextView txtItem = (TextView) tabItem.getChildAt(1);
                    txtItem.setTextColor(Color.parseColor("#246DCB"));
                    txtItem.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    // Only id changes here. key keeps its last search value.
                    id = Integer.parseInt(view.getTag().toString());
                    LinearLayout linearCates = findViewById(R.id.linearCates);
                    linearCates.removeAllViews();
                    initDataFromServer();
                    getCenterItem(tabItem);
                }
            });
        }

        findViewById(R.id.btnSearch).setOnClickListener(this);

    }


    /**
     * Turns every tab label back to gray and normal weight. It relies on the same layout as
     * onCreate, with the label as each tab's second child.
     */
    private void resetTab() {
        LinearLayout layout = findViewById(R.id.linearFreeContent);
        int count = layout.getChildCount();
        for(int i =0;i<count;i++){
            TextView txtItem = (TextView)(((LinearLayout)layout.getChildAt(i)).getChildAt(1));
            txtItem.setTextColor(Color.parseColor("#333333"));
            txtItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }


    // 显示服务器返回的分享信息和文件列表
    private Handler handlerShowData = new Handler(){
        // The no-argument Handler binds to the looper of the thread that builds the activity,
        // which is the main thread. So handleMessage runs on the UI thread and may change views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 holds the request number. Replies from replaced requests are dropped without
            // clearing loading; the latest request clears it when it finishes.
            if(msg.what == 1 && msg.arg1 == requestNum){
                try {
                    // 显示所有的分类数据
                    JSONObject jsonResult = (JSONObject)msg.obj;
                    // getJSONObject throws when "data", "share" or "files" is missing. Such a
                    // reply goes to the catch and only clears loading.
                    JSONObject aboutShare = jsonResult.getJSONObject("data").getJSONObject("share");
                    if(aboutShare != null){
                        dbShare = new DBShare();
                        dbShare.setTitle(aboutShare.getString("title"));
                        dbShare.setDesc(aboutShare.getString("desc"));
                        dbShare.setUrl(aboutShare.getString("url"));
                    }
                    JSONObject jsonFileCate = jsonResult.getJSONObject("data").getJSONObject("files");
                    if(jsonFileCate != null){
                        JSONArray jsonItems = jsonFileCate.getJSONArray("items");
                        // Each accepted reply appends exactly one block to linearCates.
                        View viewCate = View.inflate(FileShareListActivity.this,R.layout.item_gridview_fileshare_cate,null);  // 生成分类
                        linearCates.addView(viewCate);
                        viewCate.findViewById(R.id.cateMore).setVisibility(View.GONE); // 去掉更多按钮

                        TextView txtCateMore = viewCate.findViewById(R.id.cateMore);
                        txtCateMore.setTag("cate_"+jsonFileCate.getString("id"));
                        txtCateMore.setOnClickListener(FileShareListActivity.this);

                        // 添加分类的名称
                        TextView txtName = viewCate.findViewById(R.id.txtName);
                        // The block is already in linearCates at this point. If an item below
                        // lacks a field, the block stays with its name but no rows.
                        txtName.setText(jsonFileCate.getString("name"));
                        // 包含如下几个属性
                        List<DBFile> lstItem = new ArrayList<DBFile>();
                        // Every item must have all eight keys read below, or the getter throws and
                        // the whole list is lost.
                        for(int i =0;i<jsonItems.length();i++){
                            JSONObject jsonItem = jsonItems.getJSONObject(i);
                            DBFile fileItem = new DBFile();
                            fileItem.setId(jsonItem.getInt("id"));
                            fileItem.setTitle(jsonItem.getString("title"));
                            fileItem.setSize(jsonItem.getString("size"));
                            fileItem.setPrice(jsonItem.getString("price"));
                            fileItem.setIcon(jsonItem.getString("icon"));
                            fileItem.setPriceUnit(jsonItem.getString("priceUnit"));
                            fileItem.setTxtDown(jsonItem.getString("txtDown"));
                            fileItem.setIsDowned(jsonItem.getInt("isDowned"));
                            lstItem.add(fileItem);
                        }
                        ListFilesListAdapter fileAdapter = new ListFilesListAdapter(lstItem,FileShareListActivity.this);

                        ListView listView = viewCate.findViewById(R.id.listViewItems);
                        listView.setAdapter(fileAdapter);

                        int totalHeight = 0;
                        for (int i = 0, len = fileAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
                            View listItem = fileAdapter.getView(i, null, listView);
                            // Passing 0 for both specs means UNSPECIFIED, so each row reports its
                            // natural height.
                            listItem.measure(0, 0); // 计算子项View 的宽高
                            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
                        }

                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        // Example: 3 rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364.
                        // This fixed height shows every row at once, so the list never scrolls by
                        // itself.
                        params.height = totalHeight + (listView.getDividerHeight() * (fileAdapter.getCount() - 1));
                        // listView.getDividerHeight()获取子项间分隔符占用的高度
                        // params.height最后得到整个ListView完整显示需要的高度
                        listView.setLayoutParams(params);
                    }

                    clearLoading();

                } catch (Exception e) {
                    e.printStackTrace();

                    clearLoading();

                }
            }
        }
    };


    /**
     * Starts the loading state and sends one request per call. The reply reaches handlerShowData,
     * or loading is cleared on any failure.
     */
    private void initDataFromServer() { // 从服务器获取文件列表

        showLoading();
        // Incremented on the main thread; the worker carries num so handlerShowData can tell
        // whether this reply is still the latest.
        final int num = ++requestNum;

        DBUser user = App.getUser(this);
        // Uri.encode percent-encodes the key, so spaces or "&" in it can't split the query. An
        // empty key sends "key=".
        String url = "https://app.service.example/api/v3/fileshare/list?id=" + id+"&key="+Uri.encode(key);
        Request request ;
        // With no user, a plain GET is built; otherwise user.getRequest builds the request for
        // this url.
        if(user == null) {
            request = new Request.Builder().url(url).get()
                    .build();
        }else{
            request = user.getRequest(url);
        }

        final Call call = new OkHttpClient().newCall(request);

        // call.execute blocks until the reply arrives, so it runs on its own thread rather than
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    String resultData = response.body().string();

                    Log.i(TAG, resultData);

                    try {
                        JSONObject json = new JSONObject(resultData);
                        String result = json.getString("st");
                        // Only the status "ok" posts data to the UI. Any other status only
                        // clears the loading state.
                        if (result.equals("ok")) {
                            // 操作成功，显示数据
                            Message msg = new Message();
                            msg.obj = json;
                            msg.what = 1;
                            msg.arg1 = num;
                            // Hands the parsed JSON to the main thread; only this path fills the
                            // list.
                            handlerShowData.sendMessage(msg);
                        } else {
                            clearLoading();
                        }
                    } catch (Exception ex) {
                        // A reply that isn't JSON or lacks "st" lands here: loading is cleared and
                        // nothing is shown.
                        ex.printStackTrace();
                        clearLoading();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    // Network or read failure: no message is posted, only loading is cleared.
                    clearLoading();
                }
            }
        }).start();


    }

    /**
     * Opens ContentActivity with the id of the tapped item. The adapter's items must be
     * DBHomeTabItem, or the cast throws.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            DBHomeTabItem dbHomeTabItem = (DBHomeTabItem)parent.getItemAtPosition(position);
            int id1 = dbHomeTabItem.getId();
            Intent it =new Intent(FileShareListActivity.this, ContentActivity.class);
            it.setAction(Intent.ACTION_VIEW);
            it.putExtra("id",id1);
            startActivity(it);

        }

    }

}
