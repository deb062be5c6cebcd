package com.renretia.smartbuddy.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;

/**
 * Opens web links in a Custom Tab, and shows an error dialog instead when no installed app can
 * handle the intent.
 */
public class CustomTabLauncher {
    private Context context;

    /**
     * The context should be an Activity. The fallback path casts it to Activity to reach its
     * fragment manager, and any other Context type would throw ClassCastException there.
     */
    public CustomTabLauncher(Context context) {
        this.context = context;
    }

    /**
     * Opens the given link inside a Custom Tab.
     *
     * @param url The link to the page that needs to be launched in Custom Tabs.
     */
    public void openInCustomTab(String url) {

        //Creating a Custom Tabs Intent Builder
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        // Only ActivityNotFoundException is caught and turned into a dialog. Any other exception
        // from building or launching the intent reaches the caller.
        try {
            //Building the intent from the builder
            CustomTabsIntent customTabsIntent = intentBuilder.build();

            //Setting the toolbar color of the Custom Tab to the app's primary color
            intentBuilder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));

            //Launch the Custom Tab
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException anfe) {
            //No app on the device can handle the Custom Tab intent.

            //creating a fragment dialog to display the message.
            MessageDialog messageDialog = MessageDialog.newInstance(
                    R.string.error,
                    R.string.install_proper_app);

            //showing the fragment dialog
            messageDialog.show(((Activity) context).getFragmentManager(), MessageDialog.class.getSimpleName());

        }
    }
}
