/*
 * Opens the hub for a child with a card, one spending transaction and one saving made now, with
 * the session placed straight into prefs. Amounts are seeded in cents and must appear in dollars
 * on Home, 1250 as 12.50 and 3000 as 30.00. Tapping the first tile must then place the spending
 * screen in Home's container.
 */
package com.renretia.smartbuddy.home;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.spending.allowance.SpendingFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Home tab shows the child's figures of today and a tile opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theTilesShowTodaysFiguresAndSpendingOpens() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        String token = app.logIn("parent1", "Secret#123");
        int childId = app.addChildWithCard(token, "parent1", "Alice", "6049466012345678");
        long now = System.currentTimeMillis() / 1000L;
        // 1250 cents, shown as 12.50.
        app.backend.addTransaction(childId, 1250, "SBCard", "Canteen", now);
        app.backend.addSaving(childId, 3000, now);
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(token);
        prefs.setUserId(userId);
        // Same clock reading as the seeded records; the token expires one hour later.
        prefs.setXTokenExpiryTime(now + 3600);

        Activity main = AppDriver.launch(MainActivity.class, null);
        AppDriver.waitFor("today's spending and the savings", () ->
                AppDriver.texts(main).contains("12.50") && AppDriver.texts(main).contains("30.00"));

        Fragment home = ((Fragment) main.getFragmentManager().findFragmentById(R.id.main_container))
                .getChildFragmentManager().findFragmentByTag("Home");
        RecyclerView tiles = home.getView().findViewById(R.id.list_item);
        // Tiles are laid out only after the list is filled, so at least one child view is awaited.
        AppDriver.waitFor("the tiles", () -> tiles.getChildCount() > 0);
        // Two seconds of main-looper time pass before the tap.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Tile 0 is the one that opens spending.
        tiles.getChildAt(0).performClick();
        AppDriver.waitFor("the spending screen", () -> home.getChildFragmentManager()
                .findFragmentById(R.id.home_container) instanceof SpendingFragment);
    }
}
