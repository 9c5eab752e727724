/*
 * Builds a screen that shows one web page. It inflates a constraint layout and creates a web view
 * through MyWebView, which is bound to the host activity. It then loads a fixed portal address
 * into that view. When App.getUser returns a user, that user's auth header map is sent with the
 * request. The web view is added to the inflated root, which becomes the fragment's view.
 */
package com.norvino.ewitkey.ui.edu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.webview.MyWebView;

import java.util.Map;

public class EduFragment extends Fragment {

    private EduModel webViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("EduFragment", "onCreateView");
        Bundle bundle = getArguments();
        // The source tab id is read but this page always shows the same URL
        bundle.getInt("srcViewId");
        String url = "https://www.portal.example/open/?hidenavandtop=1";
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_edu, container, false);
        Log.i("EduFragment", "onCreateView myWebView");
        // This cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        MyWebView myWebView = new MyWebView((BaseActivity) this.getActivity());
        WebView webView = myWebView.getNewWebView();
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DBUser user = App.getUser(this.getActivity());
        // This stays null when no user is stored, so the page is then requested without the auth
        // headers.
        Map<String,String> headers = null;
        if(user != null) {
            headers = user.getMapHeaderAuth();
        }
        // The view has not been laid out yet, so this is normally 0; it is only logged.
        int viewh = webView.getHeight();
        Log.i("EduFragment", "url="+url+" height="+viewh);
        webView.loadUrl(url, headers);

        // The web view is created in code rather than in the layout, so it only appears once it is
        // attached to the root.
        root.addView(webView);
        return root;
    }
}
