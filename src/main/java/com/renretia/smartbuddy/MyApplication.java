package com.renretia.smartbuddy;

import android.support.multidex.MultiDexApplication;

import com.adobe.mobile.az;
import com.adobe.mobile.k;

import io.realm.s;
import io.realm.w;

public class MyApplication extends MultiDexApplication {

    public static String analyticsId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        s.a(this);
        // Schema version 3 must match the highest version the migration below can step up to.
        w realmConfiguration = new w.a_2().a("smartbuddy.realm").a(3L).a(new SmartBuddyRealmMigration()).a();
        s.c(realmConfiguration);
        k.a(this);
        // The analytics id is fetched off the main thread, so readers may still see the empty
        // string set at startup.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                analyticsId = az.a();
            }
        });
        thread.start();
    }
}
