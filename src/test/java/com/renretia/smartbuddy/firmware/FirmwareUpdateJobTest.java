/*
 * Drives the hub's Settings firmware upgrade end to end against the AppDriver backend and
 * simulated watches, for two image formats: a binary OAD image for SM2 watches and an Intel HEX
 * image for PH1 watches, which pass through update mode. Each test seeds a child with a watch,
 * registers an image with the backend and brings the watch. It then runs openFirmwareUpgrade and
 * answers the dialogs that follow, and checks success both on the backend's child record and on
 * the watch itself. Failure cases use a truncated HEX image or a refused download, and one test
 * recovers a watch stuck in update mode from the hub tab. The helpers at the end build the image
 * bytes, including each HEX record's checksum.
 */
package com.renretia.smartbuddy.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSample;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import watch.Watch;
import watch.WatchHost;

/**
 * Settings' firmware upgrade updates the child's watch over the air, as each watch model takes
 * an image; a watch left in update mode is recovered from the hub; then the heart-rate upload that
 * follows an update.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own driver and
     * backend, and tearDown closes it.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void anSm2WatchTakesTheNewFirmwareOverOad() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        // The header carries the version bytes 1,0,3,0 to match the backend's version string, and
        // the 300-byte body makes a 376-byte image.
        app.backend.addFirmware("SM2", "1.0.3.0", oadImage(new byte[]{1, 0, 3, 0}, 300));
        WatchHost.bring(watch, true);

        Activity main = openFirmwareUpgrade();
        // The success dialog is closed with its neutral button before the backend is checked.
        AppDriver.answerDialog(main, main.getString(R.string.watch_upgraded_successful), R.id.btn_neutral);

        // Polls the child record through firmwareOnBackend until it names the new version, then
        // checks that the watch itself reports that version too.
        AppDriver.waitFor("the backend to hold the new version", () -> "1.0.3.0".equals(firmwareOnBackend(childId)));
        assertEquals("1.0.3.0", watch.firmware());
    }

    @Test
    public void aPhyWatchTakesTheNewFirmwareInUpdateMode() {
        Watch watch = new Watch("PH1", "0042", "C0:FF:EE:00:00:42", "1.2.3.4", "OTA_PH1");
        int childId = app.seedChildWithWatch(watch.model, "PhY6202", watch.address, watch.name, "1.2.3.4.0");
        app.backend.addFirmware("PH1", "1.3.0.0", hexImage(new byte[]{1, 3, 0, 0}, 60));
        WatchHost.bring(watch, true);

        Activity main = openFirmwareUpgrade();
        AppDriver.answerDialog(main, main.getString(R.string.watch_upgraded_successful), R.id.btn_neutral);

        AppDriver.waitFor("the backend to hold the new version", () -> "1.3.0.0".equals(firmwareOnBackend(childId)));
        assertEquals("1.3.0.0", watch.firmware());
        // A PH1 watch must also have left update mode once the new image is in.
        assertFalse(watch.inUpdateMode());
    }

    @Test
    public void aShortImageFailsTheUpdate() {
        Watch watch = new Watch("PH1", "0042", "C0:FF:EE:00:00:42", "1.2.3.4", "OTA_PH1");
        app.seedChildWithWatch(watch.model, "PhY6202", watch.address, watch.name, "1.2.3.4.0");
        // shortImage keeps only the address record and the first data record, so this image has no
        // end record.
        app.backend.addFirmware("PH1", "1.3.0.0", shortImage());
        WatchHost.bring(watch, true);

        Activity main = openFirmwareUpgrade();
        failUpdate(main, watch);
        // The failed update leaves the old version on the watch and the watch still in update
        // mode, which is the state theHubRecoversAWatchLeftInUpdateMode starts from.
        assertEquals("1.2.3.4", watch.firmware());
        assertTrue(watch.inUpdateMode());
    }

    /** A download the server refuses (403: the session is not valid) says so, for each kind of update. */
    @Test
    public void aRefusedDownloadOnAPhyWatchSaysWhy() {
        Watch watch = new Watch("PH1", "0042", "C0:FF:EE:00:00:42", "1.2.3.4", "OTA_PH1");
        app.seedChildWithWatch(watch.model, "PhY6202", watch.address, watch.name, "1.2.3.4.0");
        app.backend.addFirmware("PH1", "1.3.0.0", hexImage(new byte[]{1, 3, 0, 0}, 60));
        refuseTheDownload(watch);
    }

    @Test
    public void aRefusedDownloadOnAnSm2WatchSaysWhy() {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        app.seedChildWithWatch(watch);
        app.backend.addFirmware("SM2", "1.0.3.0", oadImage(new byte[]{1, 0, 3, 0}, 300));
        refuseTheDownload(watch);
    }

    private void refuseTheDownload(Watch watch) {
        // Set before the screen opens, so that the download request the upgrade makes gets the 403
        // with the body Invalid token.
        app.backend.refuseNext("GET wearable/firmware/download", 403, "Invalid token");
        WatchHost.bring(watch, true);
        Activity main = openFirmwareUpgrade();
        // The refusal surfaces as the auth-not-valid message, possibly in a dialog inside another,
        // so the texts of nested dialogs are searched.
        AppDriver.waitFor("the server's answer", () ->
                AppDriver.nestedDialogTexts(main).contains(main.getString(R.string.error_code_auth_not_valid)));
    }

    @Test
    public void theHubRecoversAWatchLeftInUpdateMode() {
        Watch watch = new Watch("PH1", "0042", "C0:FF:EE:00:00:42", "1.2.3.4", "OTA_PH1");
        int childId = app.seedChildWithWatch(watch.model, "PhY6202", watch.address, watch.name, "1.2.3.4.0");
        app.backend.addFirmware("PH1", "1.3.0.0", shortImage());
        WatchHost.bring(watch, true);
        Activity main = openFirmwareUpgrade();
        failUpdate(main, watch);   // the watch stays in update mode
        // Declines the retry that failUpdate waited for, using the negative button, so the watch
        // is left in update mode with the old version.
        AppDriver.answerDialog(main, main.getString(R.string.retry_confirm), R.id.btn_negative);
        app.backend.addFirmware("PH1", "1.3.0.0", hexImage(new byte[]{1, 3, 0, 0}, 60));   // the file is mended

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        // Back on hub tab 0 the app asks to recover the watch, named in the message; the positive
        // button accepts and runs the update again.
        AppDriver.answerDialog(main, main.getString(R.string.recover_message, watch.name), R.id.btn_positive);
        AppDriver.answerDialog(main, main.getString(R.string.watch_upgraded_successful), R.id.btn_neutral);

        AppDriver.waitFor("the backend to hold the new version", () -> "1.3.0.0".equals(firmwareOnBackend(childId)));
        assertEquals("1.3.0.0", watch.firmware());
        assertFalse(watch.inUpdateMode());
    }

    /** After an update the heart-rate samples kept on the phone go to the backend, hourly and as a file, and leave the phone. */
    @Test
    public void theHeartRateSamplesGoToTheBackendAfterAnUpdate() throws IOException {
        Watch watch = new Watch("SM2", "0042", "C0:FF:EE:00:00:42", "1.0.2.3.4");
        int childId = app.seedChildWithWatch(watch);
        app.backend.addFirmware("SM2", "1.0.3.0", oadImage(new byte[]{1, 0, 3, 0}, 300));
        // Start of the previous local hour in epoch seconds: at 14:25 it is 13:00, so the samples
        // at +600, +1200 and +1800 s (13:10, 13:20, 13:30) all fall in that one hour and are
        // already in the past.
        long hour = LocalDateTime.now().minusHours(1).truncatedTo(ChronoUnit.HOURS).atZone(ZoneId.systemDefault()).toEpochSecond();
        List<HeartRateSample> samples = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HeartRateSample sample = new HeartRateSample();
            sample.realmSet$id("S" + i);
            sample.realmSet$childId(childId);
            // Sample i is taken at hour + 600·(i+1) with 70 + 10·i bpm, giving 70, 80 and 90 bpm.
            sample.realmSet$timestamp(hour + 600 * (i + 1));
            sample.realmSet$hr(70 + 10 * i);
            samples.add(sample);
        }
        // The samples are written to Realm directly, as if recorded earlier, before the update
        // runs.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.insert(samples));
        }
        WatchHost.bring(watch, true);

        Activity main = openFirmwareUpgrade();
        AppDriver.answerDialog(main, main.getString(R.string.watch_upgraded_successful), R.id.btn_neutral);

        // Each poll opens and closes its own Realm instance; an empty table means every sample was
        // uploaded and removed from the phone.
        AppDriver.waitFor("the samples to leave the phone", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(HeartRateSample.class).findAll().isEmpty();
            }
        });
        // The backend's hourly summary for the three samples: its timestamp is the hour's start,
        // the average is (70+80+90)/3 = 80, the lowest 70 and the highest 90, compared in that
        // order.
        JsonObject summary = JsonParser.parseString(app.backend.heartRatesJson(childId)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(hour, summary.get("timestamp").getAsLong());
        assertEquals(Arrays.asList(80, 70, 90), Arrays.asList(summary.get("avg_bpm").getAsInt(),
                summary.get("lowest_bpm").getAsInt(), summary.get("highest_bpm").getAsInt()));
        // The uploaded zip is named childId-first-last, with the first and last sample times
        // (hour+600 and hour+1800 seconds, times 1000 for Date's milliseconds) written as
        // yyyyMMddHHmmss in Singapore time.
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        name.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        byte[] upload = app.backend.uploadedFile(childId + "-" + name.format(new Date((hour + 600) * 1000))
                + "-" + name.format(new Date((hour + 1800) * 1000)) + ".zip");
        // Only the zip's first entry is read, and it must be a JSON array holding the three
        // samples.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
            zip.getNextEntry();
            assertEquals(3, JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray().size());
        }
    }

    /** Opens Settings' firmware upgrade from the hub and taps the child's watch; returns the hub's activity. */
    private Activity openFirmwareUpgrade() {
        Activity main = app.openHub();
        Fragment hub = main.getFragmentManager().findFragmentById(R.id.main_container);
        // Settings is reached only once the hub's profile has loaded.
        AppDriver.waitFor("the profile", () -> ((ChildHubFragment) hub).getUserProfile() != null);
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        // Tab 4 is Settings; its firmware row can be clicked only after it appears in the view
        // tree.
        AppDriver.waitFor("the Settings tab", () -> main.findViewById(R.id.ll_firmware_upgrade) != null);
        AppDriver.click(main, R.id.ll_firmware_upgrade);
        // Exactly one row is expected, since each test seeds one child with one watch; that row's
        // rlItem is then tapped.
        AppDriver.waitFor("the child's watch in the list", () -> main.findViewById(R.id.list_watch) != null
                && ((RecyclerView) main.findViewById(R.id.list_watch)).getChildCount() == 1);
        AppDriver.click(((RecyclerView) main.findViewById(R.id.list_watch)).getChildAt(0), R.id.rlItem);
        AppDriver.screen(main, FirmwareUpgradeFragment4.class.getSimpleName());
        return main;
    }

    /**
     * The watch is in update mode, but the app finds the image incomplete, sends none of it and
     * offers to try again.
     */
    private static void failUpdate(Activity main, Watch watch) {
        // Update mode must be reached before the error is expected, so a failure that comes before
        // the watch switches does not satisfy this check.
        AppDriver.waitFor("the watch in update mode", watch::inUpdateMode);
        AppDriver.waitFor("the update to fail", () -> AppDriver.nestedDialogTexts(main).containsAll(Arrays.asList(
                main.getString(R.string.error), main.getString(R.string.retry_confirm))));
    }

    /**
     * Reads wearable.firmwareVersion from the backend's JSON for the child; the callers poll it,
     * so it runs on each check.
     */
    private String firmwareOnBackend(int childId) {
        return JsonParser.parseString(app.backend.childJson(childId)).getAsJsonObject()
                .getAsJsonObject("wearable").get("firmwareVersion").getAsString();
    }

    /** An OAD image: its 76-byte header (an id, the image's length at 24, its version at 32), then a body. */
    private static byte[] oadImage(byte[] version, int bodyLength) {
        // 76 header bytes plus the body; with bodyLength 300 the image is 376 bytes, and that
        // total, not the body length, goes in at offset 24.
        byte[] image = new byte[76 + bodyLength];
        System.arraycopy("SM2IMAGE".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 8);
        // Written little-endian over bytes 24 to 27, so 376 (0x178) is stored as 0x78 0x01 0x00
        // 0x00.
        ByteBuffer.wrap(image, 24, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length);
        System.arraycopy(version, 0, image, 32, 4);
        // Each body byte is the low byte of its own offset, so offset 76 gives 0x4C and offset 256
        // wraps to 0, making the body non-zero, position-dependent data.
        for (int i = 76; i < image.length; i++) {
            image[i] = (byte) i;
        }
        return image;
    }

    /** An image whose download broke after its first two lines (no block is whole). */
    private static byte[] shortImage() {
        // Builds the full image with a 60-byte body as text, then cuts after the second newline:
        // the type-4 address record and the first 16-byte data record survive, while the end
        // record does not.
        String image = new String(hexImage(new byte[]{1, 3, 0, 0}, 60), StandardCharsets.US_ASCII);
        return image.substring(0, image.indexOf('\n', image.indexOf('\n') + 1) + 1).getBytes(StandardCharsets.US_ASCII);
    }

    /** An Intel HEX image: the version and then a body at 0x11000000, 16 bytes a record, and its end record. */
    private static byte[] hexImage(byte[] version, int bodyLength) {
        // Arrays.copyOf pads the version with zeros, so the data is the four version bytes
        // followed by bodyLength zero bytes: 64 bytes for bodyLength 60, which makes four full
        // records.
        byte[] data = Arrays.copyOf(version, 4 + bodyLength);
        // The type-4 record sets the upper 16 bits of the address to 0x1100, so the data records'
        // 16-bit offsets place the version at 0x11000000.
        StringBuilder hex = new StringBuilder(record(0, 4, new byte[]{0x11, 0}));
        // Each data record holds up to 16 bytes at its offset; Math.min shortens a final partial
        // chunk.
        for (int at = 0; at < data.length; at += 16) {
            hex.append(record(at, 0, Arrays.copyOfRange(data, at, Math.min(at + 16, data.length))));
        }
        // A type-1 record with no data ends the file.
        return hex.append(record(0, 1, new byte[0])).toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String record(int address, int type, byte[] data) {
        // Starts the line as :LLAAAATT, which is the byte count, the 16-bit address and the record
        // type, all in upper-case hex.
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        // The checksum adds the count, both address bytes, the type and each data byte, and the
        // emitted byte is the two's complement of the low 8 bits, so all bytes of the record sum
        // to zero mod 256. The end record gives a sum of 1 and checksum FF; the address record
        // gives 2+4+0x11 = 0x17 and checksum E9.
        int sum = data.length + (address >> 8) + (address & 0xff) + type;
        for (byte b : data) {
            line.append(String.format("%02X", b));
            // b & 0xff turns a negative byte into 0..255 before it is added.
            sum += b & 0xff;
        }
        return line.append(String.format("%02X\n", -sum & 0xff)).toString();
    }
}
