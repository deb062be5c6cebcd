/*
 * Checks the watch's health dashboard on Home for a seeded child whose watch is simulated by
 * WatchHost. Today's step count and heart-rate sample are stored on the backend before the hub
 * opens and must then appear on the dashboard. Two switches are flipped, and each must change both
 * the simulated watch's state and the setting the backend stores for the child.
 */
package com.renretia.smartbuddy.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.enums.FragmentTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watch.Watch;
import watch.WatchHost;

/** The watch's health dashboard shows today's figures; its switches reach the watch and the backend. */
@RunWith(RobolectricTestRunner.class)
public class WatchHealthJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theDashboardShowsTodayAndItsSwitchesReachTheWatch() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        // Epoch seconds, the unit the seeded samples are stamped in.
        long now = System.currentTimeMillis() / 1000L;
        app.backend.addSteps(childId, 1234, 56.7, now);
        // Heart rate 92 with 70 and 130 as its low and high; the wait below looks for 92 and 130.
        app.backend.addHeartRate(childId, 92, 70, 130, now);
        WatchHost.bring(watch, true);
        Activity main = app.openHub();

        // Tile 5 is the watch tile that leads to the health dashboard.
        AppDriver.tapHomeTile(main, 5);
        View health = AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName());
        // Steps are shown with a thousands separator, so 1234 appears as "1,234".
        AppDriver.waitFor("today's steps and heart rate", () -> AppDriver.texts(main).contains("1,234")
                && AppDriver.texts(main).contains("92") && AppDriver.texts(main).contains("130"));

        Switch raiseToWake = health.findViewById(R.id.sw_enable);
        AppDriver.touch(raiseToWake);
        // Flipping the switch first brings up a connection prompt; the positive answer lets the
        // change reach the watch.
        AppDriver.answerDialog(main, main.getString(R.string.suggetion_connection), R.id.btn_positive);
        // The backend stores the setting as JSON text, which is compared here exactly.
        AppDriver.waitFor("raise-to-wake on the watch and the backend", () -> watch.raiseToWake()
                && "{\"enabled\":true}".equals(app.backend.watchSettingOf(childId, "raise-to-wake")));
        assertTrue(raiseToWake.isChecked());

        Switch heartRate = health.findViewById(R.id.sw_hr_enable);
        AppDriver.touch(heartRate);
        AppDriver.waitFor("auto-measure on the watch and the backend", () -> watch.autoMeasure()[0] == 1
                && String.valueOf(app.backend.watchSettingOf(childId, "hr")).contains("\"On\""));
        // The full auto-measure array: only its first element differs from the saved default in
        // HeartRateJobTest, 1 here instead of 0.
        assertArrayEquals(new int[]{1, 0, 0, 23, 59, 10}, watch.autoMeasure());
        assertTrue(heartRate.isChecked());
    }
}
