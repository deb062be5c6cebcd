package com.renretia.smartbuddy.spending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.spending.allowance.SpendingFragment;
import com.renretia.smartbuddy.spending.allowance.TransactionHistoryFragment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J25: this week's card spending on the Spending tile, then the transactions behind it. */
@RunWith(RobolectricTestRunner.class)
public class SpendingJobTest {

    private final AppDriver app = new AppDriver();
    private Fragment home;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void thisWeeksSpendingAndItsTransactionsShow() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        long now = System.currentTimeMillis() / 1000L;
        app.backend.addTransaction(childId, 350, "SBCard", "School Canteen", now - 60);
        app.backend.addTransaction(childId, 150, "SBCard", "Book Corner", now - 120);
        app.backend.addTransaction(childId, 990, "SBCard", "Toy Shop", now - 40 * 86400);
        View screen = openSpending(userId);
        AppDriver.click(screen, R.id.rb_week);
        AppDriver.waitFor("this week's spending", () -> "5.00".equals(text(screen, R.id.txt_spent)));

        AppDriver.click(screen, R.id.btn_transaction_history);
        AppDriver.waitFor("the history", () -> home.getChildFragmentManager()
                .findFragmentByTag(TransactionHistoryFragment.class.getSimpleName()) != null);
        List<String>[] shown = new List[1];
        AppDriver.waitFor("the transactions", () -> (shown[0] = AppDriver.texts(home.getActivity())).contains("SCHOOL CANTEEN"));
        assertTrue(shown[0].contains("BOOK CORNER"));
        assertFalse(shown[0].contains("TOY SHOP"));
        View history = home.getChildFragmentManager().findFragmentByTag(TransactionHistoryFragment.class.getSimpleName()).getView();
        assertTrue(((RadioButton) history.findViewById(R.id.rb_week)).isChecked());
    }

    /** The summary of a chosen range stops at its end date, not today. */
    @Test
    public void aChosenRangeCountsOnlyItsDays() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        long now = System.currentTimeMillis() / 1000L;
        app.backend.addTransaction(childId, 350, "SBCard", "School Canteen", now - 60);
        app.backend.addTransaction(childId, 990, "SBCard", "Toy Shop", now - 40 * 86400);
        View screen = openSpending(userId);

        AppDriver.click(screen, R.id.rb_range);
        pickDate(screen, R.id.txt_to_date, 30);
        pickDate(screen, R.id.txt_from_date, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps within 1 s are dropped
        AppDriver.click(screen, R.id.btn_search);

        AppDriver.waitFor("the range's spending", () -> "9.90".equals(text(screen, R.id.txt_spent)));
    }

    /** Opens the hub and taps the Spending tile; returns the spending screen. */
    private View openSpending(int userId) {
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        AppDriver.tapHomeTile(main, 1);
        home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        AppDriver.waitFor("the spending screen", () -> home.getChildFragmentManager()
                .findFragmentByTag(SpendingFragment.class.getSimpleName()) != null);
        return home.getChildFragmentManager().findFragmentByTag(SpendingFragment.class.getSimpleName()).getView();
    }

    /** Taps a date field and sets its picker to that many days ago. */
    private static void pickDate(View screen, int id, int daysAgo) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps within 1 s are dropped
        AppDriver.click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
