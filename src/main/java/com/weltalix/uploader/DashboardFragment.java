/*
 * Builds the vendor dashboard: onCreateView binds the summary views and four navigation buttons,
 * shows a name at once, then calls loadProfile. loadProfile fetches the vendor profile on a worker
 * thread, saves the returned name to preferences and fills the summary views through
 * runOnUiThread. A failed request shows its message in the status view, and categoryLabel turns a
 * category code into the label shown.
 */
package com.weltalix.uploader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Dashboard — Vendor overview screen.
 * Shows vendor profile summary and quick-navigation cards.
 */
public class DashboardFragment extends BaseFragment {

    /**
     * Bound once in onCreateView and afterwards written only from the UI-thread tasks that
     * loadProfile posts.
     */
    private TextView vendorNameText, categoryText, verificationText;
    private TextView salesText, ratingText, commissionText, statusText;
    private Button goProducts, goVideos, goMap, goProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        vendorNameText  = v.findViewById(R.id.dashVendorName);
        categoryText    = v.findViewById(R.id.dashCategory);
        verificationText= v.findViewById(R.id.dashVerification);
        salesText       = v.findViewById(R.id.dashSales);
        ratingText      = v.findViewById(R.id.dashRating);
        commissionText  = v.findViewById(R.id.dashCommission);
        statusText      = v.findViewById(R.id.dashStatus);
        goProducts      = v.findViewById(R.id.dashGoProducts);
        goVideos        = v.findViewById(R.id.dashGoVideos);
        goMap           = v.findViewById(R.id.dashGoMap);
        goProfile       = v.findViewById(R.id.dashGoProfile);

        goProducts.setOnClickListener(x -> navigate(R.id.nav_products));
        goVideos.setOnClickListener(x   -> navigate(R.id.nav_videos));
        goMap.setOnClickListener(x      -> navigate(R.id.nav_map));
        goProfile.setOnClickListener(x  -> navigate(R.id.nav_profile));

        // Show cached name immediately
        vendorNameText.setText(getVendorName().isEmpty() ? "Mi negocio" : getVendorName());

        // Fetch fresh profile in background
        loadProfile();
        return v;
    }

    /**
     * Does nothing when the host activity is not a VendorActivity, so the buttons only navigate
     * inside that host.
     */
    private void navigate(int navId) {
        if (getActivity() instanceof VendorActivity)
            ((VendorActivity) getActivity()).navigateTo(navId);
    }

    private void loadProfile() {
        // A plain thread that is not tied to the view's lifetime, which is why isAdded is checked
        // before the response is used and again inside the posted UI task, since the fragment may
        // be detached in between.
        new Thread(() -> {
            try {
                String resp = httpGet(getServerUrl() + "/api/v1/vendor/profile");
                JSONObject j = new JSONObject(resp);
                if (!isAdded()) return;
                // Missing fields fall back to defaults: an empty category shows 📦 Otro and a
                // missing commission_rate shows 10%.
                if (j.optBoolean("success", false)) {
                    JSONObject d = j.getJSONObject("data");
                    String name    = d.optString("business_name", "Mi negocio");
                    String cat     = d.optString("category", "");
                    boolean verified = d.optBoolean("is_verified", false);
                    double sales   = d.optDouble("total_sales", 0);
                    double rating  = d.optDouble("rating", 0);
                    double commission = d.optDouble("commission_rate", 10);

                    // Update prefs with fresh name
                    prefs().edit().putString("vendor_name", name).apply();

                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        vendorNameText.setText(name);
                        categoryText.setText(categoryLabel(cat));
                        verificationText.setText(verified ? "✓ Verificado" : "⏳ Pendiente de verificación");
                        // The cast truncates rather than rounds: total_sales 1234.9 shows 1234.
                        salesText.setText(String.valueOf((int) sales));
                        // Formatted in the device's default locale, so a rating of 4.67 shows 4.7,
                        // or 4,7 where a comma is the decimal mark.
                        ratingText.setText(String.format("%.1f", rating));
                        commissionText.setText(String.format("%.0f%%", commission));
                    });
                } else if (resp.contains("401") || resp.contains("TOKEN_INVALID")) {
                    // Reached only when success is false; the raw body text is searched, so a body
                    // containing 401 anywhere, or TOKEN_INVALID, counts as unauthorized, and any
                    // other failure leaves the screen unchanged.
                    requireActivity().runOnUiThread(this::handleUnauthorized);
                }
            } catch (Exception e) {
                // Network errors, a body that is not JSON, or a missing data object all end up
                // here and replace the status text with the exception message.
                if (isAdded()) requireActivity().runOnUiThread(() ->
                        statusText.setText("Error: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Any code not listed, including an empty string, maps to the default label.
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
