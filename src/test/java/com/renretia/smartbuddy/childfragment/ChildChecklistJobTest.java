/*
 * Shows the setup checklist that follows a new child's allowance screen. The test seeds a parent
 * and a child with a card and writes the session straight into `PrefsStore`, so `MainActivity`
 * opens without the splash. It sends the broadcast the profile screen would send, backs out of the
 * allowance screen, and checks the checklist in the Home fragment's container. The checks cover
 * each row's icon, the hidden and then restored bottom navigation, and the removal of the
 * checklist after Done.
 */
package com.renretia.smartbuddy.childfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.allowance.AllowanceFragment;
import com.renretia.smartbuddy.childadding.checklist.ChildChecklistFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Leaving a new child's allowance screen shows the child's setup checklist; Done closes it. */
@RunWith(RobolectricTestRunner.class)
public class ChildChecklistJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theChecklistTicksWhatIsDoneAndCloses() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        String token = app.logIn("parent1", "Secret#123");
        // The child is added with a card, so the card row is expected to be ticked.
        app.addChildWithCard(token, "parent1", "Alice", "6049466012345678");
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(token);
        prefs.setUserId(userId);
        // An expiry one hour ahead, in epoch seconds, so the session counts as valid.
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        Activity main = AppDriver.launch(MainActivity.class, null);
        AppDriver.waitFor("the child on Home", () -> AppDriver.texts(main).contains("Alice"));
        // Home's child manager holds the screens placed in `home_container`; every lookup below
        // goes through it.
        FragmentManager home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager();

        // What the profile screen of a newly added child sends when it is left.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_ALLOWANCE"));
        // Requires the screen to be resumed, not just added, so the back click reaches a live
        // view.
        AppDriver.waitFor("the allowance screen", () -> home.findFragmentById(R.id.home_container) instanceof AllowanceFragment
                && home.findFragmentById(R.id.home_container).isResumed());
        // Runs two seconds of queued main-looper work before and after the back tap, so the tap
        // and the transition it starts have both run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        AppDriver.click(home.findFragmentById(R.id.home_container).getView(), R.id.btn_back);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        AppDriver.waitFor("the checklist", () -> home.findFragmentById(R.id.home_container) instanceof ChildChecklistFragment
                && home.findFragmentById(R.id.home_container).isResumed());
        View checklist = home.findFragmentById(R.id.home_container).getView();
        // Only the card row is polled, since its tick depends on loaded data. Child access and the
        // watch were never set up, so those rows show the cross icon.
        AppDriver.waitFor("the card row ticked", () -> icon(checklist, R.id.txt_actived_sb) == R.drawable.ic_tick1);
        assertEquals(R.drawable.ic_delete2, icon(checklist, R.id.txt_create_child_access));
        assertEquals(R.drawable.ic_delete2, icon(checklist, R.id.txt_setup_watch));
        // Each row says what it is next to its tick or cross.
        for (int row : new int[]{R.id.txt_actived_sb, R.id.txt_set_allowance, R.id.txt_create_child_access,
                R.id.txt_setup_watch, R.id.txt_linked_smartcard, R.id.txt_linked_ezlink_card}) {
            assertTrue(((TextView) checklist.findViewById(row)).length() > 0);
        }
        // The bottom navigation is hidden while the checklist shows.
        assertTrue(main.findViewById(R.id.bottom_navigation).getVisibility() != View.VISIBLE);
        // Once the child is drawn, no loading dialog is left over the checklist.
        assertFalse("a loading dialog still shows", AppDriver.loadingShows());

        AppDriver.click(checklist, R.id.btn_done);
        // Done removes the checklist, leaving the container empty.
        AppDriver.waitFor("the dashboard again", () -> home.findFragmentById(R.id.home_container) == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertNull(home.findFragmentByTag("AddingChildCheckListFragment"));
    }

    /**
     * Returns the resource id of the left compound drawable (index 0) as recorded by Robolectric's
     * shadow, or 0 when there is none.
     */
    private static int icon(View screen, int id) {
        android.graphics.drawable.Drawable left = ((TextView) screen.findViewById(id)).getCompoundDrawables()[0];
        return left == null ? 0 : shadowOf(left).getCreatedFromResId();
    }
}
