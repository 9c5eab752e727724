/*
 * Handles browser-level events for the app's WebViews: console output goes to the log, geolocation
 * is granted only to the app's own site, new windows reuse the calling view, and file inputs open
 * a system picker. File picking takes two steps: a picker method stores the WebView's callback and
 * starts an activity for result, and the hosting activity must later forward its result to
 * onActivityResult, which answers and clears the stored callback. The array-based callback pairs
 * with REQUEST_SELECT_FILE, the single-Uri one with FILECHOOSER_RESULTCODE.
 */
package com.norvino.ewitkey.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.utils.FileUtils;

public class MyWebChromeClient extends  WebChromeClient{
    private BaseActivity activity;
    public  MyWebChromeClient(BaseActivity activity){
            this.activity = activity;
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        super.onProgressChanged(view, newProgress);

    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.v("ChromeClient", "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();
        Log.v("ChromeClient", message);

        // Returning true marks the message as handled, so the WebView does not report it further.
        return true;
    }


    /**
     * Single-Uri picker path, shared by the three openFileChooser overloads: only when the
     * permission check passes is the callback stored and an image chooser started under
     * FILECHOOSER_RESULTCODE.
     */
    protected void openFileChooser(ValueCallback mUploadMessage,
                                   String acceptType) {
        Log.v("File Browser", "openFileChooser11111111111111111111111111111");
        if(FileUtils.checkPermission(activity)){
            this.mUploadMessage = mUploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            activity.startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE);
        }

    }

    /**
     * Pending callback from onShowFileChooser; non-null while the picker activity is open.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.v("File Browser", "openFileChooser22222222222222222222222222222"+ FileUtils.checkPermission(activity));
        if(!FileUtils.checkPermission(activity)){
            Log.v("File Browser", "openFileChooser9999999999999999999");
            return false;
        }
        // A callback still pending from an earlier request is answered with null, cancelling that
        // selection, before the new callback replaces it.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        uploadMessage = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            uploadMessage = null;
            Toast.makeText(activity.getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    public void openFileChooser(ValueCallback<Uri> mUploadMessage, String acceptType, String capture) {
        Log.v("File Browser", "openFileChooser3333333333333333333333333333333");
        if(FileUtils.checkPermission(activity)){
            this.mUploadMessage = mUploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE);
        }

    }


    protected void openFileChooser(ValueCallback<Uri> mUploadMessage) {
        Log.v("File Browser", "openFileChooser4444444444444444444444444444444");
        if(FileUtils.checkPermission(activity)){
            this.mUploadMessage = mUploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // Permission is granted only when the origin's host belongs to the app's site domains, and
        // false keeps the decision from being retained.
        callback.invoke(origin, MyWebView.isSiteUrl(origin), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }


    /**
     * Handing back the same WebView makes a page's request for a new window load into the current
     * view.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(view);
        resultMsg.sendToTarget();
        return true;
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code routes the result to the matching callback; each callback is answered
        // once and then cleared, and a null callback means nothing is pending.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null)
                return;
            // A cancelled pick or a missing result intent reports null, which the page sees as no
            // file chosen.
            mUploadMessage.onReceiveValue(data == null || resultCode != Activity.RESULT_OK ? null : data.getData());
            mUploadMessage = null;
        }

    }

    private ValueCallback<Uri> mUploadMessage;

}
