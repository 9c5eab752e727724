/*
 * Holds the signed-in user's profile and session id, and builds OkHttp requests signed with that
 * session. There are two signing schemes. In the app scheme, getRequest appends the fields from
 * getMapHeaderAuth to the URL as query parameters. In the web scheme, getRequestWeb sends the
 * fields from getMapHeaderAuthWeb as headers, and getUrlWWWAuthSigned appends them to a URL. Each
 * signature hashes the session id with the current time in seconds, so every request gets a fresh
 * one. Every one of these builders needs signSid set first, because both maps are null without it.
 */
package com.norvino.ewitkey.db;

import android.util.Log;

import com.norvino.ewitkey.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;

public class DBUser {

    private String username;
    private int id;
    private String avatar;
    private String name;
    private String email;
    private String rightsLeft;
    private String rightsName;
    private String signSid;
    private int rightsXingNum;

    /**
     * Shared by both signing methods and replaced with a new map on every call, so a map returned
     * earlier is never updated.
     */
    private Map<String,String> mapHeaderAuth;

    public Map<String,String> getMapHeaderAuth() {
        // A null or empty session id gives null and no signature.
        if(this.signSid != null && this.signSid.length() !=0) {
            mapHeaderAuth = new HashMap<String, String>();
            // Seconds since the epoch; for example, 12345678 ms gives 12345. The same value is
            // hashed into the token and sent as signTime.
            long curTime = System.currentTimeMillis() / 1000;
            mapHeaderAuth.put("signSid", this.signSid);
            // The token is the MD5, from Util.getMD5Str, of the session id and the time wrapped in
            // fixed strings.
            mapHeaderAuth.put("signToken", Util.getMD5Str("SIGN_SALT_1" + this.signSid + "SIGN_SALT_2" + String.valueOf(curTime)+ "SIGN_SALT_3"));
            mapHeaderAuth.put("signTime", String.valueOf(curTime));
            mapHeaderAuth.put("client", "android");

            return mapHeaderAuth;
        }
        else
            return null;
    }
    public Map<String,String> getMapHeaderAuthWeb() {
        if(this.signSid != null && this.signSid.length() !=0) {
            mapHeaderAuth = new HashMap<String, String>();
            long curTime = System.currentTimeMillis() / 1000;
            mapHeaderAuth.put("SIGNSID", this.signSid);
            // The web scheme uses upper-case keys and a different MD5 input: the session id, one
            // fixed string and the time.
            mapHeaderAuth.put("SIGNTOKEN", Util.getMD5Str(this.signSid + "WEB_SIGN_SALT" + String.valueOf(curTime)));
            mapHeaderAuth.put("SIGNTIME", String.valueOf(curTime));
            mapHeaderAuth.put("SIGNCLIENT", "android");

            return mapHeaderAuth;
        }
        else
            return null;
    }

    public Request getRequestWeb(String url) {
        Request.Builder builder = new Request.Builder();
        // signSid must be non-empty here, since the entrySet of the map is read without a null
        // check.
        Iterator iter = this.getMapHeaderAuthWeb().entrySet().iterator();


        builder.url(url).addHeader("x-requested-with","XMLHttpRequest");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // header replaces any earlier value of the same name, while x-requested-with was added
            // before the loop.
            builder.header(entry.getKey().toString(), entry.getValue().toString());
        }
        Log.i("User", String.format("url=%s", url));
        return builder.build();
    }
    public Request getRequestWeb(String url, FormBody formBody) {
        Request.Builder builder = new Request.Builder();
        Iterator iter = this.getMapHeaderAuthWeb().entrySet().iterator();
        builder.url(url).addHeader("x-requested-with","XMLHttpRequest");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            builder.header(entry.getKey().toString(), entry.getValue().toString());
        }
        Log.i("User", String.format("url=%s", url));
        // With no body the result is a GET; with a body it becomes a POST carrying the form.
        if(formBody == null)
            return builder.build();


        return builder.post(formBody).build();
    }
    public Request getRequestWeb(String url, MultipartBody multipartBody) {
        Request.Builder builder = new Request.Builder();
        Iterator iter = this.getMapHeaderAuthWeb().entrySet().iterator();
        builder.url(url).addHeader("x-requested-with","XMLHttpRequest");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            builder.header(entry.getKey().toString(), entry.getValue().toString());
        }
        Log.i("User", String.format("url=%s", url));
        // With no body the result is a GET; with a body it becomes a multipart POST.
        if(multipartBody == null)
            return builder.build();

        return builder.post(multipartBody).build();
    }
    public Request getRequest(String url) {
        // Passes no body, so this always yields a GET with the app signature in the query.
        return getRequest(url, null);
    }

    public String getUrlWWWAuthSigned(String url) {
        Iterator iter = this.getMapHeaderAuthWeb().entrySet().iterator();
        String strUrl = null;
        // Picks the separator: "list" becomes "list?..." and "list?page=2" becomes
        // "list?page=2&...".
        if(url.indexOf("?") == -1) {
            strUrl = url + "?";
        }else {
            strUrl = url + "&";
        }

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Keys and values are appended as they are, in the HashMap's iteration order, each
            // followed by &.
            strUrl += entry.getKey().toString()+"="+entry.getValue().toString()+"&";
        }
        // The map always holds four entries, so the last character is always an extra &, which is
        // dropped here.
        strUrl = strUrl.substring(0, strUrl.length()-1);

        return strUrl;
    }
    public Request getRequest(String url, FormBody formBody) {
        Request.Builder builder = new Request.Builder();
        // Uses the app-scheme fields with lower-case keys, not the web scheme.
        Iterator iter = this.getMapHeaderAuth().entrySet().iterator();
        String strUrl = null;
        if(url.indexOf("?") == -1) {
            strUrl = url + "?";
        }else {
            strUrl = url + "&";
        }

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            strUrl += entry.getKey().toString()+"="+entry.getValue().toString()+"&";
        }
        strUrl = strUrl.substring(0, strUrl.length()-1);

        // the signed URL carries the session id and token, so only the plain URL is logged
        Log.i("User", String.format("url=%s", url));

        // With no body the result is a GET to the signed URL; with a body it becomes a POST.
        if(formBody == null)
        return builder.url(strUrl).build();

        return builder.url(strUrl).post(formBody).build();
    }

    public String getSignSid() {
        return signSid;
    }

    public void setSignSid(String signSid) {
        this.signSid = signSid;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRightsName() {
        return rightsName;
    }

    public void setRightsName(String rightsName) {
        this.rightsName = rightsName;
    }

    public String getRightsLeft() {
        return rightsLeft;
    }

    public void setRightsLeft(String rightsLeft) {
        this.rightsLeft = rightsLeft;
    }

    public int getRightsXingNum() {
        return rightsXingNum;
    }

    public void setRightsXingNum(int rightsXingNum) {
        this.rightsXingNum = rightsXingNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
