/*
 * Opens the hub and checks what the E-Commerce tab's four tiles and the buy-a-watch item in
 * Settings start. The first tile and the buy-a-watch item both show an `ActivateDialog` under the
 * "MessageDialog" tag, and confirming it starts the e-shop link. The other three tiles start
 * `ACTION_VIEW` intents at once. The `tap` and `confirmShop` helpers settle the main looper around
 * each click.
 */
package com.renretia.smartbuddy.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The E-Commerce tab's tiles and Settings' "buy a watch" open the shops outside the app. */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Advances the main looper two seconds before clicking, then runs what the click posted, so
     * consecutive taps are two seconds apart and their results are in place.
     */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the e-shop dialog and returns the link it opens. */
    private static Intent confirmShop(Activity main, Fragment host) {
        // The dialog is found in the host fragment's own manager.
        android.app.DialogFragment dialog = (android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("MessageDialog");
        assertTrue(dialog instanceof ActivateDialog);
        tap(dialog.getDialog().findViewById(R.id.btn_positive));
        // Returns the next started intent, or null if confirming started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tilesAndBuyAWatchOpenTheShops() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        Fragment hub = main.getFragmentManager().findFragmentById(R.id.main_container);
        AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);

        // Tab 3 is the E-Commerce tab.
        nav.setCurrentItem(3);
        AppDriver.waitFor("the E-Commerce tab", () -> hub.getChildFragmentManager().findFragmentByTag("E-Commerce") instanceof CommerceFragment);
        Fragment shop = hub.getChildFragmentManager().findFragmentByTag("E-Commerce");
        RecyclerView tiles = shop.getView().findViewById(R.id.rcv_e_commerce);
        // All four tiles must be laid out.
        assertEquals(4, tiles.getChildCount());

        // The first tile asks first, then opens the e-shop; the others open their pages at once.
        tap(tiles.getChildAt(0).findViewById(R.id.img_item));
        // Nothing starts before the dialog is confirmed.
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent eshop = confirmShop(main, shop);
        Set<String> opened = new HashSet<>();
        // Tiles 1 to 3 must each start an https `ACTION_VIEW`, and a set of size 3 shows the three
        // links differ.
        for (int i = 1; i < 4; i++) {
            tap(tiles.getChildAt(i).findViewById(R.id.img_item));
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https", page.getData().getScheme());
            opened.add(page.getDataString());
        }
        assertEquals(3, opened.size());
        assertEquals(Intent.ACTION_VIEW, eshop.getAction());
        // The e-shop link differs from all three tile links.
        assertFalse(opened.contains(eshop.getDataString()));

        // Settings > Buy a watch leads to the same e-shop.
        nav.setCurrentItem(4);
        AppDriver.waitFor("the Settings tab", () -> hub.getChildFragmentManager().findFragmentByTag("Settings") != null
                && hub.getChildFragmentManager().findFragmentByTag("Settings").isVisible());
        // The buy-a-watch row belongs to the Settings screen, which must be visible first.
        tap(main.findViewById(R.id.ll_buy_watch));
        Intent watch = confirmShop(main, hub.getChildFragmentManager().findFragmentByTag("Settings"));
        // Both paths open the same e-shop URI.
        assertEquals(eshop.getData(), watch.getData());
    }
}
