/*
 * Checks VendorActivity's dashboard, product list and product form against the MarketServer
 * started for each test. Most tests open the hub with hub(); products meant for the list are
 * created through call() with the same account's token, so the screen can show them only after
 * fetching them from the server. The unknown-token test instead plants a session that the server
 * never issued.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Dashboard shortcuts, dashboard, product list and publishing a product. */
public class HubTest extends AppTestBase {

    @Test
    public void dashboardShortcutsSwitchTabs() throws Exception {
        VendorActivity a = hub();
        int[] buttons = {R.id.dashGoProducts, R.id.dashGoVideos, R.id.dashGoMap, R.id.dashGoProfile};
        Class<?>[] tabs = {ProductsFragment.class, VideosFragment.class, MapFragment.class,
                           ProfileFragment.class};
        // buttons and tabs are paired by index; the dashboard is reopened in every round before
        // its shortcut is pressed.
        for (int i = 0; i < buttons.length; i++) {
            click(a, R.id.nav_dashboard);
            click(a, buttons[i]);
            assertEquals(tabs[i], StartTest.shown(a).getClass());
        }
    }

    @Test
    public void dashboardShowsProfileSummaryFromServer() throws Exception {
        VendorActivity a = hub();
        // The category is filled in from the server's answer, so waiting for it gives the fetch
        // time to land before the other fields are read.
        await(() -> !text(a, R.id.dashCategory).isEmpty());
        assertEquals("Jugos Lupita", text(a, R.id.dashVendorName));
        assertEquals("🧃 Bebidas", text(a, R.id.dashCategory));
        assertEquals("⏳ Pendiente de verificación", text(a, R.id.dashVerification));
        assertEquals("0", text(a, R.id.dashSales));
        assertEquals("0.0", text(a, R.id.dashRating));
        assertEquals("10%", text(a, R.id.dashCommission));
    }

    @Test
    public void unknownTokenLeavesHubForLoginScreen() throws Exception {
        // The token is well formed and expires an hour from now, but the server never issued it,
        // so only the server's answer can turn it away.
        prefs().edit().putString("access_token", token(System.currentTimeMillis() / 1000 + 3600))
            .putString("vendor_id", "v1").commit();
        VendorActivity a = Robolectric.buildActivity(VendorActivity.class).setup().get();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Matches BaseFragment.handleUnauthorized: the access token is removed, then MainActivity
        // is started.
        assertFalse(prefs().contains("access_token"));
        leftForLogin(a);
    }

    @Test
    public void productsListPriceStockAndPriceWarning() throws Exception {
        VendorActivity a = hub();
        call("POST", "/api/v1/products", new JSONObject().put("name", "Mango").put("unit", "kg")
            .put("unit_price", 25.5).put("quantity_available", 10).put("category", "fruits_vegetables"));
        call("POST", "/api/v1/products", new JSONObject().put("name", "Nopal").put("unit", "manojo")
            .put("unit_price", 12).put("quantity_available", 3).put("category", "fruits_vegetables")
            .put("metadata", new JSONObject().put("needs_price_update", true)));
        click(a, R.id.nav_products);
        await(() -> a.findViewById(R.id.productsLoadingText).getVisibility() == View.GONE);
        // Prices get two decimals (25.5 gives $25.50 and 12 gives $12.00), the category's
        // underscore becomes a space, and only the flagged product gets the warning line; screen
        // puts each TextView's text on its own line.
        assertEquals("Nopal\n$12.00/manojo  ·  Stock: 3  ·  fruits vegetables\n"
            + "⚠ Precio pendiente — actualiza desde el panel web\n"
            + "Mango\n$25.50/kg  ·  Stock: 10  ·  fruits vegetables\n",
            screen(a.findViewById(R.id.productListContainer)));
    }

    @Test
    public void publishedProductReachesServerAndList() throws Exception {
        VendorActivity a = hub();
        click(a, R.id.nav_products);
        click(a, R.id.toggleNewProductForm);
        // Going by the expected list line, category index 7 is beverages and unit index 2 is
        // litro.
        type(a, R.id.prodName, "Agua de jamaica");
        ((Spinner) a.findViewById(R.id.prodCategory)).setSelection(7);
        ((Spinner) a.findViewById(R.id.prodUnit)).setSelection(2);
        type(a, R.id.prodPrice, "18.5");
        type(a, R.id.prodStock, "40");
        click(a, R.id.saveProductButton);
        // Waits for the list to finish reloading as well as for the status, because the asserted
        // list has to be the one fetched after the save.
        await(() -> a.findViewById(R.id.productsLoadingText).getVisibility() == View.GONE
            && text(a, R.id.prodFormStatus).equals("✅ Producto publicado."));
        // The list is the server's answer.
        assertEquals("Agua de jamaica\n$18.50/litro  ·  Stock: 40  ·  beverages\n",
            screen(a.findViewById(R.id.productListContainer)));
    }

    @Test
    public void emptyNameIsRefusedBeforeAnyRequest() throws Exception {
        VendorActivity a = hub();
        click(a, R.id.nav_products);
        click(a, R.id.toggleNewProductForm);
        type(a, R.id.prodPrice, "18.5");
        type(a, R.id.prodStock, "40");
        click(a, R.id.saveProductButton);
        // Read with no await, so the message is set during the click itself; the button staying
        // enabled and the server holding no products show that no request went out.
        assertEquals("El nombre es obligatorio.", text(a, R.id.prodFormStatus));
        assertTrue(a.findViewById(R.id.saveProductButton).isEnabled());
        assertEquals(0, call("GET", "/api/v1/products", null).getJSONArray("data").length());
    }
}
