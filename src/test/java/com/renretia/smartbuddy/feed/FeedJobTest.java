/*
 * Drives the Feed tab end to end against a seeded backend of twelve news items. The first page
 * holds ten rows, scrolling loads the last two, and the unseen badge on the tab starts at twelve.
 * Edit mode then marks one item read, shares another through a chooser and opens a third. Each
 * result is checked in the views and also through a separate API client that reads the server's
 * unseen count with the session token saved at login. Every step works on the same list and row
 * positions, so the steps must run in this order.
 */
package com.renretia.smartbuddy.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.b.j.feed.FeedDetailFragment;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Feed tab lists and pages the news, marks items seen, shares one and opens one. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    /**
     * Closed after every test by tearDown.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void listPageMarkSeenShareAndOpen() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        // Twelve items are more than one page of ten, so the paging step below has a second page
        // to fetch; the newest, News 12, is expected in the top row.
        for (int i = 1; i <= 12; i++) {
            app.backend.addFeed("News " + i, "About " + i, "feed/article/" + i + ".html");
        }
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        // The token written to prefs by the login; below it authorizes the API calls and is
        // compared with the header the article is loaded with.
        String token = PrefsStore.getInstance(main).getXToken();
        // A client that works outside the UI, so server-side state such as the unseen badge can be
        // read directly.
        SmartBuddyApi2 api = ApiClientFactory.createService(SmartBuddyApi2.class);
        Fragment hub = main.getFragmentManager().findFragmentById(R.id.main_container);

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        // The fragment can be found before its view exists, so the wait checks both before the
        // list is looked up.
        AppDriver.waitFor("the Feed tab", () -> hub.getChildFragmentManager().findFragmentByTag("Feed") != null
                && hub.getChildFragmentManager().findFragmentByTag("Feed").getView() != null);
        Fragment feed = hub.getChildFragmentManager().findFragmentByTag("Feed");
        RecyclerView list = feed.getView().findViewById(R.id.list_feed);
        // Ten rows: only the first page has loaded at this point.
        AppDriver.waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        assertTrue(AppDriver.texts(main).contains("News 12"));
        assertTrue(AppDriver.texts(main).contains("12"));    // the unseen badge on the Feed tab

        // A scroll far beyond the content reaches the list's end, which brings in the next page.
        list.scrollBy(0, 100000);
        // 10 + 2 = 12 rows once the second page has arrived.
        AppDriver.waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        assertTrue(AppDriver.texts(main).contains("News 1"));

        // Edit mode: tick the newest item and mark it read.
        AppDriver.click(feed.getView(), R.id.btn_sync);
        // Row 0 is the newest item, News 12.
        list.getChildAt(0).findViewById(R.id.cb_selected_feed).performClick();
        AppDriver.click(feed.getView(), R.id.txt_mark_as_read);
        // The badge goes from 12 to 11 once the server records that one item as seen.
        AppDriver.waitFor("the server to hold News 12 seen", () ->
                api.getUnseenFeedCount(token).blockingFirst().body().getBadge() == 11);
        // The row just marked read hides its seen marker, while the unread row below it still
        // shows one.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ll_seen).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ll_seen).getVisibility());
        assertTrue(AppDriver.texts(main).contains("11"));

        // Share the next one: a chooser with the share link of its id ("11" in Base64).
        AppDriver.click(feed.getView(), R.id.btn_sync);
        // Row 1 is the item just below the one marked read.
        list.getChildAt(1).findViewById(R.id.cb_selected_feed).performClick();
        AppDriver.click(feed.getView(), R.id.txt_share);
        // Robolectric records started activities instead of launching them; the chooser carries
        // the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://share.example/feed/share/MTE="));
        // The link ends the message, with no line break after it.
        assertEquals("https://share.example/feed/share/MTE=", text.substring(text.indexOf("https://")));

        // Open the third: the article loads with the session token and, once shown, counts as seen.
        AppDriver.click(feed.getView(), R.id.txt_right_text);
        // Leaves edit mode, then advances the main looper's clock two seconds so delayed work from
        // that change has run before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Row 2 holds News 10, which is why both the loaded URL and the final badge refer to 10.
        AppDriver.click(list.getChildAt(2), R.id.rlItem);
        AppDriver.waitFor("the article", () ->
                feed.getChildFragmentManager().findFragmentById(R.id.feed_container) instanceof FeedDetailFragment);
        WebView page = feed.getChildFragmentManager().findFragmentById(R.id.feed_container).getView().findViewById(R.id.web_view);
        // The item's relative path is resolved against the API host.
        assertEquals("https://api-prod.example/feed/article/10.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(token, shadowOf(page).getLastAdditionalHttpHeaders().get("X-Token"));
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand;
        // that callback is what marks the item seen.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The badge drops from 11 to 10 for the opened article.
        AppDriver.waitFor("the server to hold News 10 seen", () ->
                api.getUnseenFeedCount(token).blockingFirst().body().getBadge() == 10);
    }
}
