/*
 * Drives the heart-rate screen reached from the watch's health dashboard. One test seeds a sample
 * now and one nine days back, then checks that the chart's day view (24 hourly points) and week
 * view (7 daily points) show only today's value. It then links the watch, saves the default
 * settings, reads them back from the watch and the backend, and takes the watch out of range so
 * the settings lock again. The other test switches auto-measure on before saving. linkTheWatch is
 * the step both share to unlock the settings by answering the connection prompt.
 */
package com.renretia.smartbuddy.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import com.github.mikephil.charting.charts.LineChart;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.heartrate.view.HeartRateFragment;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watch.Watch;
import watch.WatchHost;

/** The heart-rate chart shows the stored samples by day and week; its settings are saved on the watch and the backend. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theChartShowsTheSamplesAndTheSettingsReachTheWatch() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        long now = System.currentTimeMillis() / 1000L;
        // The sample's local hour and weekday choose the chart entry to check.
        LocalDateTime sampled = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault());
        app.backend.addHeartRate(childId, 92, 70, 130, now);
        // Nine days back falls outside both the current day and the current week, so its 150 must
        // not be shown and the maximum stays 92.
        app.backend.addHeartRate(childId, 150, 140, 160, now - 9 * 86400L);
        WatchHost host = WatchHost.bring(watch, true);
        Activity main = app.openHub();

        AppDriver.tapHomeTile(main, 5);
        AppDriver.click(AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName()), R.id.rl_hr_container);
        View screen = AppDriver.homeScreen(main, HeartRateFragment.class.getSimpleName());
        LineChart chart = screen.findViewById(R.id.lc_hr_chart);
        // Day view: 24 entries indexed by hour.
        AppDriver.waitFor("today's sample in its hour", () -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == 24
                && chart.getData().getDataSetByIndex(0).getEntryForIndex(sampled.getHour()).getY() == 92);
        assertEquals(92f, chart.getData().getYMax(), 0f);

        AppDriver.click(screen, R.id.rb_week);
        // Week view: 7 entries with Monday at 0, since getValue runs from 1 for Monday to 7 for
        // Sunday.
        AppDriver.waitFor("today's sample in its day of the week", () -> chart.getData().getDataSetByIndex(0).getEntryCount() == 7
                && chart.getData().getDataSetByIndex(0).getEntryForIndex(sampled.getDayOfWeek().getValue() - 1).getY() == 92);
        assertEquals(92f, chart.getData().getYMax(), 0f);

        linkTheWatch(main, screen);
        // Saves without changing anything, so the stored values are the defaults.
        AppDriver.tap(screen, R.id.btn_save);
        AppDriver.waitFor("the settings saved", () -> AppDriver.nestedDialogTexts(main).contains(main.getString(R.string.save_successfully)));
        // First element 0 means auto-measure is off; the rest are start 00:00, end 23:59 and
        // interval 10, matching the JSON below.
        assertArrayEquals(new int[]{0, 0, 0, 23, 59, 10}, watch.autoMeasure());
        assertEquals("{\"autoMeasurement\":{\"interval\":10,\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"status\":\"Off\"}}",
                app.backend.watchSettingOf(childId, "hr"));

        // Out of range, the save button is hidden again.
        host.setInRange(false);
        AppDriver.waitFor("the settings locked again", () -> !screen.findViewById(R.id.btn_save).isShown());
    }

    /** Switching auto-measure on and saving turns it on on the watch and the backend. */
    @Test
    public void switchingAutoMeasureOnIsSaved() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        WatchHost.bring(watch, true);
        Activity main = app.openHub();

        AppDriver.tapHomeTile(main, 5);
        AppDriver.click(AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName()), R.id.rl_hr_container);
        View screen = AppDriver.homeScreen(main, HeartRateFragment.class.getSimpleName());
        linkTheWatch(main, screen);

        // The switch takes no clicks: its touch listener gets the press and flips it.
        Switch enable = screen.findViewById(R.id.sw_enable);
        AppDriver.press(enable);
        assertTrue(enable.isChecked());
        AppDriver.tap(screen, R.id.btn_save);
        AppDriver.waitFor("the settings saved", () -> AppDriver.nestedDialogTexts(main).contains(main.getString(R.string.save_successfully)));
        assertEquals("auto-measure on the watch", 1, watch.autoMeasure()[0]);
        // The stored JSON is the failure message, so a mismatch shows what was actually saved.
        assertTrue(app.backend.watchSettingOf(childId, "hr"), app.backend.watchSettingOf(childId, "hr").contains("\"status\":\"On\""));
    }

    /** Taps the locked settings and lets the app link the watch, until the save button shows. */
    private static void linkTheWatch(Activity main, View screen) {
        // The blur view covers the locked settings; tapping it brings up the connection prompt.
        AppDriver.tap(screen, R.id.v_period_blur);
        AppDriver.answerDialog(main, main.getString(R.string.suggetion_connection), R.id.btn_positive);
        AppDriver.waitFor("the watch linked", () -> screen.findViewById(R.id.btn_save).isShown());
    }
}
