/*
 * Shows the vendor's products as cards built from a server response and offers a collapsible form
 * that posts a new product. onCreateView binds the views, fills the category and unit spinners,
 * wires the toggle and save buttons, then starts loadProducts. Loading and saving each run their
 * request on a new background thread and post results back to the UI thread, checking isAdded
 * before touching views. A successful save clears the form and calls loadProducts again, so the
 * list is rebuilt with the new item.
 */
package com.weltalix.uploader;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab: Productos — gestión de productos del vendedor.
 *
 * Muestra un aviso si metadata.needs_price_update está activo.
 * Permite: ver lista, publicar nuevo producto directamente desde la app.
 */
public class ProductsFragment extends BaseFragment {

    /**
     * Parallel to CAT_VALUES: the label at index i is sent as the value at index i (position 8,
     * "Artesanías", becomes "handicrafts"), so both arrays must keep the same length and order.
     */
    private static final String[] CAT_LABELS = {
        "Frutas y Verduras","Carnes y Aves","Pescados y Mariscos",
        "Lácteos y Huevos","Granos y Legumbres","Especias y Hierbas",
        "Comida Preparada","Bebidas","Artesanías","Ropa","Hogar","Otro"
    };
    private static final String[] CAT_VALUES = {
        "fruits_vegetables","meat_poultry","fish_seafood",
        "dairy_eggs","grains_legumes","spices_herbs",
        "prepared_foods","beverages","handicrafts","clothing","household","other"
    };
    /**
     * Used both as spinner text and as the submitted unit value, so the chosen label such as
     * "pieza" is sent as-is.
     */
    private static final String[] UNIT_LABELS = {"kg","pieza","litro","manojo","docena","caja","gramo","paquete"};

    private ScrollView    newProductForm;
    private EditText      prodName;
    private Spinner       prodCategory, prodUnit;
    private EditText      prodPrice, prodStock, prodDescription;
    private CheckBox      prodOrganic, prodLocal;
    private Button        toggleFormBtn, saveBtn;
    private TextView      formStatus;

