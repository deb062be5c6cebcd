/*
 * Opens a URL in a Custom Tab built with CustomTabsIntent, and shows an error MessageDialog when
 * no app can handle the launch.
 */
package com.renretia.smartbuddy.webtab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;

public class WebTabLauncher {

    private Context context;

    public WebTabLauncher(Context c){
        this.context = c;
    }


    public void openUrl(String url){

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        try{
            CustomTabsIntent customTabsIntent = builder.build();
            builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }catch (ActivityNotFoundException e){
            // This fallback casts the stored context to Activity to reach its FragmentManager, so
            // the launcher must be constructed with an Activity for this path to work.
            MessageDialog.newInstance(R.string.error, R.string.install_proper_app).show(((Activity) context).getFragmentManager(), MessageDialog.class.getSimpleName());
        }



    }
}
