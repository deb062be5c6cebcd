/*
 * Tests the hub's Savings tile for a child with a SmartBuddy card. Savings and stamps are seeded
 * in the backend, the hub opens, and savingsScreen taps tile 2 and waits for the SavingsFragment
 * under Home; the tests then read its totals, chart and link. The second test stops the backend
 * before asking for the week, so the request fails and a connection-error dialog is expected.
 */
package com.renretia.smartbuddy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The child's savings on the Savings tile, with its chart, and the crediting-account link. */
@RunWith(RobolectricTestRunner.class)
public class SavingsJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theSavingsShowAndTheAccountLinkOpens() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        long now = System.currentTimeMillis() / 1000L;
        // Both savings fall inside the server's six-month default, one 40 days back and one a
        // minute back: 1000 + 250 make 12.50.
        app.backend.addSaving(childId, 1000, now - 40 * 86400);
        app.backend.addSaving(childId, 250, now - 60);
        // The stamps' 30 and 20 make 0.50, so the total is 12.50 + 0.50 = 13.00.
        app.backend.addStamp(childId, "Healthy meals", 30, 30, 1, now - 60);
        app.backend.addStamp(childId, "Reading", 20, 20, 1, now - 40 * 86400);
        Activity main = app.openHub(userId, "parent1", "Secret#123");

        View screen = savingsScreen(main);

        AppDriver.click(screen, R.id.btn_link_account);
        // The link starts an activity rather than loading in the screen, so the next started
        // intent carries the address.
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals("https://bank.example/crediting-account", tab.getDataString());

        // The screen's date range rests on hidden strings, so the server's default period (six months) answers.
        AppDriver.click(screen, R.id.rb_week);
        AppDriver.waitFor("the period's savings", () -> "13.00".equals(text(screen, R.id.txt_total_savings)));
        assertEquals("12.50", text(screen, R.id.txt_allowance_savings));
        assertEquals("0.50", text(screen, R.id.txt_stamp_savings));

        // Each bar stacks allowance and stamp savings; together they hold the period's savings.
        BarChart chart = screen.findViewById(R.id.bc_chart);
        AppDriver.waitFor("the bars", () -> chart.getData() != null && chart.getData().getEntryCount() > 0);
        // Sums each bar's two stacked values over all bars; comparing rounded hundredths avoids
        // float error in 12.50 and 0.50.
        float allowance = 0, stamps = 0;
        for (int i = 0; i < chart.getData().getEntryCount(); i++) {
            float[] bar = chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getYVals();
            allowance += bar[0];
            stamps += bar[1];
        }
        assertEquals(1250, Math.round(allowance * 100));
        assertEquals(50, Math.round(stamps * 100));
    }

    @Test
    public void aFailedChartLetsTheScreenGo() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        app.backend.seedSbCard(app.backend.seedChild("parent1", "Ann"), "4321");
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        View screen = savingsScreen(main);

        // The server can't be reached, so the week's chart fails with a connection error.
        app.backend.stop();
        AppDriver.click(screen, R.id.rb_week);
        // The spinner must go even though the request failed, else the screen stays held.
        AppDriver.waitFor("the spinner to go", () -> !AppDriver.loadingShows());
        // The error dialog can sit in a nested fragment manager, so the nested search is used.
        assertTrue(AppDriver.nestedDialogTexts(main).contains(main.getString(R.string.connection_error)));
    }

    /** Taps the Savings tile and returns the savings screen's view. */
    private static View savingsScreen(Activity main) {
        // Tile type 2 is savings, per tapHomeTile's list of types.
        AppDriver.tapHomeTile(main, 2);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        // The savings screen is added under Home's child fragment manager under its class's simple
        // name.
        AppDriver.waitFor("the savings screen", () -> home.getChildFragmentManager()
                .findFragmentByTag(SavingsFragment.class.getSimpleName()) != null);
        return home.getChildFragmentManager().findFragmentByTag(SavingsFragment.class.getSimpleName()).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
