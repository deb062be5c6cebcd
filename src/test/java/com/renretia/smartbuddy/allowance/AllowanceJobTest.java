/*
 * Sets a daily allowance through the Allowance screen opened from Home tile 6. The test seeds an
 * account, a child and a card, opens the hub, edits Monday's amount in the edit dialog and also
 * ticks Wednesday. It checks the amounts shown on screen, the amounts the backend returns through
 * the app's own API client, and the value the dialog shows when it is reopened.
 */
package com.renretia.smartbuddy.allowance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.model.child.allowance.AllowanceInfo;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Setting the child's daily allowance from the Allowance tile of the Home tab. */
@RunWith(RobolectricTestRunner.class)
public class AllowanceJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void anAllowanceSetForTwoDaysShowsAndIsSaved() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        Activity main = app.openHub(userId, "parent1", "Secret#123");

        AppDriver.tapHomeTile(main, 6);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        AppDriver.waitFor("the allowance screen", () -> home.getChildFragmentManager()
                .findFragmentByTag(AllowanceFragment.class.getSimpleName()) instanceof AllowanceFragment);
        View screen = home.getChildFragmentManager().findFragmentByTag(AllowanceFragment.class.getSimpleName()).getView();
        // Amounts are shown with two decimals, so a child with no allowance yet shows "0.00".
        AppDriver.waitFor("the stored allowance", () -> "0.00".equals(text(screen, R.id.txt_mon_allowance)));

        AppDriver.click(screen, R.id.ib_monday);
        DialogFragment edit = (DialogFragment) home.getChildFragmentManager()
                .findFragmentByTag(AllowanceEditDialog.class.getSimpleName());
        View dialog = edit.getDialog().getWindow().getDecorView();
        // Typing 12.5 should show as "12.50" on screen and be stored as 1250, which is 12.5 × 100.
        AppDriver.type(dialog, R.id.edt_allowance, "12.5");
        ((CheckBox) dialog.findViewById(R.id.ckb_wednesday)).setChecked(true);
        AppDriver.click(dialog, R.id.btn_ok);

        AppDriver.waitFor("the new amounts", () -> "12.50".equals(text(screen, R.id.txt_mon_allowance)));
        assertEquals("12.50", text(screen, R.id.txt_wed_allowance));
        assertEquals("0.00", text(screen, R.id.txt_tue_allowance));
        // Reads the allowance with the token the app stored; `blockingFirst` waits for the first
        // item of the RxJava stream.
        AllowanceInfo saved = ApiClientFactory.createService(SmartBuddyApi.class)
                .getAllowance(PrefsStore.getInstance(main).getXToken(), childId).blockingFirst().body();
        assertEquals(1250f, saved.getMonday(), 0.001);
        assertEquals(1250f, saved.getWednesday(), 0.001);
        assertEquals(0f, saved.getTuesday(), 0.001);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps within 1 s are dropped
        AppDriver.click(screen, R.id.ib_monday);
        // A one-element array lets the polling lambda store the dialog it found, since a lambda
        // cannot assign a local variable.
        DialogFragment[] reopened = new DialogFragment[1];
        // The dialog must be a new instance, not the first one, so the old dialog still registered
        // under the same tag cannot pass the wait.
        AppDriver.waitFor("the edit box again", () -> (reopened[0] = (DialogFragment) home.getChildFragmentManager()
                .findFragmentByTag(AllowanceEditDialog.class.getSimpleName())) != null && reopened[0] != edit);
        View again = reopened[0].getDialog().getWindow().getDecorView();
        // The reopened dialog is prefilled with the saved Monday amount.
        assertEquals("12.50", text(again, R.id.edt_allowance));
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
