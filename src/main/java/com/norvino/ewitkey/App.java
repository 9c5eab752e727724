/*
 * Keeps the signed-in user as one JSON string in MyPreferences under a single key, so it survives
 * restarts, and holds site config strings in static fields that other screens read. setUser writes
 * the user's fields as JSON and getUser reads the same keys back, so the two key lists must stay
 * in step. Signing out with null also wipes the WebView cookies, so web pages lose their session
 * along with the app.
 */
package com.norvino.ewitkey;

import android.content.Context;
import android.webkit.CookieManager;

import com.norvino.ewitkey.db.DBUser;
import com.norvino.ewitkey.utils.MyPreferences;

import org.json.JSONObject;

/**
 * The signed-in user (kept in the preferences across restarts) and the site config read by
 * MainActivity from homeGetConfig.
 */
public class App {

    /**
     * Static and empty until assigned; they live only in memory, so a new process starts them
     * empty again.
     */
    public static String config_urlKefu = "";
    public static String config_mainTopNavSearchTip = "";
    public static String config_urlSearch = "";
    public static String config_auth_instro = "";

    private static final String KEY_USER = "user";

    /**
     * Rebuilds the user from the stored JSON; null when nothing is stored or the text can't be
     * parsed.
     */
    public static DBUser getUser(Context context) {
        String s = MyPreferences.getInstance(context).getString(KEY_USER);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(s);
            DBUser user = new DBUser();
            // getInt throws when "id" is missing or not a number, which sends the whole read to
            // the catch and returns null, so a record without an id counts as signed out.
            user.setId(jo.getInt("id"));
            user.setUsername(jo.optString("username", null));
            user.setName(jo.optString("name", null));
            user.setAvatar(jo.optString("avatar", null));
            user.setEmail(jo.optString("email", null));
            user.setRightsName(jo.optString("rightsName", null));
            user.setRightsLeft(jo.optString("rightsLeft", null));
            // optInt gives 0 when the key is absent, while the string fields come back null.
            user.setRightsXingNum(jo.optInt("rightsXingNum"));
            user.setSignSid(jo.optString("signSid", null));
            return user;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores the user; null signs out. */
    public static void setUser(Context context, DBUser user) {
        MyPreferences prefs = MyPreferences.getInstance(context);
        if (user == null) {
            // Writes null in place of the JSON; getUser treats a null or empty string as signed
            // out.
            prefs.putString(KEY_USER, null);
            // Clears the web session too, so pages opened afterwards are not still logged in.
            clearCookies();
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", user.getId());
            jo.put("username", user.getUsername());
            jo.put("name", user.getName());
            jo.put("avatar", user.getAvatar());
            jo.put("email", user.getEmail());
            jo.put("rightsName", user.getRightsName());
            jo.put("rightsLeft", user.getRightsLeft());
            jo.put("rightsXingNum", user.getRightsXingNum());
            // JSONObject.put with a null value leaves the key out, and getUser's optString then
            // reads it back as null.
            jo.put("signSid", user.getSignSid());
            prefs.putString(KEY_USER, jo.toString());
        } catch (Exception e) {
            // On failure nothing is written, so the previously stored user stays in place.
            e.printStackTrace();
        }
    }

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
