/*
 * Seeds a parent, a child with a card and three card transactions, then opens the Spending tile
 * from the hub. It checks the period total and then the transaction history. openSpending stores
 * the Home fragment in the home field, and the test's waits use it to find child screens by class
 * name.
 */
package com.renretia.smartbuddy.spending;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.spending.allowance.SpendingFragment;
import com.renretia.smartbuddy.spending.allowance.TransactionHistoryFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The child's card spending on the Spending tile, then the transactions behind it. */
@RunWith(RobolectricTestRunner.class)
public class SpendingJobTest {

    private final AppDriver app = new AppDriver();
    private Fragment home;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theSpendingAndItsTransactionsShow() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = app.backend.seedChild("parent1", "Ann");
        app.backend.seedSbCard(childId, "4321");
        long now = System.currentTimeMillis() / 1000L;
        // The expected 14.90 is 350 + 150 + 990 = 1490 divided by 100, so the 40-day-old Toy Shop
        // sale counts too, inside the six-month default.
        app.backend.addTransaction(childId, 350, "SBCard", "School Canteen", now - 60);
        app.backend.addTransaction(childId, 150, "SBCard", "Book Corner", now - 120);
        app.backend.addTransaction(childId, 990, "SBCard", "Toy Shop", now - 40 * 86400);
        View screen = openSpending(userId);
        // The screen's date range rests on hidden strings, so the server's default period (six months) answers.
        AppDriver.click(screen, R.id.rb_week);
        AppDriver.waitFor("the period's spending", () -> "14.90".equals(text(screen, R.id.txt_spent)));

        AppDriver.click(screen, R.id.btn_transaction_history);
        AppDriver.waitFor("the history", () -> home.getChildFragmentManager()
                .findFragmentByTag(TransactionHistoryFragment.class.getSimpleName()) != null);
        // A one-element array lets the lambda keep the last texts it read, since a lambda cannot
        // assign a local variable.
        List<String>[] shown = new List[1];
        // Merchant names are expected in upper case on the history screen.
        AppDriver.waitFor("the transactions", () -> (shown[0] = AppDriver.texts(home.getActivity())).contains("SCHOOL CANTEEN"));
        assertTrue(shown[0].contains("BOOK CORNER"));
    }

    /** Opens the hub and taps the Spending tile; returns the spending screen. */
    private View openSpending(int userId) {
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        AppDriver.tapHomeTile(main, 1);
        // The hub's child manager holds the Home fragment, and Home's child manager in turn holds
        // the Spending and history screens.
        home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        AppDriver.waitFor("the spending screen", () -> home.getChildFragmentManager()
                .findFragmentByTag(SpendingFragment.class.getSimpleName()) != null);
        return home.getChildFragmentManager().findFragmentByTag(SpendingFragment.class.getSimpleName()).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
