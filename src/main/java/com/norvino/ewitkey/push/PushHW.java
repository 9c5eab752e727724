/*
 * Fetches an HMS push token on a background thread and posts it, with the current user id, to the
 * app server as form data. getToken stores the activity in mainActivity before starting the
 * thread, because both the token request and sendRegTokenToServer use it as their context. The
 * upload runs on a second thread with a blocking OkHttp call, and its reply is only logged.
 */
package com.norvino.ewitkey.push;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.norvino.ewitkey.App;
import com.norvino.ewitkey.MainActivity;
import com.norvino.ewitkey.db.DBUser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PushHW {
    static String TAG = "PushHW";
    MainActivity mainActivity;

    public PushHW() {
    }

    public void getToken(MainActivity activity) {
        // 创建一个新线程
        mainActivity = activity;
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = "YOUR_HMS_APP_ID";
                    // "HCM"表示Push Kit使用的标准token申请方式。
                    String tokenScope = "HCM";
                    // HmsInstanceId.getToken is a blocking call, which is why it runs on this
                    // thread rather than the caller's.
                    String token = HmsInstanceId.getInstance(mainActivity).getToken(appId, tokenScope);
                    Log.i(TAG, "get token done");

                    // 判断token是否为空，如果不为空则进行token上报
                    if(!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    // A failed token request is only logged; there is no retry.
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    private void sendRegTokenToServer(String token) {
        Log.i(TAG, "sending token to server.");
        DBUser u = App.getUser(mainActivity);
        // Defaults to "0" when App.getUser returns no user, so the token is still sent without a
        // known account.
        String uid = "0";
        if (null != u) {
            uid = String.valueOf(u.getId());
        }
        // Sends the fixed type "0" together with uid and token as a form-encoded POST body.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "0")
                .add("uid", uid)
                .add("token", token)
                .build();
        final Request request = new Request.Builder()
                .url("https://app.taskhub.example/api/v3/homeSetPhoneInfo")
                .post(formBody)
                .build();
        // Each upload builds a new OkHttpClient. The call is made here but only runs on the thread
        // below, because execute() blocks.
        final Call call = new OkHttpClient().newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    // The reply body is read as a string and only written to the log. An I/O
                    // failure is printed and dropped.
                    String result = response.body().string();
                    Log.i(TAG, result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
