package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import server.MarketServer;

/** Starts the stand-in server on a free port of this machine and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MarketServer server;
    /** The access token and vendor id of the account made last. */
    protected String access, vendorId;

    @Before
    public void startServer() throws Exception {
        server = new MarketServer(0);
        prefs().edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    /** A JWT-shaped token whose payload expires at the given epoch second. */
    protected static String token(long exp) {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(), flags) + "."
            + Base64.encodeToString(("{\"sub\":\"u\",\"exp\":" + exp + "}").getBytes(), flags) + ".sig";
    }

    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(server, method, path, body);
    }

    /** Calls a stand-in as another client would, with the last account's token (GET when body is null). */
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
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }

    /** Registers an account (password "secreto123") on a stand-in; returns the refresh token. */
    protected String signUp(MarketServer s, String phone) throws Exception {
        access = null;
        JSONObject tokens = call(s, "POST", "/api/auth/register", new JSONObject().put("phone", phone)
            .put("first_name", "Ana").put("last_name", "Ruiz").put("password", "secreto123"))
            .getJSONObject("data").getJSONObject("tokens");
        access = tokens.getString("access_token");
        return tokens.getString("refresh_token");
    }

    /** Registers an account on a stand-in and claims a vendor there; returns the refresh token. */
    protected String account(MarketServer s, String phone, String name, String category,
                             double lat, double lng) throws Exception {
        String refresh = signUp(s, phone);
        vendorId = call(s, "POST", "/api/v1/vendor/claim", new JSONObject().put("business_name", name)
            .put("category", category).put("location", new JSONObject().put("lat", lat).put("lng", lng)))
            .getJSONObject("data").getString("id");
        return refresh;
    }

    /**
     * Opens the hub with the session of a new account, whose vendor sells drinks in Mexico City,
     * stored as MainActivity.handleLoginSuccess stores it.
     */
    protected VendorActivity hub() throws Exception {
        String refresh = account(server, "+5215512345678", "Jugos Lupita", "beverages", 19.4326, -99.1332);
        prefs().edit().putString("access_token", access).putString("refresh_token", refresh)
            .putString("vendor_id", vendorId).putString("vendor_name", "Jugos Lupita").commit();
        return Robolectric.buildActivity(VendorActivity.class).setup().get();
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

    /** Runs the main looper while the app's worker threads talk to the server. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Whether the activity started VendorActivity (other started intents are passed over). */
    protected static boolean startedHub(Activity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(VendorActivity.class.getName()))
                return true;
        return false;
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

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
