/*
 * Checks the sedentary-reminder screen against what the backend and the watch each hold. A Watch
 * object holding its own reminder is registered for the seeded child and brought in through
 * WatchHost, and the hub is opened and taken through Home's watch tile to the Health screen's
 * sedentary button. The first test sees the backend's settings first, reads the watch after the
 * connection prompt, then saves a change and compares the watch's bytes and the backend's JSON.
 * The second seeds a backend setting without interval and steps and checks the screen still shows
 * it.
 */
package com.renretia.smartbuddy.b.c.sedentary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.enums.FragmentTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watch.Watch;
import watch.WatchHost;

/** The sedentary reminder shows what the watch holds, and a change is saved on the watch and the backend. */
@RunWith(RobolectricTestRunner.class)
public class SedentaryReminderJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theReminderReadsTheWatchAndSavesAChange() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        // The watch starts with a reminder that differs from the backend's weekday one, so the
        // test can tell which source the screen shows.
        watch.setSedentary(0x80 | 0x60, 45, 10, 0, 16, 30, 300);   // on at weekends, 10:00 to 16:30
        int childId = app.seedChildWithWatch(watch);
        WatchHost.bring(watch, true);
        Activity main = app.openHub();
        AppDriver.tapHomeTile(main, 5);
        AppDriver.tap(AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName()), R.id.btn_sedentary);
        View screen = AppDriver.homeScreen(main, SedentaryAlertFragment.class.getSimpleName());
        Switch enabled = screen.findViewById(R.id.sw_enable);
        RecyclerView days = screen.findViewById(R.id.rcv_repeat_day);
        // Before the watch is read, the screen shows the backend's reminder: Monday to Friday,
        // switched off.
        AppDriver.waitFor("the backend's reminder: off, weekdays", () -> checkedDays(days).equals(List.of(1, 2, 3, 4, 5)));
        assertFalse(enabled.isChecked());

        // The right-hand header text asks to read from the watch, which first needs the connection
        // prompt answered.
        AppDriver.tap(screen, R.id.txt_right_text);
        AppDriver.answerDialog(main, main.getString(R.string.suggetion_connection), R.id.btn_positive);
        AppDriver.waitFor("the watch's reminder: on, weekends", () -> checkedDays(days).equals(List.of(0, 6)) && enabled.isChecked());

        // Row 1 is Monday in checkedDays' numbering, adding it to Sunday and Saturday.
        days.getChildAt(1).performClick();   // Monday too
        AppDriver.tap(screen, R.id.txt_right_text);
        // The save goes to the watch and the backend; waiting for the backend's record means both
        // are done before the checks.
        AppDriver.waitFor("the change on the backend", () -> app.backend.watchSettingOf(childId, "sedentary") != null);
        // The first byte keeps the starting 0x80 | 0x60 bits and gains 0x01 with Monday ticked;
        // the interval is 60, not the watch's starting 45.
        assertArrayEquals(new byte[]{(byte) 0xE1, 60, 10, 0, 16, 30, 50, 0, 0, 0}, watch.sedentary());
        JsonObject saved = JsonParser.parseString(app.backend.watchSettingOf(childId, "sedentary")).getAsJsonObject();
        // The backend keeps the days by name, in Sunday-to-Saturday order.
        assertEquals("[\"Sun\",\"Mon\",\"Sat\"]", saved.get("repeat").toString());
        assertEquals(60, saved.get("interval").getAsInt());
    }

    /** A reminder the backend holds without its interval and steps still shows its days and switch. */
    @Test
    public void aReminderWithoutIntervalAndStepsStillShows() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        // The setting has an empty status and no interval or steps, so the screen must show days
        // and switch from what is there.
        app.backend.seedWatchSetting(childId, "sedentary",
                "{\"repeat\":[\"Sun\",\"Sat\"],\"startTime\":\"10:00\",\"endTime\":\"16:30\",\"status\":\"\"}");
        WatchHost.bring(watch, true);
        Activity main = app.openHub();
        ChildHubFragment hub = (ChildHubFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
        // The screen takes the hub's settings, so the tile is tapped only after the hub has them.
        AppDriver.waitFor("the hub to hold the backend's reminder", () -> hub.getChildSettings() != null);
        AppDriver.tapHomeTile(main, 5);
        AppDriver.tap(AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName()), R.id.btn_sedentary);
        View screen = AppDriver.homeScreen(main, SedentaryAlertFragment.class.getSimpleName());
        RecyclerView days = screen.findViewById(R.id.rcv_repeat_day);
        AppDriver.waitFor("the backend's reminder: on, weekends", () -> checkedDays(days).equals(List.of(0, 6))
                && ((Switch) screen.findViewById(R.id.sw_enable)).isChecked());
    }

    /** The days checked on the screen, 0 Sunday to 6 Saturday. */
    private static List<Integer> checkedDays(RecyclerView days) {
        // Relies on the list showing every day as a CheckBox row in day order, so a row's index is
        // its day.
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < days.getChildCount(); i++) {
            if (((CheckBox) days.getChildAt(i)).isChecked()) {
                checked.add(i);
            }
        }
        return checked;
    }
}
