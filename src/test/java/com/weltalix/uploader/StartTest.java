/*
 * Robolectric tests of the launch screen and the vendor hub. Each test builds an activity with
 * setup(), then checks which sections are visible, which permissions were requested, whether the
 * hub was started, and which fragment the bottom navigation puts in the container.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Start, and the hub's bottom navigation. */
public class StartTest extends AppTestBase {

    @Test
    public void withoutSessionShowsLoginWithSavedServerUrl() {
        // setup() runs create, start and resume, so the login form and the permission request
        // already exist when the assertions run.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginSection).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.otpSection).getVisibility());
        // The input must show server.url(); this is how the test tells that the saved URL was
        // loaded into the field.
        assertEquals(server.url(), text(a, R.id.serverUrlInput));
        // containsAll lets the activity ask for more permissions than these. Only camera and fine
        // location are required.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertFalse(startedHub(a));
    }

    @Test
    public void storedUnexpiredTokenAndVendorGoStraightToHub() {
        // These are epoch seconds. now + 3600 gives a token valid for one more hour, and now - 10
        // gives one that expired ten seconds ago.
        long now = System.currentTimeMillis() / 1000;
        prefs().edit().putString("access_token", token(now + 3600)).putString("vendor_id", "v1").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(startedHub(a));

        // Only the token is replaced. vendor_id keeps "v1" from the first edit, so the expired
        // token alone must send the app back to login.
        prefs().edit().putString("access_token", token(now - 10)).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(startedHub(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginSection).getVisibility());
    }

    @Test
    public void hubOpensOnDashboardAndBottomNavigationShowsEachTab() {
        VendorActivity a = Robolectric.buildActivity(VendorActivity.class).setup().get();
        assertTrue(shown(a) instanceof DashboardFragment);
        // items and tabs are paired by index. Dashboard comes last, so the loop also checks
        // returning to the first tab after leaving it.
        int[] items = {R.id.nav_products, R.id.nav_videos, R.id.nav_map, R.id.nav_profile, R.id.nav_dashboard};
        Class<?>[] tabs = {ProductsFragment.class, VideosFragment.class, MapFragment.class,
                           ProfileFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            click(a, items[i]);
            assertEquals(tabs[i], shown(a).getClass());
        }
    }

    /**
     * Returns the fragment now in fragmentContainer, or null if none was added.
     */
    static Fragment shown(VendorActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
