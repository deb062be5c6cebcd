/*
 * Runs as a bound Android service that accepts commands as Messenger messages. onCreate starts a
 * background HandlerThread, attaches a CommandHandler to its looper and wraps that handler in a
 * Messenger. onBind hands the Messenger's binder to clients. Each incoming message's what code
 * selects one operation method, and its Bundle supplies the arguments. The handler runs these
 * calls one at a time on the background thread.
 */
package com.renretia.smartbuddy.service.simulator;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

public class WatchSimulatorService extends Service {

    /**
     * Created in onCreate, which Android runs before onBind, so onBind can return its binder.
     */
    private Messenger messenger;
    /**
     * Runs on the HandlerThread looper, so command methods never run on the main thread.
     */
    private CommandHandler handler;

    /**
     * Reached for message code 15. It receives the payload and the write type, or -1 when the
     * sender gave none.
     */
    private void writeNotification(byte[] notificationStates, int writeLength) {

    }

    /**
     * Reached for message code 14, with the same payload and write-type arguments as the other
     * write methods.
     */
    private void writeAlarm(byte[] storeSettings, int writeLength) {

    }

    private void writeSleep(byte[] status, int writeLength) {

    }

    private void writeSport(byte[] status, int writeLength) {

    }

    private void writeSettings(byte[] settings, int writeLength) {

    }

    private void writeStatus(byte[] status, int writeLength) {

    }

    /**
     * Reached for message code 5. The byte array is null when the Bundle has no command entry.
     */
    private void writeCommand(byte[] command, int writeLength) {

    }

    private void resetConnection() {

    }

    private void setNotify(boolean notify) {

    }

    /**
     * Reached for message code 12. The size is 0 when the Bundle lacks the MTU entry, because
     * Bundle.getInt defaults to 0.
     */
    private void setMtu(int mtuSize) {

    }

    public void disconnect() {

    }

    private void clearBonds() {

    }

    private void stopAdvertising() {

    }

    private void startAdvertising() {

    }

    /**
     * Reached for message code 0 with the address string from the Bundle, which may be null. It
     * returns true, and handleMessage does not look at the result.
     */
    private boolean connect(String address) {
        return true;
    }

    private void stopScan() {

    }

    private void startScan() {

    }

    private void release() {

    }

    /**
     * Every client gets the binder of the same Messenger, so all clients' commands share one
     * queue.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated background-priority thread gives the handler its own looper, so queued
        // commands run in arrival order off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        handler = new CommandHandler(serviceLooper);
        messenger = new Messenger(handler);
    }

    /**
     * Turns message codes into calls on the enclosing service's methods.
     */
    private class CommandHandler extends Handler {

        private CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 0 through 18 each map to one operation. Any other code falls through the
            // switch and is ignored.
            switch (msg.what) {
                case 0:
                    // A missing extra yields null, which is passed to connect unchanged.
                    String address = msg.getData().getString("com.nets.smartbuddy.extras.EXTRA_ADDRESS");
                    connect(address);
                    break;
                case 1:
                    startScan();
                    break;
                case 2:
                    stopScan();
                    break;
                case 3:
                    setNotify(true);
                    break;
                case 4:
                    setNotify(false);
                    break;
                // Cases 5 to 8 and 13 to 15 share one layout: a byte array under the command key
                // and an int under the write-type key. The int defaults to -1 when absent. They
                // differ only in which write method receives the values.
                case 5: {
                    Bundle data = msg.getData();
                    byte[] writeValue = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeCommand(writeValue, writeTimes);
                    break;
                }
                case 6: {
                    Bundle data = msg.getData();
                    byte[] writeValue = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeSport(writeValue, writeTimes);
                    break;
                }
                case 7: {
                    Bundle data = msg.getData();
                    byte[] writeValue = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeStatus(writeValue, writeTimes);
                    break;
                }
                case 8: {
                    Bundle data = msg.getData();
                    byte[] writeValue = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeSettings(writeValue, writeTimes);
                    break;
                }
                case 9:
                    startAdvertising();
                    break;
                case 10:
                    stopAdvertising();
                    break;
                case 11:
                    resetConnection();
                    break;
                case 12: {
                    // No default is given here, so a message without this key sets the MTU size to
                    // 0.
                    int mtuSize = msg.getData().getInt("com.nets.smartbuddy.extras.EXTRA_MTU_SIZE");
                    setMtu(mtuSize);
                    break;
                }
                case 13: {
                    Bundle data = msg.getData();
                    byte[] storeSettings = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeSleep(storeSettings, writeTimes);
                    break;
                }
                case 14: {
                    Bundle data = msg.getData();
                    byte[] storeSettings = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeAlarm(storeSettings, writeTimes);
                    break;
                }
                case 15: {
                    Bundle data = msg.getData();
                    byte[] notificationStates = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    int writeTimes = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeNotification(notificationStates, writeTimes);
                    break;
                }
                // Code 16 releases, 17 disconnects and 18 clears bonds. Each uses only the
                // message's what value.
                case 16:
                    release();
                    break;
                case 17:
                    disconnect();
                    break;
                case 18:
                    clearBonds();
                    break;
            }
        }
    }
}
