/*
 * Upgrades the Realm schema one version at a time. Each block adds one object type and bumps
 * oldVersion, so the next block runs in the same call, and a store at version 1 passes through
 * every later step in order.
 */
package com.renretia.smartbuddy;

import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class SmartBuddyRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Step from version 1 to 2 adds the per-reading HeartRate type. Its childId is a boxed
        // Integer, so it is nullable, unlike the primitive fields.
        if (oldVersion == 1) {
            RealmObjectSchema heartRateSchema = schema.create("HeartRate");

            heartRateSchema.addField("id", String.class);
            heartRateSchema.addField("timestamp", long.class);
            heartRateSchema.addField("hr", int.class);
            heartRateSchema.addField("tz", int.class);
            heartRateSchema.addField("raw", String.class);
            heartRateSchema.addField("childId", Integer.class);
            oldVersion++;
        }
        // Runs right after the previous block once that block has bumped oldVersion. It adds
        // hourly aggregates with an index on timestamp.
        if (oldVersion == 2) {
            RealmObjectSchema heartRateSchema = schema.create("HourlyHeartRate");

            heartRateSchema.addField("id", String.class);
            heartRateSchema.addField("date", String.class);
            heartRateSchema.addField("hour", int.class);
            heartRateSchema.addField("timestamp", long.class);
            heartRateSchema.addField("avgHr", int.class);
            heartRateSchema.addField("minHr", int.class);
            heartRateSchema.addField("maxHr", int.class);
            heartRateSchema.addField("childId", Integer.class);
            heartRateSchema.addIndex("timestamp");
            oldVersion++;
        }

        // Last step, from 3 to 4, matching schemaVersion(4L) in the application setup. It adds the
        // DFUInfo type indexed by wearableName.
        if (oldVersion == 3) {
            RealmObjectSchema heartRateSchema = schema.create("DFUInfo");

            heartRateSchema.addField("userId", int.class);
            heartRateSchema.addField("childId", int.class);
            heartRateSchema.addField("deviceName", String.class);
            heartRateSchema.addField("deviceAddress", String.class);
            heartRateSchema.addField("deviceModel", String.class);
            heartRateSchema.addField("wearableName", String.class);
            heartRateSchema.addField("fileName", String.class);
            heartRateSchema.addField("newFirmwareVersion", String.class);
            heartRateSchema.addField("childInfo", String.class);
            heartRateSchema.addField("isOAD", boolean.class);
            heartRateSchema.addField("isShowHRWarning", boolean.class);
            heartRateSchema.addIndex("wearableName");
        }
    }
}
