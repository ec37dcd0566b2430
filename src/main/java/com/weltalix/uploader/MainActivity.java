/*
 * Runs the sign-in screen as one activity that swaps four sections (login, SMS code entry, account
 * registration and business profile) by hiding all of them and showing one. Code, password and
 * biometric logins all end in handleLoginSuccess. It fetches the vendor profile with the new
 * access token, stores the tokens and vendor data in the "config" preferences, then either opens
 * the profile form or hands off to VendorActivity.start. Network calls run on plain background
 * threads through postJson and getJson and report back with runOnUiThread. The pending fields
 * carry state between steps, so sendOtp must come before verifyOtp and a login must come before
 * createVendorProfile.
 */
package com.weltalix.uploader;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pantalla de inicio: Login con OTP / contraseña / huella, registro de cuenta
 * y registro de perfil de negocio.  En caso de sesión activa, salta directo
 * a VendorActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the runtime permission request in requestPermissionsIfNeeded.
     */
    private static final int REQ_PERMS = 20;

    // ── Views: server config ──────────────────────────────────────────────────
    private EditText serverUrlInput;

    // ── Views: OTP / password login ───────────────────────────────────────────
    private LinearLayout loginSection;
    /**
     * Shared by the code and password tabs, and copied into the registration form by
     * showAccountRegSection when it is not blank.
     */
    private EditText phoneInput;
    private Button tabOtpButton, tabPasswordButton, tabFingerprintButton;
    private LinearLayout otpMethodSection, passwordMethodSection;
    private Button sendOtpButton, passwordLoginButton, createAccountButton;
    private EditText passwordInput;
    /**
     * Single status line for the login section; the code, password and fingerprint paths and
     * biometric errors all write here.
     */
    private TextView loginStatus;

    // ── Views: OTP verification ───────────────────────────────────────────────
    private LinearLayout otpSection;
    private TextView otpPromptText;
    private EditText otpInput;
    private Button verifyOtpButton, changePhoneButton;
    private TextView otpStatus;

    // ── Views: User account registration ─────────────────────────────────────
    private LinearLayout accountRegSection;
    private EditText regPhoneInput, regFirstNameInput, regLastNameInput,
                     regPasswordInput, regConfirmPasswordInput;
    private Button doRegisterButton, backToLoginFromReg;
    private TextView accountRegStatus;

    // ── Views: Vendor registration ────────────────────────────────────────────
    private LinearLayout registerSection;
    private EditText businessNameInput, descriptionInput;
    private Spinner categorySpinner;
    private Button getLocationButton, createVendorButton, backToLoginFromRegister;
    private TextView locationText, registerStatus;

    // ── State ─────────────────────────────────────────────────────────────────
    private String   pendingPhone;
    /**
     * Set only by handleLoginSuccess when the account has no vendor profile yet.
     * createVendorProfile then sends it as the bearer token for both the claim and the profile
     * fetch.
     */
    private String   pendingToken;   // access token used to create the vendor profile
    /**
     * Reset by showVendorProfileSection and filled by the location listener; hasLocation gates
     * createVendorProfile so the zero defaults are never sent as a real position.
     */
    private double   pendingLat   = 0, pendingLng = 0;
    private boolean  hasLocation  = false;
    /**
     * Decides whether handleLoginSuccess also copies tokens into encrypted storage; without that
     * copy, tryFingerprintLogin finds no saved session.
     */
    private boolean  fingerprintAvailable = false;

    /**
     * Display labels for the category spinner. The entry at each index pairs with the same index
     * in CATEGORY_VALUES, so both arrays must keep the same length and order.
     */
    private static final String[] CATEGORY_LABELS = {
        "Frutas y Verduras", "Carnes y Aves", "Pescados y Mariscos",
        "Lácteos y Huevos",  "Granos y Legumbres", "Especias y Hierbas",
        "Comida Preparada",  "Bebidas", "Artesanías", "Ropa", "Hogar", "Otro"
    };
    /**
     * API values sent as "category". Spinner position 7 shows "Bebidas" and createVendorProfile
     * sends CATEGORY_VALUES[7], "beverages".
     */
    private static final String[] CATEGORY_VALUES = {
        "fruits_vegetables", "meat_poultry", "fish_seafood",
        "dairy_eggs",        "grains_legumes","spices_herbs",
        "prepared_foods",    "beverages",    "handicrafts",
        "clothing",          "household",    "other"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before any other setup here, because every later step dereferences the bound
        // view fields.
        bindViews();
        setupCategorySpinner();

        // Plain app-private preferences that hold the server URL, tokens and vendor data; the
        // encrypted "tng_secure" store is used only for fingerprint login.
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        serverUrlInput.setText(
            prefs.getString("server_url", "https://api.market.example")
        );

        // Runs before the auto-login branch so the fingerprint tab is already hidden on devices
        // without strong biometrics.
        checkFingerprintAvailability();
        wireListeners();
        requestPermissionsIfNeeded();

        // Auto-login: skip login screen if we have a non-expired JWT + vendor_id
        String token    = prefs.getString("access_token", "");
        String vendorId = prefs.getString("vendor_id", "");
        // All three conditions must hold to skip the login screen. A valid token with an empty
        // vendor_id still shows login, because the business profile has not been created.
        if (!token.isEmpty() && !isTokenExpired(token) && !vendorId.isEmpty()) {
            VendorActivity.start(this);
        } else {
            showLoginSection();
        }
    }

    // ── View binding ──────────────────────────────────────────────────────────

    private void bindViews() {
        serverUrlInput = findViewById(R.id.serverUrlInput);

        // Login
        loginSection      = findViewById(R.id.loginSection);
        phoneInput        = findViewById(R.id.phoneInput);
        otpMethodSection  = findViewById(R.id.otpMethodSection);
        sendOtpButton     = findViewById(R.id.sendOtpButton);
        passwordMethodSection = findViewById(R.id.passwordMethodSection);
        passwordInput     = findViewById(R.id.passwordInput);
        passwordLoginButton = findViewById(R.id.passwordLoginButton);
        tabOtpButton      = findViewById(R.id.tabOtpButton);
        tabPasswordButton = findViewById(R.id.tabPasswordButton);
        tabFingerprintButton = findViewById(R.id.tabFingerprintButton);
        createAccountButton = findViewById(R.id.createAccountButton);
        loginStatus       = findViewById(R.id.loginStatus);

        // OTP
        otpSection        = findViewById(R.id.otpSection);
        otpPromptText     = findViewById(R.id.otpPromptText);
        otpInput          = findViewById(R.id.otpInput);
        verifyOtpButton   = findViewById(R.id.verifyOtpButton);
        changePhoneButton = findViewById(R.id.changePhoneButton);
        otpStatus         = findViewById(R.id.otpStatus);

        // User account registration
        accountRegSection = findViewById(R.id.accountRegSection);
        regPhoneInput     = findViewById(R.id.regPhoneInput);
        regFirstNameInput = findViewById(R.id.regFirstNameInput);
        regLastNameInput  = findViewById(R.id.regLastNameInput);
        regPasswordInput  = findViewById(R.id.regPasswordInput);
        regConfirmPasswordInput = findViewById(R.id.regConfirmPasswordInput);
        doRegisterButton  = findViewById(R.id.doRegisterButton);
        backToLoginFromReg = findViewById(R.id.backToLoginFromReg);
        accountRegStatus  = findViewById(R.id.accountRegStatus);

        // Vendor registration
        registerSection          = findViewById(R.id.registerSection);
        businessNameInput        = findViewById(R.id.businessNameInput);
        categorySpinner          = findViewById(R.id.categorySpinner);
        descriptionInput         = findViewById(R.id.descriptionInput);
        getLocationButton        = findViewById(R.id.getLocationButton);
        locationText             = findViewById(R.id.locationText);
        createVendorButton       = findViewById(R.id.createVendorButton);
        registerStatus           = findViewById(R.id.registerStatus);
        backToLoginFromRegister  = findViewById(R.id.backToLoginFromRegister);
    }

    /**
     * Labels come from CATEGORY_LABELS, so spinner positions line up with CATEGORY_VALUES indexes.
     */
    private void setupCategorySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_item, CATEGORY_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
    }

    // ── Listeners ─────────────────────────────────────────────────────────────

    private void wireListeners() {
        // Auth method tabs
        tabOtpButton.setOnClickListener(v -> activateOtpTab());
        tabPasswordButton.setOnClickListener(v -> activatePasswordTab());
        tabFingerprintButton.setOnClickListener(v -> tryFingerprintLogin());

        // Primary actions
        sendOtpButton.setOnClickListener(v -> sendOtp());
        passwordLoginButton.setOnClickListener(v -> loginWithPassword());
        createAccountButton.setOnClickListener(v -> showAccountRegSection());
        verifyOtpButton.setOnClickListener(v -> verifyOtp());
        changePhoneButton.setOnClickListener(v -> showLoginSection());

        // Registration
        doRegisterButton.setOnClickListener(v -> registerAccount());
        backToLoginFromReg.setOnClickListener(v -> showLoginSection());
        getLocationButton.setOnClickListener(v -> fetchGpsLocation());
        createVendorButton.setOnClickListener(v -> createVendorProfile());
        backToLoginFromRegister.setOnClickListener(v -> showLoginSection());
    }

    // ── Section visibility ────────────────────────────────────────────────────

    private void hideAll() {
        loginSection.setVisibility(View.GONE);
        otpSection.setVisibility(View.GONE);
        accountRegSection.setVisibility(View.GONE);
        registerSection.setVisibility(View.GONE);
    }

    private void showLoginSection() {
        // Used as the single way back to login from the code, registration and profile screens, so
        // it also resets the tab to code login.
        hideAll();
        loginSection.setVisibility(View.VISIBLE);
        // Clear status
        loginStatus.setText("");
        // Restore to OTP tab default
        activateOtpTab();
    }

    /**
     * Unlike activatePasswordTab, it leaves loginStatus alone, because showLoginSection has
     * already cleared it on the path that matters.
     */
    private void activateOtpTab() {
        otpMethodSection.setVisibility(View.VISIBLE);
        passwordMethodSection.setVisibility(View.GONE);
        tabOtpButton.setAlpha(1.0f);
        tabPasswordButton.setAlpha(0.55f);
    }

    private void activatePasswordTab() {
        otpMethodSection.setVisibility(View.GONE);
        passwordMethodSection.setVisibility(View.VISIBLE);
        tabOtpButton.setAlpha(0.55f);
        tabPasswordButton.setAlpha(1.0f);
        loginStatus.setText("");
    }

    /**
     * When the send response carried a non-empty dev_code, the code is shown in the prompt so it
     * can be typed in directly; otherwise only the destination number appears.
     */
    private void showOtpSection(String phone, String devCode) {
        hideAll();
        otpSection.setVisibility(View.VISIBLE);
        otpInput.setText("");
        otpStatus.setText("");
        if (devCode != null && !devCode.isEmpty()) {
            otpPromptText.setText("SMS enviado a " + phone + "\n\n"
                + "⚠ Twilio trial — código:\n" + devCode);
        } else {
            otpPromptText.setText("Código SMS enviado a " + phone);
        }
    }

    private void showAccountRegSection() {
        hideAll();
        accountRegSection.setVisibility(View.VISIBLE);
        accountRegStatus.setText("");
        // Pre-fill phone if already entered
        String phone = phoneInput.getText().toString().trim();
        if (!phone.isEmpty()) regPhoneInput.setText(phone);
    }

    /**
     * Clears any earlier location and form entries so a fix or name from a previous visit cannot
     * be submitted by mistake.
     */
    private void showVendorProfileSection() {
        hideAll();
        registerSection.setVisibility(View.VISIBLE);
        hasLocation = false; pendingLat = 0; pendingLng = 0;
        locationText.setText("Sin ubicación — toca GPS");
        registerStatus.setText("");
        businessNameInput.setText("");
        descriptionInput.setText("");
        categorySpinner.setSelection(0);
    }

    // ── Fingerprint ───────────────────────────────────────────────────────────

    private void checkFingerprintAvailability() {
        BiometricManager bm = BiometricManager.from(this);
        // Only BIOMETRIC_STRONG counts; a device with weak biometrics or nothing enrolled gets
        // fingerprintAvailable false.
        fingerprintAvailable = bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;

        if (!fingerprintAvailable) tabFingerprintButton.setVisibility(View.GONE);
    }

    private void tryFingerprintLogin() {
        // loadSecureToken returns "" both when nothing was saved and when the encrypted store
        // cannot be opened, and both cases land in this branch.
        String saved = loadSecureToken();
        if (saved.isEmpty()) {
            loginStatus.setText("Sin sesión guardada. Inicia sesión primero para activar la huella.");
            return;
        }
        // The expiry check runs before the prompt, so the user is not asked for a fingerprint only
        // to be rejected; the stale pair is also removed from encrypted storage.
        if (isTokenExpired(saved)) {
            loginStatus.setText("Sesión guardada expiró. Inicia sesión de nuevo.");
            clearSecureTokens();
            return;
        }
        showBiometricPrompt("Acceso con huella digital", "Confirma tu identidad",
            () -> {
                // Read again after authentication rather than reused from the check above. The URL
                // comes from the current text field and is saved before the thread starts.
                String token = loadSecureToken();
                String url   = serverUrlInput.getText().toString().trim();
                saveServerUrl(url);
                // handleLoginSuccess performs a blocking GET, so it must run off the main thread;
                // any failure, including a profile response that is not JSON, is shown in
                // loginStatus.
                new Thread(() -> {
                    try {
                        String refresh = loadSecureRefreshToken();
                        handleLoginSuccess(token, refresh, url);
                    } catch (Exception e) {
                        runOnUiThread(() -> loginStatus.setText("Error: " + e.getMessage()));
                    }
                }).start();
            },
            () -> loginStatus.setText("Huella no reconocida.")
        );
    }

    private void showBiometricPrompt(String title, String subtitle,
                                     Runnable onSuccess, Runnable onFailure) {
        // With only BIOMETRIC_STRONG allowed and no device credential, androidx.biometric requires
        // the negative button text, otherwise build() throws.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Cancelar")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ).build();

        // The main executor delivers the callbacks on the UI thread, so the Runnables and the
        // status update can touch views directly.
        BiometricPrompt prompt = new BiometricPrompt(this,
            ContextCompat.getMainExecutor(this),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult r) {
                    onSuccess.run();
                }
                // Fires for each unrecognised finger while the prompt stays open, so the failure
                // message may be set several times in one session.
                @Override public void onAuthenticationFailed() { onFailure.run(); }
                @Override public void onAuthenticationError(int code, @NonNull CharSequence msg) {
                    // Dismissal by the user or by "Cancelar" is silent; only real errors such as
                    // lockout or hardware faults are reported.
                    if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                        code != BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                        loginStatus.setText("Error biométrico: " + msg);
                }
            });
        prompt.authenticate(info);
    }

    // ── Secure token storage ──────────────────────────────────────────────────

    private void saveSecureTokens(String access, String refresh) {
        // Failures to open or write the encrypted store are swallowed, so a login still succeeds
        // but fingerprint login will later report no saved session.
        try {
            securePrefs().edit()
                .putString("access_token",  access)
                .putString("refresh_token", refresh)
                .apply();
        } catch (Exception ignored) {}
    }

    private String loadSecureToken() {
        try { return securePrefs().getString("access_token", ""); }
        catch (Exception e) { return ""; }
    }

    private String loadSecureRefreshToken() {
        try { return securePrefs().getString("refresh_token", ""); }
        catch (Exception e) { return ""; }
    }

    private void clearSecureTokens() {
        try {
            securePrefs().edit()
                .remove("access_token").remove("refresh_token").apply();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the AES256-GCM master key and opens the encrypted "tng_secure" preferences on every
     * call; each caller catches the checked exception itself.
     */
    private SharedPreferences securePrefs() throws Exception {
        MasterKey key = new MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(this, "tng_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    // ── OTP flow ──────────────────────────────────────────────────────────────

    private void sendOtp() {
        String phone  = phoneInput.getText().toString().trim();
        String server = serverUrlInput.getText().toString().trim();

        // The only phone checks are a leading "+" and at least 10 characters: "+521234567" (10
        // chars) passes, while "521234567890" fails for the missing plus.
        if (!phone.startsWith("+") || phone.length() < 10) {
            loginStatus.setText("Número con código de país requerido.");
            return;
        }
        if (server.isEmpty()) {
            loginStatus.setText("Ingresa la URL del servidor.");
            return;
        }

        // The URL is stored before the request because verifyOtp reads the server from
        // preferences, not from the text field. apply() updates the in-memory copy at once, so
        // that read sees it.
        saveServerUrl(server);
        // verifyOtp sends this stored number, not the current text of phoneInput, so editing the
        // field afterwards has no effect.
        pendingPhone = phone;
        // Disabled to block duplicate sends while the request is in flight; every outcome below
        // re-enables it on the UI thread.
        sendOtpButton.setEnabled(false);
        loginStatus.setText("Enviando OTP...");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("phone", phone);
                String resp   = postJson(server + "/api/auth/send-otp",
                                         body.toString(), null);
                // postJson returns the error body for non-2xx responses, so server errors arrive
                // here as JSON. An empty or non-JSON body throws and falls to the catch.
                JSONObject json = new JSONObject(resp);
                String devCode  = json.optString("dev_code", "");
                runOnUiThread(() -> {
                    sendOtpButton.setEnabled(true);
                    if (json.optBoolean("success", false)) {
                        showOtpSection(phone, devCode);
                    } else {
                        loginStatus.setText("Error: " + json.optString("error", "No se pudo enviar"));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    sendOtpButton.setEnabled(true);
                    loginStatus.setText("Error: " + e.getMessage());
                });
            }
        }).start();
    }

    private void verifyOtp() {
        String code   = otpInput.getText().toString().trim();
        // Depends on a URL saved by sendOtp or registerAccount earlier; if none was ever saved the
        // empty default builds a malformed URL, and the catch reports the error.
        String server = getSharedPreferences("config", MODE_PRIVATE).getString("server_url", "");

        // Only the length is checked here; whether the six characters are digits is left to the
        // server.
        if (code.length() != 6) {
            otpStatus.setText("Ingresa los 6 dígitos.");
            return;
        }

        verifyOtpButton.setEnabled(false);
        otpStatus.setText("Verificando...");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                    .put("phone", pendingPhone)
                    .put("code",  code);
                String resp    = postJson(server + "/api/auth/verify-otp",
                                          body.toString(), null);
                JSONObject json = new JSONObject(resp);

                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", "Código incorrecto");
                    runOnUiThread(() -> {
                        verifyOtpButton.setEnabled(true);
                        otpStatus.setText("Error: " + err);
                    });
                    return;
                }

                // The tokens sit two levels down under data.tokens; a missing key throws
                // JSONException, which the catch reports in otpStatus.
                JSONObject tokens  = json.getJSONObject("data").getJSONObject("tokens");
                // Still on the worker thread, which handleLoginSuccess needs for its network call;
                // on success the button stays disabled because the screen changes.
                handleLoginSuccess(tokens.getString("access_token"),
                                   tokens.getString("refresh_token"), server);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    verifyOtpButton.setEnabled(true);
                    otpStatus.setText("Error: " + e.getMessage());
                });
            }
        }).start();
    }

    // ── Password login flow ───────────────────────────────────────────────────

    private void loginWithPassword() {
        String phone    = phoneInput.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are counted and sent as
        // typed.
        String password = passwordInput.getText().toString();
        String server   = serverUrlInput.getText().toString().trim();

        if (!phone.startsWith("+") || phone.length() < 10) {
            loginStatus.setText("Número con código de país requerido.");
            return;
        }
        // Eight characters minimum, matching the rule applied in registerAccount.
        if (password.length() < 8) {
            loginStatus.setText("Contraseña de al menos 8 caracteres.");
            return;
        }

        saveServerUrl(server);
        passwordLoginButton.setEnabled(false);
        loginStatus.setText("Verificando contraseña...");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                    .put("phone", phone)
                    .put("password", password);
                String resp    = postJson(server + "/api/auth/login", body.toString(), null);
                JSONObject json = new JSONObject(resp);

                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", "Contraseña incorrecta");
                    runOnUiThread(() -> {
                        passwordLoginButton.setEnabled(true);
                        loginStatus.setText("Error: " + err);
                    });
                    return;
                }

                // Same data.tokens shape as the code verification response, and handled the same
                // way.
                JSONObject tokens = json.getJSONObject("data").getJSONObject("tokens");
                handleLoginSuccess(tokens.getString("access_token"),
                                   tokens.getString("refresh_token"), server);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    passwordLoginButton.setEnabled(true);
                    loginStatus.setText("Error: " + e.getMessage());
                });
            }
        }).start();
    }

    // ── User account registration ─────────────────────────────────────────────

    private void registerAccount() {
        // Checks run in order and stop at the first failure, so only one message shows at a time:
        // phone, first name, last name, password length, then the match with the confirmation.
        String phone    = regPhoneInput.getText().toString().trim();
        String first    = regFirstNameInput.getText().toString().trim();
        String last     = regLastNameInput.getText().toString().trim();
        String password = regPasswordInput.getText().toString();
        String confirm  = regConfirmPasswordInput.getText().toString();
        String server   = serverUrlInput.getText().toString().trim();

        if (!phone.startsWith("+") || phone.length() < 10) {
            accountRegStatus.setText("Número con código de país requerido.");
            return;
        }
        if (first.isEmpty()) {
            accountRegStatus.setText("El nombre es obligatorio.");
            return;
        }
        if (last.isEmpty()) {
            accountRegStatus.setText("El apellido es obligatorio.");
            return;
        }
        if (password.length() < 8) {
            accountRegStatus.setText("Contraseña de al menos 8 caracteres.");
            return;
        }
        if (!password.equals(confirm)) {
            accountRegStatus.setText("Las contraseñas no coinciden.");
            return;
        }

        saveServerUrl(server);
        doRegisterButton.setEnabled(false);
        accountRegStatus.setText("Creando cuenta...");

        new Thread(() -> {
            try {
                JSONObject regBody = new JSONObject()
                    .put("phone", phone)
                    .put("first_name", first)
                    .put("last_name", last)
                    .put("password", password);
                String regResp  = postJson(server + "/api/auth/register",
                                           regBody.toString(), null);
                JSONObject regJson = new JSONObject(regResp);

                // A failed register call stops here; none of the login or code fallbacks below are
                // tried.
                if (!regJson.optBoolean("success", false)) {
                    String err = regJson.optString("error", "Error al crear la cuenta");
                    runOnUiThread(() -> {
                        doRegisterButton.setEnabled(true);
                        accountRegStatus.setText("Error: " + err);
                    });
                    return;
                }

                // Use tokens directly if the register response includes them
                JSONObject regData = regJson.optJSONObject("data");
                // First of three paths: tokens in the register response skip the separate login
                // entirely.
                if (regData != null && regData.has("tokens")) {
                    JSONObject tokens = regData.getJSONObject("tokens");
                    handleLoginSuccess(tokens.getString("access_token"),
                                       tokens.getString("refresh_token"), server);
                    return;
                }

                // No tokens in response — auto-login then check for OTP fallback
                JSONObject loginBody = new JSONObject()
                    .put("phone", phone)
                    .put("password", password);
                // Second path: log in with the same phone and password just registered.
                String loginResp  = postJson(server + "/api/auth/login",
                                             loginBody.toString(), null);
                JSONObject loginJson = new JSONObject(loginResp);

                if (loginJson.optBoolean("success", false)) {
                    JSONObject tokens = loginJson.getJSONObject("data").getJSONObject("tokens");
                    handleLoginSuccess(tokens.getString("access_token"),
                                       tokens.getString("refresh_token"), server);
                } else {
                    // Password login failed — fall back to OTP
                    pendingPhone = phone;
                    JSONObject otpBody = new JSONObject().put("phone", phone);
                    String otpResp    = postJson(server + "/api/auth/send-otp",
                                                 otpBody.toString(), null);
                    JSONObject otpJson = new JSONObject(otpResp);
                    String devCode    = otpJson.optString("dev_code", "");
                    runOnUiThread(() -> {
                        // Re-enabled before the outcome is shown, so the registration form is
                        // usable again if the send failed.
                        doRegisterButton.setEnabled(true);
                        if (otpJson.optBoolean("success", false)) {
                            showOtpSection(phone, devCode);
                        } else {
                            accountRegStatus.setText("Error: " + otpJson.optString("error", "No se pudo enviar"));
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    doRegisterButton.setEnabled(true);
                    accountRegStatus.setText("Error: " + e.getMessage());
                });
            }
        }).start();
    }

    // ── Post-login navigation ─────────────────────────────────────────────────

    private void handleLoginSuccess(String accessToken, String refreshToken,
                                    String serverUrl) throws Exception {
        // Check vendor profile
        String vendorResp  = getJson(serverUrl + "/api/v1/vendor/profile", accessToken);
        JSONObject vendorJson = new JSONObject(vendorResp);

        String vendorId   = "";
        String vendorName = "";
        double lat = 0, lng = 0;
        // A response without success=true is not an error here; it leaves vendorId empty, which
        // routes to the profile form below. A success without data.id throws instead.
        if (vendorJson.optBoolean("success", false)) {
            JSONObject d = vendorJson.getJSONObject("data");
            vendorId   = d.getString("id");
            vendorName = d.optString("business_name", "Mi negocio");
            lat        = d.optDouble("lat", 0);
            lng        = d.optDouble("lng", 0);
        }

        // Final copy for capture by the UI-thread lambda below.
        String fVendorId = vendorId;
        // Tokens and vendor data are written even when no profile exists; onCreate's auto-login
        // still needs a non-empty vendor_id to skip this screen.
        getSharedPreferences("config", MODE_PRIVATE).edit()
            .putString("access_token",  accessToken)
            .putString("refresh_token", refreshToken)
            .putString("vendor_id",     fVendorId)
            .putString("vendor_name",   vendorName)
            .putFloat("vendor_lat",     (float) lat)
            .putFloat("vendor_lng",     (float) lng)
            .apply();
        // Kept in encrypted storage too, for the next fingerprint login.
        if (fingerprintAvailable) saveSecureTokens(accessToken, refreshToken);

        runOnUiThread(() -> {
            if (fVendorId.isEmpty()) {
                // Stored for createVendorProfile, which sends it as the bearer token for the
                // claim.
                pendingToken = accessToken;
                showVendorProfileSection();
            } else {
                VendorActivity.start(this);
            }
        });
    }

    // ── GPS ───────────────────────────────────────────────────────────────────

    private void fetchGpsLocation() {
        // Only fine location is checked; holding just coarse permission still stops here.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            registerStatus.setText("Permiso de ubicación denegado.");
            return;
        }
        locationText.setText("Obteniendo ubicación...");
        getLocationButton.setEnabled(false);

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Shared by both providers. It writes the coordinates, sets hasLocation on the delivering
        // thread, then updates the label and button on the UI thread.
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(@NonNull Location loc) {
                pendingLat = loc.getLatitude();
                pendingLng = loc.getLongitude();
                hasLocation = true;
                runOnUiThread(() -> {
                    locationText.setText(String.format("📍 %.6f, %.6f (±%.0fm)",
                        pendingLat, pendingLng, loc.getAccuracy()));
                    getLocationButton.setEnabled(true);
                });
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {
                runOnUiThread(() -> {
                    locationText.setText("GPS desactivado.");
                    getLocationButton.setEnabled(true);
                });
            }
        };
        try {
            // A null looper delivers callbacks on the calling thread's looper, here the main
            // thread. A GPS fix always goes through the listener and so overwrites any earlier
            // network fix.
            lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
            // Network fix is used only if GPS has not delivered one yet
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override public void onLocationChanged(@NonNull Location loc) {
                    // Forwards a network fix only when no fix has arrived yet; after that the
                    // network result is dropped.
                    if (!hasLocation) listener.onLocationChanged(loc);
                }
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            }, null);
        } catch (Exception e) {
            // Catches, for example, a provider missing on the device or a revoked permission, and
            // re-enables the button so the user can retry.
            locationText.setText("Error GPS: " + e.getMessage());
            getLocationButton.setEnabled(true);
        }
    }

    // ── Create vendor profile ─────────────────────────────────────────────────

    private void createVendorProfile() {
        String name        = businessNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            registerStatus.setText("El nombre del negocio es obligatorio.");
            return;
        }
        // Blocks submission until a listener has delivered a fix since showVendorProfileSection
        // last reset the flag.
        if (!hasLocation) {
            registerStatus.setText("Obtén tu ubicación GPS primero.");
            return;
        }

        // The spinner position indexes CATEGORY_VALUES directly, relying on the two arrays staying
        // parallel.
        String category   = CATEGORY_VALUES[categorySpinner.getSelectedItemPosition()];
        String description = descriptionInput.getText().toString().trim();
        String server     = getSharedPreferences("config", MODE_PRIVATE).getString("server_url", "");

        createVendorButton.setEnabled(false);
        registerStatus.setText("Creando perfil...");

        new Thread(() -> {
            try {
                JSONObject location = new JSONObject()
                    .put("lat", pendingLat)
                    .put("lng", pendingLng);
                JSONObject body = new JSONObject()
                    .put("business_name", name)
                    .put("category", category)
                    .put("location", location);
                // Description is optional; an empty one is left out of the body rather than sent
                // as "".
                if (!description.isEmpty()) body.put("description", description);

                String response = postJson(server + "/api/v1/vendor/claim",
                                           body.toString(), pendingToken);
                JSONObject json = new JSONObject(response);

                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", "Error al crear el perfil");
                    runOnUiThread(() -> {
                        createVendorButton.setEnabled(true);
                        // The server error is shown as-is, without the "Error: " prefix used by
                        // the other paths.
                        registerStatus.setText(err);
                    });
                    return;
                }

                // Fetch the created profile to get vendor_id
                String profileResp  = getJson(server + "/api/v1/vendor/profile", pendingToken);
                JSONObject pJson    = new JSONObject(profileResp);
                String vendorId = "", vendorName = name;
                if (pJson.optBoolean("success", false)) {
                    JSONObject d = pJson.getJSONObject("data");
                    vendorId   = d.getString("id");
                    vendorName = d.optString("business_name", name);
                }

                // Only the vendor fields are written here; the tokens were already stored by
                // handleLoginSuccess before the profile form opened.
                getSharedPreferences("config", MODE_PRIVATE).edit()
                    .putString("vendor_id",   vendorId)
                    .putString("vendor_name", vendorName)
                    .putFloat("vendor_lat",   (float) pendingLat)
                    .putFloat("vendor_lng",   (float) pendingLng)
                    .apply();

                VendorActivity.start(this);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    createVendorButton.setEnabled(true);
                    registerStatus.setText("Error: " + e.getMessage());
                });
            }
        }).start();
    }

    // ── Network helpers ───────────────────────────────────────────────────────

    private String postJson(String urlStr, String bodyJson, @Nullable String token)
            throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/json");
        // A null token sends no Authorization header, which the unauthenticated auth endpoints
        // use.
        if (token != null)
            conn.setRequestProperty("Authorization", "Bearer " + token);

        try (OutputStream out = conn.getOutputStream()) {
            out.write(bodyJson.getBytes("UTF-8"));
        }

        int code = conn.getResponseCode();
        // A 2xx status reads the normal stream and any other status the error stream;
        // getErrorStream may return null, and readAll turns that into "".
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream()
                                                           : conn.getErrorStream();
        String body = readAll(stream);
        conn.disconnect();
        return body;
    }

    /**
     * GET counterpart of postJson with the same timeouts and stream choice; it is used only for
     * the vendor profile lookup.
     */
    private String getJson(String urlStr, @Nullable String token) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        if (token != null)
            conn.setRequestProperty("Authorization", "Bearer " + token);

        int code = conn.getResponseCode();
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream()
                                                           : conn.getErrorStream();
        String body = readAll(stream);
        conn.disconnect();
        return body;
    }

    /**
     * Copies the stream in 4096-byte chunks and decodes the whole result as UTF-8; a null stream
     * yields "", which makes the callers' JSON parsing throw.
     */
    private String readAll(@Nullable InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }

    // ── Misc helpers ─────────────────────────────────────────────────────────

    private boolean isTokenExpired(String token) {
        try {
            // Reads the second dot-separated JWT segment, decodes it as unpadded URL-safe Base64
            // and compares its "exp" claim (seconds) with the current time.
            String[] parts   = token.split("\\.");
            if (parts.length < 2) return true;
            String payload   = new String(Base64.decode(
                parts[1], Base64.URL_SAFE | Base64.NO_PADDING));
            long   expSeconds = new JSONObject(payload).getLong("exp");
            // Expiry is inclusive: with exp = 1000 and the clock at 1000 s, the token counts as
            // expired.
            return System.currentTimeMillis() / 1000L >= expSeconds;
        } catch (Exception e) { return true; }
    }

    /**
     * Asynchronous write. Later reads in the same process see the new value immediately, which is
     * what verifyOtp and createVendorProfile rely on.
     */
    private void saveServerUrl(String url) {
        getSharedPreferences("config", MODE_PRIVATE).edit()
            .putString("server_url", url).apply();
    }

    private void requestPermissionsIfNeeded() {
        String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // Only permissions not yet granted are requested; when all are held, no dialog is shown.
        List<String> missing = new ArrayList<>();
        for (String p : perms)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), REQ_PERMS);
    }
}
