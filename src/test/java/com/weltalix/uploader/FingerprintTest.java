/*
 * Checks fingerprint login across MainActivity and VendorActivity under Robolectric: turning it on
 * from the profile tab, logging in with it after a logout or after a password login, and refusing
 * it when no session or only an expired one is saved. Each test drives the screens with
 * AppTestBase's type and click helpers and answers the open biometric prompt with touchSensor.
 * Outcomes are read from view texts, from the activities started, and from the "config"
 * preferences that the hub takes its session from.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.Security;

import keystore.AndroidKeyStore;

/** Activating the fingerprint on the profile tab, and fingerprint login. */
public class FingerprintTest extends AppTestBase {

    @Before
    public void installKeystore() {
        Security.addProvider(new AndroidKeyStore());   // does nothing once installed
    }

    @Test
    public void activateOnProfileThenLogOutAndLogInWithFingerprint() throws Exception {
        VendorActivity hub = hub();
        click(hub, R.id.nav_profile);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.profFingerprintCard).getVisibility());
        assertEquals("👆 Activar huella digital", text(hub, R.id.profActivateFingerprintButton));
        click(hub, R.id.profActivateFingerprintButton);
        touchSensor();
        assertEquals("✅ Huella activada correctamente.", text(hub, R.id.profFingerprintStatus));
        assertEquals("👆 Huella activada — toca para reactivar", text(hub, R.id.profActivateFingerprintButton));

        // Logging out empties the whole "config" file, server_url included, so the fingerprint
        // login below has to draw its session from another store.
        click(hub, R.id.profLogoutButton);
        assertEquals(MainActivity.class.getName(),
            shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(a, R.id.serverUrlInput, server.url());   // log out cleared the saved one
        click(a, R.id.tabFingerprintButton);
        touchSensor();
        // Fingerprint login ends by starting VendorActivity and writing the session back to
        // "config": the same token the account got at sign-up, and the server_url typed into the
        // field.
        await(() -> startedHub(a));
        assertEquals(access, prefs().getString("access_token", ""));
        assertEquals(vendorId, prefs().getString("vendor_id", ""));
        assertEquals(server.url(), prefs().getString("server_url", ""));   // the hub talks to it
    }

    /**
     * The session that fingerprint login reads is also saved by a plain password login.
     */
    @Test
    public void passwordLoginKeepsSessionForFingerprintLogin() throws Exception {
        account(server, "+5215512345678", "Jugos Lupita", "beverages", 19.4326, -99.1332);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.tabPasswordButton);
        type(a, R.id.phoneInput, "+5215512345678");
        type(a, R.id.passwordInput, "secreto123");
        click(a, R.id.passwordLoginButton);
        await(() -> startedHub(a));
        prefs().edit().clear().commit();   // logged out

        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(b, R.id.serverUrlInput, server.url());
        click(b, R.id.tabFingerprintButton);
        // An empty status right after the tab tap means neither the no-session nor the
        // expired-session message appeared.
        assertEquals("", text(b, R.id.loginStatus));
        touchSensor();
        await(() -> startedHub(b));
        assertEquals(vendorId, prefs().getString("vendor_id", ""));
    }

    @Test
    public void withoutSavedTokenSaysSo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.tabFingerprintButton);
        assertEquals("Sin sesión guardada. Inicia sesión primero para activar la huella.",
            text(a, R.id.loginStatus));
    }

    @Test
    public void savedExpiredTokenIsRefusedAndRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Puts into the encrypted "tng_secure" preferences a token whose exp lies ten seconds in
        // the past.
        MasterKey key = new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        EncryptedSharedPreferences.create(app, "tng_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            .edit().putString("access_token", token(System.currentTimeMillis() / 1000 - 10)).commit();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.tabFingerprintButton);
        assertEquals("Sesión guardada expiró. Inicia sesión de nuevo.", text(a, R.id.loginStatus));
        // The second tap reports no saved session, which shows that the first tap deleted the
        // expired token rather than only refusing it.
        click(a, R.id.tabFingerprintButton);
        assertTrue(text(a, R.id.loginStatus).startsWith("Sin sesión guardada."));
        assertFalse(startedHub(a));
    }

    /** The sensor recognises the finger: Robolectric's prompt session answers the open prompt. */
    private static void touchSensor() throws Exception {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // An always-true condition makes await idle the main looper exactly once, so the callbacks
        // the prompt posted have run before the caller reads the screen.
        await(() -> true);
    }
}
