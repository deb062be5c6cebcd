/*
 * Runs the add-child flow end to end through AppDriver against the in-process backend. openTheForm
 * seeds parent1, stores a session in PrefsStore, launches MainActivity on its empty dashboard and
 * fills the form, and each test goes on from the form view it returns. The first test confirms the
 * SmartBuddy card with the SMS code the backend recorded, links a concession card on the
 * extra-cards step and checks the child's stored JSON. The second checks that height and weight
 * survive the code screen's arguments being parcelled. pause() comes before taps because the
 * screens drop taps that follow too closely.
 */
package com.renretia.smartbuddy.addchild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childadding.checklist.ChildChecklistFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding a child with a SmartBuddy card, confirmed with its SMS code, and an extra concession card, linked at once. */
@RunWith(RobolectricTestRunner.class)
public class AddChildJobTest {

    /**
     * Its constructor starts the backend and points the app's base URLs at it; JUnit builds a new
     * test instance for each test, so each test gets its own backend.
     */
    private final AppDriver app = new AppDriver();
    /**
     * Set by openTheForm, which each test must call before using it.
     */
    private Activity main;

    @After
    public void tearDown() {
        // Closes the launched activities before stopping the backend and clearing the URL
        // properties.
        app.close();
    }

    @Test
    public void aNewChildWithACardIsAddedAndConfirmed() {
        View form = openTheForm();
        pause();
        AppDriver.click(form, R.id.btn_next);

        // The code is looked up by a masked number ending in 5678, the last four digits of the
        // chip number typed in openTheForm; enterCode needs at least six characters.
        enterCode(AppDriver.screen(main, "AddingChildOTPFragment"), app.backend.lastCodeSentTo("+65 ****5678"));
        String activated = main.getString(R.string.notify_active_title);
        AppDriver.waitFor("the card activated message", () -> AppDriver.dialogTexts(main).contains(activated));
        AppDriver.dialog(main, "MessageDialog").findViewById(R.id.btn_neutral).performClick();

        // The extra cards step: a concession card too, which the app reports linked without a code.
        View more = AppDriver.screen(main, "AddingChildAdditionalInfoFragment");
        // The card rows exist only after layOut, so getChildAt(0) would be null without it.
        RecyclerView cards = more.findViewById(R.id.rcv_link_card_list);
        layOut(cards);
        // Turns on the first card row so its number field is taken on Next.
        cards.getChildAt(0).findViewById(R.id.sw_enable).performClick();
        AppDriver.type(cards.getChildAt(0), R.id.edt_card_no, "8001 2345 6789 0123");
        pause();
        AppDriver.click(more, R.id.btn_next);
        // The linked message is formatted with the concession card's display name, so it must
        // match the string the app builds.
        String linked = main.getString(R.string.notify_link_title, main.getString(R.string.cc_card));
        AppDriver.waitFor("the card linked message", () -> AppDriver.dialogTexts(main).contains(linked));
        AppDriver.dialog(main, "MessageDialog").findViewById(R.id.btn_neutral).performClick();

        // The hub is looked up under this tag on the activity's fragment manager, not under a
        // class name.
        ChildHubFragment hub = (ChildHubFragment) main.getFragmentManager().findFragmentByTag("ChildManagerFragment");
        AppDriver.waitFor("the new child on Home", () -> AppDriver.texts(main).contains("Alice"));
        AppDriver.waitFor("its setup checklist", () -> hub.getChildFragmentManager().findFragmentByTag("Home")
                .getChildFragmentManager().findFragmentById(R.id.home_container) instanceof ChildChecklistFragment);
        String child = app.backend.childJson(hub.getSelectedChild().getId());
        // Status 1 for both cards: the SmartBuddy card after its code, the concession card with
        // none.
        assertTrue(child.contains("\"sbCardStatus\":1"));
        assertTrue(child.contains("\"cardType\":\"CONCESSION\",\"cardNumber\":\"**** 0123\",\"chipNumber\":\"**** 0123\",\"cardStatus\":1"));
        // No code went to a number ending in the concession card's last four, showing it was
        // linked without an SMS step.
        assertNull(app.backend.lastCodeSentTo("+65 ****0123"));
    }

