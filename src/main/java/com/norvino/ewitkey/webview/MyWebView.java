/*
 * Builds configured WebViews for an activity and decides where each navigation goes. getNewWebView
 * enables JavaScript and DOM storage, tags the user agent with app markers and the version code,
 * serves mapped site files from assets through DataHelper, routes tapped links either into native
 * activities or back to the WebView, exposes JSMethod to page scripts and ties the back key to
 * page history. It keeps the chrome client it created so the activity can forward picker results
 * through onActivityResult, which therefore needs getNewWebView to have run first.
 */
package com.norvino.ewitkey.webview;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.activity.FileShareDetailActivity;
import com.norvino.ewitkey.utils.Util;

public class MyWebView
{
		/**
		 * When true, tapped links that are not paging links open in a new ContentActivity instead
		 * of the current view.
		 */
		private boolean mIsOpenNewWindow = true;
		private String firstPage = null;
		private boolean mIsPageLoading;
		static String TAG = "MyWebView";
		private BaseActivity activity;
		
		private MyWebChromeClient mWebChromeClient;

		// the app's own site: the domains its pages, API and mapped assets are served from
		private static final String[] SITE_DOMAINS = {"sample-site.example", "portal.example", "medportal.example",
				"docshop.example", "fileshare.example", "taskhub.example", "app-site.example", "service.example"};

		public static boolean isSiteUrl(String url) {
			String host = Uri.parse(url).getHost();
			for (String domain : SITE_DOMAINS) {
				if (host != null && (host.equals(domain) || host.endsWith("." + domain))) {
					return true;
				}
			}
			return false;
		}
		
		public MyWebView(BaseActivity activity){
			
			this.activity = activity;

		}
		public MyWebView(BaseActivity activity,boolean  isOpenNewWindow){
			
			this.activity = activity;
			this.mIsOpenNewWindow = isOpenNewWindow;
		}
		
		
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			mWebChromeClient.onActivityResult(requestCode, resultCode, data);
		}
		
		public WebView getNewWebView(){
			
			WebView webView = new WebView(new MutableContextWrapper(activity));
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			// Appends markers and the app version code so pages can tell they are running inside
			// this app.
			webView.getSettings().setUserAgentString( webView.getSettings().getUserAgentString()+" lt-app"+" ewitkey_anapp"+" appversion" +Util.getVersionCode(activity));
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			Log.i(TAG, "set allow");
			Log.i(TAG, webView.getSettings().getUserAgentString());

			// Each new WebView replaces the stored chrome client, so results forwarded by
			// onActivityResult reach the most recently built view's client.
			webView.setWebChromeClient(mWebChromeClient = new MyWebChromeClient(activity));
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					
					String url = request.getUrl().toString();
					
					DataHelper instance = DataHelper.getInstance();
					
					// Only mapped URLs are served from assets; if the asset cannot be opened the
					// response is null and the request goes to the network as usual.
					if (instance.hasLocalResource(url)) {
						WebResourceResponse response = instance.getReplacedWebResourceResponse(activity.getApplicationContext(), url);
						
						if (null != response) {
							Log.i(TAG, "url=="+url);
							return response;
						}
					}
					return super.shouldInterceptRequest(view, request);
				}
				
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
					
					 String url = request.getUrl().toString();
					Log.i(TAG, "open url="+url);  
					if (url.startsWith("http")) {//如果是link链接
						if (null == firstPage) {
							firstPage =url;
						}
						
						WebView.HitTestResult hit = view.getHitTestResult();
Log.i(TAG, "hit.getType="+hit.getType());						
						if( hit == null )
						{
							return  false;
						}
						
						else{
						// A hit result of UNKNOWN_TYPE, where no tapped element is identified,
						// leaves the load in this view.
						if(hit.getType()==WebView.HitTestResult.UNKNOWN_TYPE){
							
							return false;
						}
						
						if (url.indexOf("/fileshare/show-") != -1) {
							Log.i(TAG, "open new window for ="+url);
							//显示文档 详情
							Intent intent = new Intent(activity,FileShareDetailActivity.class);
					        intent.setAction(Intent.ACTION_VIEW);
					        // The id is the text after the 16-character marker with any query,
					        // fragment and .html removed, e.g. .../fileshare/show-123.html?x=1
					        // gives 123.html?x=1, then 123.html, then 123; non-numeric text makes
					        // Integer.parseInt throw.
					        String id = url.substring(url.indexOf("/fileshare/show-")+16);
					        id = id.replaceAll("[?#].*", "").replace(".html", "");
					        Log.i(TAG, "open new window for ="+id);
					        intent.putExtra("id", Integer.parseInt(id));
					        activity.startActivity(intent);
					        return true;
						}
						
						// Links carrying appSelfView= or page= stay in this view unless they also
						// carry apptarget=_blank.
						if ((url.indexOf("appSelfView=") != -1 || url.indexOf("page=") != -1) && url.indexOf("apptarget=_blank") == -1) {
							//是首页翻页打开的新页面 就在内部打开
							return false;
						}
						
						if (mIsOpenNewWindow) {//当前页面允许打开新窗口时在新页面中打开
							
							Log.i(TAG, "open new window for ="+url);
							Intent intent = new Intent(activity,ContentActivity.class);
					        intent.setAction(Intent.ACTION_VIEW);
					       
					        intent.putExtra("url", url);
					        activity.startActivity(intent);
							
					        return true;
						}
						
						return false;
					}
					}
					
					
					else if (url.startsWith("openUrl://")) {
						url = url.replaceAll("openUrl://", "https://");
						
						Intent intent = new Intent(activity,ContentActivity.class);
				        intent.setAction(Intent.ACTION_VIEW);
				        intent.putExtra("url", url);
				        activity.startActivity(intent);
				         return true;
						
					}
					
					else{//不是link链接 就调用应用打开
						// Any other scheme is handed to the system; if no app can handle it the
						// exception is ignored, and returning true still keeps the WebView from
						// loading it.
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(request.getUrl());
							activity.startActivity(intent);  

						} catch (Exception e) {
						}
						  return true;
					}
					  
				}
			    
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					Log.i(TAG, "onPageStarted=="+url);
					super.onPageStarted(view, url, favicon);
					mIsPageLoading = true;
				}
				
				public void onPageFinished(WebView view, String url){
					Log.i(TAG, "onPageFinished=="+url);
					super.onPageFinished(view, url);	
					mIsPageLoading = false;
				}
				
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
					Log.i(TAG, "open url error=="+request.getUrl());
					super.onReceivedHttpError(view, request, errorResponse);
				}
				
				public void onReceivedError (WebView view, WebResourceRequest request,  WebResourceError error){
					Log.i(TAG, "open url error=="+request.getUrl());
					super.onReceivedError(view, request, error);
				}
		});

			// Page scripts can call JSMethod's exposed methods through the global name appAnd.
			webView.addJavascriptInterface(new JSMethod(activity),
					"appAnd");
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// On key down, back steps through page history while there is any; otherwise
					// false lets the activity handle back.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& webView.canGoBack()) {
							webView.stopLoading();
							webView.goBack(); // goBack()表示返回webView的上一页面

							return true;
						}
					}
					return false;
				}
			});
			
			return webView;
		}

		
}
