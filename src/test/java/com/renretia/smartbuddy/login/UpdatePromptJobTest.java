package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen reads the store page, offers a newer app version and opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptJobTest {

    @Test
    public void aNewerVersionIsOfferedWithTheStoreLink() {
        try (AppDriver app = new AppDriver()) {
            // Lists a version above 3.12.0, which the other tests treat as installed, so an offer
            // is due.
            app.backend.setAppVersions("3.13.0", "3.12.0");
            Activity login = AppDriver.launch(LogInActivity.class, null);

            String offer = login.getString(R.string.alert_content);
            AppDriver.waitFor("the update offer", () -> AppDriver.dialogTexts(login).contains(offer));
            // The neutral button on the offer opens the store page.
            AppDriver.click(AppDriver.dialog(login, MessageDialog.class.getSimpleName()), R.id.btn_neutral);

            // The store page's version prompted it (the fallback check would link the stand-in's store URL).
            Intent store = shadowOf(login).getNextStartedActivity();
            // A VIEW intent whose data is the store page for the app's package.
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.nets.smartbuddy", store.getDataString());
        }
    }

    /** The store page listing the installed version brings no update offer. */
    @Test
    public void theInstalledVersionOnTheStorePageIsNotOffered() {
        try (AppDriver app = new AppDriver()) {
            app.backend.setAppVersions("3.12.0");
            Activity login = AppDriver.launch(LogInActivity.class, null);
            assertNoOffer(login);
        }
    }

    /** With no store page to read, the backend listing the installed version brings no offer on the login screen. */
    @Test
    public void theInstalledVersionFromTheBackendIsNotOfferedOnLogin() {
        try (AppDriver app = new AppDriver()) {
            app.backend.setAppVersions("3.12.0");
            // Set before launch, since the app reads it when the version check runs. It is a
            // JVM-wide property.
            System.setProperty("store.base.url", app.backend.baseUrl() + "nostore/"); // the app then asks the backend
            Activity login = AppDriver.launch(LogInActivity.class, null);
            assertNoOffer(login);
        }
    }

    /** With no store page to read, the backend listing the installed version brings no offer in the hub. */
    @Test
    public void theInstalledVersionFromTheBackendIsNotOfferedInTheHub() {
        try (AppDriver app = new AppDriver()) {
            app.backend.setAppVersions("3.12.0");
            System.setProperty("store.base.url", app.backend.baseUrl() + "nostore/"); // the app then asks the backend
            // Opened through the hub, so the version check runs from the main activity rather than
            // the login screen.
            Activity main = app.openHub(app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123"), "parent1", "Secret#123");
            assertNoOffer(main);
        }
    }

    /** Gives the version check time to offer an update (a due offer shows well within 3 s), then checks that none shows. */
    private static void assertNoOffer(Activity activity) {
        String offer = activity.getString(R.string.alert_content);
        // Wall-clock deadline: the wait returns at 3000 ms, or earlier if the offer shows.
        long end = System.currentTimeMillis() + 3000;
        AppDriver.waitFor("the version check", () -> AppDriver.dialogTexts(activity).contains(offer) || System.currentTimeMillis() > end);
        // An empty list rules out any dialog, not only the offer; if the offer did show, its text
        // shows up in the failure.
        assertEquals(Collections.emptyList(), AppDriver.dialogTexts(activity));
    }
}
