/*
 * Maps the bottom-tab id in the "srcViewId" argument to a portal address and loads it into a web
 * view that MyWebView builds for the host activity. It also fetches a WebViewModel scoped to this
 * fragment. Both the helper and the web view are kept in fields once the view is created. Unlike
 * the other tab fragments, it sends no user auth headers with the request.
 */
package com.norvino.ewitkey.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.webview.MyWebView;

public class WebViewFragment extends Fragment {

    private WebViewModel webViewModel;
    WebView webView;
    MyWebView myWebView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        Bundle bundle = getArguments();
        // An absent key reads as 0, which is never a resource id, so the default content page is
        // shown.
        int selectedId = bundle.getInt("srcViewId");
        // For example, R.id.bottom_tab_postneed selects the form page with mid 19, and any id
        // outside the four cases selects the content index.
        switch (selectedId) {
            case R.id.bottom_tab_edu:
                url = "https://www.portal.example/open/?hidenavandtop=1";
                break;
            case R.id.bottom_tab_qikan:
                url = "https://www.portal.example/hy?hidenavandtop=1";
                break;
            case R.id.bottom_tab_postneed:
                url = "https://www.portal.example/p/form-content-add/mid/19.html?hidenavandtop=1";
                break;
            case R.id.bottom_tab_shop:
                url = "https://www.portal.example/shop/?hidenavandtop=1";
                break;
            default:
                url = "https://www.portal.example/cms/index.html";
        }
        // ViewModelProvider(this) scopes the model to this fragment, so the same instance comes
        // back after a configuration change.
        webViewModel =
                new ViewModelProvider(this).get(WebViewModel.class);
        // The web view is added to this layout in code, so it is only visible once addView runs.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_webview, container, false);
        myWebView = new MyWebView((BaseActivity) this.getActivity());
        webView = myWebView.getNewWebView();
        webView.loadUrl(url);
        root.addView(webView);
        return root;
    }
}
