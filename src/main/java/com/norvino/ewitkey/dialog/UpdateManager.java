/*
 * Asks a server for the latest app version, offers the update, downloads the package on a
 * background thread and passes it to the system installer, while also caching the splash images
 * named in the same reply. checkUpdateInfo sends a Volley request whose reply fills updateMsg and
 * apkUrl and calls showNoticeDialog. Accepting opens the progress dialog, which calls downloadApk,
 * which either requests the storage permission or starts the download thread. That thread writes
 * the file, stores its path in saveFileName and posts progress, finish or failure codes to
 * mHandler, which updates the bar, calls installApk or dismisses the dialog. Declining or
 * cancelling clears the static enableCheck, which stops all later checks.
 */
package com.norvino.ewitkey.dialog;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.utils.AsyncImageLoader;
import com.norvino.ewitkey.utils.MyPreferences;
import com.norvino.ewitkey.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    static String TAG = "UpdateManager";
    private AppCompatActivity mContext;
    /**
     * Default text, replaced by the server's "msg" when a newer version is reported.
     */
    private String updateMsg = "有最新的软件包哦，亲快下载吧~";
    private String checkUrl = "https://app.taskhub.example/api/v3/homeCheckVersion";
    /**
     * Stays empty until a check reply reports a newer version, and the download thread reads it,
     * so a download only makes sense after such a reply.
     */
    private String apkUrl = "";
    private Dialog noticeDialog;
    private Dialog downloadDialog;
    /**
     * Codes the download thread posts to mHandler so that view work happens on the handler's
     * thread.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_FAIL = 3;
    private static String savePath = "/sdcard/ewitkey/";
    /**
     * Only the starting value; the download thread overwrites it with a path under the external
     * Download folder, and installApk reads whatever value it holds at that moment.
     */
    private static String saveFileName = savePath + "ewitkey.apk";
    private ProgressBar mProgress;
    /**
     * Percentage from 0 to 100, written by the download thread and read by mHandler.
     */
    private int progress;
    private Thread downLoadThread;
    /**
     * Set by the Cancel button; the download loop reads it after each chunk it writes.
     */
    private boolean interceptFlag = false;
    /**
     * Static, so one refusal silences every instance, and nothing in this class sets it back to
     * true.
     */
    private static boolean enableCheck = true;
    private RequestQueue mQueue = null;

    public UpdateManager(AppCompatActivity context) {
        this.mContext = context;
        mQueue = Volley.newRequestQueue(context);
    }

    public void checkUpdateInfo() {
        // The early returns keep repeated calls from sending a request, or stacking a second
        // dialog, while one is already on screen.
        if (false == enableCheck)
            return;
        if (null != downloadDialog) {
            if (downloadDialog.isShowing()) {
                return;
            }
        }
        if (null != noticeDialog) {
            if (noticeDialog.isShowing()) {
                return;
            }
        }

        String currentVersion = Util.getVersionName(mContext);
        Log.d("MainActivity====", checkUrl);
        StringRequest stringRequest = new StringRequest(checkUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            Integer current_code = Util.getVersionCode(mContext);
                            Log.d("MainActivity", "version code==" + current_code);
                            // The comparison is made only when the installed version code reads as
                            // positive. For example, installed 12 with server "13" shows the
                            // notice, while server "12" shows nothing.
                            if (current_code > 0) {
                                // The server sends the version as a string. A non-numeric value
                                // makes parseInt throw, which ends in the catch below and skips
                                // the splash handling as well.
                                Integer version_code = Integer.parseInt(json.getString("version"));
                                Log.d("MainActivity", "get version code==" + version_code);
                                if (version_code > current_code) {
                                    updateMsg = json.getString("msg");
                                    apkUrl = json.getString("url");
                                    showNoticeDialog();
                                }
                            }
                            // A missing "splashPic" key makes getJSONArray throw. That also ends
                            // in the catch, after any update notice has already been shown.
                            if (json.getJSONArray("splashPic") != null) {
                                JSONArray array = json.getJSONArray("splashPic");
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        String pic = array.get(i).toString();
                                        // Only the first picture URL is saved in preferences, but
                                        // every picture, including the first, is downloaded.
                                        if (i == 0) {
                                            MyPreferences.getInstance(mContext).setKeySplashFirst(pic);
                                        }
                                        downSplashPic(pic);
                                        Log.d("UpdateManager===", "response=" + array.get(i).toString());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure is only logged, so a bad reply shows no dialog.
                            Log.d("MainActivity===", "response=" + response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Log.i(TAG, "version====" + currentVersion);
        mQueue.add(stringRequest);
    }

    private void downSplashPic(String imgUrl) {
        // A new loader is made for each URL, with file caching turned on so the image lands on
        // disk. The callback only logs.
        AsyncImageLoader imgload = new AsyncImageLoader(mContext.getApplication().getApplicationContext());
        imgload.setCache2File(true);
        imgload.downloadImage(imgUrl, true, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                Log.i(TAG, "下载图片==" + imageUrl);
            }
        });
    }

    public void showNoticeDialog() {
        View view = View.inflate(mContext, R.layout.alert_updatetips, null);
        Button buttonNo = view.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refusing disables every later check, not just this one.
                enableCheck = false;
                noticeDialog.dismiss();
            }
        });
        Button buttonYes = view.findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noticeDialog.dismiss();
                showDownloadDialog();
            }
        });
        noticeDialog = new Dialog(mContext);
        noticeDialog.show();
        noticeDialog.getWindow().setBackgroundDrawableResource(R.drawable.bgupdatetips);
        noticeDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = noticeDialog.getWindow().getAttributes();
        // Sizes the notice to a 300 dp square in pixels, after show() has created its window.
        params.width = getPixelsFromDp(300);
        params.height = getPixelsFromDp(300);
        noticeDialog.getWindow().setAttributes(params);
    }

    private int getPixelsFromDp(int size) {
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts dp to px by scaling against the 160 dpi baseline with integer division. For
        // example, 300 dp at densityDpi 480 gives 300 * 480 / 160 = 900 px.
        return (size * metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
    }

    public void hideNoticeDialog() {
        // May be called before any notice exists; only a created dialog is dismissed.
        if (null != noticeDialog) {
            Log.i("UpdateManager", "====hideNoticeDialog");
            noticeDialog.dismiss();
        }
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.progress, null);
        // Binds the bar that mHandler updates. It is set here before downloadApk starts the thread
        // that posts DOWN_UPDATE.
        mProgress = v.findViewById(R.id.progress);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                enableCheck = false;
                // Besides closing the dialog, this makes the download loop stop after its current
                // chunk and turns off later checks.
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        downloadApk();
    }

    public void downloadApk() {
        // Without the storage permission, this only requests it with request code 1 and returns.
        // The download begins only when downloadApkStart is called later.
        if (ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "没有权限");
            ActivityCompat.requestPermissions(mContext,
                    new String[]{WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            downloadApkStart();
        }
        Log.i(TAG, "downloadApkdownloadApkdownloadApkdownloadApk====" + saveFileName);
    }

    public void downloadApkStart() {
        // Each call starts a fresh thread on the same shared runnable, so progress, interceptFlag
        // and saveFileName are shared by every run.
        if (null != downLoadThread)
            downLoadThread.interrupt();
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装apk
     */
    public void installApk() {
        try {
            Log.i(TAG, "installApk====" + saveFileName);
            Log.i(TAG, "installApk22222====" + saveFileName);
            File apkfile = new File(saveFileName);
            // A missing file ends the install silently, apart from the log.
            if (!apkfile.exists()) {
                Log.i(TAG, "file not exists====" + saveFileName);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i(TAG, "file provider====" + saveFileName);
            // The read grant lets the installer open the content URI. The FileProvider authority
            // is the package name plus ".fileprovider", which must match the provider the app
            // declares.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkfile);
            Log.i(TAG, " start " + saveFileName);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as an authority mismatch, is only logged.
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs this object.
     * Constructing it on the main thread lets the progress bar and dialogs be touched from
     * handleMessage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    installApk();
                    break;
                case DOWN_FAIL:
                    // Closes the dialog that showDownloadDialog created.
                    downloadDialog.dismiss();
                    Util.toast(mContext, "下载失败");
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable mdownApkRunnable = new Runnable() {
        public void run() {
            try {
                // When external storage is not mounted, nothing is downloaded and no message is
                // posted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Log.d("MainActivity===", apkUrl);
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // This is -1 when the server sends no length, and progress then stays at 0 for
                    // the whole download.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    String path = Environment.getExternalStorageDirectory() + "/";
                    String pathdown = path + "Download";
                    Log.i(TAG, "save path=" + pathdown);
                    File file = new File(pathdown);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The substring starts at the last slash and keeps it. For example, an apkUrl
                    // ending in "/files/app.apk" gives pathdown + "//app.apk".
                    saveFileName = pathdown + "/" + apkUrl.substring(apkUrl.lastIndexOf("/"));
                    File apkFile = new File(saveFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        // read returns -1 at end of stream. Clamping it to 0 keeps that value from
                        // being subtracted from the byte count.
                        count += Math.max(numread, 0);
                        // Casting to float before dividing avoids integer division to 0. For
                        // example, 512000 of 1024000 bytes gives 50.
                        progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        mHandler.sendEmptyMessage(DOWN_UPDATE);
                        // End of stream posts DOWN_OVER, which makes mHandler call installApk.
                        if (numread <= 0) {
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }
                        fos.write(buf, 0, numread);
                        // Cancelling leaves the loop without posting DOWN_OVER, so no install
                        // follows. The partly written file stays on disk.
                        if (interceptFlag)
                            break;
                    }
                    fos.close();
                    is.close();
                } else {
                    Log.i("UpdateManager", "no aut====");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.i("UpdateManager", "printStackTrace====" + e.getMessage());
                mHandler.sendEmptyMessage(DOWN_FAIL);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("UpdateManager", "printStackTrace2====" + e.getMessage());
                mHandler.sendEmptyMessage(DOWN_FAIL);
            }
        }
    };
}
