/*
 * Loads two seeded children into the hub and switches between them. The test writes the session
 * into `PrefsStore`, launches `MainActivity` and waits for the first child on Home. It then opens
 * the child switcher popup, lays out the popup's list itself, clicks the second row, and checks
 * that Home shows that child and that the popup has closed.
 */
package com.renretia.smartbuddy.childfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub loads the account's children and the child switcher picks another one. */
@RunWith(RobolectricTestRunner.class)
public class ChildHubJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theHubShowsTheFirstChildAndSwitchesToAnother() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        app.backend.seedChild("parent1", "Alice");
        app.backend.seedChild("parent1", "Bobby");
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(app.logIn("parent1", "Secret#123"));
        prefs.setUserId(userId);
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);

        Activity main = AppDriver.launch(MainActivity.class, null);
        Fragment hub = main.getFragmentManager().findFragmentById(R.id.main_container);
        // The child seeded first is the one Home shows first.
        AppDriver.waitFor("the first child on Home", () -> AppDriver.texts(main).contains("Alice"));

        AppDriver.click(main, R.id.llChild);
        // Takes the popup most recently shown in the application, which is the one `llChild`
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.list_sub_menu);
        // The popup's list is measured and laid out by hand, 1080 wide and at most 1920 tall, so
        // that it attaches its rows before they are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        // Both children are listed, including the one already shown.
        assertEquals(2, list.getChildCount());
        assertEquals("Bobby", ((TextView) list.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());
        // Row 1 holds the second seeded child.
        list.getChildAt(1).performClick();

        AppDriver.waitFor("the second child on Home", () -> {
            // The name view is looked up again on every poll, because Home's view may be rebuilt
            // when the child changes.
            TextView name = hub.getChildFragmentManager().findFragmentByTag("Home").getView().findViewById(R.id.txt_name);
            return "Bobby".equals(name.getText().toString());
        });
        assertTrue(!popup.isShowing());
    }
}
