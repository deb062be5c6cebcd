/*
 * Covers three Settings and profile flows in the hub: paging through the access log, giving a
 * child a login of its own, and the external links and feedback mail. Each test first calls
 * `openHub`, which seeds the backend and stores the activity and hub in fields that the tests and
 * helpers read. `screenIn` polls a fragment manager supplied afresh on every check. `nextView`
 * drains started intents until it finds an `ACTION_VIEW`.
 */
package com.renretia.smartbuddy.childaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The child's own login, the access log, and the help links of the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ChildAccessJobsTest {

    private final AppDriver app = new AppDriver();
    /**
     * Set by `openHub`; it stays null until that has run, so every test calls `openHub` first.
     */
    private Activity main;
    private ChildHubFragment hub;

    @After
    public void tearDown() {
        app.close();
    }

    /** Logs the parent in (with these children) and opens the hub once the profile has loaded. */
    private void openHub(String username, String password, String... children) {
        // The account's email address is built from the username, so each username gets its own
        // address.
        int userId = app.backend.seedAccount(username, username + "@example.com", password);
        for (String child : children) {
            app.backend.seedChild(username, child);
        }
        main = app.openHub(userId, username, password);
        hub = (ChildHubFragment) main.getFragmentManager().findFragmentById(R.id.main_container);
        // The profile loads after the hub appears; the later lookups of tabs and children wait on
        // it.
        AppDriver.waitFor("the profile", () -> hub.getUserProfile() != null);
    }

    /** Waits for the fragment under this tag in the given manager to show; returns its view. */
    private static View screenIn(Supplier<FragmentManager> fm, String tag) {
        // The supplier is called again on each poll, so a parent fragment that is replaced or not
        // yet added is looked up anew. A fragment that is added but not yet visible does not
        // count.
        AppDriver.waitFor(tag + " to show", () -> fm.get().findFragmentByTag(tag) != null && fm.get().findFragmentByTag(tag).isVisible());
        return fm.get().findFragmentByTag(tag).getView();
    }

    /** Waits for the next ACTION_VIEW intent the main activity starts (other starts, such as permission requests, are passed over). */
    private Intent nextView() {
        Intent[] view = new Intent[1];
        AppDriver.waitFor("a link to open", () -> {
            // `getNextStartedActivity` removes each intent from the queue, so intents other than
            // `ACTION_VIEW` are dropped for good. The loop ends when the queue returns null.
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    view[0] = i;
                    return true;
                }
            }
            return false;
        });
        return view[0];
    }

    @Test
    public void j22_viewTheAccessLogPageByPage() {
        openHub("parent1", "Secret#123");
        for (int i = 0; i < 22; i++) { // each login is logged: 23 entries, 20 a page
            app.logIn("parent1", "Secret#123");
        }
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        AppDriver.waitFor("the Settings tab", () -> hub.getChildFragmentManager().findFragmentByTag("Settings") instanceof SettingsFragment);
        Fragment settings = hub.getChildFragmentManager().findFragmentByTag("Settings");
        AppDriver.click(main, R.id.ll_access_logs);
        View log = screenIn(settings::getChildFragmentManager, "AccessLogFragment");

        RecyclerView list = log.findViewById(R.id.rcv_list_access_log);
        // Waiting for at least one laid-out row lets row 0 be read right after the page arrives.
        AppDriver.waitFor("the first page", () -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("Logged in", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString().trim());
        // Scrolling to the last loaded item, index 19, brings in the next page: 20 + 3 = 23
        // entries.
        list.scrollToPosition(19);
        AppDriver.waitFor("the second page", () -> list.getAdapter().getItemCount() == 23);
    }

    @Test
    public void j21_setTheChildsOwnLogin() {
        openHub("parent1", "Secret#123", "Ann");
        AppDriver.waitFor("the child", () -> hub.getSelectedChild() != null);
        // The avatar lives in the Home tab's view, so that view must exist before it is clicked.
        AppDriver.waitFor("the home tab", () -> hub.getChildFragmentManager().findFragmentByTag("Home") != null
                && hub.getChildFragmentManager().findFragmentByTag("Home").getView() != null);
        AppDriver.click(main, R.id.rlAvatar);
        View profile = screenIn(() -> hub.getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager(), "ChildProfileFragment");
        AppDriver.waitFor("the child's details", () -> profile.findViewById(R.id.btn_child_access).isShown());
        // Runs two seconds of queued main-looper work before the tap on the child-access button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.click(profile, R.id.btn_child_access);

        // The access screen sits in the activity's own fragment manager; the later check that its
        // tag is gone relies on this.
        View access = AppDriver.screen(main, "ChildAccessFragment");
        AppDriver.click(access, R.id.ckb_is_allow_login);
        AppDriver.type(access, R.id.edt_username, "annlogin");
        AppDriver.type(access, R.id.edt_password, "Child#1234");
        AppDriver.type(access, R.id.edt_confirm_password, "Child#1234");
        AppDriver.click(access, R.id.btn_button);

        // The success dialog is closed with its neutral button, which should remove the access
        // screen and return to the profile.
        AppDriver.answerDialog(main, main.getString(R.string.child_access_settings_success), R.id.btn_neutral);
        AppDriver.waitFor("the profile again", () -> main.getFragmentManager().findFragmentByTag("ChildAccessFragment") == null);
        assertEquals("annlogin", ((TextView) profile.findViewById(R.id.txt_child_access_username)).getText().toString());
        // The backend accepts the new child credentials and returns a non-empty token.
        assertTrue(app.logIn("annlogin", "Child#1234").length() > 0);
    }

    @Test
    public void j41_helpTermsLinksAndFeedback() {
        openHub("parent1", "Secret#123");
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation);
        // Tab 2 opens an external page through an `ACTION_VIEW` intent instead of showing a
        // screen.
        tabs.setCurrentItem(2);
        assertEquals("https://community.example/parents", nextView().getDataString());
        tabs.setCurrentItem(4);
        AppDriver.waitFor("the Settings tab", () -> hub.getChildFragmentManager().findFragmentByTag("Settings") instanceof SettingsFragment);
        Fragment settings = hub.getChildFragmentManager().findFragmentByTag("Settings");

        AppDriver.click(main, R.id.ll_faqs);
        assertEquals("https://www.bank.example/personal/deposits/bank-with-ease/sb-faq.page", nextView().getDataString());
        AppDriver.click(main, R.id.ll_website);
        // The website and guide links are built from the backend's base URL, while the FAQ link is
        // fixed.
        assertEquals(app.backend.baseUrl() + "static/help/website.html", nextView().getDataString());
        AppDriver.click(main, R.id.ll_app_guide);
        assertEquals(app.backend.baseUrl() + "static/help/userguide.html", nextView().getDataString());

        AppDriver.click(main, R.id.ll_feedback);
        // Feedback is sent as an `ACTION_VIEW` on a bare mailto. The recipient comes from a string
        // resource, and the subject ends with the username.
        Intent mail = nextView();
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(R.string.email_feedback), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" from parent1"));

        AppDriver.click(main, R.id.ll_term_conditions);
        // The terms open inside the app in a WebView, so the check is the last URL its shadow
        // loaded, not a started intent.
        View terms = screenIn(settings::getChildFragmentManager, "TermsFragment");
        WebView page = terms.findViewById(R.id.web_view);
        AppDriver.waitFor("the terms page", () -> (app.backend.baseUrl() + "static/help/terms.html").equals(shadowOf(page).getLastLoadedUrl()));
    }
}
