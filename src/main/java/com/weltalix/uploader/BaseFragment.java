package com.weltalix.uploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Parent of the five vendor tabs: the session that MainActivity stores in the "config"
 * preferences, and the HTTP helpers that send its bearer token.
 */
public abstract class BaseFragment extends Fragment {

    protected SharedPreferences prefs() {
        return requireContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    protected String getServerUrl()  { return prefs().getString("server_url", "https://api.market.example"); }
    protected String getVendorId()   { return prefs().getString("vendor_id", ""); }
    protected String getVendorName() { return prefs().getString("vendor_name", ""); }
    protected String getToken()      { return prefs().getString("access_token", ""); }

    protected String httpGet(String url) throws Exception { return httpGet(url, getToken()); }

    /** An empty token sends no Authorization header. */
    protected String httpGet(String url, String token) throws Exception {
        return request("GET", url, null, token);
    }

    protected String httpPost(String url, String json) throws Exception {
        return request("POST", url, json, getToken());
    }

    protected String httpPut(String url, String json) throws Exception {
        return request("PUT", url, json, getToken());
    }

    /**
     * Like MainActivity's helpers, a non-2xx answer returns the error body, so callers read the
     * server's success/error fields and can look for "401" in it.
     */
    private String request(String method, String urlStr, @Nullable String json, String token)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int code = conn.getResponseCode();
        InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        }
        conn.disconnect();
        return bos.toString("UTF-8");
    }

    /**
     * Drops the stored tokens, so MainActivity does not log straight back in, and returns to it
     * with the vendor screens cleared from the task.
     */
    protected void handleUnauthorized() {
        if (!isAdded()) return;
        prefs().edit().remove("access_token").remove("refresh_token").apply();
        Intent i = new Intent(requireActivity(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
