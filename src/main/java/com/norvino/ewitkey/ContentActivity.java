/*
 * Builds the screen in a fixed order: layout, nav bar, then a new MyWebView whose web view fills
 * the contentWebView container and loads the intent's URL. The user is read once at creation, so
 * the auth headers are those of whoever was signed in when the screen opened.
 */
package com.norvino.ewitkey;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.webview.MyWebView;

/**
 * Shows the "url" extra in a MyWebView, sent with the signed-in user's auth headers, under the
 * nav bar (back, title set by the page, share).
 */
public class ContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        initNav();
        myWebView = new MyWebView(this);
        webView = myWebView.getNewWebView();
        ((ViewGroup) findViewById(R.id.contentWebView)).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null user means the page loads with no extra headers.
        DBUser user = App.getUser(this);
        webView.loadUrl(getIntent().getStringExtra("url"), user == null ? null : user.getMapHeaderAuth());
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and closes the screen only when there is none.
        webViewBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so MyWebView can handle results of activities it started.
        myWebView.onActivityResult(requestCode, resultCode, data);
    }
}
