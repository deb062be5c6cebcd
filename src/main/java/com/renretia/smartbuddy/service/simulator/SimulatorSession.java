/*
 * Tracks one simulated connection. Changing its connected state also updates the syncing flag on
 * the shared SimulatorManager. It can release a held RxJava subscription group exactly once per
 * assignment.
 */
package com.renretia.smartbuddy.service.simulator;

import android.content.Context;

public class SimulatorSession {

    private io.reactivex.disposables.CompositeDisposable disposable;
    private boolean connected;
    private Context context;

    public SimulatorSession(Context context) {
        this.context = context;
    }

    /**
     * Fetches the manager with this session's context, which also makes that context the manager's
     * current one, and mirrors the connected flag into syncing.
     */
    protected void setConnected(boolean connected) {
        this.connected = connected;
        SimulatorManager.getInstance(context).syncing = connected;
    }

    /**
     * Setting the field to null after clearing makes a repeated call do nothing.
     */
    protected void dispose() {
        if (disposable != null) {
            disposable.clear();
            disposable.isDisposed();
            disposable = null;
        }
    }

}
