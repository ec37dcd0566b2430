package com.weltalix.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import server.MarketServer;

/** Starts the stand-in server on a free port of this machine and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MarketServer server;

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

    /** Calls the stand-in server directly, as another client would; answers its JSON body. */
    protected JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }

    /** Registers an account on the server and answers its access token. */
    protected String signUp(String phone, String password) throws Exception {
        JSONObject body = new JSONObject().put("phone", phone).put("password", password)
            .put("first_name", "Lupita").put("last_name", "Ramírez");
        return api("POST", "/api/auth/register", body, null)
            .getJSONObject("data").getJSONObject("tokens").getString("access_token");
    }

    /** Claims a vendor for the token's account at the given place. */
    protected void claim(String token, String name, double lat, double lng) throws Exception {
        JSONObject body = new JSONObject().put("business_name", name).put("category", "fruits_vegetables")
            .put("location", new JSONObject().put("lat", lat).put("lng", lng));
        api("POST", "/api/v1/vendor/claim", body, token);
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

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
