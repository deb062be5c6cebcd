package com.renretia.smartbuddy;

import io.realm.ac;
import io.realm.af;
import io.realm.e;
import io.realm.y;

public class SmartBuddyRealmMigration implements y {

    @Override
    public void a(e realm, long oldVersion, long newVersion) {
        af schema = realm.l();
        // Each step bumps oldVersion so a database at version 1 runs every later step in one pass.
        if (oldVersion == 1) {
            ac heartRateSchema = schema.b("HeartRate");

            heartRateSchema.b("id", String.class);
            heartRateSchema.b("timestamp", long.class);
            heartRateSchema.b("hr", int.class);
            heartRateSchema.b("tz", int.class);
            heartRateSchema.b("raw", String.class);
            heartRateSchema.b("childId", Integer.class);
            oldVersion++;
        }
        // Adds the hourly summary table; the final call on timestamp configures that field after
        // it is declared.
        if (oldVersion == 2) {
            ac heartRateSchema = schema.b("HourlyHeartRate");

            heartRateSchema.b("id", String.class);
            heartRateSchema.b("date", String.class);
            heartRateSchema.b("hour", int.class);
            heartRateSchema.b("timestamp", long.class);
            heartRateSchema.b("avgHr", int.class);
            heartRateSchema.b("minHr", int.class);
            heartRateSchema.b("maxHr", int.class);
            heartRateSchema.b("childId", Integer.class);
            heartRateSchema.b("timestamp");
            oldVersion++;
        }

        // Adds the DFU info table and configures wearableName; this step does not bump oldVersion,
        // so a later step needs that added first.
        if (oldVersion == 3) {
            ac heartRateSchema = schema.b("DFUInfo");

            heartRateSchema.b("userId", int.class);
            heartRateSchema.b("childId", int.class);
            heartRateSchema.b("deviceName", String.class);
            heartRateSchema.b("deviceAddress", String.class);
            heartRateSchema.b("deviceModel", String.class);
            heartRateSchema.b("wearableName", String.class);
            heartRateSchema.b("fileName", String.class);
            heartRateSchema.b("newFirmwareVersion", String.class);
            heartRateSchema.b("childInfo", String.class);
            heartRateSchema.b("isOAD", boolean.class);
            heartRateSchema.b("isShowHRWarning", boolean.class);
            heartRateSchema.b("wearableName");
        }
    }
}
