/*
 * Hosts the vendor's five tab screens in one container. Each time a bottom-navigation item is
 * chosen, it builds a fresh fragment and replaces the previous one, adding nothing to the back
 * stack. Tab selection drives everything: start launches the activity into a cleared task,
 * onCreate selects the dashboard on first creation, and navigateTo switches tabs through the same
 * listener.
 */
package com.weltalix.uploader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Main post-login hub for vendors.
 *
 * Hosts five tab fragments via BottomNavigationView:
 *   Dashboard, Products, Videos, Map and Profile.
 */
public class VendorActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;
    /**
     * Id of the tab whose fragment is showing. It is -1 before the first selection, so the initial
     * dashboard select is never skipped.
     */
    private int currentNavId = -1;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, VendorActivity.class);
        // Clearing the task removes any earlier activities, so back leaves the app from here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor);

        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == currentNavId) return false;   // already on this tab
            currentNavId = id;

            if (id == R.id.nav_dashboard) {
                showFragment(new DashboardFragment());
            } else if (id == R.id.nav_products) {
                showFragment(new ProductsFragment());
            } else if (id == R.id.nav_videos) {
                showFragment(new VideosFragment());
            } else if (id == R.id.nav_map) {
                showFragment(new MapFragment());
            } else if (id == R.id.nav_profile) {
                showFragment(new ProfileFragment());
            }
            return true;
        });

        // Start with Dashboard
        if (savedInstanceState == null) {
            // Selecting the item fires the listener above, which builds the dashboard. After
            // recreation the fragment manager restores the shown fragment, so no selection is
            // forced.
            bottomNav.setSelectedItemId(R.id.nav_dashboard);
        }
    }

    /** Swap the content fragment without adding it to the back stack. */
    private void showFragment(@NonNull Fragment fragment) {
        FragmentTransaction ft =
            getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        // commit runs asynchronously and throws if it is called after the activity's state has
        // been saved.
        ft.commit();
    }

    /** Selects the given bottom-navigation tab. */
    public void navigateTo(int navId) {
        bottomNav.setSelectedItemId(navId);
    }
}
