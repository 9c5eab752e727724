/*
 * Shows a fixed portal page in a web view that is built by MyWebView for the host activity. The
 * request carries the stored user's auth headers when App.getUser finds a user. The MyWebView
 * instance is kept in a field because activity results delivered to this fragment are forwarded to
 * it. That ties onActivityResult to the helper that onCreateView made.
 */
package com.norvino.ewitkey.ui.postneed;

import android.content.Intent;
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

public class PostNeedFragment extends Fragment {

    private PostNeedModel webViewModel;
    /**
     * This is set in onCreateView and read in onActivityResult, so both work with the same helper.
     */
    MyWebView myWebView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("PostNeedFragment", "onCreateView");
        String url = "https://www.portal.example/index/index/needShow?appMain=1";

        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_edu, container, false);
        Log.i("PostNeedFragment", "onCreateView myWebView url="+url+" activity="+this.getActivity().getLocalClassName());
        // The cast requires a BaseActivity host; another activity type throws ClassCastException.
        myWebView = new MyWebView((BaseActivity) this.getActivity());
        WebView webView = myWebView.getNewWebView();

        DBUser user = App.getUser(this.getActivity());
        // With no stored user this stays null, and the page loads without the auth headers.
        Map<String,String> headers = null;
        if(user != null) {
            headers = user.getMapHeaderAuth();
        }
        webView.loadUrl(url, headers);

        root.addView(webView);
        return root;
    }
    /**
     * Calls super first, then passes the request code, result code and data intent unchanged to
     * the MyWebView helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PostNeedFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        myWebView.onActivityResult(requestCode, resultCode, data);
    }
}
