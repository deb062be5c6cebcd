package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the login screen reads the store page, offers a newer app version and opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptJobTest {

    @Test
    public void aNewerVersionIsOfferedWithTheStoreLink() {
        try (AppDriver app = new AppDriver()) {
            app.backend.setAppVersions("3.13.0", "3.12.0");
            Activity login = AppDriver.launch(LogInActivity.class, null);

            String offer = login.getString(R.string.alert_content);
            AppDriver.waitFor("the update offer", () -> AppDriver.dialogTexts(login).contains(offer));
            AppDriver.click(AppDriver.dialog(login, MessageDialog.class.getSimpleName()), R.id.btn_neutral);

            // The store page's version prompted it (the fallback check would link the stand-in's store URL).
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.nets.smartbuddy", store.getDataString());
        }
    }
}
