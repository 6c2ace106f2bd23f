package app.vpn.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.vpnfree.MainActivity;
import com.free.vpn.vpnfree.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's API server and keeps the values the app stores in its preferences file.
 */
public class ApiClient {

    private final SharedPreferences prefs;
    private final String defaultUrl;

    public ApiClient(Context context) {
        prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        defaultUrl = context.getString(R.string.api_url);
    }

    /** The stored value, or "" when there is none. */
    public String getPref(String key) {
        return prefs.getString(key, "");
    }

    public void putPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Posts the action, with the username if one is given, to each server address of the stored
     * list in turn, or to api_url when the list is empty, and returns the first reply's body.
     */
    public String postRequest(String action, String... username) throws IOException {
        String list = getPref("apiUrlList");
        IOException failure = null;
        for (String url : (list.isEmpty() ? defaultUrl : list).split(";")) {
            try {
                return post(url + action, username.length > 0 ? "username=" + URLEncoder.encode(username[0], "UTF-8") : "");
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** True only for an IPv4 address: four dot-separated numbers from 0 to 255. */
    public static boolean isIpAddress(String s) {
        return s != null && s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
