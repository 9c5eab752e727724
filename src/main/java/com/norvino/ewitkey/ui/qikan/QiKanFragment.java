/*
 * Picks a portal address from the bottom-tab id passed in the "srcViewId" argument and shows it in
 * a web view built by MyWebView. Each known tab id maps to its own page, and any other value falls
 * back to a general content page. The request carries the stored user's auth headers when
 * App.getUser finds one. The web view is then attached to the inflated layout, which is returned
 * as the fragment's view.
 */
package com.norvino.ewitkey.ui.qikan;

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

public class QiKanFragment extends Fragment {

    private QiKanModel webViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("EduFragment", "onCreateView");
        String url = "";
        Bundle bundle = getArguments();
        // getInt returns 0 when the key is absent. Resource ids are never 0, so a missing id
        // reaches the default branch.
        int selectedId = bundle.getInt("srcViewId");
        // For example, srcViewId equal to R.id.bottom_tab_shop selects the shop page, while an id
        // from any other view selects the default page.
        switch (selectedId) {
            case R.id.bottom_tab_edu:
                url = "https://www.portal.example/open/?hidenavandtop=1";
                break;
            case R.id.bottom_tab_shop:
                url = "https://www.portal.example/shop/?hidenavandtop=1";
                break;
            case R.id.bottom_tab_postneed:
                url = "https://www.portal.example/p/form-content-add/mid/19.html?hidenavandtop=1";
                break;
            case R.id.bottom_tab_qikan:
                url = "https://www.portal.example/hy?hidenavandtop=1";
                break;
            default:
                url = "https://www.portal.example/cms/index.html";
        }
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_edu, container, false);
        Log.i("EduFragment", "onCreateView myWebView");
        // The MyWebView helper is not stored, so only the returned WebView stays reachable through
        // the layout.
        WebView webView = new MyWebView((BaseActivity) this.getActivity()).getNewWebView();
        DBUser user = App.getUser(this.getActivity());
        // This stays null without a stored user, so the page is then requested without the auth
        // headers.
        Map<String,String> headers = null;
        if(user != null) {
            headers = user.getMapHeaderAuth();
        }
        webView.loadUrl(url, headers);

        root.addView(webView);
        return root;
    }
}
