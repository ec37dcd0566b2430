/*
 * Covers VendorActivity's map and profile tabs: which vendors appear as markers for the visible
 * area, a new fetch after zooming, recentring on a GPS fix, the profile's server data and location
 * warning, sending a new location, switching the server URL, and logging out. map and markers read
 * the osmdroid MapView that the map tab places in mapContainer and list the titles of its Marker
 * overlays, while gps and fix from AppTestBase feed location updates.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import server.MarketServer;

/** Map, profile and my location, server URL and log out. */
public class MapProfileTest extends AppTestBase {

    private static MapView map(VendorActivity a) {
        // Relies on the MapView being the container's first child.
        return (MapView) ((ViewGroup) a.findViewById(R.id.mapContainer)).getChildAt(0);
    }

    private static String markers(VendorActivity a) {
        List<String> titles = new ArrayList<>();
        // Titles follow overlay order, so the expected strings also pin down the marker order.
        for (Overlay o : map(a).getOverlays()) if (o instanceof Marker) titles.add(((Marker) o).getTitle());
        return titles.toString();
    }

    @Test
    public void mapShowsVendorsInViewAndZoomFetchesAgain() throws Exception {
        // The first view holds the hub's vendor and the one at 22.77, -102.58 but not the one at
        // 32.51, -117.04; after zooming to 7 only one remains, which shows a zoom change fetches
        // again for the new bounds.
        account(server, "+5214920000000", "Gorditas Zacatecas", "prepared_foods", 22.7709, -102.5832);
        account(server, "+5216640000000", "Mariscos Tijuana", "fish_seafood", 32.5149, -117.0382);
        VendorActivity a = hub();
        click(a, R.id.nav_map);
        await(() -> text(a, R.id.mapVendorCount).equals("2 vendedores en vista"));
        assertEquals("[Gorditas Zacatecas, Jugos Lupita]", markers(a));
        map(a).getController().setZoom(7.0);
        await(() -> text(a, R.id.mapVendorCount).equals("1 vendedores en vista"));
        assertEquals("[Gorditas Zacatecas]", markers(a));
    }

    @Test
    public void myLocationRecentresMapOnGpsFix() throws Exception {
        account(server, "+5218110000000", "Tacos Monterrey", "prepared_foods", 25.6866, -100.3161);
        VendorActivity a = hub();
        // Location is granted before the map opens, and the fix comes only after the button press;
        // it sits on the other vendor's spot, so the recentred view at zoom 14 holds just that
        // vendor.
        ShadowLocationManager lm = gps(a);
        click(a, R.id.nav_map);
        await(() -> text(a, R.id.mapVendorCount).equals("2 vendedores en vista"));
        click(a, R.id.mapMyLocationButton);
        lm.simulateLocation(fix(25.6866, -100.3161));
        await(() -> text(a, R.id.mapVendorCount).equals("1 vendedores en vista"));
        assertEquals("[Tacos Monterrey]", markers(a));
        assertEquals(14.0, map(a).getZoomLevelDouble(), 0);
        assertEquals(25.6866, map(a).getMapCenter().getLatitude(), 1e-4);
        assertEquals(-100.3161, map(a).getMapCenter().getLongitude(), 1e-4);
    }

    /** Opens the profile tab, which shows the stored name and id, and waits for the server. */
    private VendorActivity profile() throws Exception {
        // Name and id are asserted with no wait because they come from the stored session; the
        // category needs the server's answer.
        VendorActivity a = hub();
        click(a, R.id.nav_profile);
        assertEquals("Jugos Lupita", text(a, R.id.profBusinessName));
        assertEquals("ID: " + vendorId, text(a, R.id.profVendorId));
        await(() -> !text(a, R.id.profCategory).isEmpty());
        return a;
    }

    @Test
    public void profileShowsServerDataAndWarnsOfGenericLocation() throws Exception {
        VendorActivity a = profile();
        assertEquals("🧃 Bebidas", text(a, R.id.profCategory));
        assertEquals("⏳ Pendiente de verificación", text(a, R.id.profBadge));
        // Coordinates show five decimals (19.4326 gives 19.43260), and the location given at claim
        // time carries the generic-location warning.
        assertEquals("19.43260, -99.13320\n⚠ Ubicación genérica. Actualiza tu posición real.",
            text(a, R.id.profLocationText));
    }

    @Test
    public void updateLocationStoresGpsFixAndPutsItToServer() throws Exception {
        VendorActivity a = profile();
        ShadowLocationManager lm = gps(a);
        click(a, R.id.profUpdateLocationButton);
        lm.simulateLocation(fix(17.0606, -96.7253));
        await(() -> text(a, R.id.profLocationStatus).equals("✅ Ubicación actualizada en el mapa."));
        // The text keeps five decimals and adds the fix's accuracy of 8 as ±8m; the point is
        // stored as floats, and the query box from 17 to 17.1 and -96.8 to -96.7 holds it and only
        // this vendor.
        assertEquals("17.06060, -96.72530 (±8m)", text(a, R.id.profLocationText));
        assertEquals(17.0606f, prefs().getFloat("vendor_lat", 0), 0);
        assertEquals(-96.7253f, prefs().getFloat("vendor_lng", 0), 0);
        JSONArray inView = call("GET", "/api/v1/map?sw_lat=17&sw_lng=-96.8&ne_lat=17.1&ne_lng=-96.7", null)
            .getJSONObject("data").getJSONArray("vendors");
        assertEquals(1, inView.length());
        assertEquals(vendorId, inView.getJSONObject(0).getString("id"));
    }

    @Test
    public void savedServerUrlIsWhatTheNextRequestUses() throws Exception {
        MarketServer other = new MarketServer(0);
        account(other, "+5212220000000", "Cemitas Puebla", "prepared_foods", 19.0414, -98.2063);
        VendorActivity a = profile();
        // The second server holds only its own vendor, so seeing just that marker shows that the
        // next map request used the saved URL.
        type(a, R.id.profServerUrl, other.url());
        click(a, R.id.profSaveServerUrl);
        assertEquals("URL guardada.", text(a, R.id.profLocationStatus));
        click(a, R.id.nav_map);
        await(() -> text(a, R.id.mapVendorCount).equals("1 vendedores en vista"));
        assertEquals("[Cemitas Puebla]", markers(a));
        other.stop();
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() throws Exception {
        VendorActivity a = profile();
        click(a, R.id.profLogoutButton);
        // All three session keys are gone, and leftForLogin checks that the login screen stays up
        // instead of passing straight on to the hub.
        assertFalse(prefs().contains("access_token"));
        assertFalse(prefs().contains("refresh_token"));
        assertFalse(prefs().contains("vendor_id"));
        leftForLogin(a);
    }
}
