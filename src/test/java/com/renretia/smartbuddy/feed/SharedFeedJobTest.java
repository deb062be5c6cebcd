/*
 * Opens the app from a shared feed link with a session already stored in prefs, so no login screen
 * is involved. Three news items are seeded and the link names two of them, so the feed shown
 * inside Home must list exactly those two and not the third. Closing that feed removes its
 * fragment from Home and brings the bottom tabs back.
 */
package com.renretia.smartbuddy.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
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

/** Tapping a shared feed link opens the app on the shared news only. */
@RunWith(RobolectricTestRunner.class)
public class SharedFeedJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theLinkShowsTheSharedNews() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        // Three items, so the one left out of the link shows that the list is filtered.
        for (int i = 1; i <= 3; i++) {
            app.backend.addFeed("News " + i, "About " + i, "feed/article/" + i + ".html");
        }
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setXToken(app.logIn("parent1", "Secret#123"));
        prefs.setUserId(userId);
        // The expiry is in epoch seconds, one hour ahead, so the stored token is still valid when
        // the activity starts.
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);

        // The link another parent shared for news 1 and 3 ("1-3" in Base64).
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/feed/share/MS0z"));
        // The VIEW intent carrying the share URL is the intent MainActivity is launched with.
        Activity main = AppDriver.launch(MainActivity.class, link);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        // The shared feed opens as a child of the Home tab, tagged FeedFragment, rather than in
        // the Feed tab.
        AppDriver.waitFor("the shared news", () -> home.getChildFragmentManager().findFragmentByTag("FeedFragment") != null
                && home.getChildFragmentManager().findFragmentByTag("FeedFragment").getView() != null);
        RecyclerView list = home.getChildFragmentManager().findFragmentByTag("FeedFragment").getView()
                .findViewById(R.id.list_feed);
        // Two rows, one for each item named by the link.
        AppDriver.waitFor("the shared items", () -> list.getAdapter().getItemCount() == 2);

        assertTrue(AppDriver.texts(main).contains("News 1"));
        assertTrue(AppDriver.texts(main).contains("News 3"));
        assertFalse(AppDriver.texts(main).contains("News 2"));

        // Closing it returns to Home with the tabs back.
        AppDriver.click(home.getChildFragmentManager().findFragmentByTag("FeedFragment").getView(), R.id.btn_back);
        // Back removes the fragment; the wait ends when Home no longer holds it.
        AppDriver.waitFor("Home again", () -> home.getChildFragmentManager().findFragmentByTag("FeedFragment") == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        // With the shared feed gone, no item title remains on screen.
        assertFalse(AppDriver.texts(main).contains("News 1"));
    }
}
