/*
 * Drives MainActivity's login screen against the MarketServer: SMS-code login, password login,
 * account registration, and the business sign-up that claims a vendor. Checks made locally are
 * asserted right after the click, while steps that need the server are awaited. open builds a
 * fresh activity, shows reads a section's visibility, sendCode takes the code from the OTP prompt,
 * and awaitHub waits until VendorActivity has been started.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** SMS-code login, password login, account and business sign-up. */
public class SignInTest extends AppTestBase {

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean shows(MainActivity a, int section) {
        return a.findViewById(section).getVisibility() == View.VISIBLE;
    }

    /** Sends a code to the phone and answers the dev code that the OTP screen shows. */
    private static String sendCode(MainActivity a, String phone) throws Exception {
        type(a, R.id.phoneInput, phone);
        click(a, R.id.sendOtpButton);
        await(() -> shows(a, R.id.otpSection));
        String prompt = text(a, R.id.otpPromptText);
        // The code is the prompt's last six characters, so a prompt ending in 482913 gives
        // "482913".
        return prompt.substring(prompt.length() - 6);
    }

    private static void awaitHub(MainActivity a) throws Exception {
        // startedHub consumes each started intent it reads, so a true result would not come back
        // on a later poll; the array keeps it once it has been seen.
        boolean[] started = {false};
        await(() -> started[0] |= startedHub(a));
    }

    @Test
    public void smsCodeLogsVendorIntoHubAndNewAccountIntoBusinessSignUp() throws Exception {
        account(server, "+5215550001", "Frutas Lupita", "fruits_vegetables", 19.04, -98.20);
        MainActivity a = open();
        String code = sendCode(a, "+5215550001");
        // Five digits are refused on the spot, before any request is made.
        type(a, R.id.otpInput, "12345");
        click(a, R.id.verifyOtpButton);
        assertEquals("Ingresa los 6 dígitos.", text(a, R.id.otpStatus));
        // A wrong code one above the real one, wrapped into six digits: 000123 gives 000124 and
        // 999999 gives 000000, so it never equals the real code.
        type(a, R.id.otpInput, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(a, R.id.verifyOtpButton);
        await(() -> text(a, R.id.otpStatus).equals("Error: Código incorrecto"));

        type(a, R.id.otpInput, code);
        click(a, R.id.verifyOtpButton);
        awaitHub(a);
        assertEquals("Frutas Lupita", prefs().getString("vendor_name", ""));

        // A phone with no account: the code is accepted and a token is saved, but vendor_id is
        // stored empty (the "x" default would show if it were missing), and the business form
        // opens.
        MainActivity b = open();
        type(b, R.id.otpInput, sendCode(b, "+5215550002"));
        click(b, R.id.verifyOtpButton);
        await(() -> shows(b, R.id.registerSection));
        assertFalse(prefs().getString("access_token", "").isEmpty());
        assertEquals("", prefs().getString("vendor_id", "x"));
    }

    @Test
    public void passwordLoginChecksPhoneThenServerAnswer() throws Exception {
        account(server, "+5215550003", "Carnes Don Beto", "meat_poultry", 19.04, -98.20);
        MainActivity a = open();
        click(a, R.id.tabPasswordButton);
        type(a, R.id.phoneInput, "+52155");
        type(a, R.id.passwordInput, "secreto123");
        // The phone is too short for the screen's own check, so this message comes with no
        // request; the wrong-password text further down comes from the server.
        click(a, R.id.passwordLoginButton);
        assertEquals("Número con código de país requerido.", text(a, R.id.loginStatus));

        type(a, R.id.phoneInput, "+5215550003");
        type(a, R.id.passwordInput, "equivocada");
        click(a, R.id.passwordLoginButton);
        await(() -> text(a, R.id.loginStatus).equals("Error: Teléfono o contraseña incorrectos"));

        type(a, R.id.passwordInput, "secreto123");
        click(a, R.id.passwordLoginButton);
        awaitHub(a);
        assertEquals("Carnes Don Beto", prefs().getString("vendor_name", ""));
    }

    @Test
    public void accountSignUpChecksPasswordsThenLeadsToBusinessSignUp() throws Exception {
        MainActivity a = open();
        type(a, R.id.phoneInput, "+5215550004");
        // Creating an account carries the phone already typed into the registration form.
        click(a, R.id.createAccountButton);
        assertEquals("+5215550004", text(a, R.id.regPhoneInput));
        type(a, R.id.regFirstNameInput, "Rosa");
        type(a, R.id.regLastNameInput, "Méndez");
        type(a, R.id.regPasswordInput, "tamales2024");
        type(a, R.id.regConfirmPasswordInput, "tamales2025");
        // A mismatched confirmation is refused locally; once they match, the form moves on, and a
        // separate login with the new password shows that the account exists on the server.
        click(a, R.id.doRegisterButton);
        assertEquals("Las contraseñas no coinciden.", text(a, R.id.accountRegStatus));

        type(a, R.id.regConfirmPasswordInput, "tamales2024");
        click(a, R.id.doRegisterButton);
        await(() -> shows(a, R.id.registerSection));
        assertTrue(call("POST", "/api/auth/login", new JSONObject()
            .put("phone", "+5215550004").put("password", "tamales2024")).getBoolean("success"));
    }

    @Test
    public void businessSignUpNeedsGpsFixThenClaimsAndOpensHub() throws Exception {
        // An account with no vendor, so password login leads to the business form instead of the
        // hub.
        signUp(server, "+5215550005");
        MainActivity a = open();
        click(a, R.id.tabPasswordButton);
        type(a, R.id.phoneInput, "+5215550005");
        type(a, R.id.passwordInput, "secreto123");
        click(a, R.id.passwordLoginButton);
        await(() -> shows(a, R.id.registerSection));

        type(a, R.id.businessNameInput, "Pescados La Ola");
        ((Spinner) a.findViewById(R.id.categorySpinner)).setSelection(2);
        click(a, R.id.createVendorButton);
        // Claiming is refused until there is a GPS fix; only fine location and the GPS provider
        // are enabled before the fix is simulated, and the location text shows six decimals.
        assertEquals("Obtén tu ubicación GPS primero.", text(a, R.id.registerStatus));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(a, R.id.getLocationButton);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.1619);
        fix.setLongitude(-86.8515);
        fix.setAccuracy(8);
        shadowOf(lm).simulateLocation(fix);
        await(() -> text(a, R.id.locationText).startsWith("📍 21.161900, -86.851500"));

        click(a, R.id.createVendorButton);
        awaitHub(a);
        assertEquals("Pescados La Ola", prefs().getString("vendor_name", ""));
        // call still sends the token from signUp, so the profile fetched belongs to the vendor
        // this same account claimed through the app; the spinner's index 2 is expected to be
        // fish_seafood.
        JSONObject vendor = call("GET", "/api/v1/vendor/profile", null).getJSONObject("data");
        assertEquals(vendor.getString("id"), prefs().getString("vendor_id", ""));
        assertEquals("fish_seafood", vendor.getString("category"));
        assertEquals(21.1619, vendor.getDouble("lat"), 1e-9);
    }
}
