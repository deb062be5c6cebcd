package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.k;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hourly heart-rate summary stored in Realm; the single-letter overrides are interface k
 * accessors.
 */
public class HeartRateRecord extends RealmObject implements k {

    /**
     * This constant is not read anywhere in this class.
     */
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

    private Integer childId;

    public HeartRateRecord() {

    }

    /**
     * The id is the hour bucket in Singapore time as "yyyyMMdd_HH" followed by the current epoch
     * seconds, so two records for the same hour built at different times get different ids.
     */
    private String buildId(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH", Locale.ENGLISH);
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timestamp * 1000);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));

        long epochTimestamp = calendar.getTimeInMillis() / 1000;
        return String.format(Locale.ENGLISH, "%s_%s", sdf.format(utcCal.getTime()), epochTimestamp);
    }

    /**
     * Changing the Calendar's zone does not change the formatter, so the date is formatted in the
     * device default zone, not Singapore.
     */
    private String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timestamp * 1000);
        utcCal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return sdf.format(utcCal.getTime());
    }

    /**
     * The timestamp is in seconds. The hour is read in Singapore time, for example 0 s gives hour
     * 8.
     */
    private int extractHour(long timestamp) {
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(timestamp * 1000);
        utcCal.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return utcCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The id must be built before the date and hour fields are set; all three are derived from the
     * same seconds timestamp.
     */
    public HeartRateRecord(long timestamp, int avgHr, int minHr, int maxHr, int childId) {
        this.a(this.buildId(timestamp));
        this.b(formatDate(timestamp));
        this.d(extractHour(timestamp));
        this.a(timestamp);
        this.e(avgHr);
        this.f(minHr);
        this.g(maxHr);
        this.a(Integer.valueOf(childId));
    }

    public long getTimestamp() {
        return h();
    }

    public void setAvgHr(int avgHr) {
        e(avgHr);
    }

    public int getAvgHr() {
        return i();
    }

    public void setMinHr(int minHr) {
        f(minHr);
    }

    public int getMinHr() {
        return j();
    }

    public void setMaxHr(int maxHr) {
        g(maxHr);
    }

    public int getMaxHr() {
        return k();
    }

    @Override
    public void a(long j) {
        this.timestamp = j;
    }

    @Override
    public void a(String str) {
        this.id = str;
    }

    @Override
    public void a(Integer num) {
        this.childId = num;
    }

    @Override
    public void b(String str) {
        this.date = str;
    }

    @Override
    public String e() {
        return this.id;
    }

    @Override
    public String f() {
        return this.date;
    }

    @Override
    public int g() {
        return this.hour;
    }

    @Override
    public long h() {
        return this.timestamp;
    }

    @Override
    public int i() {
        return this.avgHr;
    }

    @Override
    public int j() {
        return this.minHr;
    }

    @Override
    public int k() {
        return this.maxHr;
    }

    @Override
    public Integer l() {
        return this.childId;
    }

    @Override
    public void d(int i) {
        this.hour = i;
    }

    @Override
    public void e(int i) {
        this.avgHr = i;
    }

    @Override
    public void f(int i) {
        this.minHr = i;
    }

    @Override
    public void g(int i) {
        this.maxHr = i;
    }
}