    private LinearLayout  productListContainer;
    private TextView      loadingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_products, container, false);

        newProductForm         = v.findViewById(R.id.newProductForm);
        prodName               = v.findViewById(R.id.prodName);
        prodCategory           = v.findViewById(R.id.prodCategory);
        prodUnit               = v.findViewById(R.id.prodUnit);
        prodPrice              = v.findViewById(R.id.prodPrice);
        prodStock              = v.findViewById(R.id.prodStock);
        prodDescription        = v.findViewById(R.id.prodDescription);
        prodOrganic            = v.findViewById(R.id.prodOrganic);
        prodLocal              = v.findViewById(R.id.prodLocal);
        toggleFormBtn          = v.findViewById(R.id.toggleNewProductForm);
        saveBtn                = v.findViewById(R.id.saveProductButton);
        formStatus             = v.findViewById(R.id.prodFormStatus);
        productListContainer   = v.findViewById(R.id.productListContainer);
        loadingText            = v.findViewById(R.id.productsLoadingText);

        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(requireContext(),
            android.R.layout.simple_spinner_item, CAT_LABELS);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prodCategory.setAdapter(catAdapter);

        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(requireContext(),
            android.R.layout.simple_spinner_item, UNIT_LABELS);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prodUnit.setAdapter(unitAdapter);

        // Reads the current visibility to decide the new one: a visible form is hidden and the
        // button goes back to "+ Nuevo", otherwise the form opens and the button offers to cancel.
        toggleFormBtn.setOnClickListener(x -> {
            boolean visible = newProductForm.getVisibility() == View.VISIBLE;
            newProductForm.setVisibility(visible ? View.GONE : View.VISIBLE);
            toggleFormBtn.setText(visible ? "+ Nuevo" : "✕ Cancelar");
        });

        saveBtn.setOnClickListener(x -> createProduct());

        // Runs each time the view is created, so a recreated view fetches the list again.
        loadProducts();
        return v;
    }

    // ── Cargar productos del vendedor ─────────────────────────────────────────

    private void loadProducts() {
        loadingText.setText("Cargando productos...");
        loadingText.setVisibility(View.VISIBLE);

        // The request and JSON parsing run off the main thread; only the runOnUiThread blocks
        // touch views.
        new Thread(() -> {
            try {
                String vendorId = getVendorId();
                // Asks for up to 100 products filtered by the vendor id, which is concatenated
                // into the query unchanged.
                String resp = httpGet(
                    getServerUrl() + "/api/v1/products?limit=100&vendor_id=" + vendorId);
                JSONObject j = new JSONObject(resp);
                // Stops if the fragment was detached while waiting, since requireActivity would
                // throw once it has no activity.
                if (!isAdded()) return;

                // A response without success=true leaves the old list in place and only replaces
                // the loading text.
                if (!j.optBoolean("success", false)) {
                    requireActivity().runOnUiThread(() ->
                        loadingText.setText("Error al cargar productos."));
                    return;
                }
                // getJSONArray throws when "data" is missing or not an array; the outer catch then
                // shows the exception message.
                JSONArray products = j.getJSONArray("data");

                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can detach between posting this block and
                    // its running.
                    if (!isAdded()) return;
                    loadingText.setVisibility(View.GONE);
                    // Clearing first makes a reload replace the cards instead of appending
                    // duplicates.
                    productListContainer.removeAllViews();

                    if (products.length() == 0) {
                        TextView empty = new TextView(requireContext());
                        empty.setText("Sin productos publicados. Crea tu primero.");
                        empty.setPadding(0, 40, 0, 0);
                        empty.setTextColor(0xFF888888);
                        productListContainer.addView(empty);
                        return;
                    }

                    for (int i = 0; i < products.length(); i++) {
                        // Each entry is built in its own try, so one malformed product is skipped
                        // and the rest still show.
                        try {
                            JSONObject p = products.getJSONObject(i);
                            productListContainer.addView(buildProductCard(p));
                        } catch (Exception ignored) {}
                    }
                });

            } catch (Exception e) {
                // Covers network and parse failures; the loading text stays visible and shows the
                // message.
                if (isAdded())
                    requireActivity().runOnUiThread(() ->
                        loadingText.setText("Error: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Missing fields fall back to defaults ("—" for the name, 0 for numbers, "active" for status),
     * so only a non-object entry makes this fail.
     */
    private View buildProductCard(JSONObject p) throws Exception {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);

        String name  = p.optString("name",  "—");
        double price = p.optDouble("unit_price", 0);
        double disc  = p.optDouble("discount_price", 0);
        String unit  = p.optString("unit", "");
        int stock    = p.optInt("quantity_available", 0);
        String cat   = p.optString("category", "");
        boolean organic = p.optBoolean("is_organic", false);
        String status   = p.optString("status", "active");

        // Metadata: detectar si necesita actualización de precio
        boolean needsPrice = false;
        // optJSONObject yields null when metadata is absent or not an object, which guards the
        // getJSONObject call.
        if (p.optJSONObject("metadata") != null) {
            needsPrice = p.getJSONObject("metadata").optBoolean("needs_price_update", false);
        }

        TextView nameView = new TextView(requireContext());
        nameView.setText((organic ? "🌿 " : "") + name);
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setTextSize(14);
        nameView.setTextColor(0xFF111111);
        card.addView(nameView);

        TextView priceView = new TextView(requireContext());
        // A positive discount replaces the base price: unit_price 30 with discount_price 25 shows
        // "$25.00/kg", while a missing or zero discount shows 30.00.
        double displayPrice = disc > 0 ? disc : price;
        priceView.setText("$" + String.format("%.2f", displayPrice) + "/" + unit
            + "  ·  Stock: " + stock + "  ·  " + cat.replace("_", " "));
        priceView.setTextSize(12);
        priceView.setTextColor(0xFF16A34A);
        card.addView(priceView);

        if (needsPrice) {
            TextView warn = new TextView(requireContext());
            warn.setText("⚠ Precio pendiente — actualiza desde el panel web");
            warn.setTextSize(11);
            warn.setTextColor(0xFFD97706);
            card.addView(warn);
        }

        // Because status defaults to "active", a product without a status gets no status line.
        if (!"active".equals(status)) {
            TextView st = new TextView(requireContext());
            st.setText("Estado: " + status);
            st.setTextSize(11);
            st.setTextColor(0xFF888888);
            card.addView(st);
        }

        return card;
    }

    // ── Crear producto ────────────────────────────────────────────────────────

    private void createProduct() {
        String name  = prodName.getText().toString().trim();
        String price = prodPrice.getText().toString().trim();
        String stock = prodStock.getText().toString().trim();
        String desc  = prodDescription.getText().toString().trim();

        // Fields are checked in order and only the first empty one is reported.
        if (name.isEmpty())  { formStatus.setText("El nombre es obligatorio.");  return; }
        if (price.isEmpty()) { formStatus.setText("El precio es obligatorio.");  return; }
        if (stock.isEmpty()) { formStatus.setText("El stock es obligatorio.");   return; }

        // Spinner positions index straight into the arrays that fed the adapters, so value and
        // label stay in step.
        String cat  = CAT_VALUES[prodCategory.getSelectedItemPosition()];
        String unit = UNIT_LABELS[prodUnit.getSelectedItemPosition()];

        // Disabled until the request finishes to stop repeated taps from posting the same product
        // twice.
        saveBtn.setEnabled(false);
        formStatus.setText("Publicando...");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name",               name);
                body.put("category",           cat);
                body.put("unit",               unit);
                // Non-numeric input such as "12,5" throws here, on the background thread; the
                // catch below reports it and re-enables the button.
                body.put("unit_price",         Double.parseDouble(price));
                body.put("quantity_available", Integer.parseInt(stock));
                // Currency, minimum order and listing type are fixed; the form offers no way to
                // change them.
                body.put("currency",           "MXN");
                body.put("minimum_order",      1);
                body.put("listing_type",       "regular");
                body.put("is_organic",         prodOrganic.isChecked());
                body.put("is_local",           prodLocal.isChecked());
                // Description is sent only when the user typed one.
                if (!desc.isEmpty()) body.put("description", desc);

                String resp = httpPost(getServerUrl() + "/api/v1/products", body.toString());
                JSONObject j = new JSONObject(resp);
                // Same detach check as in loadProducts, before requireActivity is used.
                if (!isAdded()) return;

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // Re-enabled on both success and server-reported failure so the user can retry
                    // or add another product.
                    saveBtn.setEnabled(true);
                    if (j.optBoolean("success", false)) {
                        formStatus.setTextColor(0xFF16A34A);
                        formStatus.setText("✅ Producto publicado.");
                        // Clear fields
                        prodName.setText(""); prodPrice.setText(""); prodStock.setText("");
                        // Resets text and checkboxes (local back to checked, organic unchecked)
                        // but leaves both spinners on their last choice.
                        prodDescription.setText(""); prodOrganic.setChecked(false); prodLocal.setChecked(true);
                        // Reloading fetches the list again so the new product appears as a card.
                        loadProducts(); // Refrescar lista
                    } else {
                        formStatus.setTextColor(0xFFCC0000);
                        // Uses the server's "error" text when present, otherwise a generic
                        // message.
                        formStatus.setText("Error: " + j.optString("error", "No se pudo publicar"));
                    }
                });
            } catch (Exception e) {
                // If the fragment detached, nothing is updated and the button state no longer
                // matters.
                if (isAdded())
                    requireActivity().runOnUiThread(() -> {
                        saveBtn.setEnabled(true);
                        formStatus.setTextColor(0xFFCC0000);
                        formStatus.setText("Error: " + e.getMessage());
                    });
            }
        }).start();
    }

    /**
     * Converts dp to pixels with the screen density, rounding to nearest: 12 at density 2.0 gives
     * 24, at 1.5 gives 18.
     */
    private int dp(int v) {
        float d = requireContext().getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
