/*
 * Shows vendors on an OpenStreetMap view built in code. onCreateView configures osmdroid, places
 * the map beneath the container's other views, adds a location overlay when fine-location
 * permission is granted, and schedules fetchVendors for the first layout and every zoom.
 * fetchVendors queries the server for the visible bounding box on a worker thread and hands the
 * vendor array to updateMarkers on the UI thread, which replaces the markers. The shared
 * fetchCount ensures only the newest response is drawn. centerOnMyLocation asks for one GPS and
 * one network fix and refetches after recentering.
 */
package com.weltalix.uploader;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map fragment — displays vendor locations using OpenStreetMap (osmdroid).
 *
 * • Fetches GET /api/v1/map with the visible bounding box.
 * • Re-fetches whenever the map zooms.
 */
public class MapFragment extends BaseFragment {

    // Default center: Mexico
    private static final double DEFAULT_LAT = 23.6000;
    private static final double DEFAULT_LNG = -102.5000;

    private MapView mapView;
    private TextView vendorCountText;
    private Button myLocationBtn;
    private MyLocationNewOverlay locationOverlay;
    /**
     * Token source for fetchVendors: each call takes the next value, and a result is applied only
     * while its value still equals this field, which is read and written on the UI thread.
     */
    private int fetchCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set the user agent and tile cache before the MapView is created
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());
        Configuration.getInstance().setOsmdroidTileCache(
                new File(requireContext().getCacheDir(), "osmdroid"));

        View v = inflater.inflate(R.layout.fragment_map, container, false);
        FrameLayout mapContainer = v.findViewById(R.id.mapContainer);
        vendorCountText = v.findViewById(R.id.mapVendorCount);
        myLocationBtn   = v.findViewById(R.id.mapMyLocationButton);

        // Build the MapView programmatically
        mapView = new MapView(requireContext());
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(5.5);
        mapView.getController().setCenter(new GeoPoint(DEFAULT_LAT, DEFAULT_LNG));
        // Inserted at index 0 so the FrameLayout draws the map first and any views already in the
        // container stay on top of it.
        mapContainer.addView(mapView, 0,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // GPS overlay
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Without permission no overlay is created and locationOverlay stays null; the location
        // button checks the permission again and shows a toast instead.
        if (hasLocationPermission) {
            locationOverlay = new MyLocationNewOverlay(
                    new GpsMyLocationProvider(requireContext()), mapView);
            locationOverlay.enableMyLocation();
            mapView.getOverlays().add(locationOverlay);
        }

        myLocationBtn.setOnClickListener(x -> centerOnMyLocation());

        // Reload vendors on zoom
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent e)   { return false; }
            @Override
            public boolean onZoom(ZoomEvent e)        { fetchVendors(); return false; }
        });

        // Initial vendor load
        mapView.addOnFirstLayoutListener((view, l, t, r, b) -> fetchVendors());
        return v;
    }

    // ── Data ──────────────────────────────────────────────────────────────────

    private void fetchVendors() {
        if (mapView == null || !isAdded()) return;
        // Read on the calling thread and captured, so the worker thread does not touch the
        // MapView.
        BoundingBox bb = mapView.getBoundingBox();
        final int call = ++fetchCount;
        // Each call starts its own request; only the newest call's result is applied, so an older
        // one that finishes later does not replace it. Errors are dropped and the current markers
        // stay.
        new Thread(() -> {
            try {
                // Locale.US keeps a dot as the decimal mark whatever the device language, and four
                // decimals turn a south edge of 19.432608 into 19.4326; at most 200 vendors are
                // requested.
                String url = getServerUrl() + "/api/v1/map?"
                        + "sw_lat=" + String.format(Locale.US, "%.4f", bb.getLatSouth())
                        + "&sw_lng=" + String.format(Locale.US, "%.4f", bb.getLonWest())
                        + "&ne_lat="  + String.format(Locale.US, "%.4f", bb.getLatNorth())
                        + "&ne_lng="  + String.format(Locale.US, "%.4f", bb.getLonEast())
                        + "&limit=200";
                String resp = httpGet(url, "");
                JSONObject j = new JSONObject(resp);
                if (!isAdded()) return;
                if (j.optBoolean("success", false)) {
                    JSONArray vendors = j.getJSONObject("data").optJSONArray("vendors");
                    // A success response without a vendors array is treated as empty, which clears
                    // every marker and shows 0 vendedores en vista.
                    if (vendors == null) vendors = new JSONArray();
                    final JSONArray finalVendors = vendors;
                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded() || call != fetchCount) return;
                        updateMarkers(finalVendors);
                        // The count is the array length, so entries that updateMarkers skips for
                        // missing coordinates are still counted.
                        vendorCountText.setText(finalVendors.length() + " vendedores en vista");
                        vendorCountText.setVisibility(View.VISIBLE);
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    private void updateMarkers(JSONArray vendors) {
        // Remove old vendor markers (keep GPS overlay)
        mapView.getOverlays().removeIf(o -> o instanceof Marker);

        for (int i = 0; i < vendors.length(); i++) {
            try {
                JSONObject vendor = vendors.getJSONObject(i);
                double lat = vendor.optDouble("lat", 0);
                double lng = vendor.optDouble("lng", 0);
                // optDouble gives 0 for a missing coordinate, so a vendor is skipped only when
                // both are 0; a point with just one zero coordinate is still drawn.
                if (lat == 0 && lng == 0) continue;

                String name      = vendor.optString("business_name", "Vendedor");
                String city      = vendor.optString("city", "");
                String state     = vendor.optString("state", "");
                double rating    = vendor.optDouble("rating", 0);
                int    prodCount = vendor.optInt("product_count", 0);
                boolean verified = vendor.optBoolean("is_verified", false);

                Marker marker = new Marker(mapView);
                marker.setPosition(new GeoPoint(lat, lng));
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setTitle(name + (verified ? " ✓" : ""));
                // Example: city Puebla, state Puebla, rating 4.5, 12 products at 19.04, -98.2
                // gives three lines: Puebla, Puebla, then ★ 4.5  ·  12 productos, then 19.04000,
                // -98.20000; with no city the state is dropped too and the snippet starts at the
                // rating.
                marker.setSnippet((city.isEmpty() ? "" : city + (state.isEmpty() ? "" : ", " + state) + "\n")
                        + "★ " + String.format("%.1f", rating)
                        + "  ·  " + prodCount + " productos\n"
                        + String.format("%.5f, %.5f", lat, lng));
                // A fresh drawable is fetched and tinted for each marker; if the system icon is
                // not found, null is passed.
                marker.setIcon(markerIcon());
                mapView.getOverlays().add(marker);
            } catch (Exception ignored) {}
        }
        // Forces a redraw so the removed and added markers appear without waiting for the next map
        // movement.
        mapView.invalidate();
    }

    private Drawable markerIcon() {
        Drawable d = ContextCompat.getDrawable(requireContext(),
                android.R.drawable.ic_menu_mylocation);
        if (d != null) d.setTint(0xFF16A34A);
        return d;
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void centerOnMyLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "Activa el permiso de ubicación.", Toast.LENGTH_SHORT).show();
            return;
        }
        LocationManager lm = (LocationManager)
                requireContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Two independent one-shot requests; each fix that arrives applies its own center, so both
        // can fire and the view may move twice, ending at GPS zoom 14 or network zoom 13 depending
        // on which comes last. A null Looper delivers the callbacks on the calling thread's
        // looper.
        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            mapView.getController().setZoom(14.0);
                            mapView.getController().setCenter(
                                    new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                            // Refetches because the new center can show an area other than the one
                            // already loaded.
                            fetchVendors();
                        });
                    }
                    @Override public void onStatusChanged(String p, int s, Bundle b) {}
                    @Override public void onProviderEnabled(String p) {}
                    // Only the GPS listener reports a disabled provider; a disabled network
                    // provider produces no message.
                    @Override public void onProviderDisabled(String p) {
                        if (isAdded()) Toast.makeText(requireContext(), "GPS desactivado.", Toast.LENGTH_SHORT).show();
                    }
                }, null);
        lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            mapView.getController().setZoom(13.0);
                            mapView.getController().setCenter(
                                    new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                            fetchVendors();
                        });
                    }
                    @Override public void onStatusChanged(String p, int s, Bundle b) {}
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                }, null);
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override public void onResume() {
        super.onResume();
        // Forwarded so the map resumes and pauses with the fragment; the null check covers calls
        // made before onCreateView has built it.
        if (mapView != null) mapView.onResume();
    }
    @Override public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }
    @Override public void onDestroy() {
        super.onDestroy();
        // onDetach is the map's teardown call, made once when the fragment is destroyed.
        if (mapView != null) mapView.onDetach();
    }
}
