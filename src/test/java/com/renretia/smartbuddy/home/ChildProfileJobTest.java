/*
 * Exercises the child profile reached from the Home avatar: saving a new nickname, the
 * disable-account switch, leaving by the back button and the school picker's search. openProfile
 * seeds parent1 with the child Alice and puts a valid login into PrefsStore, so MainActivity
 * starts already logged in. It then waits until the profile shows the child's school, and it sets
 * childId and main, which the tests use afterwards. pause() advances the main looper clock between
 * taps.
 */
package com.renretia.smartbuddy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a child's profile from the Home avatar, and its disable-account switch. */
@RunWith(RobolectricTestRunner.class)
public class ChildProfileJobTest {

    private final AppDriver app = new AppDriver();
    /**
     * Set by openProfile; the tests read the backend's record for this child.
     */
    private int childId;
    private Activity main;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void aRenameIsSavedAndTheAccountCanBeDisabled() {
        Fragment home = openProfile();
        View profile = home.getChildFragmentManager().findFragmentByTag("ChildProfileFragment").getView();
        AppDriver.type(profile, R.id.edt_child_nickname, "Alicia");
        // Lets 2 s pass on the looper clock before the next tap.
        pause();
        AppDriver.click(profile, R.id.btn_submit);
        String saved = main.getString(R.string.message_update_success);
        AppDriver.waitFor("the saved message", () -> AppDriver.nestedDialogTexts(main).contains(saved));
        // Checked on the backend's JSON, where the saved nickname appears as fullName.
        assertTrue(app.backend.childJson(childId).contains("\"fullName\":\"Alicia\""));

        pause();
        AppDriver.click(profile, R.id.sw_disable_account);
        String disabled = main.getString(R.string.disable_account_success);
        AppDriver.waitFor("the disabled message", () -> AppDriver.nestedDialogTexts(main).contains(disabled));
        // The switch turns purchases off, so the backend record now holds allowPurchase 0.
        assertTrue(app.backend.childJson(childId).contains("\"allowPurchase\":0"));
    }

    /** Leaving the profile with its back button leaves no loading dialog behind. */
    @Test
    public void leavingTheProfileLeavesNoLoadingDialog() {
        Fragment home = openProfile();
        AppDriver.tap(home.getChildFragmentManager().findFragmentByTag("ChildProfileFragment").getView(), R.id.btn_back);
        AppDriver.waitFor("the profile closed", () -> home.getChildFragmentManager().findFragmentByTag("ChildProfileFragment") == null);
        // pause() lets delayed work from the close run before the loading dialog is checked.
        pause();
        assertFalse("a loading dialog still shows", AppDriver.loadingShows());
    }

    /** A search typed, the picker closed and opened again: each school is listed once. */
    @Test
    public void theReopenedSchoolPickerListsEachSchoolOnce() {
        View profile = openProfile().getChildFragmentManager().findFragmentByTag("ChildProfileFragment").getView();
        AppDriver.tap(profile, R.id.spn_select_school);
        AppDriver.type(profile, R.id.edt_search_school, "North");
        // Clicking the placeholder closes the picker with North still typed in the search; the
        // reopened list must have 3 items, not repeated rows.
        AppDriver.click(profile, R.id.v_place_holder);
        AppDriver.tap(profile, R.id.spn_select_school);
        assertEquals(3, ((RecyclerView) profile.findViewById(R.id.rcv_search_school)).getAdapter().getItemCount());
    }

    /** Parent1's hub with Alice, then her profile from the Home avatar once its school shows; returns the Home fragment. */
    private Fragment openProfile() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        String token = app.logIn("parent1", "Secret#123");
        // The child is added through the API with a card number, and its id is kept for the tests.
        childId = app.addChildWithCard(token, "parent1", "Alice", "6049466012345678");
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(token);
        prefs.setUserId(userId);
        // Expiry is in epoch seconds, set one hour ahead of now.
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        main = AppDriver.launch(MainActivity.class, null);
        AppDriver.waitFor("the child on Home", () -> AppDriver.texts(main).contains("Alice"));

        AppDriver.click(main, R.id.rlAvatar);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        // The profile counts as open only once its school button reads North Primary School, that
        // is, once its data has loaded.
        AppDriver.waitFor("the profile with its school", () -> {
            Fragment f = home.getChildFragmentManager().findFragmentByTag("ChildProfileFragment");
            return f != null && f.getView() != null
                    && "North Primary School".equals(((android.widget.Button) f.getView().findViewById(R.id.spn_select_school)).getText().toString());
        });
        return home;
    }

    private static void pause() {
        // Advances the paused main looper by 2 s and runs the tasks due by then.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
