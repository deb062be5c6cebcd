/*
 * Keeps one process-wide simulator configuration: fixed tables of simulated devices, a
 * SimulatorData state holder, and public switches and counters that other code reads and flips
 * directly. The first getInstance call builds the shared object. Each later getInstance call swaps
 * in the newest context. SimulatorSession writes its connection state into the syncing field
 * through this same instance.
 */
package com.renretia.smartbuddy.service.simulator;

import android.content.Context;

import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.service.BLEService;

import java.util.ArrayList;
import java.util.HashMap;

public class SimulatorManager {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static SimulatorManager instance;
    /**
     * Maps a device address to a model string. Every address in devices is a key here with the
     * same model string, and the table has one extra address that devices lacks.
     */
    private HashMap<String, String> macToModelMap = new HashMap<String, String>() {{
        put("C9:3F:F7:A7:BE:FF", "B0111131Z2CEG");
        put("11:11:11:11:11:16", "HR311151U3003");
        put("DE:51:D7:7F:C4:FC", "CM211141W71T5");
        put("C0:00:00:00:05:04", "HR3111522405T");
        put("C1:11:11:11:11:14", "HR311151X1002");
        put("E7:7D:29:EE:73:04", "B0111131D22FG");
        put("F6:D2:80:AB:5B:84", "B0111131D21QH");
        put("DE:51:D7:7F:C5:FC", "CM211141W6145");
    }};

    private ArrayList<BLEDevice> defaultDevices = new ArrayList<BLEDevice>() {{
        add(new BLEDevice(1, "B0111131D21QH", "F6:D2:80:AB:5B:84"));
        add(new BLEDevice(1, "B0111132E42JG", "D4:0B:38:AD:85:2E"));
    }};

    /**
     * The simulated devices offered for normal use. Each entry is built with the same first
     * constructor argument.
     */
    public ArrayList<BLEDevice> devices = new ArrayList<BLEDevice>() {{
        add(new BLEDevice(1, "B0111131Z2CEG", "C9:3F:F7:A7:BE:FF"));
        add(new BLEDevice(1, "CM211141W71T5", "DE:51:D7:7F:C4:FC"));
        add(new BLEDevice(1, "HR3111522405T", "C0:00:00:00:05:04"));
        add(new BLEDevice(1, "HR311151X1002", "C1:11:11:11:11:14"));
        add(new BLEDevice(1, "B0111131D22FG", "E7:7D:29:EE:73:04"));
        add(new BLEDevice(1, "B0111131D21QH", "F6:D2:80:AB:5B:84"));
        add(new BLEDevice(1, "CM211141W6145", "DE:51:D7:7F:C5:FC"));
    }};

    /**
     * Each entry's address matches a devices address except in the last octet, which is one
     * higher, with FF wrapping to 00. Each name is "OTA_" plus the first three characters of that
     * device's model.
     */
    private ArrayList<BLEDevice> otaDevices = new ArrayList<BLEDevice>() {{
        add(new BLEDevice(1, "OTA_B01", "C9:3F:F7:A7:BE:00"));
        add(new BLEDevice(1, "OTA_HR3", "C0:00:00:00:05:05"));
        add(new BLEDevice(1, "OTA_CM2", "DE:51:D7:7F:C5:FD"));
        add(new BLEDevice(1, "OTA_CM2", "DE:51:D7:7F:C4:FD"));
        add(new BLEDevice(1, "OTA_HR3", "C1:11:11:11:11:15"));
        add(new BLEDevice(1, "OTA_B01", "E7:7D:29:EE:73:05"));
        add(new BLEDevice(1, "OTA_B01", "F6:D2:80:AB:5B:85"));
    }};

    public SimulatorData data = new SimulatorData();
    /**
     * These switches all start true, apart from debugMode and forceUpdate, and only hold values.
     * Nothing in this class reads them, so their effect depends on the code that checks them.
     */
    public boolean scanEnabled = true;
    public boolean notifyEnabled = true;
    public boolean readEnabled = true;
    private boolean writeEnabled = true;
    public boolean advertising = true;
    public boolean indicateEnabled = true;
    public boolean bondEnabled = true;
    public boolean pairEnabled = true;
    public boolean pollEnabled = true;
    public boolean syncEnabled = true;
    public boolean autoReconnect = true;
    public boolean vibrateEnabled = true;
    public boolean alarmEnabled = true;
    public boolean heartRateEnabled = true;
    public boolean stepsEnabled = true;
    public boolean sleepEnabled = true;
    public boolean calorieEnabled = true;
    public boolean distanceEnabled = true;
    public boolean debugMode = false;
    public int batteryThreshold = 70;
    public int retryCount = 10;
    private int mtuIndex = 0;
    public boolean active = true;
    public boolean forceUpdate = false;

    private int mtuLimit = 20;
    public int packetSize = 20;

    /**
     * Plain counters starting at zero. Nothing here increments or resets them.
     */
    public int sentCount = 0;
    public int receivedCount = 0;
    public int errorCount = 0;

    public Context context;

    public SimulatorManager() {

    }

    /**
     * bleService is set only when the context is itself a BLEService; otherwise it stays null.
     */
    public SimulatorManager(Context context) {
        this.context = context;
        if (context instanceof BLEService) {
            bleService = (BLEService) context;
        }
    }

    /**
     * Boxed Boolean starting false. SimulatorSession.setConnected keeps it equal to its session's
     * connected flag.
     */
    public Boolean syncing = false;

    public BLEService bleService;

    /**
     * The first call builds the instance from the given context. Later calls only replace the
     * context, so bleService stays whatever the first construction captured.
     */
    public static SimulatorManager getInstance(Context context) {
        if (instance == null) {
            instance = new SimulatorManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

}