    /**
     * A decimal weight given with a height goes on to the card's SMS code where the server sets no weight range,
     * and both reach the code screen whole when its arguments are parcelled, as when its state is saved.
     */
    @Test
    public void aDecimalWeightWithAHeightGoesOnWhole() {
        // With no weight range on the server, the form has no bounds to reject 25.5 against.
        app.backend.dropHealthRange("weight");
        View form = openTheForm();
        AppDriver.type(form, R.id.edt_height, "120");
        AppDriver.type(form, R.id.edt_weight, "25.5");
        pause();
        AppDriver.click(form, R.id.btn_next);
        AppDriver.screen(main, "AddingChildOTPFragment");
        // The arguments go through a Parcel and back, so the request must be Parcelable and keep
        // both values across the round trip.
        ChildInformationRequest request = AppDriver.parcelled(main.getFragmentManager().findFragmentByTag("AddingChildOTPFragment")
                .getArguments()).getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST");
        assertEquals(Integer.valueOf(120), request.getHealthProfile().getHeight());
        assertEquals(Float.valueOf(25.5f), request.getHealthProfile().getWeight());
    }

    /** Parent1's empty dashboard, then the add-child form filled for Alice with a SmartBuddy card and no watch; returns the form. */
    private View openTheForm() {
        // The session is stored as the login screen stores it; the expiry is one hour ahead in
        // seconds.
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(app.logIn("parent1", "Secret#123"));
        prefs.setUserId(userId);
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        main = AppDriver.launch(MainActivity.class, null);
        // The lite panel shows only while parent1 has no child.
        AppDriver.waitFor("the empty dashboard", () -> main.findViewById(R.id.lite_panel).isShown());

        AppDriver.click(main, R.id.btn_activate_sb);
        View form = AppDriver.screen(main, "AddChildFragment");
        AppDriver.type(form, R.id.edt_nickname, "Alice");
        ((android.widget.TextView) form.findViewById(R.id.edt_date_of_birth)).setText("01 Jan 2015");
        // Each poll taps the school spinner again, because the school list loads asynchronously
        // and may still be empty after the first tap.
        AppDriver.waitFor("the schools", () -> {
            AppDriver.click(form, R.id.spn_select_school);
            return ((RecyclerView) form.findViewById(R.id.rcv_search_school)).getAdapter().getItemCount() > 0;
        });
        AppDriver.type(form, R.id.edt_search_school, "North");
        RecyclerView schools = form.findViewById(R.id.rcv_search_school);
        // Filtering by "North" leaves rows that exist only once laid out; the first is then
        // picked.
        layOut(schools);
        schools.getChildAt(0).performClick();
        select(form, R.id.spn_school_level, 1);
        select(form, R.id.spn_card_type, 1);
        AppDriver.type(form, R.id.edt_chip_number, "6049 4660 1234 5678");
        // Answers no to the watch question, so the flow skips watch set-up.
        form.findViewById(R.id.rb_no).performClick();
        return form;
    }

    private static void enterCode(View otp, String code) {
        // Six boxes, one digit each: substring(i, i + 1) puts the i-th character of the code in
        // box i.
        int[] boxes = {R.id.edtCode1, R.id.edtCode2, R.id.edtCode3, R.id.edtCode4, R.id.edtCode5, R.id.edtCode6};
        for (int i = 0; i < boxes.length; i++) {
            AppDriver.type(otp, boxes[i], code.substring(i, i + 1));
        }
        pause();
        AppDriver.click(otp, R.id.btn_submit);
    }

    /** Lays a list out on a phone-sized screen so its rows exist. */
    private static void layOut(RecyclerView list) {
        // Width exactly 1080 and height at most 1920, then a matching layout, so the rows are
        // created and positioned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
    }

    /** A person's pause before the next tap: the screens drop taps within a second of the last one. */
    private static void pause() {
        // Two seconds of main-looper time, longer than the screens' tap-dropping window.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static void select(View screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idling runs the selection listener, which the spinner posts rather than calling at once.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
