/*
 * Gives each screen shared behaviour on top of a web view: subclasses set webView and myWebView
 * and call initNav after setContentView, and the nav bar's back and share buttons then act on
 * those fields. Share info is a single slot overwritten by setShareInfo and read by the share
 * button through getDbShareCurrent. Helpers that touch views post to runOnUiThread so they can be
 * called from any thread. toLogin and toPage both open a ContentActivity for a URL.
 */
package com.norvino.ewitkey;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.webview.MyWebView;

/**
 * Base of every screen: the web view it shows, the current share info, the shared nav bar
 * (layout/nav_bar), a loading indicator and the jumps to the login page and other pages.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Opened by toLogin in a new ContentActivity.
     */
    public static final String URL_LOGIN = "https://www.sample-site.example/index/login/index.html";

    /**
     * Set by subclasses in onCreate; webViewBack treats null as having no history and closes the
     * screen.
     */
    public WebView webView;
    public MyWebView myWebView;
    public int currentBottomNavIndex;
    /**
     * Null until setShareInfo runs; read through getDbShareCurrent, which falls back to defaults.
     */
    public DBShare dbShare;
    /** What the screen was doing when it sent the user to log in; replayed after login. */
    public int loginedAction = 0;

    /**
     * Made on the first showLoading and reused, so repeated calls show the same dialog instead of
     * stacking new ones.
     */
    private Dialog loadingDialog;

    /**
     * Needs a layout with navTitle; on screens without it the call does nothing.
     */
    public void setNavTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txt = findViewById(R.id.navTitle);
                if (txt != null) {
                    txt.setText(title);
                }
            }
        });
    }

    /**
     * Replaces the previous share info as a whole, not field by field.
     */
    public void setShareInfo(String title, String url, String desc) {
        DBShare share = new DBShare();
        share.setTitle(title);
        share.setUrl(url);
        share.setDesc(desc);
        dbShare = share;
    }

    /** The share info set last; the site's home page until a page or screen sets one. */
    public DBShare getDbShareCurrent() {
        // A fresh default object on each call, so changes made to it are not kept.
        if (dbShare == null) {
            DBShare share = new DBShare();
            share.setTitle(getString(R.string.app_name));
            share.setUrl("https://www.sample-site.example/");
            share.setDesc(getString(R.string.app_name));
            return share;
        }
        return dbShare;
    }

    /** Goes back in the web view's history, or closes the screen when there is none. */
    public void webViewBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // History is checked when the posted task runs, so it reflects the web view's
                // state at that moment.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /** Wires the included nav bar: back closes the screen, share sends the current share info. */
    public void initNav() {
        // Both ids must exist in the current layout, since findViewById returns null otherwise and
        // the listener call would throw; so call this after setContentView.
        findViewById(R.id.navMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewBack();
            }
        });
        findViewById(R.id.navShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBShare share = getDbShareCurrent();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
                // Title and URL are joined with one space in the text; desc is not sent.
                intent.putExtra(Intent.EXTRA_TEXT, share.getTitle() + " " + share.getUrl());
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
            }
        });
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(BaseActivity.this);
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.setContentView(new ProgressBar(BaseActivity.this));
                    // Cancelable, so the back key dismisses it without clearLoading.
                    loadingDialog.setCancelable(true);
                }
                // Showing a dialog on a finishing activity can fail with a window error, so the
                // show is skipped then.
                if (!isFinishing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void clearLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog was ever made or it is already hidden.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public void toLogin(int action) {
        // Only the latest action is kept; a second call before login overwrites the first.
        loginedAction = action;
        toPage(URL_LOGIN);
    }

    /**
     * Always starts a new ContentActivity on top, even for the page already shown; the URL travels
     * in the "url" extra that ContentActivity loads.
     */
    public void toPage(String url) {
        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
