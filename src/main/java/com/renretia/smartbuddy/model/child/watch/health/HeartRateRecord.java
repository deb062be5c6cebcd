/*
 * Builds an hourly heart-rate summary from an epoch-seconds timestamp and the average, lowest and
 * highest bpm, and stores it in Realm. The constructor derives the id, the "yyyy-MM-dd" date and
 * the hour of day from the timestamp, reading all three in the Asia/Singapore zone, then sets each
 * field through its realmSet$ accessor. The named getters and setters pass through the same
 * accessors. The SerializedName annotations give the JSON names used when HeartRateSync carries
 * these records.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.HeartRateRecordRealmProxyInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hourly heart-rate summary stored in Realm; the realmGet$/realmSet$ overrides are
 * HeartRateRecordRealmProxyInterface accessors.
 */
public class HeartRateRecord extends RealmObject implements HeartRateRecordRealmProxyInterface {

    private final static int TIMEZONE_DEFAULT = 480;
    @SerializedName("id")
    private String id;
    @SerializedName("lowest_bpm")
    private int minHr;
    @SerializedName("highest_bpm")
    private int maxHr;
    @SerializedName("avg_bpm")
    private int avgHr;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("hour")
    private int hour;
    @SerializedName("date")
    private String date;

    /**
     * Not annotated, so under Gson it keeps the name childId; it is boxed, so it may be null in a
     * record made with the no-argument constructor.
     */
    private Integer childId;

    public HeartRateRecord() {

    }

    /**
     * Joins the timestamp's Singapore date and hour, as "yyyyMMdd_HH", with the current time in
     * epoch seconds read when the record is built. The second Calendar is never given the
     * timestamp, so two records made from the same timestamp in different seconds get different
     * ids.
     */
    private String buildId(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH", Locale.ENGLISH);
        Calendar utcCal = Calendar.getInstance();
        // The timestamp is in seconds, so it is scaled to milliseconds; only the formatter's zone
        // decides which hour is printed.
        utcCal.setTimeInMillis(timestamp * 1000);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));

        long epochTimestamp = calendar.getTimeInMillis() / 1000;
        return String.format(Locale.ENGLISH, "%s_%s", sdf.format(utcCal.getTime()), epochTimestamp);
    }

    /**
     * Changing the Calendar's zone does not change the formatter, so the formatter's zone is set to
     * Singapore as well.
     */
    private String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timestamp * 1000);
        utcCal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return sdf.format(utcCal.getTime());
    }

    /**
     * Setting the zone after the instant makes the Calendar recompute its fields in Singapore
     * time, so a timestamp at 22:30 UTC gives hour 6.
     */
    private int extractHour(long timestamp) {
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timestamp * 1000);
        utcCal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return utcCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Every field is written through its realmSet$ accessor. The id, date and hour all come from
     * the same timestamp, so they agree on the Singapore day and hour.
     */
    public HeartRateRecord(long timestamp, int avgHr, int minHr, int maxHr, int childId) {
        this.realmSet$id(this.buildId(timestamp));
        this.realmSet$date(formatDate(timestamp));
        this.realmSet$hour(extractHour(timestamp));
        this.realmSet$timestamp(timestamp);
        this.realmSet$avgHr(avgHr);
        this.realmSet$minHr(minHr);
        this.realmSet$maxHr(maxHr);
        this.realmSet$childId(Integer.valueOf(childId));
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setAvgHr(int avgHr) {
        realmSet$avgHr(avgHr);
    }

    public int getAvgHr() {
        return realmGet$avgHr();
    }

    public void setMinHr(int minHr) {
        realmSet$minHr(minHr);
    }

    public int getMinHr() {
        return realmGet$minHr();
    }

    public void setMaxHr(int maxHr) {
        realmSet$maxHr(maxHr);
    }

    public int getMaxHr() {
        return realmGet$maxHr();
    }

    @Override
    public void realmSet$timestamp(long j) {
        this.timestamp = j;
    }

    @Override
    public void realmSet$id(String str) {
        this.id = str;
    }

    @Override
    public void realmSet$childId(Integer num) {
        this.childId = num;
    }

    @Override
    public void realmSet$date(String str) {
        this.date = str;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public String realmGet$date() {
        return this.date;
    }

    @Override
    public int realmGet$hour() {
        return this.hour;
    }

    @Override
    public long realmGet$timestamp() {
        return this.timestamp;
    }

    @Override
    public int realmGet$avgHr() {
        return this.avgHr;
    }

    @Override
    public int realmGet$minHr() {
        return this.minHr;
    }

    @Override
    public int realmGet$maxHr() {
        return this.maxHr;
    }

    @Override
    public Integer realmGet$childId() {
        return this.childId;
    }

    @Override
    public void realmSet$hour(int i) {
        this.hour = i;
    }

    @Override
    public void realmSet$avgHr(int i) {
        this.avgHr = i;
    }

    @Override
    public void realmSet$minHr(int i) {
        this.minHr = i;
    }

    @Override
    public void realmSet$maxHr(int i) {
        this.maxHr = i;
    }
}
