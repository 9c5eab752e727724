/*
 * Bridges a WebView page to native Android features for the hosting BaseActivity. The page's
 * JavaScript calls the @JavascriptInterface methods to close or navigate the screen, store or
 * clear the logged-in user, and start WeChat or Weibo login. Other calls start WeChat payment or
 * invoice selection, share links or images, scan a code, or download a file. Most methods parse a
 * JSON string from the page, copy its fields into an SDK request or an Intent, and only log parse
 * errors. Downloads keep state across calls: down shows a progress dialog and enqueues a
 * DownloadManager request, a ContentObserver starts a once-per-second poll that posts progress to
 * mHandler, and a broadcast receiver opens the finished file.
 */
package com.norvino.ewitkey.webview;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.zxing.activity.CaptureActivity;
import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.MyApplication;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.activity.DocViewActivity;
import com.norvino.ewitkey.activity.FileShareDetailActivity;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.utils.BitmapFactory;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One bridge per activity; the download fields below are shared by the dialog, poller, handler and
 * receiver, so this instance runs only one download at a time.
 */
public class JSMethod {

    static String TAG="JSMethod";

    /**
     * Message codes for mHandler: DOWN_UPDATE carries a 0–100 percentage in obj, and DOWN_OVER
     * carries an empty string and triggers teardown.
     */
    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;

    /**
     * Bar inflated in down; the handler writes the percentage into it.
     */
    private ProgressBar mProgress;

    /**
     * Id returned by enqueue; the poller queries only this row, and the receiver ignores
     * completions for any other id.
     */
    private long downloadId;

    /**
     * Set in downloadBySystem and used later by getBytesAndStatus and by the cancel button.
     */
    private DownloadManager downloadManager;

    private Thread downLoadThread;

    private boolean interceptFlag;

    private Dialog downloadDialog;

    /**
     * Created by the DownloadChangeObserver constructor and shut down in downOver.
     */
    private ScheduledExecutorService scheduledExecutorService;

    private WebView webView;

    private BaseActivity activity;

    /**
     * Non-null while a download is being tracked; downloadBySystem refuses to start another until
     * unregisterContentObserver clears it.
     */
    private DownloadChangeObserver downloadObserver;

    /**
     * Non-null only while registered; both the receiver and the cancel button null it after
     * unregistering, so it is not unregistered twice.
     */
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Every bridge method uses this activity for context, intents, dialogs and app-wide state held
     * in MyApplication.
     */
    public JSMethod(BaseActivity activity){
        interceptFlag =false;
        this.activity=activity;
    }

    /**
     * WebView invokes bridge methods on its own background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void close(){
        Log.i(TAG,"close");
        activity.finish();
    }


    /**
     * Expects {"share":{"title":..,"url":..,"desc":..}}; a missing object or field makes
     * getJSONObject or getString throw, which is caught, so the share info changes only when all
     * three strings are present.
     */
    @JavascriptInterface
    public void initData(String info){
        JSONObject jo;
        Log.i(TAG, "user info=" + info);
        try {
            jo = new JSONObject(info);

            if(jo.getJSONObject("share")!=null){
                JSONObject share = jo.getJSONObject("share");
                activity.setShareInfo(share.getString("title"),share.getString("url"),share.getString("desc"));
            }

        }
        catch(Exception ee){
            ee.printStackTrace();
        }

    }

    @JavascriptInterface
    public void setNavTitle(String t){
        activity.setNavTitle(t);
    }

    @JavascriptInterface
    public void back(){
        Log.i(TAG,"back");
        activity.webViewBack();
    }

    @JavascriptInterface//仍然必不可少
    public void log(String info){
        Log.i(TAG, "log=" + info);
    }

    /**
     * Returns this app's versionCode as a string, e.g. "42"; any lookup failure yields "0", so the
     * page always receives a number.
     */
    @JavascriptInterface
    public String getVersionCode(){
        Log.i("JSMethod", "getVersionCode");
        PackageManager manager = activity.getPackageManager();
        PackageInfo info=null;
        try {
            info= manager.getPackageInfo(activity.getPackageName(),0);
            Log.i("JSMethod", "getVersionCode" +info.versionCode);
            return String.valueOf(info.versionCode);
        }
        catch(Exception ee){
          return String.valueOf(0);
        }

    }

