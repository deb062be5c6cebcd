/*
 * Gson-mapped pair of cid and lastUpdate; this class has no accessors.
 */
package com.renretia.smartbuddy.model;

public class SyncRecord {
    private int cid;
    private long lastUpdate;
}
