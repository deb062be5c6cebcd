/*
 * Compares the installed app version with the version shown on its store listing. doInBackground
 * fetches and parses the listing page with Jsoup off the main thread; onPostExecute then runs on
 * the main thread and tells the activity to run its own check or show its update dialog. Only the
 * first activity passed to execute is used.
 */
package com.renretia.smartbuddy.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VersionCheckTask extends AsyncTask<Activity, String, String> {

    private Activity activity;

    @Override
    protected String doInBackground(Activity... activity) {
        return fetchStoreVersion(activity);
    }

    @Override
    protected void onPostExecute(String latestVersion) {
        showUpdateResult(latestVersion);
    }

    protected String fetchStoreVersion(Activity... activity) {
        // Set here on the background thread and read by showUpdateResult after the task finishes.
        this.activity = activity[0];
        String newVersion = null;
        try {
            // The listing's base URL can be replaced through the store.base.url system property;
            // the request waits up to 30 seconds.
            Document doc = Jsoup
                    .connect(System.getProperty("store.base.url", "https://play.google.com/")
                            + "store/apps/details?id=" + activity[0].getPackageName() + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                    .referrer("http://www.google.com").get();
            Elements mElements = doc.select("span.htlgb");
            for (Element mElement : mElements) {
                String mString = mElement.text();
                // Keeps the last span whose whole text is digits and dots, starting with a digit:
                // "2.4.1" qualifies, "Varies with device" does not. Any network or parse failure
                // leaves null.
                if (mString.matches("^[0-9][0-9.]*$")) {
                    newVersion = mString;
                }
            }

        }
        catch (Exception ignored)
        {

        }
        return newVersion;
    }

    protected void showUpdateResult(String latestVersion) {
        super.onPostExecute(latestVersion);
        if (activity != null) {
            // get the current version of the app running on device
            String currentVersion = "";
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                currentVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // A null or empty store version hands over to the activity's own check. Otherwise the
            // dialog appears only when isVersionAtLeast(latest, current) holds and
            // isVersionAtLeast(current, latest) does not, so versions that compare equal show
            // nothing.
            if (TextUtils.isEmpty(latestVersion)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).checkForUpdate();
                } else {
                    ((LogInActivity) activity).checkAppVersion();
                }
            } else if (AppUtils.getInstance().isVersionAtLeast(latestVersion, currentVersion)
                    && !AppUtils.getInstance().isVersionAtLeast(currentVersion, latestVersion)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).showAlertDialog();
                } else {
                    ((LogInActivity)activity).showAlertDialog();
                }
            }
        }
    }
}
