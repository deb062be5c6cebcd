/*
 * Drives the alarm list and alarm detail screens end to end. The test seeds a child with a fake
 * `Watch` and hands it to `WatchHost`, then goes from Home tile 5 to Health to the alarm list. It
 * compares the times listed on screen with the watch's alarms and with the alarm JSON the backend
 * stores for the child. Each step relies on the list state left by the step before it, so the
 * order matters. The helpers re-read the rows as text and parse the backend setting on every poll.
 */
package com.renretia.smartbuddy.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.enums.FragmentTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watch.Watch;
import watch.WatchHost;

/** Alarms added, edited, switched off and deleted on the screen end up the same on the watch and the backend. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theWatchAndTheBackendKeepTheAlarmsTheScreenShows() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        WatchHost.bring(watch, true);
        Activity main = app.openHub();
        AppDriver.tapHomeTile(main, 5);
        View health = AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName());
        AppDriver.tap(health, R.id.btn_alarm);
        View list = AppDriver.homeScreen(main, AlarmListFragment.class.getSimpleName());

        AppDriver.tap(list, R.id.btn_add_alarm);
        // Only the first add is answered through the `suggetion_connection` dialog; the later adds
        // go straight to the detail screen.
        AppDriver.answerDialog(main, main.getString(R.string.suggetion_connection), R.id.btn_positive);
        saveAlarm(main, 7, 30);
        AppDriver.waitFor("the first alarm listed", () -> rows(list).equals(List.of("07:30")));
        AppDriver.tap(list, R.id.btn_add_alarm);
        saveAlarm(main, 19, 45);
        // Rows stay in the order they were added: 07:30, then 19:45.
        AppDriver.waitFor("the second alarm listed", () -> rows(list).equals(List.of("07:30", "19:45")));

        AppDriver.tap(list, R.id.btn_add_alarm);
        saveAlarm(main, 7, 30);
        // Saving a time that is already listed raises the duplication dialog, and it is closed
        // with its positive button. No third row may appear, because the next check expects
        // exactly two.
        AppDriver.answerDialog(main, main.getString(R.string.alarm_duplication), R.id.btn_positive);

        // Touching row 0 opens that alarm for editing, so saving 08:00 replaces 07:30 instead of
        // adding a row.
        AppDriver.touch(row(list, 0).findViewById(R.id.ll_main_container));
        saveAlarm(main, 8, 0);
        AppDriver.waitFor("the first alarm edited", () -> rows(list).equals(List.of("08:00", "19:45")));

        // Deleting takes two steps in the same row: the delete icon is clicked, then its delete
        // label is tapped.
        AppDriver.click(row(list, 1), R.id.img_delete);
        AppDriver.tap(row(list, 1), R.id.txt_delete_label);
        AppDriver.waitFor("the second alarm deleted", () -> rows(list).equals(List.of("08:00")));
        // The backend copy is polled separately from the screen, since the list is saved
        // independently of redrawing it.
        AppDriver.waitFor("the list saved", () -> alarmsOnTheBackend(childId).size() == 1);

        AppDriver.tap(list, R.id.btn_back);
        AppDriver.tap(health, R.id.btn_alarm);
        // A fresh view of the list is fetched after leaving and reopening it, so the 08:00 row
        // must come from the reloaded alarms, not from the old screen.
        View again = AppDriver.homeScreen(main, AlarmListFragment.class.getSimpleName());
        AppDriver.waitFor("the saved alarm listed", () -> rows(again).equals(List.of("08:00")));
        Switch enabled = row(again, 0).findViewById(R.id.sw_enable);
        AppDriver.touch(enabled);
        // The watch must end with exactly one alarm, turned off; the switch's own checked state is
        // asserted only after that.
        AppDriver.waitFor("the alarm off on the watch", () -> watch.alarms().size() == 1 && !watch.alarms().get(0).isOn());
        assertFalse(enabled.isChecked());
        AppDriver.tap(again, R.id.btn_back);
        // The backend status is awaited only after the list is left with back.
        AppDriver.waitFor("the alarm off on the backend", () -> "Off".equals(alarmsOnTheBackend(childId).get(0).getAsJsonObject().get("status").getAsString()));

        Watch.Alarm kept = watch.alarms().get(0);
        assertEquals(8, kept.hour);
        assertEquals(0, kept.minute);
        JsonObject saved = alarmsOnTheBackend(childId).get(0).getAsJsonObject();
        assertEquals("08:00", saved.get("time").getAsString());
        // The watch alarm's `index` must equal the `index` field of the backend entry, so both
        // sides refer to the same alarm.
        assertEquals(kept.index, saved.get("index").getAsInt());
    }

    /** On the alarm screen: sets the time as the picker's wheels would and saves. */
    private static void saveAlarm(Activity main, int hour, int minute) {
        // The detail fragment is looked up by class name on each call, because a new detail screen
        // opens for every add or edit.
        View detail = AppDriver.homeScreen(main, AlarmDetailFragment.class.getSimpleName());
        TimePicker picker = detail.findViewById(R.id.time_picker);
        // Hours are set in 24-hour form: 19 and 45 show in the list as 19:45.
        picker.setHour(hour);
        picker.setMinute(minute);
        // `txt_right_text` is the control that saves the picked time.
        AppDriver.tap(detail, R.id.txt_right_text);
    }

    private static View row(View list, int position) {
        // `getChildAt` returns the laid-out child at that position. It matches the alarm's
        // position only while every row is attached, which holds for the two rows used here.
        return ((RecyclerView) list.findViewById(R.id.rcv_alarm_list)).getChildAt(position);
    }

    /**
     * Collects `txt_time` of each attached row in display order; with no rows it returns an empty
     * list.
     */
    private static List<String> rows(View list) {
        RecyclerView rows = list.findViewById(R.id.rcv_alarm_list);
        List<String> times = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            times.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_time)).getText().toString());
        }
        return times;
    }

    private JsonArray alarmsOnTheBackend(int childId) {
        String saved = app.backend.watchSettingOf(childId, "alarm");
        // Nothing is stored yet when the setting is null, so an empty array lets `size()` read 0
        // instead of failing to parse.
        return saved == null ? new JsonArray() : JsonParser.parseString(saved).getAsJsonArray();
    }
}
