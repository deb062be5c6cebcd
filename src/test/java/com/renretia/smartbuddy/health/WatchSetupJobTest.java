/*
 * Sets up a watch for a child that has none, starting from Home's watch tile while Bluetooth is
 * off. The app asks to enable Bluetooth; the simulated host turns it on and the request returns
 * RESULT_OK. The scan then lists the one simulated watch, and picking it registers the watch on
 * the backend and closes the setup screen. Afterwards the watch must hold the phone's current
 * clock and zone offset, the child's nickname, and personal data built from the backend's health
 * profile, and the backend's wearable record must match the watch.
 */
package com.renretia.smartbuddy.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.enums.FragmentTag;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import watch.Watch;
import watch.WatchHost;

/** A child without a watch; Home's watch tile sets one up over Bluetooth and the hub then shows it. */
@RunWith(RobolectricTestRunner.class)
public class WatchSetupJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theWatchTileSetsUpTheScannedWatch() {
        // The model is registered under SM2, the same model name the watch below is built with.
        app.backend.addWatchModel("SM2", "Nordic", "OTA_SM2", "steps", "hr", "alarm", "sedentary", "raise-to-wake");
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Alice");
        // Height 130 and weight 28.5; both come back in the watch's personal data.
        app.backend.seedHealthProfile(childId, 130, 28.5f);
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        // The host is kept so Bluetooth can be switched on later by setBluetooth.
        WatchHost host = WatchHost.bring(watch, false);
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        // Cut to whole seconds so that a watch clock with no fraction of a second still compares
        // as not before it.
        LocalDateTime before = LocalDateTime.now().withNano(0);

        AppDriver.tapHomeTile(main, 5, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the dialog drops taps of the first moments
        AppDriver.answerDialog(main, main.getString(R.string.no_watch_found_title), R.id.btn_setup_watch);

        // Bluetooth is off: the app asks to turn it on, and the person agrees.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent it found for the asserts that
        // follow.
        AppDriver.waitFor("the request to turn Bluetooth on", () -> (asked[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked[0].intent.getAction());
        host.setBluetooth(true);
        // Answers the app's request as if the system prompt had been accepted.
        shadowOf(main).receiveResult(asked[0].intent, Activity.RESULT_OK, null);

        RecyclerView list = AppDriver.screen(main, FragmentTag.WatchSyncFragment.getName()).findViewById(R.id.list_watch);
        // Exactly one row, named after the simulated watch.
        AppDriver.waitFor("the scanned watch in the list", () -> list.getChildCount() == 1 && AppDriver.texts(main).contains(watch.name));
        list.getChildAt(0).findViewById(R.id.llItem).performClick();

        // The child's JSON contains the watch's address once registration is done.
        AppDriver.waitFor("the watch registered on the backend", () -> app.backend.childJson(childId).contains(watch.address));
        AppDriver.waitFor("the setup screen to close", () -> main.getFragmentManager().findFragmentByTag(FragmentTag.WatchSyncFragment.getName()) == null);
        assertFalse(watch.clock().isBefore(before));
        assertFalse(watch.clock().isAfter(LocalDateTime.now()));
        // The offset in seconds: getOffset returns milliseconds for the current instant, so
        // daylight saving is included.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, watch.zoneSeconds());
        assertEquals("Alice", watch.nickname());
        JsonObject child = JsonParser.parseString(app.backend.childJson(childId)).getAsJsonObject();
        JsonObject health = child.getAsJsonObject("healthProfile");
        // Weight 28.5 reaches the watch as 2850, that is times 100; age and stride are read from
        // the backend's profile rather than fixed here.
        assertArrayEquals(new int[]{0, health.get("age").getAsInt(), 130, 2850, health.get("strideLength").getAsInt()}, watch.personalData());
        JsonObject wearable = child.getAsJsonObject("wearable");
        assertEquals(watch.name, wearable.get("wearableName").getAsString());
        assertEquals("1.0.2.3.4", wearable.get("firmwareVersion").getAsString());
        assertEquals("SM2", wearable.get("modelName").getAsString());

        // With the watch set up, the same tile now opens the health screen.
        AppDriver.tapHomeTile(main, 5, true);
        AppDriver.waitFor("the watch's health screen", () -> AppDriver.texts(main).contains(main.getString(R.string.watch_title)));
    }
}