    //登陆
    @JavascriptInterface
    public void doLogin(String type){

        // Types other than "wx" and "weibo" do nothing; a null type throws on equals.
        if(type.equals("wx")) {
            // A new API object is registered with the app id and sends a SendAuth request; the
            // login result is not returned here.
            IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, null);
            wxapi.registerApp("YOUR_WECHAT_APP_ID");
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxapi.sendReq(req);
        }
        else if(type.equals("weibo")){

            doWeiboAuthLogin();

        }
    }

    /**
     * Uses the Weibo SDK object held by MyApplication; on success it stores token and uid joined
     * by "#=" in tempAuthCode, e.g. token "abc" and uid "123" give "abc#=123", for the page to
     * collect with getAuthCode.
     */
    private void doWeiboAuthLogin(){

        IWBAPI weiboapi=((MyApplication)activity.getApplication()).getWeiboSdkObject();
        Log.i("JSMethod",activity.getLocalClassName());
        weiboapi.authorize(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                Log.i("JSMethod", "weibo auth ok___uid" + oauth2AccessToken.getUid());
                ((MyApplication)activity.getApplication()).tempAuthCode=oauth2AccessToken.getAccessToken() + "#=" + oauth2AccessToken.getUid();
                Toast.makeText(activity, "微博授权成功", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {
                Toast.makeText(activity,"微博授权取消",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One-shot read: a pending code is returned and replaced by "", so a second call returns ""
     * until a new authorization completes; null is also reported as "".
     */
    @JavascriptInterface
    public String getAuthCode(){
        String code=((MyApplication)activity.getApplication()).tempAuthCode;
        if(code==null)
            return "";
        else {
            ((MyApplication)activity.getApplication()).tempAuthCode="";
            return code;
        }

    }

    @JavascriptInterface
    public String isLogined(){
        return (App.getUser(activity)==null)?"0":"1";
    }

    /**
     * Returns "ok" after storing the user, or "fail" when a field is missing or rightsXingNum is
     * not an integer; setUser runs last, so a failure stores nothing.
     */
    @JavascriptInterface
    public String login(String info){

        Log.i(TAG, "user info="+info);

        JSONObject jo;
        try {
            jo = new JSONObject(info);
            DBUser user = new DBUser();

            user.setId(jo.getInt("id"));
            user.setUsername(jo.getString("username"));
            user.setName(jo.getString("name"));
            user.setAvatar(jo.getString("avatar"));
            user.setRightsName(jo.getString("rightsName"));
            user.setRightsLeft(jo.getString("rightsLeft"));
            // getString also converts a JSON number, so both "3" and 3 parse to 3.
            user.setRightsXingNum(Integer.parseInt(jo.getString("rightsXingNum")));
            user.setSignSid(jo.getString("signSid"));

            App.setUser(activity.getBaseContext(), user);

        }
        catch(Exception ee){
            ee.printStackTrace();
            return "fail";
        }


        return "ok";
    }

    /**
     * Strings starting with "http" open in ContentActivity; any other string is parsed as JSON
     * such as {"page":"filesharedetail","id":"7"} and routed by page name.
     */
    @JavascriptInterface
    public void openNative(String url){

        Log.i(TAG, "user info="+url);

        if(url.indexOf("http")==0){  //open in app WebView
            Intent intent = new Intent(activity, ContentActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("url",url);
            activity.startActivity(intent);

        }
        else {
            JSONObject jo;
            try {
                jo = new JSONObject(url);
                String page=jo.getString("page");
                if(page.equals("filesharedetail")){
                    Intent intent = new Intent(activity, FileShareDetailActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The id is parsed from its string form; a non-numeric id throws and is only
                    // logged, so no screen opens.
                    intent.putExtra("id",Integer.parseInt(jo.getString("id")));
                    activity.startActivity(intent);
                }
               else if(page.equals("fileshareview")){
                    Intent intent = new Intent(activity, DocViewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("id",Integer.parseInt(jo.getString("id")));
                    intent.putExtra("title",jo.getString("title"));
                    intent.putExtra("file",jo.getString("file"));
                    activity.startActivity(intent);
                }

            }
            catch(Exception ee){
                ee.printStackTrace();
            }


        }
    }

    @JavascriptInterface
    public String getUser(){

        DBUser user=App.getUser(activity);
        if(user!=null){
            return "";
        }
        else
            return "";
    }

    @JavascriptInterface
    public void logout(){
       App.setUser(activity, null);
    }

    @JavascriptInterface
    //info:   {  appId: "",partnerId: "",prepayId: "",nonceStr: "",timeStamp: "",packageValue: "",sign: "sign"}
    public void toPay(String info){
        Log.i(TAG, "pay info=" + info);
        IWXAPI wxapi;
        PayReq req;
        JSONObject json;
        try {
            json = new JSONObject(info);
            wxapi = WXAPIFactory.createWXAPI(activity, null);
            wxapi.registerApp("YOUR_WECHAT_APP_ID");


            req = new PayReq();

            req.signType="MD5";

            req.appId =json.getString("appId");
            Log.i(TAG, "appId=" + req.appId);

            req.partnerId =json.getString("partnerId");
            req.prepayId =json.getString("prepayId");
            Log.i(TAG, "prepayId=" + req.prepayId);

            req.packageValue =json.getString("packageValue");
            req.nonceStr =json.getString("nonceStr");
            req.timeStamp =json.getString("timeStamp");
            req.sign =json.getString("sign");
            wxapi.sendReq(req);


        }
        catch(Exception e){
            Log.i(TAG, e.getMessage());
        }
    }


    /**
     * Without camera permission it only shows an explanation dialog; the scan does not start in
     * that call, even after the permission is granted, so the page has to call again.
     */
    @JavascriptInterface
    public void startScanErcode(){

        Log.i(TAG, "startScanErcode9999");
        Log.i(TAG,activity.getLocalClassName()+"");

        int hasCameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) { //没有权限

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("权限说明");
            builder.setMessage(App.config_auth_instro);
            builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The grant result goes to the activity's onRequestPermissionsResult with
                    // request code 11003.
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA},11003);        //此处请求权限
                }
            });
            builder.setNegativeButton("禁止", null);
            builder.show();


        } else{

            Intent intent = new Intent(activity, CaptureActivity.class);
            // The scan result goes to the activity's onActivityResult with request code 11002.
            activity.startActivityForResult(intent, 11002);
        }


    }


    @JavascriptInterface
    public void getInvoice(){
        // The current Unix time in seconds serves as both nonce and timestamp, so the two fields
        // always hold the same value.
        String timestamp=String.valueOf( System.currentTimeMillis()/1000);
        ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();

        req.appId="YOUR_WECHAT_APP_ID";
        req.cardType="INVOICE";
        req.nonceStr=timestamp;
        req.timeStamp=timestamp;
        req.signType="SHA1";
        req.locationId="";
        req.cardId="";
        req.canMultiSelect="1";

        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        // The card signature is computed on the device from the four request fields set above.
        req.cardSign=createSign(req.appId,req.nonceStr,req.timeStamp, req.cardType );
        wxapi.sendReq(req);
    }

    /**
     * TreeMap sorts keys alphabetically, so the signed string is always in the order app_id,
     * card_type, nonce_str, time_stamp, each followed by "&"; e.g. "a","1","1","INVOICE" gives
     * "app_id=a&card_type=INVOICE&nonce_str=1&time_stamp=1&". Entries with empty values are
     * skipped, and the SHA-1 hex is upper-cased.
     */
    private String createSign(String appid,String nonceseStr,String timestamp, String cardType){

        SortedMap<String, String> map = new TreeMap<String, String>();
        map.put("app_id", appid);
        map.put("nonce_str", nonceseStr);
        map.put("card_type", cardType);
        map.put("time_stamp", timestamp);

        StringBuffer   sb = new StringBuffer();
        Set<Map.Entry<String, String>> set = map.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry =  it.next();
            String k = entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }

        String ss=sb.toString();
        return shaEncode(ss).toUpperCase();

    }



    /**
     * "SHA" is SHA-1, so the result is 20 bytes, or 40 lowercase hex characters; each byte is
     * masked with 0xff to get 0–255 and zero-padded below 16, e.g. 0x0a becomes "0a". Returns ""
     * if the algorithm is unavailable.
     */
    public String shaEncode(String inStr) {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        byte[] byteArray = new byte[0];
        try {
            // If UTF-8 encoding failed, byteArray stays empty and the digest of empty input is
            // returned.
            byteArray = inStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] md5Bytes = sha.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = md5Bytes[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }




    @JavascriptInterface
    public void share(String platform,String sInfo){

        Log.i(TAG, platform+"=="+sInfo);
        Log.i(TAG,"open wx share1");

        if(platform.equals("weixin")|| platform.equals("weixintimeline")) {
            Log.i(TAG,"open wx share2");
            try {
                JSONObject json = new JSONObject(sInfo);

                WXWebpageObject webpage = new WXWebpageObject();

                webpage.webpageUrl=json.getString("url");

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title=json.getString("title");
                // desc falls back to the title when it is absent or JSON null.
                msg.description= (!json.isNull("desc"))?json.getString("desc"):msg.title;
                // The thumbnail always comes from the icon drawable, not from the page; the full
                // bitmap is recycled once the 120x120 copy exists because only the copy is sent.
                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
                if(bmp!=null) {
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                    bmp.recycle();
                    msg.thumbData = BitmapFactory.toByteArray(thumbBmp);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("text");
                req.message = msg;
                // "weixin" goes to a chat session; "weixintimeline" reaches the else branch and
                // posts to Timeline.
                if(platform.equals("weixin"))
                    req.scene=SendMessageToWX.Req.WXSceneSession;
                else
                    req.scene=SendMessageToWX.Req.WXSceneTimeline;

                IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
                Log.i(TAG,"open wx share");
                wxapi.sendReq(req);
            }
            catch(Exception e){
                Log.i(TAG, e.getMessage());
            }
        }
        else if(platform.equals("weibo")){
            try {
                JSONObject json = new JSONObject(sInfo);

                IWBAPI weiboapi=((MyApplication)activity.getApplication()).getWeiboSdkObject();
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                WebpageObject webpageObject = new WebpageObject();
                String title=json.getString("title");
                // Each share gets a fresh random identify value.
                webpageObject.identify = UUID.randomUUID().toString();
                webpageObject.defaultText = title;

                webpageObject.title = title;
                webpageObject.description =  (!json.isNull("desc"))?json.getString("desc"):webpageObject.title;
                webpageObject.actionUrl =  json.getString("url");

                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.iconshare);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 85 has no effect on the thumbnail
                // bytes.
                bmp.compress(Bitmap.CompressFormat.PNG, 85, byteArrayOutputStream);
                webpageObject.thumbData = byteArrayOutputStream.toByteArray();
                weiboMessage.mediaObject = webpageObject;

                TextObject textObject=new TextObject();
                textObject.text=title;
                weiboMessage.textObject=textObject;
                weiboapi.shareMessage(activity, weiboMessage, true);

            }
            catch(Exception e){
                Log.i(TAG, e.getMessage());
            }
        }
        else if(platform.equals("copy")){
            try {
                JSONObject json = new JSONObject(sInfo);
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

               // Only the url is copied; a missing url or clipboard failure shows the failure
               // toast.
               cm.setPrimaryClip(ClipData.newPlainText("Label", json.getString("url")) );
                Toast.makeText(activity,"复制链接成功",Toast.LENGTH_SHORT).show();
            }
            catch(Exception e){
                Toast.makeText(activity,"复制链接失败",Toast.LENGTH_SHORT).show();

            }



        }
        else if(platform.equals("qq") || platform.equals("qzone")){

            Log.i(TAG,"share to qq or qzone");
            try {
                JSONObject json = new JSONObject(sInfo);
                Log.i(TAG,"scheme="+json.getString("scheme"));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The scheme string must be a full URI that an installed app handles; if none
                // does, the exception from startActivity is caught and logged.
                Uri uri = Uri.parse(json.getString("scheme"));
                intent.setData(uri);
                activity.startActivity(intent);
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i(TAG, e.getMessage());
            }

        }


    }

    /**
     * Tags a request with the type followed by the current milliseconds, or with the milliseconds
     * alone when type is null.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @JavascriptInterface
    public void sharePic(String platform,String base64){
        Log.i(TAG, "sharePic ===" + platform + "==" + base64);

        // Decoding goes through the project's BitmapFactory helper; unlike share, this method
        // catches no exceptions.
        Bitmap bmp = BitmapFactory.decodeResourceFromBase64(base64);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
        bmp.recycle();
        msg.thumbData = BitmapFactory.toByteArray(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // Any platform other than "weixin" is sent to Timeline.
        if(platform.equals("weixin"))
            req.scene=SendMessageToWX.Req.WXSceneSession;
        else
            req.scene=SendMessageToWX.Req.WXSceneTimeline;

        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        wxapi.sendReq(req);



    }

    /**
     * The name is checked before any UI is shown; only after it passes are the progress dialog and
     * the system download started.
     */
    @JavascriptInterface
    public void down(String url, String fileName){

        if (!isInDownloadsDir(fileName)) {
            Log.i(TAG, "invalid fileName:" + fileName);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("正在下载");
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.progress, null);
        mProgress = v.findViewById(R.id.progress);
        builder.setView(v);
        // 取消下载
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                //down over direct
                downOver("");
                if (downloadReceiver != null) {
                    activity.unregisterReceiver(downloadReceiver);
                    downloadReceiver = null;
                    downloadManager.remove(downloadId);
                }
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();

        downloadBySystem(url,fileName);

    }

    /**
     * Canonicalizes the Downloads root and root plus fileName, which resolves ".." and symlinks,
     * and accepts only a strict child: "docs/a.pdf" passes, "../a.pdf" fails, and the root itself
     * fails because the separator is required; null, empty and IO errors give false.
     */
    private static boolean isInDownloadsDir(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Watches the downloads provider URI without descendants; each change notification starts
     * polling.
     */
    private void registerContentObserver() {
        if (downloadObserver != null) {
            activity.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), false, downloadObserver);
        }
    }

    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            // Nulling the field here is what lets downloadBySystem accept the next download.
            activity.getContentResolver().unregisterContentObserver(downloadObserver);
            downloadObserver = null;

        }
    }

    private void downloadBySystem(String url,String fileName) {
        // 已有下载在进行中
        if (downloadObserver != null) {
            return;
        }
        // 使用系统下载器下载
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 设置下载监听
        downloadObserver = new DownloadChangeObserver();
        registerContentObserver();

        // 允许媒体扫描器扫描下载的文件
        request.allowScanningByMediaScanner();
        // 下载过程和下载完成后通知栏有通知消息
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // 流量的状态下是否允许下载
        request.setAllowedOverMetered(false);
        // 不在系统下载界面中显示
        request.setVisibleInDownloadsUi(false);

        // 设置漫游状态下是否可以下载
        request.setAllowedOverRoaming(true);
        //  设置允许使用的网络类型，这里只允许在Wif下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        Log.i(TAG,"fileName:{}"+fileName);
        // Writes to Downloads/fileName, the same location isInDownloadsDir validated.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadId = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver filters by
        // downloadId.
        downloadReceiver = new DownloadCompleteReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        activity.registerReceiver(downloadReceiver, intentFilter);


    }

    /**
     * Handles completion of downloadId: unregisters itself, gets the file URI, reads the file path
     * to guess a MIME type from its extension, and opens the file with ACTION_VIEW.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("onReceive. intent:{}", (intent != null ? intent.toUri(0) : null));

            if (intent!=null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadCompletedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other downloads return early and leave the receiver registered.
                if (downloadCompletedId != downloadId) {
                    return;
                }
                activity.unregisterReceiver(this);
                downloadReceiver = null;
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Returns null when the download did not succeed, in which case nothing is shown
                // or opened.
                Uri uri = downloadManager.getUriForDownloadedFile(downloadCompletedId);

                if (uri != null) {
                    Toast.makeText(activity,"下载完成",Toast.LENGTH_SHORT).show();
                    ContentResolver cr = activity.getContentResolver();
                    Cursor cursor = cr.query(uri,null,null,null,null);
                    String fileName = "";
                    if(cursor!=null){

                        if(cursor.moveToFirst()){
                            // The DATA column may be absent (-1), leaving fileName as "".
                            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (index != -1) {
                                fileName = cursor.getString(index);
                            }
                        }

                        cursor.close();
                    }

                    Log.i(TAG, "onReceive. path=" +fileName);

                    // 通过Intent打开下载的文件
                    Intent i2 = new Intent(Intent.ACTION_VIEW);

                    // Takes the text after the last dot, e.g. "/x/report.pdf" gives "pdf" and then
                    // "application/pdf"; with no dot, lastIndexOf returns -1, so the whole path is
                    // used and the type may be null.
                    String ext=fileName.substring(fileName.lastIndexOf(".")+1);
                    Log.i(TAG, "onReceive. extension=" + ext);

                    String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    Log.i(TAG, "onReceive. mimetype=" + type);
                    i2.setDataAndType(uri,type);
                    context.startActivity(i2);

                }
            }
        }
    }


    /**
     * Runs on the executor thread and posts results to mHandler, so UI changes happen on the
     * handler's thread; e.g. 512000 of 2048000 bytes gives 0.25 * 100 = 25.
     */
    private void updateProgress() {

        int[] bytesAndStatus = getBytesAndStatus(downloadId);

        Log.i(TAG, "updateProgress s0=" + bytesAndStatus[0] +" s1="+ bytesAndStatus[1] + " s2=" + bytesAndStatus[2]);

        // A negative byte count means no row was found; a total of zero or less means the size is
        // not known yet, so no message is posted.
        if(bytesAndStatus[0]<0 || bytesAndStatus[1]<=0) //excetion
            return;

        int progress=0;

        // Once all bytes have arrived, DOWN_OVER closes the dialog and stops polling.
        if(bytesAndStatus[0]==bytesAndStatus[1]){
            Message msg1 = new Message();
            msg1.what = DOWN_OVER;
            msg1.obj="";
            mHandler.sendMessage(msg1);
        }
        else{
            // Float division keeps partial progress from truncating to 0 before scaling to a
            // percentage.
            progress= (int)(((float)bytesAndStatus[0] /(float) bytesAndStatus[1])*100);
            Message msg1 = new Message();
            msg1.what = DOWN_UPDATE;
            msg1.obj=progress;
            Log.i(TAG, "updateProgress progress=" +progress);
            mHandler.sendMessage(msg1);
        }

    }


    /**
     * Callbacks are delivered through mHandler; each onChange schedules one more one-second
     * repeating task on the single-thread executor, and all of them end when downOver shuts it
     * down.
     */
    private class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(mHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {

            scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Dismisses the dialog, shuts down the poller, drops queued progress messages so none arrives
     * after dismissal, and unregisters the observer; the receiver and the DownloadManager entry
     * are left alone, so the file still completes and opens unless cancel removed it.
     */
    private void downOver(String afile) {

        downloadDialog.dismiss();

        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        unregisterContentObserver();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this JSMethod,
     * because field initializers run in the constructor.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DOWN_UPDATE:
                    // obj holds the boxed int posted by updateProgress.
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
     * Task scheduled on the executor each time the observer reports a change.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            updateProgress();
        }
    };


    /**
     * Returns {bytes so far, total bytes, status}; if the row is missing, the defaults {-1, -1, 0}
     * remain, and the cursor is closed in finally in every case.
     */
    private int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[] { -1, -1, 0 };
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(
                        DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }
}
