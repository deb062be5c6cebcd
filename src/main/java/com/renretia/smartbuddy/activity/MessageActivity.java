/*
 * Shows a single notification's details: on first creation it reads the notification id, title,
 * URL and user id from the intent and adds a NotificationDetailsFragment with slide animations to
 * message_container.
 */
package com.renretia.smartbuddy.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.b.notification.NotificationDetailsFragment;

public class MessageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        int notificationId = getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", 0);

        String title = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE");
        String url = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL");
        int userId = getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", 0);

        // On recreation the framework restores the existing fragment, so adding it again would
        // stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        NotificationDetailsFragment fragment = NotificationDetailsFragment.newInstance(0, userId, notificationId, title, url, true, true);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_right, R.animator.slide_out_left);
        transaction.add(R.id.message_container, fragment, NotificationDetailsFragment.class.getSimpleName());
        transaction.commit();
    }
}
