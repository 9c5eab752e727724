/*
 * Same setup as ContentActivity but without auth headers: the nav title comes from the intent and
 * the "file" extra is loaded as given or as a local file.
 */
package com.norvino.ewitkey.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.webview.MyWebView;

/**
 * Shows a document: "title" in the nav bar and "file", a local path or a signed URL, in a
 * MyWebView.
 */
public class DocViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        initNav();
        setNavTitle(getIntent().getStringExtra("title"));
        myWebView = new MyWebView(this);
        webView = myWebView.getNewWebView();
        ((ViewGroup) findViewById(R.id.contentWebView)).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String file = getIntent().getStringExtra("file");
        if (file.startsWith("/")) {
            webView.getSettings().setAllowFileAccess(true);
            file = "file://" + file;
        }
        webView.loadUrl(file);
    }
}
