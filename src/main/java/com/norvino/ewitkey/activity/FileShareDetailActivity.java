/*
 * Shows a shared file's detail screen, reloaded from the server on every resume, and drives
 * favouriting, buying, downloading, viewing and emailing that file. Each network call runs on its
 * own worker thread and posts its parsed JSON to handlerShowData with a code (1 detail, 2
 * favourite, 3 cart, 4 order, 5 download link, 6 email), so the results reach the views on the
 * main thread. The detail reply builds dbfile, which the download, view and email paths read, so
 * those paths need it to have arrived first. A paid download walks addToCart, addOrder and
 * getDownUrl in turn and then hands the link to DownloadManager. A content observer polls the
 * download's progress into a dialog through mHandler, and a broadcast receiver opens the finished
 * file.
 */
package com.norvino.ewitkey.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norvino.ewitkey.App;
import com.norvino.ewitkey.BaseActivity;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.adapter.FileShareTabAdapter;
import com.norvino.ewitkey.adapter.ListRefererAdapter;
import com.norvino.ewitkey.db.DBFile;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.db.DBNews;
import com.norvino.ewitkey.db.DBShare;
import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.utils.FileUtils;
import com.norvino.ewitkey.utils.URLImageParser;
import com.norvino.ewitkey.utils.Util;
import com.norvino.ewitkey.view.MarqueeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareDetailActivity extends BaseActivity implements View.OnClickListener{

	static String TAG ="FileShareActivity";

	/**
	 * File id taken from the launching intent. The detail request, the cart's shopid, the
	 * favourite call and the download check all send it.
	 */
	int id = 0;
	/**
	 * 1 when the file is in the user's favourites, 0 otherwise. The detail reply and the favourite
	 * reply both overwrite it with the server's value.
	 */
	int isFaved = 0;
	/**
	 * Mode flag for the purchase chain: 1 makes getDownUrl open the email popup instead of the
	 * document. A download click resets it to 0.
	 */
	int isSendEmail = 0;

	LinearLayout 	linearFreeContent;
	LinearLayout 	linearCates;
	ArrayList<DBHomeTabItem> 		lstImageItem;
	FileShareTabAdapter    saImageItems;
	ListView 		listViewRefer;
	MarqueeView     marqueeViewRefer;
	/**
	 * Stays null until the first detail reply is handled, which is why the download click returns
	 * early while it is null.
	 */
	DBFile 			dbfile;

	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private ScheduledExecutorService scheduledExecutorService;
	private DownloadChangeObserver downloadObserver;
	private DownloadCompleteReceiver receiver;
	private DownloadManager downloadManager;
	private long downloadId;
	private boolean interceptFlag =false;
	/**
	 * Message codes for mHandler: DOWN_UPDATE carries a percentage and DOWN_OVER ends the download
	 * tracking.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/**
	 * Public Downloads folder plus an app subfolder. downloadBySystem saves into this same place,
	 * so the existence checks here find files that earlier downloads stored.
	 */
	String folderDown = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/ewitkey";

	/**
	 * Created on the main thread, so it runs on the main looper; worker threads pass their results
	 * here by msg.what.
	 */
	private Handler handlerShowData = new Handler(){
		public void handleMessage(Message msg) {   // handle message
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					try {
						Log.i(TAG,"eeeee");
						JSONObject json_data = (JSONObject) msg.obj;
                        // The detail object; every field read below must be present, or the JSON
                        // getter throws and the catch at the end skips the rest of the screen
                        // update.
                        JSONObject data = json_data.getJSONObject("data");

                        JSONObject shareJson = json_data.getJSONObject("data").getJSONObject("share");
                        // Keeps the title, description and link that the share action uses;
                        // dbShare is a field inherited from the base activity.
                        if(shareJson !=null){
                            dbShare = new DBShare();
                            dbShare.setTitle(shareJson.getString("title"));
                            dbShare.setDesc(shareJson.getString("desc"));
                            dbShare.setUrl(shareJson.getString("url"));
                        }
                        ImageView imgIcon = findViewById(R.id.icon);

                        // One option set is reused for the icon, the coin icon and the cover: 10
                        // px rounded corners at 300×300.
                        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10))
                                .override(300, 300);

						Glide.with(FileShareDetailActivity.this)
                                .load(data.getString("icon"))
                                .apply(options)
                                .into(imgIcon);

						dbfile = new DBFile();

                        dbfile.setTitle(data.getString("title"));
                        dbfile.setUrl(data.getString("url"));
                        dbfile.setPrice(data.getString("price"));
                        dbfile.setPriceUnit(data.getString("priceUnit"));
                        dbfile.setIsBuyed(data.getInt("isBuyed"));
                        dbfile.setExt(data.getString("ext"));
                        dbfile.setIsFree(data.getInt("isFree"));
                        dbfile.setPriceAct(data.getInt("priceAct"));
                        dbfile.setIsView(data.getInt("isView"));
                        dbfile.setId(data.getInt("id"));
                        // The email entry is shown only for viewable files (isView 1), matching
                        // openFile, which shows those in DocViewActivity.
                        if(dbfile.getIsView()==1){
                            findViewById(R.id.linearlayoutEmail).setVisibility(View.VISIBLE);
                        }
                        String email = data.getString("email");
                        // Keeps the locally stored user's email in step with the server: a
                        // non-empty email that differs from the stored one, or any email when none
                        // is stored, is saved back through App.setUser.
                        if(!email.equals("")){
                            DBUser user = App.getUser(FileShareDetailActivity.this);
                            if(user.getEmail()==null || !user.getEmail().equals(email)){
                                user.setEmail(email);
                                App.setUser(FileShareDetailActivity.this,user);
                            }
                        }

						TextView textContent = findViewById(R.id.price);
						// When isFree is 1, the actual price is shown and the list price is struck
						// through below it. For example, price "20" and priceAct 10 with unit U
						// show "10U" over a crossed-out "20U".
						if(dbfile.getIsFree()==1){
                            textContent.setText(data.getString("priceAct") + data.getString("priceUnit"));
                            TextView lineThrough = findViewById(R.id.priceYuan);
                            lineThrough.setText(dbfile.getPrice() + dbfile.getPriceUnit());

                            lineThrough.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                            lineThrough.setVisibility(View.VISIBLE);
                        }else{
                            textContent.setText(data.getString("price") + data.getString("priceUnit"));
                        }
                        textContent = findViewById(R.id.txtUserShare);
                        textContent.setText("分享人："+data.getString("user"));
                        textContent = findViewById(R.id.txtTitle);
                        textContent.setText(data.getString("title"));
                        textContent = findViewById(R.id.txtViewNum);
                        textContent.setText(data.getString("textInfo"));

                        ImageView imgWeidou = findViewById(R.id.imgWeidou);

                        Glide.with(FileShareDetailActivity.this)
                                .load(data.getString("iconWeidou"))
                                .apply(options)
                                .into(imgWeidou);

                        ImageView imgCover = findViewById(R.id.imgCover);
                        String cover = data.getString("cover");
                        // A cover string that contains "https" is shown as an image. Any other
                        // value, an empty one included, falls back to the text body, which arrives
                        // Base64-encoded and is decoded to HTML.
                        if(cover.indexOf("https") !=-1){
                            Glide.with(FileShareDetailActivity.this)
                                    .load(data.getString("cover"))
                                    .apply(options)
                                    .into(imgCover);
                            findViewById(R.id.linearLayoutCover).setVisibility(View.VISIBLE);
                        }else{
                            textContent = findViewById(R.id.txtContent);
                            String strContent = data.getString("content");
                            if(!strContent.equals("")){
                                // The decoded bytes become a String in the platform charset.
                                // URLImageParser lets Html.fromHtml fetch inline images into the
                                // same TextView.
                                byte[] decodedBytes = Base64.decode(strContent, Base64.DEFAULT);
                                strContent = new String(decodedBytes);
                                Log.i(TAG,"strContent = "+strContent);
                                textContent.setText(Html.fromHtml(strContent,
                                        new URLImageParser(FileShareDetailActivity.this, textContent),
                                        null));
                            }
                            findViewById(R.id.linearLayoutContent).setVisibility(View.VISIBLE);
                        }

                        JSONObject versionInstro = data.getJSONObject("versionInstro");
                        textContent = findViewById(R.id.versionInstroTitle);
                        textContent.setText(versionInstro.getString("title"));
                        textContent = findViewById(R.id.versionInstroDesc);
                        textContent.setText(Html.fromHtml(versionInstro.getString("desc"),Html.FROM_HTML_MODE_LEGACY));

                        // Refreshes the favourite star from the server on every reload, overriding
                        // any local toggle.
                        isFaved = data.getInt("isFaved");
                        ImageView imageFav = findViewById(R.id.imgFav);
                        if(isFaved==1){
                            imageFav.setImageResource(R.drawable.shoucang1);
                        }else{
                            imageFav.setImageResource(R.drawable.shoucang);
                        }

                        textContent = findViewById(R.id.txtDown);
                        textContent.setText(data.getString("txtDown"));

                        JSONObject refer = data.getJSONObject("refer");
                        ImageView imgRefer = findViewById(R.id.icoRefer);

                        Glide.with(FileShareDetailActivity.this)
                                .load(refer.getString("ico"))
                                .into(imgRefer);

                        // The recommendation block stays hidden when "items" is missing or JSON
                        // null.
                        if(!refer.isNull("items")){
                            findViewById(R.id.linearLayoutRefer).setVisibility(View.VISIBLE);
                            JSONArray jsonArray = refer.getJSONArray("items");
                            List<DBNews> arrayList = new ArrayList<>();
                            for (int i=0;i<jsonArray.length();i++){
                                DBNews item = new DBNews();
                                JSONObject jsonitem = jsonArray.getJSONObject(i);
                                item.setImg(jsonitem.getString("pic"));
                                item.setUrl(jsonitem.getString("url"));
                                item.setTitle(jsonitem.getString("title"));
                                arrayList.add(item);
                            }

                            ListRefererAdapter listRefererAdapter = new ListRefererAdapter(arrayList, FileShareDetailActivity.this);
                            listViewRefer.setAdapter(listRefererAdapter);

                            // size the list to its full content height
                            int totalHeight = 0;
                            // A ListView placed inside another scrolling layout would otherwise
                            // show only about one row. Each row is measured and the list is fixed
                            // to the full height. For example, 3 rows of 100 px with a 2 px
                            // divider give 300 + 2×2 = 304 px.
                            int listAdapterCount = listRefererAdapter.getCount();
                            for (int i = 0; i < listAdapterCount; i++) {
                                View listItem = listRefererAdapter.getView(i, null, listViewRefer);
                                listItem.measure(0, 0);
                                totalHeight += listItem.getMeasuredHeight(); 
                            }

                            ViewGroup.LayoutParams params = listViewRefer.getLayoutParams();
                            params.height = totalHeight + (listViewRefer.getDividerHeight() * (listRefererAdapter.getCount() - 1));
                            listViewRefer.setLayoutParams(params);

                            listViewRefer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The adapter's row view carries the target URL in its tag,
                                    // and that URL is opened in ContentActivity.
                                    Intent intent =new Intent(FileShareDetailActivity.this,ContentActivity.class);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.putExtra("url",view.getTag().toString());
                                    startActivity(intent);
                                }
                            });

                        }

                        textContent =  findViewById(R.id.diaPrice);

                        // The confirm dialog's cost line uses the same free/paid choice as the
                        // price shown above.
                        if(dbfile.getIsFree()==1){
                            textContent.setText("下载本资源需要消耗"+dbfile.getPriceAct()+ dbfile.getPriceUnit());
                        }else{
                            textContent.setText("下载本资源需要消耗"+dbfile.getPrice()+ dbfile.getPriceUnit());
                        }

                        // After a login the screen resumes and reloads, and this reply replays the
                        // action that needed the login. The codes match those this class passes to
                        // toLogin: 1 favourite, 2 download, 4 email. The action is cleared to 0 so
                        // a later reload does not replay it again.
                        if(loginedAction==1){
                            doFav();
                        }else if(loginedAction ==2){
                            downAction();
                        }else if(loginedAction ==4){
                            openEmailSend();
                        }
                        loginedAction =0;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case 2:
					try {
						Log.i(TAG,"eeeee");
						JSONObject json_data = (JSONObject) msg.obj;
						// Only the favourite reply lands here, and doFav forwards only replies
						// whose "st" is "ok"; the check repeats that rule.
						String st = json_data.getString("st");

                        if(st.equals("ok")){
                            Toast.makeText(FileShareDetailActivity.this, json_data.getString("msg"),
                                    Toast.LENGTH_SHORT).show();

                            JSONObject data = json_data.getJSONObject("data");

                            // Takes the state from the server rather than from the local toggle in
                            // onClick.
                            isFaved = data.getInt("isFaved");
                            ImageView imgFav = findViewById(R.id.imgFav);
                            if(isFaved==1){
                                imgFav.setImageResource(R.drawable.shoucang1);
                            }else{
                                imgFav.setImageResource(R.drawable.shoucang);
                            }
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						JSONObject json_data = (JSONObject) msg.obj;
                        String code = json_data.getString("code");
                        // The purchase runs as a chain of server calls, each answered through this
                        // handler: addToCart posts 3, addOrder posts 4, getDownUrl posts 5.
                        // Code "0" moves to the next step. "500" clears the spinner and sends the
                        // user to log in with action 2, so the download is retried after login.
                        // Any other code only clears the spinner.
                        if (code.equals("0")) {
                            addOrder();
                        }else if(json_data.getString("code").equals("500")){
                            
                            clearLoading();
                            toLogin(2);
                        }else{
                            clearLoading();
                        }
                    } catch (Exception e) {
						e.printStackTrace();
                    }
					break;				
				case 4:
					try {
						JSONObject json_data = (JSONObject) msg.obj;
                        String code = json_data.getString("code");
                        // Code "0" means the order went through and the file is fetched next. Code
                        // "1" shows the charge dialog with the server's message. Any other code
                        // only clears the spinner.
                        if (code.equals("0")) {
                            findViewById(R.id.relativeDownConfirm).setVisibility(View.GONE);
                            getDownUrl();
                        }else if(code.equals("1")){
                            findViewById(R.id.relativeDownConfirm).setVisibility(View.GONE);
                            TextView textContent =  findViewById(R.id.diaChargeMsg);
                            textContent.setText(json_data.getString("msg"));
                            findViewById(R.id.relativeChargeConfirm).setVisibility(View.VISIBLE);
                            clearLoading();
                        }else{
                            clearLoading();
                        }
                    } catch (Exception e) {
						e.printStackTrace();
                    }
					break;
				case 5:
					try {
						JSONObject json_data = (JSONObject) msg.obj;
                        // The spinner is cleared before the status check, so it goes away whatever
                        // the server answered.
                        clearLoading();
                        if(json_data.getString("st").equals("ok")){
                            JSONObject data = json_data.getJSONObject("data");
                            String strurl = data.getString("url");
                            // The server returns a path relative to the site, which is prefixed
                            // with the site root to form the URL that DownloadManager fetches.
                            String url ="https://www.docshop.example"+strurl;
                            doDown(url);
                        }

                    } catch (Exception e) {
						e.printStackTrace();
                    }
					break;
				case 6:
					// Cleared outside the try, so even an unparsable reply stops the spinner; the
					// empty catch then drops the error silently.
					clearLoading();
					try {
						JSONObject json_data = (JSONObject) msg.obj;
						Util.toast(FileShareDetailActivity.this,json_data.getString("msg"));
						if(json_data.getString("st").equals("ok")){
							// The send popup closes only on success; on failure it stays open with
							// the server's message shown as a toast.
							findViewById(R.id.relativeSend).setVisibility(View.GONE);
						}
					} catch (Exception e) {

					}
					break;
			}
		}
	};

	
    @Override
    public void onClick(View v) {
		Log.i(TAG,"onclick tag="+v.getTag());
		// Tagged views are matched by substring in this order, so the first key found wins. The
		// match is case-sensitive: a "diaDown" tag never reaches the "down" branch.
		if(v.getTag()!=null){
			String tag = v.getTag().toString();
			if(tag.indexOf("view_")!=-1){
				
			}else if(tag.indexOf("cate_")!=-1){
				
			}else if (tag.indexOf("diaCancel")!= -1) {
				findViewById(R.id.relativeDownConfirm).setVisibility(View.INVISIBLE);
			}else if (tag.indexOf("diaDown")!= -1) {
				// The confirm dialog starts the purchase chain only when the agreement box is
				// ticked; otherwise a centred toast asks for it.
				if(((CheckBox)findViewById(R.id.agree)).isChecked()) {
					showLoading();
					addToCart();
				}else{
					Toast toast = Toast.makeText(this,"请打勾接受协议后再进行下载",Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
				}
			}else if (tag.indexOf("mianze")!= -1) {
				Intent intent =new Intent(FileShareDetailActivity.this,ContentActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("url","https://www.docshop.example/page/47.html");
				FileShareDetailActivity.this.startActivity(intent);
			}
			else if (tag.indexOf("fav")!= -1) {
				// The star state is flipped locally and the new value is sent; the server's reply
				// then sets the final state.
				isFaved = isFaved==0 ? 1 : 0;
				doFav();
			}
			else if (tag.indexOf("down")!= -1) {
				// A plain download click always leaves email mode, so the chain ends by opening
				// the file.
				isSendEmail = 0;
				DBUser user = App.getUser(this);
				if(user==null){
					toLogin(2);
					return;
				}
				if(!FileUtils.checkPermission(this)){
					return;
				}
				// Until the detail has loaded there is no file to check or fetch.
				if(dbfile==null){
					return;
				}
				// Uses the same name rule as the download destination. A file already on disk is
				// opened at once, without a purchase or a network call.
				String toFile = folderDown +"/"+downloadFileName();
				Log.i(TAG,"check = "+toFile);
				File file = new File(toFile);
				if(file.exists()){
					openFile(file);
				}else{
					downAction();
				}
			}
		}else{
			// Views without a tag are matched by their id.
			int viewId = v.getId();
			if(viewId== R.id.diaChargeCancel) {
				findViewById(R.id.relativeChargeConfirm).setVisibility(View.GONE);
			}else if(viewId== R.id.diaChargeTo) {
				String url ="https://www.docshop.example/member.php/member/plugin/execute/plugin_name/marketing/plugin_controller/jifen/plugin_action/add.html";
				toPage(url);
				findViewById(R.id.relativeChargeConfirm).setVisibility(View.GONE);
			}else if(viewId== R.id.linearlayoutWeidou) {
				String url ="https://www.docshop.example/member.php/member/plugin/execute/plugin_name/marketing/plugin_controller/jifen/plugin_action/index.html";
				toPage(url);
			}else if(viewId== R.id.linearlayoutEmail) {
				DBUser user = App.getUser(this);
				if(user==null){
					// Code 4 makes the detail reload reopen this email flow once the user has
					// logged in.
					toLogin(4);
					return;
				}
				openEmailSend();
			}else if(viewId== R.id.btnSendEmail) {
				sendEmail();
			}else if(viewId== R.id.popClose) {
				findViewById(R.id.relativeSend).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expects a stored user and a loaded dbfile. The email field starts with the user's saved
	 * address when one exists.
	 */
	private void openEmailSend(){
		DBUser user = App.getUser(FileShareDetailActivity.this);
		EditText t = findViewById(R.id.txtEmail);
		if (user.getEmail()!=null){
			t.setText(user.getEmail());
		}
		TextView titleDoc = findViewById(R.id.txtTitleDoc);
		titleDoc.setText(dbfile.getTitle());

		String toFile = folderDown +"/"+downloadFileName();
		Log.i(TAG,"check = "+toFile);
		File file = new File(toFile);
		// The popup opens directly only when the file is already downloaded. Otherwise the
		// download or purchase flow runs first, and getDownUrl shows the popup when it ends.
		if(file.exists()){
			findViewById(R.id.relativeSend).setVisibility(View.VISIBLE);
		}else{
			// Marks the run as email mode, so that after the purchase chain getDownUrl opens the
			// send popup instead of the document.
			isSendEmail = 1;
			downAction();
		}
	}

	private void sendEmail(){
		EditText t =findViewById(R.id.txtEmail);
		String email = t.getText().toString();
		Log.i(TAG,"btnSendEmail click");
		// Only a minimal check is made: the address must be non-empty and contain "@". So "a@b"
		// passes and "ab" is rejected before any request is sent.
		if(email.equals("") || email.indexOf("@")==-1){
			Util.toast(FileShareDetailActivity.this,"邮箱格式不正确");
			Log.i(TAG,"btnSendEmail click 22");
			return;
		}
		showLoading();
		Log.i(TAG,"btnSendEmail click 33");

		DBUser user = App.getUser(this);
		// The email request gets 60-second connect, read and write timeouts, unlike the other
		// calls here, which use the client defaults.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
				.readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
				.writeTimeout(60, TimeUnit.SECONDS)//设置写入超时时间
				.build();
		Call call = okHttpClient.newCall(
				user.getRequestWeb("https://www.docshop.example/open/fileshare/sendEmail",new FormBody.Builder()
						.add("id",String.valueOf(dbfile.getId()))
						.add("email",email)
						.build()));
		// The request is sent with the blocking execute() on a fresh thread. A parse or network
		// failure clears the spinner and posts nothing to handlerShowData.
		new Thread(new Runnable(){
			public void run(){
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,"getContent="+getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						Message msg = new Message();
						msg.obj = json_data;
						msg.what = 6;
						handlerShowData.sendMessage(msg);

					} catch (Exception e) {
						clearLoading();
						Log.i(TAG,"getContent1="+e.getMessage());
						e.printStackTrace();
					}

				} catch (IOException e) {
					clearLoading();
					Log.i(TAG,"getContent2="+e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Viewable files (isView 1) go to DocViewActivity; other files are offered to other apps
	 * through a share chooser.
	 */
	private void openFile(File file){
		clearLoading();
		if(dbfile.getIsView()==1){
			Intent webIntent =new Intent(FileShareDetailActivity.this,DocViewActivity.class);
			webIntent.setAction(Intent.ACTION_VIEW);
			// A null file means no local copy exists, so the viewer gets a signed remote PDF URL
			// for this file id instead of a path. Only getDownUrl passes null, and only when
			// isView is 1, so the share branch below always receives a real file.
			if(file==null){
				DBUser user = App.getUser(this);
				webIntent.putExtra("file",user.getUrlWWWAuthSigned("https://www.docshop.example/open/fileshare/pdf?id="+dbfile.getId()));
			}else {
				webIntent.putExtra("file",file.getAbsolutePath());
			}
			webIntent.putExtra("title",dbfile.getTitle());
			webIntent.putExtra("id",dbfile.getId());
			startActivity(webIntent);

		}else{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The file is shared through the app's FileProvider authority, which is needed to hand
			// a content URI to another app.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,"com.norvino.ewitkey.fileprovider",file));
			shareIntent.setType("*/*");
			startActivity(Intent.createChooser(shareIntent, "分享"));
		}
	}

	/**
	 * First purchase step: puts one unit of this file into the cart with a GET that fills shopid
	 * with the id (681 gives shopid=681). The reply is handled as code 3.
	 */
	private void addToCart(){
		DBUser user = App.getUser(FileShareDetailActivity.this);
		OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(user.getRequestWeb("https://www.docshop.example/open/car/add.html?shopid=SHOPID&type1=0&type2=0&type3=0&num=1".replace("SHOPID",id+"")));
		new Thread(new Runnable(){
			public void run(){
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						Message msg = new Message();
						msg.obj = json_data;
						msg.what = 3;
						handlerShowData.sendMessage(msg);

					} catch (Exception e) {
						clearLoading();
						e.printStackTrace();
					}

				} catch (IOException e) {
					clearLoading();
					e.printStackTrace();
				}
			}
		}).start();	
	}

	/**
	 * Second step: places the order as a form POST with empty contact fields and ifolpay set to 1.
	 * The reply is handled as code 4, which either continues to getDownUrl or shows the charge
	 * dialog.
	 */
	private void addOrder(){
		DBUser user = App.getUser(FileShareDetailActivity.this);
		OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(
        		user.getRequestWeb("https://www.docshop.example/open/order/add.html".replace("SHOPID",id+""),
		        new FormBody.Builder().add("linkman","")
		                .add("telphone","")
		                .add("address","")
		                .add("ifolpay","1")
		                .add("linkman","")
		                .build()));
		new Thread(new Runnable(){
			public void run(){
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						Message msg = new Message();
						msg.obj = json_data;
						msg.what = 4;
						handlerShowData.sendMessage(msg);

					} catch (Exception e) {
						clearLoading();
						e.printStackTrace();
					}

				} catch (IOException e) {
					clearLoading();
					e.printStackTrace();
				}
			}
		}).start();	
	}

	/**
	 * Last step, also called directly when the file is already bought. Viewable files need no
	 * download link: in email mode the detail is reloaded and the send popup opens, otherwise the
	 * file is viewed remotely.
	 */
	private void getDownUrl(){
		if(dbfile.getIsView()==1){
			if(isSendEmail ==1){
				clearLoading();
				initDataFromServer();
				findViewById(R.id.relativeSend).setVisibility(View.VISIBLE);
			}else{
				openFile(null);
			}

			return;
		}

		DBUser user = App.getUser(FileShareDetailActivity.this);
		OkHttpClient okHttpClient = new OkHttpClient();

        // For other files, a form POST of the id asks the server for the download path, which
        // arrives as code 5.
        Call call = okHttpClient.newCall(
        		user.getRequestWeb("https://www.docshop.example/open/order/filedowncheck",
		        new FormBody.Builder().add("id",String.valueOf(id)).build()));

		new Thread(new Runnable(){
			public void run(){
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						Message msg = new Message();
						msg.obj = json_data;
						msg.what = 5;
						handlerShowData.sendMessage(msg);
					} catch (Exception e) {
						clearLoading();
						e.printStackTrace();
					}
				} catch (IOException e) {
					clearLoading();
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Repeats the login and permission checks because it is also reached from the post-login
	 * replay. Unbought files (isBuyed 0) show the confirm dialog, whose button starts addToCart;
	 * bought files skip straight to the link request. Needs dbfile to be loaded.
	 */
	private void downAction(){
		DBUser user = App.getUser(this);
		if(user==null){
			return;
		}
		if(!FileUtils.checkPermission(this)){
			return;
		}
		if(dbfile.getIsBuyed()==0){
			findViewById(R.id.relativeDownConfirm).setVisibility(View.VISIBLE);
		}else{
			getDownUrl();
		}
	}
    
    /**
     * Opens a progress dialog before the system download is queued; its cancel button calls
     * downOver, which stops the tracking and dismisses the dialog.
     */
    private void doDown(String url) {
		findViewById(R.id.relativeDownConfirm).setVisibility(View.INVISIBLE);
    	Log.i(TAG,"downurl="+url);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正在下载");
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downOver("");
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadBySystem(url,downloadFileName());   	
    }

	/**
	 * Turns slashes into underscores so the title cannot create subfolders. For example, title
	 * "A/B" with ext "pdf" becomes "A_B.pdf".
	 */
	private String downloadFileName() {
		String name = dbfile.getTitle() + "." + dbfile.getExt();
		return name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Without a stored user it sends the user to log in with code 1, and the favourite is replayed
	 * after the reload. Otherwise it posts the current isFaved value, and only a reply whose "st"
	 * is "ok" reaches handler code 2.
	 */
	private void doFav(){
		DBUser user = App.getUser(this);
		if(user==null){
			toLogin(1);
			return;
		}
		FormBody formBody = new FormBody.Builder()
				.add("uid",String.valueOf(user.getId()))
				.add("id",String.valueOf(this.id))
				.add("src","fileshare")
				.add("fav",String.valueOf(this.isFaved)).
						build();

		OkHttpClient okHttpClient = new OkHttpClient();

		Call call = okHttpClient.newCall(
				user.getRequest("https://app.docshop.example/api/v3/userFav",formBody));
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						String st = json_data.getString("st");
						if(st.equals("ok")){
							Message msg = new Message();
							msg.obj = json_data;
							msg.what = 2;
							handlerShowData.sendMessage(msg);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();	
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to id 681 when the intent carries no id.
		id = getIntent().getIntExtra("id",681);
		Log.i(TAG,"get id="+id);
		setContentView(R.layout.activity_fileshare_detail);
		linearFreeContent	 = findViewById(R.id.linearFreeContent);
		linearCates =	 findViewById(R.id.linearCates);
		// Only listeners and tags are set up here; the detail itself loads in onResume.
		initNav();

		listViewRefer =	 findViewById(R.id.listViewRefer);

		findViewById(R.id.linearlayoutFav).setTag("fav");
		findViewById(R.id.linearlayoutFav).setOnClickListener(this);

		findViewById(R.id.linearlayoutDown).setTag("down");
		findViewById(R.id.linearlayoutDown).setOnClickListener(this);

		findViewById(R.id.linearlayoutWeidou).setOnClickListener(this);

		findViewById(R.id.mianze).setOnClickListener(this);
		findViewById(R.id.diaCancel).setOnClickListener(this);
		findViewById(R.id.diaDown).setOnClickListener(this);
		findViewById(R.id.diaChargeCancel).setOnClickListener(this);
		findViewById(R.id.diaChargeTo).setOnClickListener(this);
		findViewById(R.id.linearlayoutEmail).setOnClickListener(this);

		findViewById(R.id.btnSendEmail).setOnClickListener(this);
		findViewById(R.id.popClose).setOnClickListener(this);
	}

    /**
     * Sends an anonymous GET when no user is stored and the user's own request otherwise. Only an
     * "ok" reply is posted as code 1; any other reply or failure leaves the screen as it was.
     */
    private void initDataFromServer() {
		DBUser user = App.getUser(FileShareDetailActivity.this);
		String url =  "https://app.docshop.example/api/v3/fileshare/detail?id=" + id;
		Request request;
		if(user ==null){
			request = new Request.Builder().url(url).get().build();
		}else{
			request = user.getRequest(url);
		}
        
		OkHttpClient okHttpClient = new OkHttpClient();
		Call call = okHttpClient.newCall(request);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Response response = call.execute();
					String getContent = response.body().string();
					Log.i(TAG,getContent);
					try {
						JSONObject json_data = new JSONObject(getContent);
						String st = json_data.getString("st");
						if(st.equals("ok")){
							Message msg = new Message();
							msg.obj = json_data;
							msg.what = 1;
							handlerShowData.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume is what brings in changes after a login, a purchase or a return
		// from another screen.
		initDataFromServer();
	}

	@Override
	protected void onDestroy() {
		// Unregistered only if a download ever registered it.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// A download still tracked stops its polling and observer with the screen.
		if (downloadObserver != null) {
			downOver("");
		}
		super.onDestroy();
	}

	/**
	 * Watches the system downloads provider for this app's rows, without descendant URIs; each
	 * change triggers onChange.
	 */
	private void registerContentObserver() {
		if(downloadObserver!=null) {
			getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), false, downloadObserver);
		}
	}

	private void unregisterContentObserver() {
		if(downloadObserver!=null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
			downloadObserver=null;
		}
	}

	/**
	 * A non-null observer means a download is already tracked, so a second request is ignored
	 * until downOver clears it.
	 */
	private void downloadBySystem(String url, String fileName) {
		if(downloadObserver!=null){
		    return;
		}
		// The field is kept because getBytesAndStatus queries through it on the polling thread.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// 指定下载地址
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		downloadObserver = new DownloadChangeObserver();
		registerContentObserver();
		request.allowScanningByMediaScanner();
		// 设置通知的显示类型，下载进行时和完成后显示通知
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Restricts the transfer to Wi-Fi and never over metered networks, so on mobile data alone
		// it stays queued.
		request.setAllowedOverMetered(false);
		request.setVisibleInDownloadsUi(false);
		request.setAllowedOverRoaming(true);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		Log.i(TAG, "fileName:" + fileName);

        FileUtils.checkDirectory(folderDown);

		// Resolves to the same folder as folderDown, so the later existence checks find this file
		// by downloadFileName.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ewitkey/" + fileName);

		// 将下载请求加入下载队列
		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// 加入下载队列后会给该任务返回一个long型的id，通过该id可以取消任务，重启任务、获取下载的文件等等
		downloadId = downloadManager.enqueue(request);

		// One receiver serves every download of this screen; onDestroy unregisters it.
		if (receiver == null) {
			receiver = new DownloadCompleteReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Runs on each download-complete broadcast. It maps the download id to a URI, reads the file
	 * path from the DATA column and opens the file only if it exists on disk. The detail is
	 * reloaded first so the screen shows the new purchase state.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri;
			Log.i("onReceive. intent:{}", intent != null ? intent.toUri(0) : null);
			if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				uri = downloadManager.getUriForDownloadedFile(downLoadId);
				if (uri!=null) {
					Toast.makeText(FileShareDetailActivity.this, "下载完成", Toast.LENGTH_SHORT).show();
					String path = "";
					// A URI with no rows or no DATA column leaves the path empty, and nothing is
					// opened.
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
							if (index != -1) {
								path = cursor.getString(index);
							}
						}
						cursor.close();
					}
					Log.i(TAG,"onReceive. path="+path);
					File file = new File(path);
					if(file.exists()){
						initDataFromServer();
						openFile(file);
					}
				}
			}
		}

	}

	/**
	 * Creating the observer also creates the single-thread scheduler that downOver later shuts
	 * down; change callbacks are delivered through mHandler.
	 */
	private class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver() {
			super(mHandler);
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

		}

		@Override
		public void onChange(boolean selfChange) {
			// Each provider change starts polling at once and repeats every second on the
			// scheduler thread.
			scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.SECONDS);
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	/**
	 * Runs on the scheduler thread and sends results to mHandler for the UI. Nothing is sent until
	 * the total size is known (above 0). Equal counts end the tracking; otherwise a whole
	 * percentage is sent, for example 512 of 2048 bytes gives 25.
	 */
	private void updateProgress() {
		int[] bytesAndStatus = getBytesAndStatus(downloadId);
		Log.i(TAG, "updateProgress s0=" + bytesAndStatus[0] + " s1=" + bytesAndStatus[1] + " s2=" + bytesAndStatus[2]);
		if (bytesAndStatus[0] >= 0 && bytesAndStatus[1] > 0) {
			if (bytesAndStatus[0] == bytesAndStatus[1]) {
				Message msg2 = new Message();
				msg2.what = DOWN_OVER;
				msg2.obj = "";
				mHandler.sendMessage(msg2);
			} else {
				int progress = (int) (((float) bytesAndStatus[0] / (float) bytesAndStatus[1]) * 100);
				Message msg = new Message();
				msg.what = DOWN_UPDATE;
				msg.obj = progress;

				Log.i(TAG, "updateProgress progress=" + progress);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Dismisses the dialog, stops polling, drops pending progress messages and unregisters the
	 * observer. Clearing the observer is what lets downloadBySystem accept a new download.
	 */
	private void downOver(String path) {
		downloadDialog.dismiss();
		if (scheduledExecutorService!=null && !scheduledExecutorService.isShutdown()) {
			scheduledExecutorService.shutdown();
		}
		if (mHandler!=null){
			mHandler.removeCallbacksAndMessages(null);
		}
		unregisterContentObserver();
	}

	/**
	 * Returns {bytes so far, total bytes, status}. With no matching row the defaults {-1, -1, 0}
	 * make updateProgress send nothing. The cursor is closed in every case.
	 */
	private int[] getBytesAndStatus(long downloadId) {
		int[] bytesAndStatus = new int[]{-1, -1, 0};
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = null;
		try {
			c = downloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bytesAndStatus;
	}

	/**
	 * Runs on the main thread, so the progress bar and dialog are only touched here.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
				case DOWN_UPDATE:
					// The percentage travels as an Integer object and is read back through its
					// string form.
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



	
}
