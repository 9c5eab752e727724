/*
 * Lets a signed-in user share a file in two network steps: the file is uploaded first, then a form
 * is posted that refers to the stored file. onCreate starts a background fetch of setup data. The
 * main-thread handler handlerShowData then fills the category spinner and the disclaimer text
 * (what 1). Submitting checks the fields and posts the picked file as multipart. A success reply
 * (what 2) stores the returned id and calls submitForm, whose reply (what 3) is shown as a toast.
 * State shared across these steps is the picked path fileUpload, the server id fileUploadId,
 * cateId and lstCate. The file also holds download tracking through DownloadManager: a content
 * observer starts one-second progress polling, and a broadcast receiver reacts when a download
 * completes.
 */
package com.norvino.ewitkey.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.adapter.FileShareTabAdapter;
import com.norvino.ewitkey.db.DBFile;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.db.DBOption;
import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.utils.FileUtils;
import com.norvino.ewitkey.utils.Util;
import com.norvino.ewitkey.view.MarqueeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on buttons and for focus changes on the text fields, so that signed-out users
 * are sent to log in before they type.
 */
public class FileShareUploadActivity extends BaseActivity implements  View.OnClickListener,View.OnFocusChangeListener {
    LinearLayout linearFreeContent, linearCates;
    ArrayList<DBHomeTabItem> lstImageItem;
    MarqueeView marqueeViewRefer;
    ListView listViewRefer;
    static String TAG = "FileShareActivity";
    FileShareTabAdapter saImageItems;
    DBFile dbfile;
    /**
     * Set from the launching intent's "id" extra, or 681 when the extra is absent.
     */
    int id = 0;
    int isFaved = 0;
    private Dialog downloadDialog;
    private long downloadId;
    private DownloadManager downloadManager;
    private DownloadChangeObserver downloadObserver;
    private DownloadCompleteReceiver receiver;
    private ScheduledExecutorService scheduledExecutorService;
    private ProgressBar mProgress;
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private boolean interceptFlag = false;
    private List<DBOption> lstCate;
    private Spinner spinnerCate;
    /**
     * onActivityResult only accepts results that carry this request code.
     */
    int REQUEST_CODE = FileUtils.REQUEST_CODE_PICK;
    /**
     * Absolute path of the picked file, set in onActivityResult; while it is null, btnSubmit
     * refuses to upload.
     */
    private String fileUpload = null;
    /**
     * Server id of the uploaded file, set by handler case 2; submitForm does nothing while it is
     * null.
     */
    private String fileUploadId = null;
    /**
     * Category id sent as "type". It becomes the first category when setup data arrives and
     * changes with the spinner selection; it stays 0 if the setup fetch never succeeds.
     */
    int cateId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 681);

        setContentView(R.layout.activity_fileshare_upload);

        linearFreeContent = findViewById(R.id.linearFreeContent);
        linearCates = findViewById(R.id.linearCates);

        // The reply comes back through handlerShowData on the main thread, so it is handled only
        // after onCreate returns and spinnerCate has been looked up.
        initDataFromServer();
        initNav();

        spinnerCate = findViewById(R.id.spinnerCate);

        // A signed-out visitor sees the login tip, but the form stays visible.
        if (App.getUser(this) == null) {
            findViewById(R.id.linearLayoutLoginTips).setVisibility(View.VISIBLE);
        }

        spinnerCate.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.i(TAG, "pos=" + position);
                // Positions map straight onto lstCate, because the spinner's names and lstCate are
                // filled in the same loop and the same order.
                cateId = lstCate.get(position).getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        findViewById(R.id.btnSelFile).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.mianze).setOnClickListener(this);
        findViewById(R.id.relativeShengmingClose).setOnClickListener(this);

        // Focusing any of these three fields while signed out opens the login screen.
        findViewById(R.id.txtName).setOnFocusChangeListener(this);
        findViewById(R.id.weidou).setOnFocusChangeListener(this);
        findViewById(R.id.instro).setOnFocusChangeListener(this);


        findViewById(R.id.btnSearch).setOnClickListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        DBUser dbUser = App.getUser(this);
        if (dbUser == null) {
            toLogin(3);
        }
    }

    /**
     * Builds a GET for the setup data, signed through dbUser.getRequest when a user exists. It
     * runs the call on a new thread and forwards the JSON as what 1 only when "st" equals "ok".
     * Network or parse failures are only logged, which leaves the spinner empty and cateId at 0.
     */
    private void initDataFromServer() {
        DBUser dbUser = App.getUser(this);
        Request request;
        if (dbUser == null) {
            request = new Request.Builder().url("https://app.fileshare.example/api/v3/fileshare/uploadinit").get().build();
        } else {
            request = dbUser.getRequest("https://app.fileshare.example/api/v3/fileshare/uploadinit");
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        final Call call = okHttpClient.newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() blocks until the reply arrives, which is why the call runs on its
                    // own thread rather than on the UI thread.
                    Response response = call.execute();
                    String result = response.body().string();
                    Log.i(TAG, result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("st");
                        if (status.equals("ok")) {
                            Message message = new Message();
                            message.obj = jsonObject;
                            message.what = 1;
                            handlerShowData.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Views without a tag are dispatched by id. Tagged views go to the dialog branch, unless the
     * tag contains "view_" or "cate_".
     */
    @Override
    public void onClick(View v) {
        Log.i(TAG, "onclick tag=" + v.getTag());
        if (v.getTag() == null) {
            int id = v.getId();
            if (id == R.id.btnSelFile) {
                DBUser dbUser = App.getUser(this);
                if (dbUser == null) {
                    toLogin(3);
                    return;
                }
                // The chosen file comes back through onActivityResult.
                FileUtils.openPicker(this);
            } else if (id == R.id.btnSubmit) {
                DBUser dbUser = App.getUser(this);
                String name = ((EditText) findViewById(R.id.txtName)).getText().toString();
                // The checks run in a fixed order: name, reward, description, picked file, then
                // the disclaimer box. The first failing check shows its toast and stops the
                // submit.
                if (name.equals("")) {
                    Util.toast(this, "资料名称必须填写");
                    return;
                }
                String weidou = ((EditText) findViewById(R.id.weidou)).getText().toString();
                if (weidou.equals("")) {
                    Util.toast(this, "悬赏微豆必须填写");
                    return;
                } else if (!weidou.matches("[0-9]{1,}")) {
                    Util.toast(this, "悬赏微豆必须为数字");
                    return;
                }

                String instro = ((EditText) findViewById(R.id.instro)).getText().toString();
                if (instro.equals("")) {
                    Util.toast(this, "内容介绍必须填写");
                    return;
                }
                if (fileUpload == null) {
                    Util.toast(this, "请选择要上传的文件");
                    return;
                }
                boolean agree = ((CheckBox) findViewById(R.id.agree)).isChecked();

                if (!agree) {
                    Util.toast(this, "请接受免责声明");
                    return ;
                }
                //upload file by okhttp
                Log.i(TAG, "btnSubmit");
                File file = new File(fileUpload);
                OkHttpClient okHttpClient = new OkHttpClient();
                String filename = file.getName();
                Log.i(TAG, filename);
                // The body wraps the File object, so its bytes are read from disk only when the
                // request is written.
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                // The multipart form carries a fixed id "WU_FILE_0", the file name, the file part
                // itself and the size in bytes from file.length(); for example, a 2 KB file sends
                // "2048".
                MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("id",  "WU_FILE_0")
                        .addFormDataPart("name", filename)
                        .addFormDataPart( "file", filename, requestBody)
                        .addFormDataPart( "size", String.valueOf(file.length()))
                        .build();
                Request request = dbUser.getRequestWeb("https://www.fileshare.example/index.php/index/attachment/upload/dir/files/module/index.html", multipartBody);
                Call call = okHttpClient.newCall(request);
                // enqueue() runs asynchronously, and its callbacks arrive on an OkHttp worker
                // thread. The parsed reply is therefore handed to handlerShowData instead of
                // touching views here.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("UploadDebug", "onFailure: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply is only logged, so the user sees no message in that
                        // case.
                        if (response.isSuccessful()) {
                            String resp = response.body().string();
                            Log.i("UploadDebug", "onResponse: " + resp);
                            try {
                                JSONObject jsonObject = new JSONObject(resp);
                                Message message = new Message();
                                message.obj = jsonObject;
                                message.what = 2;
                                handlerShowData.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Log.i("UploadDebug", "onResponse: " + response.message());
                            response.close();
                        }
                    }
                });
                return;
            } else if (id == R.id.btnSearch) {
                EditText editText = findViewById(R.id.serachkey);
                String key = editText.getText().toString();
                Log.i(TAG, "search key=" + editText.getText());
                // An empty key puts the cursor back in the search field instead of opening the
                // list.
                if (key.equals("")) {
                    editText.requestFocus();
                    return;
                }
                Intent intent = new Intent(FileShareUploadActivity.this, FileShareListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The list screen receives id 0 together with the typed key.
                intent.putExtra("id", 0);
                intent.putExtra("key", key);
                startActivity(intent);
            } else if (id == R.id.relativeShengmingClose) {
                findViewById(R.id.relativeShengming).setVisibility(View.GONE);
            } else if (id == R.id.mianze) {
                findViewById(R.id.relativeShengming).setVisibility(View.VISIBLE);
            }
        } else if (v.getTag().toString().indexOf("view_") == -1
                && v.getTag().toString().indexOf("cate_") == -1) {
            // view_ and cate_ tags need no handling here
            if (v.getTag().toString().indexOf("diaCancel") != -1) {
                // Cancelling the dialog hides the confirmation panel but keeps it laid out
                // (INVISIBLE, not GONE).
                findViewById(R.id.relativeDownConfirm).setVisibility(View.INVISIBLE);
            } else if (v.getTag().toString().indexOf("diaDown") != -1) {
                // The download button reuses the disclaimer checkbox; when it is ticked, this
                // method takes no further step.
                boolean agree = ((CheckBox) findViewById(R.id.agree)).isChecked();
                if (!agree) {
                    Toast toast = Toast.makeText(this, "请打勾接受协议后再进行下载", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return ;
                }
            }
        }
    }

    /**
     * Created on the main thread as a field, so every case below runs on the UI thread. Case 1
     * handles setup data, case 2 the upload reply, and case 3 the form reply; any JSON error ends
     * the case in its catch.
     */
    private Handler handlerShowData = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        Log.i(TAG, "eeeee");
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        // getJSONObject throws when "share" is absent, which ends case 1 in the
                        // catch before the categories and the disclaimer are read.
                        JSONObject shareObj = jsonObject.getJSONObject("data").getJSONObject("share");
                        if (shareObj != null ) {
                            dbShare = new DBShare();
                            dbShare.setTitle(shareObj.getString("title"));
                            dbShare.setDesc(shareObj.getString("desc"));
                            dbShare.setUrl(shareObj.getString("url"));
                        }

                        JSONArray jsonArray = dataObj.getJSONArray("cate");

                        // The array of names feeds the spinner, while lstCate keeps the id for
                        // each name at the same index.
                        String[] cateNames = new String[jsonArray.length()];
                        lstCate = new ArrayList<>();
                        for (int m = 0; m < jsonArray.length(); m++) {
                            JSONObject item = jsonArray.getJSONObject(m);
                            cateNames[m] = item.getString("name");
                            DBOption dbOption = new DBOption();
                            dbOption.setId(item.getInt("id"));
                            dbOption.setName(item.getString("name"));
                            lstCate.add(dbOption);
                        }

                        // The first category is the default until the user picks another. If the
                        // array is empty, get(0) throws and the spinner gets no adapter.
                        cateId = lstCate.get(0).getId();

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(FileShareUploadActivity.this, R.layout.simple_spinner_item, cateNames);
                        adapter.setDropDownViewResource(R.layout.my_drop_down_item);
                        spinnerCate.setAdapter(adapter);

                        //显示内容
                        String guize = dataObj.getString("shengming");
                        // The disclaimer arrives Base64-encoded. The decoded bytes become a string
                        // in the platform charset and are rendered as legacy-mode HTML.
                        byte[] decode = Base64.decode(guize, Base64.DEFAULT);
                        String result = new String(decode);

                        ((TextView) findViewById(R.id.txtShengming)).setText(Html.fromHtml(result,  Html.FROM_HTML_MODE_LEGACY));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        Log.i(TAG, "eeeee");
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        String code = jsonObject.getString("code");
                        // Code "1" means the file was stored. Its "id" is kept in fileUploadId
                        // and posted as the "file" field by submitForm.
                        if (code.equals("1")) {
                            Util.toast(FileShareUploadActivity.this, jsonObject.getString("info"));
                            fileUploadId = jsonObject.getString("id");
                            Log.i("UploadDebug", "fileUploadId: " + fileUploadId);
                            // The second request starts only after the file id has been stored.
                            submitForm();
                        } else {
                            Util.toast(FileShareUploadActivity.this, jsonObject.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        Log.i(TAG, "eeeee");
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        String st = jsonObject.getString("st");
                        // Either status shows the server's "msg" text as a toast.
                        if (st.equals("ok")) {
                            Util.toast(FileShareUploadActivity.this, jsonObject.getString("msg"));
                        } else {
                            Util.toast(FileShareUploadActivity.this, jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Second step of a submit. It reads title, reward and description again from the fields at
     * this moment, so text edited during the upload is what gets sent. It posts them form-encoded
     * with the file id and cateId, on its own thread, and forwards any JSON reply as what 3
     * whatever its status.
     */
    private void submitForm() {
        if (fileUploadId != null) {
            String title = ((EditText) findViewById(R.id.txtName)).getText().toString();
            String weidou = ((EditText) findViewById(R.id.weidou)).getText().toString();
            String instro = ((EditText) findViewById(R.id.instro)).getText().toString();
            DBUser dbUser = App.getUser(this);

            OkHttpClient mOkHttpClient = new OkHttpClient();
            FormBody requestBody = new FormBody.Builder()
                    .add("title", title)
                    .add("fee", weidou)
                    .add("file", fileUploadId)
                    .add("type", String.valueOf(cateId))
                    .add("content", instro)
                    .build();
            Request request = dbUser.getRequestWeb("https://www.fileshare.example/open/fileshare/uploadDo", requestBody);
            final Call call = mOkHttpClient.newCall(request);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response response = call.execute();
                        String result = response.body().string();
                        Log.i(TAG, result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            Message message = new Message();
                            message.obj = jsonObject;
                            message.what = 3;
                            handlerShowData.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * Null data, as from a cancelled picker, returns early. Otherwise the Uri is turned into a
     * file path and the button shows the part after the last '/': "/sdcard/Download/report.pdf"
     * becomes "report.pdf", and a path without '/' is shown whole, since lastIndexOf gives -1 and
     * the substring starts at 0.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE) {

            Uri uri = data.getData(); //①用getData()得到的是文件的Uri，Uri类型;

            Log.i(TAG, "uri=" + uri.getPath());
            fileUpload = FileUtils.getPath(this, uri);
            Log.i(TAG, "file path =" + fileUpload);
            String fileName = fileUpload.substring(fileUpload.lastIndexOf("/") + 1);
            ((TextView) findViewById(R.id.btnSelFile)).setText(fileName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after downloadBySystem has run, hence the null check before
        // unregistering.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    /**
     * Watches the downloads content Uri without descendants; changes arrive on mHandler, passed in
     * the observer's constructor.
     */
    private void registerContentObserver() {

        if (downloadObserver != null) {
            this.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"),
                    false, downloadObserver);
        }
    }


    private void unregisterContentObserver() {

        if (downloadObserver != null) {
            this.getContentResolver().unregisterContentObserver(downloadObserver);
            // Clearing the field lets downloadBySystem start a new tracked download.
            downloadObserver = null;
        }
    }

    /**
     * Starts a system download, unless an observer still exists, so at most one download is
     * tracked at a time. The file is saved under title in the public Downloads folder. The
     * notification shows during the download and after completion, the download is hidden from the
     * Downloads app list, and it runs only on Wi-Fi and never on metered networks.
     */
    private void downloadBySystem(String url, String title) {
        if (downloadObserver != null) {
            return;
        }
        downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);

        //设置下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        downloadObserver = new DownloadChangeObserver();
        registerContentObserver();
        //设置允许被系统的下载应用扫描到
        request.allowScanningByMediaScanner();

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setAllowedOverMetered(false);

        request.setVisibleInDownloadsUi(false);

        //设置允许使用漫游网络下载
        request.setAllowedOverRoaming(true);

        //设置允许使用的网络类型，这里只允许wifi
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        Log.i(TAG, "fileName:" + title);

        //设置存储目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

        //添加请求并获取下载id，用于关联下载的请求和返回的文件等信息，可用于查找已下载的文件
        downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);

        //注册广播监听下载状态
        // One receiver serves every download of this screen; onDestroy unregisters it.
        if (receiver == null) {
            receiver = new DownloadCompleteReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Its constructor replaces the shared scheduler with a new single-thread one. Each change
     * notification schedules another fixed-rate polling task on it, until downOver shuts it down.
     */
    private class DownloadChangeObserver extends ContentObserver {


        public DownloadChangeObserver() {
            super(mHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {

            // Polling starts at once and repeats every second.
            scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.SECONDS);
        }

    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };



    /**
     * Applies progress percentages to mProgress and ends tracking on DOWN_OVER; messages come from
     * the scheduler thread through updateProgress.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(Integer.parseInt(msg.obj.toString()));
                    break;
                case DOWN_OVER:
                    downOver(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Runs on the scheduler thread. Nothing is sent until the total size is known and positive;
     * the total starts at -1 and the query default is -1. Equal counts mean done. Otherwise the
     * percentage is truncated: for example, 3,000 of 12,000 bytes gives 0.25 × 100 = 25.
     */
    private void updateProgress() {
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        Log.i(TAG, "updateProgress s0=" + bytesAndStatus[0] + " s1=" + bytesAndStatus[1] + " s2=" + bytesAndStatus[2]);
        if (bytesAndStatus[0] >= 0 && bytesAndStatus[1] > 0) {
            if (bytesAndStatus[0] == bytesAndStatus[1]) {
                Message m = new Message();
                m.what = DOWN_OVER;
                m.obj = "";
                mHandler.sendMessage(m);
            } else {
                int progress = (int) ((bytesAndStatus[0] * 1.0f) / (bytesAndStatus[1] * 1.0f) * 100);
                Message m = new Message();
                m.what = DOWN_UPDATE;
                m.obj = progress;
                Log.i(TAG, "updateProgress progress=" + progress);
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * 通过query查询下载状态，包括已下载数据大小，总大小，下载状态
     */
    private int[] getBytesAndStatus(long downloadId) {
        // The defaults {-1, -1, 0} are returned when no row matches the id, and updateProgress
        // then ignores them.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Read for logging only; completion is decided from the byte counts instead.
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            // The cursor is closed in finally, even when reading a column throws.
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }


    /**
     * On a completion broadcast, it uses the id from the broadcast extra (-1 when absent) rather
     * than the field downloadId. It toasts only when the manager returns a Uri for that id, and
     * then logs the DATA column's path; the path stays empty when that column is missing.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("onReceive. intent:{}", (intent != null ? intent.toUri(0) : null));
            if (intent != null &&
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                if (null != uri) {
                    Toast.makeText(FileShareUploadActivity.this, "下载完成", Toast.LENGTH_SHORT).show();
                    String filePath = "";
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (index != -1) {
                                filePath = cursor.getString(index);
                            }
                        }
                        cursor.close();
                    }
                    Log.i(TAG, "onReceive. path=" + filePath);
                }
            }
        }
    }

    /**
     * Dismisses the dialog and stops polling by shutting the scheduler down. It drops every queued
     * progress message, then unregisters the observer so that a new download may start. The order
     * matters: shutting down first keeps new progress messages from arriving after the queue has
     * been cleared.
     */
    private void downOver(String fileName) {
        downloadDialog.dismiss();// 取消弹出框
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        unregisterContentObserver();
    }



}
