/*
 * Checks the stamp book for one child. It seeds two stamps from this month and one from seventy
 * days back, opens the book from a Home tile, and checks the month's totals. It then steps through
 * the month's cards and checks that the opened month survives being parcelled as fragment
 * arguments.
 */
package com.renretia.smartbuddy.stamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stamp book shows this month's stamps, and a month opens card by card. */
@RunWith(RobolectricTestRunner.class)
public class StampBookJobTest {

    private final AppDriver app = new AppDriver();
    /**
     * Set once the hub is open; shown() reads the Home tab's child fragments through it.
     */
    private Fragment home;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void thisMonthsStampsShowAndItsCardsOpen() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        long now = System.currentTimeMillis() / 1000L;
        // Only the two stamps added within the last two minutes count toward this month, 10 + 3 =
        // 13. The Sports stamp, 70 days old, falls in an earlier month.
        app.backend.addStamp(childId, "Healthy meals", 10, 10, 1, now - 60);
        app.backend.addStamp(childId, "Reading", 3, 10, 0, now - 120);
        app.backend.addStamp(childId, "Sports", 8, 10, 1, now - 70 * 86400);
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        AppDriver.tapHomeTile(main, 4);
        home = main.getFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().findFragmentByTag("Home");

        View book = shown(StampListFragment.class);
        AppDriver.waitFor("this month's stamps", () -> "13 stamps".equalsIgnoreCase(text(book, R.id.txtTotal)));
        assertEquals(new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(new Date()), text(book, R.id.txtDate));
        assertEquals("$6.50", text(book, R.id.txtPrice));

        tap(book, R.id.imgLogoStamp);
        View card = shown(StampDetailFragment.class);
        AppDriver.waitFor("the first card", () -> text(card, R.id.txtTotalValue).contains("1/2"));
        // The prices follow one rate: $6.50 for 13 stamps is 50 cents each, so the first card's 3
        // stamps are $1.50 and the next card's 10 are $5.00.
        assertEquals("$1.50", text(card, R.id.txtPrice));
        tap(card, R.id.llNext);
        assertEquals("$5.00", text(card, R.id.txtPrice));

        // The opened month reaches the card screen whole when its arguments are parcelled, as when its state is saved.
        StampMonthResponse.DataStamp month = AppDriver.parcelled(home.getChildFragmentManager()
                .findFragmentById(R.id.home_container).getArguments()).getParcelable("stamp");
        // The first opened item is the Reading stamp, the only one seeded with status 0, and it
        // keeps its total of 3 after the round trip.
        assertEquals(3, month.getOpened().getItems().get(0).getTotal());
    }

    /** Waits until the screen of this type is the one on top of the Home tab, and returns its view. */
    private View shown(Class<? extends Fragment> type) {
        // A one-slot array lets the wait's lambda keep the fragment it found, since a lambda can
        // only capture effectively final locals.
        Fragment[] top = new Fragment[1];
        AppDriver.waitFor(type.getSimpleName() + " to show", () -> type.isInstance(top[0] = home.getChildFragmentManager()
                .findFragmentById(R.id.home_container)) && top[0].getView() != null);
        return top[0].getView();
    }

    /**
     * Idles two seconds before the click so delayed work settles, and idles again after it so the
     * click's posted work has run. That lets callers assert right after a tap without waiting.
     */
    private static void tap(View screen, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
