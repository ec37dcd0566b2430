package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import server.MarketServer;

/** A vendor session made by the stand-in, stored as MainActivity.handleLoginSuccess stores it. */
public abstract class HubTestBase extends AppTestBase {

    /** The access token and vendor id of the account made last. */
    protected String access, vendorId;

    /** Registers an account on a stand-in and claims a vendor there; returns the refresh token. */
    protected String account(MarketServer s, String phone, String name, String category,
                             double lat, double lng) throws Exception {
        JSONObject tokens = call(s, "POST", "/api/auth/register", new JSONObject().put("phone", phone)
            .put("first_name", "Ana").put("last_name", "Ruiz").put("password", "secreta123"))
            .getJSONObject("data").getJSONObject("tokens");
        access = tokens.getString("access_token");
        vendorId = call(s, "POST", "/api/v1/vendor/claim", new JSONObject().put("business_name", name)
            .put("category", category).put("location", new JSONObject().put("lat", lat).put("lng", lng)))
            .getJSONObject("data").getString("id");
        return tokens.getString("refresh_token");
    }

    /** Opens the hub with the session of a new account, whose vendor sells drinks in Mexico City. */
    protected VendorActivity hub() throws Exception {
        String refresh = account(server, "+5215512345678", "Jugos Lupita", "beverages", 19.4326, -99.1332);
        prefs().edit().putString("access_token", access).putString("refresh_token", refresh)
            .putString("vendor_id", vendorId).putString("vendor_name", "Jugos Lupita")
            .putString("server_url", server.url()).commit();
        return Robolectric.buildActivity(VendorActivity.class).setup().get();
    }

    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(server, method, path, body);
    }

    /** Calls a stand-in with the last account's token (GET when body is null). */
    protected JSONObject call(MarketServer s, String method, String path, JSONObject body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(s.url() + path).openConnection();
        c.setRequestMethod(method);
        if (access != null) c.setRequestProperty("Authorization", "Bearer " + access);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        }
        InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int n; (n = in.read()) != -1; ) bos.write(n);
        return new JSONObject(bos.toString("UTF-8"));
    }

    /** Grants fine location and enables both providers, as a phone with GPS on. */
    protected static ShadowLocationManager gps(Activity a) {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(a.getSystemService(LocationManager.class));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    protected static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        return l;
    }

    /** The activity has started MainActivity, which shows its login screen and stays there. */
    protected static void leftForLogin(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.loginSection).getVisibility());
        assertFalse(startedHub(m));
    }

    /** The text of every TextView under root, one a line. */
    protected static String screen(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(screen(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }
}
