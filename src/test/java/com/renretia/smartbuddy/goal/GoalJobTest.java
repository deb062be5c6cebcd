/*
 * Runs the parent's savings-goal screens in the hub's Home tab against the AppDriver backend. One
 * test adds a goal with a picked icon, raises its price and completes it, then checks that it
 * moved to the achieved list and that the API no longer returns a current goal. The other checks
 * that a goal-update broadcast does not hold the main thread. Each test opens the hub and the goal
 * tile and stores the Home fragment in home, which shown() reads to find the screen on top of
 * home_container. Every tap goes through tap(), which advances the main looper past the screens'
 * tap window.
 */
package com.renretia.smartbuddy.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.goal.edit.AddGoalLogoFragment;
import com.renretia.smartbuddy.goal.edit.GoalCompleteFragment;
import com.renretia.smartbuddy.goal.edit.GoalEditFragment;
import com.renretia.smartbuddy.goal.edit.GoalFragment;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Setting a savings goal with a picked icon, raising its target, then completing it. */
@RunWith(RobolectricTestRunner.class)
public class GoalJobTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh driver, which
     * tearDown closes.
     */
    private final AppDriver app = new AppDriver();
    /**
     * Assigned in each test after the goal tile is opened; shown() reads it, so it must be set
     * before the first call.
     */
    private Fragment home;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void aGoalIsSetEditedAndCompleted() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        AppDriver.tapHomeTile(main, 3);
        home = main.getFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().findFragmentByTag("Home");

        tap(shown(GoalFragment.class), R.id.btn_add_first_goal);
        View edit = shown(GoalEditFragment.class);
        tap(edit, R.id.img_edit);
        RecyclerView icons = shown(AddGoalLogoFragment.class).findViewById(R.id.rcv_icon_goal);
        // Six icon rows must be present before one is picked; the second row's own view is tapped,
        // hence View.NO_ID.
        AppDriver.waitFor("the goal icons", () -> icons.getChildCount() == 6);
        tap(icons.getChildAt(1), View.NO_ID);
        AppDriver.type(edit, R.id.edt_name_goal, "Bicycle");
        AppDriver.type(edit, R.id.edt_price_goal, "120");
        tap(edit, R.id.btn_submit);

        View goals = shown(GoalFragment.class);
        AppDriver.waitFor("the new goal", () -> "Bicycle".equals(text(goals, R.id.txt_name_goal)));
        // The price typed as 120 is shown with two decimals.
        assertEquals("120.00", text(goals, R.id.txt_amount_goal));

        tap(goals, R.id.rl_edit_goal);
        View change = shown(GoalEditFragment.class);
        assertEquals("120.00", text(change, R.id.edt_price_goal));
        AppDriver.type(change, R.id.edt_price_goal, "150");
        tap(change, R.id.btn_update);
        // The goals view captured before the edit is polled again until its amount shows the new
        // target.
        AppDriver.waitFor("the raised target", () -> "150.00".equals(text(goals, R.id.txt_amount_goal)));

        tap(goals, R.id.btn_complete);
        View done = shown(GoalCompleteFragment.class);
        String detail = text(done, R.id.txt_detail_goal);
        assertTrue(detail, detail.contains("Bicycle") && detail.contains("150.00"));
        tap(done, R.id.btn_back);
        RecyclerView achieved = shown(GoalFragment.class).findViewById(R.id.rcv_goals);
        AppDriver.waitFor("the achieved goal", () -> achieved.getChildCount() == 1);
        assertTrue(((TextView) achieved.getChildAt(0).findViewById(R.id.txt_name)).getText().toString().contains("Bicycle"));
        // blockingFirst waits for the API's first response, and the errorCode header is read from
        // it.
        assertEquals("5057", ApiClientFactory.createService(SmartBuddyApi.class)  // no current goal any more
                .getCurrentGoal(PrefsStore.getInstance(main).getXToken(), childId).blockingFirst().headers().get("errorCode"));
    }

    @Test
    public void aGoalUpdateKeepsTheScreenResponsive() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        app.backend.seedChild("parent1", "Ann");
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        AppDriver.tapHomeTile(main, 3);
        home = main.getFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().findFragmentByTag("Home");
        shown(GoalFragment.class);

        // The update a saved goal sends (no delay flag); its reload waits a second without holding the main thread.
        long start = System.nanoTime();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES"));
        shadowOf(Looper.getMainLooper()).idle();
        long frozenMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue("main thread held " + frozenMs + " ms", frozenMs < 1000);
    }

    /** Waits until the screen of this type is the one on top of the Home tab, and returns its view. */
    private View shown(Class<? extends Fragment> type) {
        // A one-element array lets the lambda keep the fragment it found, since a lambda cannot
        // assign a local variable.
        Fragment[] top = new Fragment[1];
        AppDriver.waitFor(type.getSimpleName() + " to show", () -> type.isInstance(top[0] = home.getChildFragmentManager()
                .findFragmentById(R.id.home_container)) && top[0].getView() != null);
        return top[0].getView();
    }

    /** A person's tap after a pause (the screens drop taps within 1 s of the last one). */
    private static void tap(View screen, int id) {
        // idleFor moves the looper clock on by 2 s, past the 1 s window, and runs tasks due by
        // then; the idle() after the click runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        (id == View.NO_ID ? screen : screen.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
