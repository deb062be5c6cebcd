/*
 * Converts a ComponentName carried in the received intent's extras into that app's user-visible
 * label through PackageManager. It then relays the label in a local broadcast so that components
 * in this process learn which app was picked. An empty label is sent when nothing resolves.
 */
package com.renretia.smartbuddy.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class AppChooserReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String appSelected = "";
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // Every extra is tried in turn and appSelected keeps the last outcome. A value that is
            // not a ComponentName throws ClassCastException, which resets the label to empty even
            // if an earlier key resolved.
            for (String key: extras.keySet())
            {
                try {
                    ComponentName cn = (ComponentName) intent.getExtras().get(key);
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo;
                    if(cn != null) {
                        applicationInfo = packageManager.getApplicationInfo(cn.getPackageName(), PackageManager.GET_META_DATA);
                        appSelected = (String)packageManager.getApplicationLabel(applicationInfo);
                    }
                } catch (Exception e) {
                    appSelected = "";
                }
            }
        }

        Intent shareIntent = new Intent("com.nets.smartbuddy.actions.ACTION_SHARE_FEED");
        shareIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_APP_SELECTED", appSelected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(shareIntent);
    }
}
