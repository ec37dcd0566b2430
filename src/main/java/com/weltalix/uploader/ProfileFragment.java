/*
 * Shows and edits the signed-in vendor's profile. It first fills the views from values kept in the
 * preferences that prefs() returns, then refreshes the name, category, verification badge and
 * coordinates from the server on a background thread. A location update asks both the GPS and
 * network providers for one fix, caches the first one in preferences and PUTs it to the server.
 * Fingerprint enrollment is offered only when strong biometrics can authenticate, and copies the
 * current access and refresh tokens into encrypted preferences after a successful prompt. The
 * server URL field and logout both write to the same plain preferences.
 */
package com.weltalix.uploader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private TextView   profBusinessName, profCategory, profBadge, profVendorId;
    private TextView   profLocationText, profLocationStatus;
    private Button     profUpdateLocationButton;
    private LinearLayout profFingerprintCard;
    private Button     profActivateFingerprintButton;
    private TextView   profFingerprintStatus;
    private EditText   profServerUrl;
    private Button     profSaveServerUrl, profLogoutButton;

    /**
     * Set once in onCreateView from a BIOMETRIC_STRONG capability check, and only then is the
     * fingerprint card made visible.
     */
    private boolean fingerprintAvailable = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        profBusinessName              = v.findViewById(R.id.profBusinessName);
        profCategory                  = v.findViewById(R.id.profCategory);
        profBadge                     = v.findViewById(R.id.profBadge);
        profVendorId                  = v.findViewById(R.id.profVendorId);
        profLocationText              = v.findViewById(R.id.profLocationText);
        profLocationStatus            = v.findViewById(R.id.profLocationStatus);
        profUpdateLocationButton      = v.findViewById(R.id.profUpdateLocationButton);
        profFingerprintCard           = v.findViewById(R.id.profFingerprintCard);
        profActivateFingerprintButton = v.findViewById(R.id.profActivateFingerprintButton);
        profFingerprintStatus         = v.findViewById(R.id.profFingerprintStatus);
        profServerUrl                 = v.findViewById(R.id.profServerUrl);
        profSaveServerUrl             = v.findViewById(R.id.profSaveServerUrl);
        profLogoutButton              = v.findViewById(R.id.profLogoutButton);

        // Populate from stored vendor data
        profBusinessName.setText(getVendorName().isEmpty() ? "—" : getVendorName());
        profVendorId.setText("ID: " + getVendorId());
        profServerUrl.setText(getServerUrl());
        // Shows coordinates cached earlier until the loadProfile response replaces them.
        showStoredLocation();

        // Biometric availability
        fingerprintAvailable = BiometricManager.from(requireContext())
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;

        // When strong biometrics can't authenticate, the card keeps the visibility its layout
        // gives it and the button label is never set.
        if (fingerprintAvailable) {
            profFingerprintCard.setVisibility(View.VISIBLE);
            updateFingerprintButton();
        }

        // Listeners
        profUpdateLocationButton.setOnClickListener(x -> updateLocation());
        profActivateFingerprintButton.setOnClickListener(x -> activateFingerprint());
        profSaveServerUrl.setOnClickListener(x -> saveServerUrl());
        profLogoutButton.setOnClickListener(x -> logout());

        // Load live profile from server (name, category, verified)
        loadProfile();

        return v;
    }

    // ── Load profile from server ──────────────────────────────────────────────

    private void loadProfile() {
        // Network work runs on a plain thread and each view update is posted with runOnUiThread.
        // isAdded is checked first because the fragment may be detached when the reply arrives.
        // Any exception, including a non-JSON reply, is swallowed and leaves the stored values on
        // screen.
        new Thread(() -> {
            try {
                String resp = httpGet(getServerUrl() + "/api/v1/vendor/profile");
                JSONObject j = new JSONObject(resp);
                if (!isAdded()) return;
                if (!j.optBoolean("success", false)) {
                    // A failed reply whose raw text contains 401 goes to handleUnauthorized on the
                    // UI thread. Other failures return with no message.
                    if (resp.contains("401")) requireActivity().runOnUiThread(this::handleUnauthorized);
                    return;
                }
                // getJSONObject throws when data is absent, which ends in the empty catch.
                JSONObject d = j.getJSONObject("data");
                // A missing business_name shows a dash. A missing category becomes an empty
                // string, which categoryLabel maps to its default label.
                String name = d.optString("business_name", "—");
                String cat  = d.optString("category", "");
                boolean ver = d.optBoolean("is_verified", false);

                // Also update stored name and location
                // A lat or lng that the server omits keeps the stored value. Values are narrowed to
                // float, which keeps about 7 significant digits.
                double lat = d.optDouble("lat", prefs().getFloat("vendor_lat", 0));
                double lng = d.optDouble("lng", prefs().getFloat("vendor_lng", 0));
                prefs().edit()
                    .putString("vendor_name", name)
                    .putFloat("vendor_lat", (float) lat)
                    .putFloat("vendor_lng", (float) lng)
                    .apply();

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    profBusinessName.setText(name);
                    profCategory.setText(categoryLabel(cat));
                    profBadge.setText(ver ? "✓ Verificado" : "⏳ Pendiente de verificación");
                    if (lat != 0 || lng != 0) {
                        // Coordinates of exactly 0,0 count as unset, matching showStoredLocation.
                        // For example, lat 19.43261 and lng -99.13318 print as "19.43261,
                        // -99.13318", and because both lie within 0.001 of the checked point, the
                        // warning line is added.
                        profLocationText.setText(String.format("%.5f, %.5f", lat, lng));
                        // Warn if the coordinates are the generic Mexico City default
                        if (Math.abs(lat - 19.4326) < 0.001 && Math.abs(lng - (-99.1332)) < 0.001) {
                            profLocationText.append("\n⚠ Ubicación genérica. Actualiza tu posición real.");
                        }
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Reads only the cached coordinates. Both at 0 means none have been stored.
     */
    private void showStoredLocation() {
        float lat = prefs().getFloat("vendor_lat", 0);
        float lng = prefs().getFloat("vendor_lng", 0);
        if (lat == 0 && lng == 0) {
            profLocationText.setText("Sin ubicación registrada");
        } else {
            profLocationText.setText(String.format("%.5f, %.5f", lat, lng));
        }
    }

    // ── GPS / Location ────────────────────────────────────────────────────────

    private void updateLocation() {
        // Only fine location permission is checked. This method never requests it, so the user is
        // pointed to settings.
        if (ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            profLocationStatus.setText("Permiso de ubicación denegado. Actívalo en Ajustes.");
            return;
        }

        // The button is enabled again only after the server reply, a connection error, a disabled
        // provider or an exception from the requests.
        profUpdateLocationButton.setEnabled(false);
        profLocationStatus.setText("Obteniendo GPS…");

        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

        // One listener is registered with both providers. The used flag makes only the first fix
        // to arrive count.
        LocationListener oneShot = new LocationListener() {
            boolean used = false;
            @Override public void onLocationChanged(@NonNull Location loc) {
                if (used || !isAdded()) return;
                used = true;
                // Ends the other provider's pending request too.
                lm.removeUpdates(this);
                double lat = loc.getLatitude();
                double lng = loc.getLongitude();
                if (isAdded()) {
                    // Accuracy is in metres and shown with no decimals, so 12.6 shows as ±13m.
                    requireActivity().runOnUiThread(() ->
                        profLocationText.setText(String.format("%.5f, %.5f (±%.0fm)",
                            lat, lng, loc.getAccuracy())));
                }
                // The fix is cached before the server call, so showStoredLocation shows it next
                // time even if the PUT fails.
                prefs().edit().putFloat("vendor_lat", (float) lat)
                             .putFloat("vendor_lng", (float) lng).apply();
                sendLocationToServer(lat, lng);
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(@NonNull String p) {}
            // Fires for whichever provider is disabled, network included, and enables the button
            // again.
            @Override public void onProviderDisabled(@NonNull String p) {
                if (isAdded()) requireActivity().runOnUiThread(() -> {
                    profUpdateLocationButton.setEnabled(true);
                    profLocationStatus.setText("GPS desactivado.");
                });
            }
        };

        try {
            // A null Looper delivers callbacks on the calling thread's looper, here the main
            // thread.
            lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, oneShot, null);
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, oneShot, null);
        } catch (Exception e) {
            profUpdateLocationButton.setEnabled(true);
            profLocationStatus.setText("Error: " + e.getMessage());
        }
    }

    /**
     * PUTs {"location":{"lat":…,"lng":…}} to the same profile endpoint that loadProfile reads. The
     * status text is colored by the result and shows the server's error field when the call fails.
     */
    private void sendLocationToServer(double lat, double lng) {
        new Thread(() -> {
            try {
                JSONObject loc = new JSONObject();
                loc.put("lat", lat);
                loc.put("lng", lng);
                JSONObject body = new JSONObject();
                body.put("location", loc);

                String resp = httpPut(getServerUrl() + "/api/v1/vendor/profile", body.toString());
                JSONObject j = new JSONObject(resp);
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    profUpdateLocationButton.setEnabled(true);
                    if (j.optBoolean("success", false)) {
                        profLocationStatus.setTextColor(0xFF16A34A);
                        profLocationStatus.setText("✅ Ubicación actualizada en el mapa.");
                    } else {
                        profLocationStatus.setTextColor(0xFFCC0000);
                        profLocationStatus.setText("Error: " + j.optString("error", "No se pudo guardar"));
                    }
                });
            } catch (Exception e) {
                // Network failures and JSON parse failures both show the connection error.
                if (isAdded()) requireActivity().runOnUiThread(() -> {
                    profUpdateLocationButton.setEnabled(true);
                    profLocationStatus.setTextColor(0xFFCC0000);
                    profLocationStatus.setText("Error de conexión.");
                });
            }
        }).start();
    }

    // ── Fingerprint ───────────────────────────────────────────────────────────

    private void updateFingerprintButton() {
        // The label reflects whether encrypted storage holds an access token. A read failure
        // counts as no token.
        boolean hasToken = !loadSecureToken().isEmpty();
        profActivateFingerprintButton.setText(hasToken
            ? "👆 Huella activada — toca para reactivar"
            : "👆 Activar huella digital");
    }

    /**
     * Tokens are read from plain preferences before the prompt and captured by the callback, so
     * the saved values are the ones present when the button was tapped.
     */
    private void activateFingerprint() {
        String token   = prefs().getString("access_token", "");
        String refresh = prefs().getString("refresh_token", "");
        // Only the access token is required. An empty refresh token is saved as it is.
        if (token.isEmpty()) {
            profFingerprintStatus.setText("Inicia sesión primero.");
            return;
        }

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Activar huella digital")
            .setSubtitle("Confirma tu identidad para guardar tu acceso seguro")
            .setNegativeButtonText("Cancelar")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build();

        // The callback runs on the main executor, so it updates views directly.
        new BiometricPrompt(requireActivity(), ContextCompat.getMainExecutor(requireContext()),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) {
                    saveSecureTokens(token, refresh);
                    profFingerprintStatus.setText("✅ Huella activada correctamente.");
                    updateFingerprintButton();
                }
                // A single unrecognized attempt keeps the prompt open. Only a terminal error
                // reaches onAuthenticationError.
                @Override public void onAuthenticationFailed() {
                    profFingerprintStatus.setText("No reconocida. Intenta de nuevo.");
                }
                @Override public void onAuthenticationError(int code, @NonNull CharSequence msg) {
                    // Cancelling, by the user or with the negative button, is not shown as an
                    // error.
                    if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                        code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        profFingerprintStatus.setText("Error: " + msg);
                    }
                }
            }).authenticate(info);
    }

    /**
     * Any exception while opening or writing the encrypted store is discarded without feedback.
     */
    private void saveSecureTokens(String access, String refresh) {
        try {
            securePrefs().edit()
                .putString("access_token", access)
                .putString("refresh_token", refresh)
                .apply();
        } catch (Exception ignored) {}
    }

    private String loadSecureToken() {
        try { return securePrefs().getString("access_token", ""); }
        catch (Exception e) { return ""; }
    }

    /**
     * Builds the master key and opens the tng_secure file on every call. Keys are encrypted with
     * AES256_SIV and values with AES256_GCM. Callers must handle the checked exception.
     */
    private SharedPreferences securePrefs() throws Exception {
        MasterKey key = new MasterKey.Builder(requireContext())
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(requireContext(), "tng_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    // ── Server URL & Logout ───────────────────────────────────────────────────

    private void saveServerUrl() {
        // Whitespace is trimmed and an empty entry is ignored. The URL gets no other check.
        String url = profServerUrl.getText().toString().trim();
        if (url.isEmpty()) return;
        prefs().edit().putString("server_url", url).apply();
        // The confirmation appears in the location status view, and the fingerprint status is
        // cleared.
        profFingerprintStatus.setText("");
        profLocationStatus.setText("URL guardada.");
    }

    private void logout() {
        // Only the plain preferences are cleared, which drops the tokens, vendor data and saved
        // server URL. The encrypted tng_secure store is not touched here.
        prefs().edit().clear().apply();
        Intent i = new Intent(requireActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, so back cannot return to
        // this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Maps server category codes to display labels. Any unknown or empty code falls to the
     * default.
     */
    private static String categoryLabel(String cat) {
        switch (cat) {
            case "fruits_vegetables": return "🥦 Frutas y Verduras";
            case "meat_poultry":      return "🥩 Carnes y Aves";
            case "fish_seafood":      return "🐟 Pescados y Mariscos";
            case "dairy_eggs":        return "🥛 Lácteos y Huevos";
            case "grains_legumes":    return "🌾 Granos y Legumbres";
            case "spices_herbs":      return "🌿 Especias y Hierbas";
            case "prepared_foods":    return "🍲 Comida Preparada";
            case "beverages":         return "🧃 Bebidas";
            case "handicrafts":       return "🪴 Artesanías";
            case "clothing":          return "👕 Ropa";
            case "household":         return "🏠 Hogar";
            default:                  return "📦 Otro";
        }
    }
}
