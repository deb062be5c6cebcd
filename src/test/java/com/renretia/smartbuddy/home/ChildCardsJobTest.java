/*
 * Exercises the two card flows in a child's profile, opened by tapping the avatar on Home. A
 * concession card is linked through the card dialog with no SMS code, shown masked on the profile,
 * then removed through a confirmation dialog. The second test links a card by typing the six-digit
 * code the backend sent to the card's masked phone number. Dialogs are found by their class-name
 * tags in the Home tab's child fragment manager, and pause advances the main looper two seconds
 * before most taps so that delayed work has run.
 */
package com.renretia.smartbuddy.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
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

/** Linking a concession card to a child from its profile, then unlinking it. */
@RunWith(RobolectricTestRunner.class)
public class ChildCardsJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void aConcessionCardIsLinkedAndUnlinked() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        String token = app.logIn("parent1", "Secret#123");
        int childId = app.addChildWithCard(token, "parent1", "Alice", "6049466012345678");
        // The session is written straight into prefs, so no login screen is involved.
        Activity main = openHub(userId, token, "Alice");
        FragmentManager home = openProfile(main);
        View profile = home.findFragmentByTag("ChildProfileFragment").getView();

        pause();
        AppDriver.click(profile, R.id.btn_cc_card);
        View card = cardDialog(home);
        // Typed with spaces; the backend keeps it masked to its last four digits, "**** 0123".
        AppDriver.type(card, R.id.edt_card_no, "8001 2345 6789 0123");
        AppDriver.click(card, R.id.btn_update);
        // Formatted with the concession card's name so it matches the dialog's text.
        String linked = main.getString(R.string.notify_link_title, main.getString(R.string.cc_card));
        AppDriver.waitFor("the linked message", () -> AppDriver.nestedDialogTexts(main).contains(linked));
        // Card and chip number are both stored masked, with status 1 after linking.
        assertTrue(app.backend.childJson(childId).contains("\"cardType\":\"CONCESSION\",\"cardNumber\":\"**** 0123\",\"chipNumber\":\"**** 0123\",\"cardStatus\":1"));
        // No code was sent to the number masked to this card's last four digits, so this link has
        // no SMS step.
        assertNull(app.backend.lastCodeSentTo("+65 ****0123"));

        // The profile's card value must come to include the last four digits.
        AppDriver.waitFor("the profile to show the card", () ->
                ((android.widget.TextView) profile.findViewById(R.id.txt_cc_card_value)).getText().toString().contains("0123"));
        pause();
        AppDriver.click(profile, R.id.btn_cc_card);
        pause();
        // On a card that is already linked, the dialog's negative button starts removal.
        AppDriver.click(cardDialog(home), R.id.btn_negative);
        // The one-element array lets the lambda hand back the dialog it found.
        final DialogFragment[] confirm = new DialogFragment[1];
        AppDriver.waitFor("the delete confirmation", () -> (confirm[0] = (DialogFragment) home.findFragmentByTag(
                "com.renretia.smartbuddy.dialog2.ConfirmDialogFragment")) != null && confirm[0].getDialog() != null);
        pause();
        confirm[0].getDialog().findViewById(R.id.btn_delete).performClick();
        String removed = main.getString(R.string.notify_remove_title, main.getString(R.string.cc_card));
        AppDriver.waitFor("the removed message", () -> AppDriver.nestedDialogTexts(main).contains(removed));
        // After removal the child's record holds no concession card.
        assertFalse(app.backend.childJson(childId).contains("CONCESSION"));
    }

    @Test
    public void aSmartBuddyCardIsLinkedWithTheSmsCode() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        // This child starts with no card, unlike the first test's.
        int childId = app.backend.seedChild("parent1", "Bobby");
        Activity main = openHub(userId, app.logIn("parent1", "Secret#123"), "Bobby");
        FragmentManager home = openProfile(main);
        View profile = home.findFragmentByTag("ChildProfileFragment").getView();

        pause();
        AppDriver.click(profile, R.id.btn_sb_update);
        final DialogFragment[] option = new DialogFragment[1];
        AppDriver.waitFor("the card options", () -> (option[0] = (DialogFragment) home.findFragmentByTag(
                "com.renretia.smartbuddy.dialog.card.CardOptionDialog")) != null && option[0].getDialog() != null);
        pause();
        // Choosing activation in the option dialog opens the same card dialog as before.
        option[0].getDialog().findViewById(R.id.btn_active_sb_card).performClick();
        View card = cardDialog(home);
        AppDriver.type(card, R.id.edt_card_no, "6049 4660 1234 5678");
        pause();
        AppDriver.click(card, R.id.btn_update);

        View otp = AppDriver.screen(main, "AddingChildAdditionalOTPFragment");
        // The code sent to the phone masked to the card's last four digits, 5678; it needs six
        // characters, or the substring in the loop below throws.
        String code = app.backend.lastCodeSentTo("+65 ****5678");
        int[] boxes = {R.id.edtCode1, R.id.edtCode2, R.id.edtCode3, R.id.edtCode4, R.id.edtCode5, R.id.edtCode6};
        // One character per box, in order.
        for (int i = 0; i < boxes.length; i++) {
            AppDriver.type(otp, boxes[i], code.substring(i, i + 1));
        }
        pause();
        AppDriver.click(otp, R.id.btn_submit);
        String linked = main.getString(R.string.notify_link_title, main.getString(R.string.sb_card));
        AppDriver.waitFor("the linked message", () -> AppDriver.nestedDialogTexts(main).contains(linked));
        // Status 1 marks the card linked.
        assertTrue(app.backend.childJson(childId).contains("\"sbCardStatus\":1"));
    }

    /** Starts the hub with the session and waits for the child on Home. */
    private static Activity openHub(int userId, String token, String childName) {
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(token);
        prefs.setUserId(userId);
        // Expiry is one hour ahead in epoch seconds, so the token stays valid for the whole test.
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        Activity main = AppDriver.launch(MainActivity.class, null);
        AppDriver.waitFor("the child on Home", () -> AppDriver.texts(main).contains(childName));
        return main;
    }

    /** Taps the child's avatar on Home; returns the Home tab's fragment manager, which holds the profile. */
    private static FragmentManager openProfile(Activity main) {
        AppDriver.click(main, R.id.rlAvatar);
        // The Home tab is a child of the container fragment; its own child manager holds the
        // profile and its dialogs.
        FragmentManager home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager();
        // Waits until the profile is resumed, not only added, before its views are used.
        AppDriver.waitFor("the child's profile", () -> home.findFragmentByTag("ChildProfileFragment") != null
                && home.findFragmentByTag("ChildProfileFragment").isResumed());
        return home;
    }

    /**
     * Waits until the card dialog is showing and returns its window's decor view, the root that
     * holds its fields.
     */
    private static View cardDialog(FragmentManager fm) {
        final DialogFragment[] shown = new DialogFragment[1];
        AppDriver.waitFor("the card dialog", () -> (shown[0] = (DialogFragment) fm.findFragmentByTag(
                "com.renretia.smartbuddy.addchild.otp.AdditionalCardDialog")) != null
                && shown[0].getDialog() != null && shown[0].getDialog().isShowing());
        return shown[0].getDialog().getWindow().getDecorView();
    }

    /**
     * Advances the main looper's clock by two seconds, running any work scheduled within that
     * time.
     */
    private static void pause() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
