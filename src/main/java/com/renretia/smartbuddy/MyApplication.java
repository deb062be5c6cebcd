/*
 * Sets up process-wide state once: it makes a named, versioned Realm configuration the default,
 * hands the context to the Adobe Mobile Config, and fetches the Marketing Cloud visitor ID on a
 * background thread.
 */
package com.renretia.smartbuddy;

import android.support.multidex.MultiDexApplication;

import com.adobe.mobile.Visitor;
import com.adobe.mobile.Config;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MyApplication extends MultiDexApplication {

    /**
     * Stays empty until the background fetch in onCreate finishes, so code reading it early sees
     * the empty value.
     */
    public static String analyticsId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        // Schema version 4 must match the highest version the migration below can step up to.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name("smartbuddy.realm").schemaVersion(4L).migration(new SmartBuddyRealmMigration()).build();
        Realm.setDefaultConfiguration(realmConfiguration);
        Config.setContext(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                analyticsId = Visitor.getMarketingCloudId();
            }
        });
        thread.start();
    }
}
