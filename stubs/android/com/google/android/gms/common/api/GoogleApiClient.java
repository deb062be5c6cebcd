// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the client of
// the Play services APIs. Play services are available, so a connection always succeeds. With
// enableAutoManage the client connects while its activity is started and disconnects when it stops,
// until stopAutoManage.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull com.google.android.gms.common.ConnectionResult result);
    }

    private final Context context;
    private FragmentActivity managingActivity;
    private Application.ActivityLifecycleCallbacks lifecycle;
    private boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // Connects at once; the library connects asynchronously and reports through callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Ends the auto-management by activity; the client stays in its current state. */
    public void stopAutoManage(@NonNull FragmentActivity activity) {
        if (managingActivity != null && managingActivity == activity && lifecycle != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        }
        // The library also disconnects the client here; this leaves connected as it was.
        managingActivity = null;
        lifecycle = null;
    }

    void autoManage(final FragmentActivity activity) {
        managingActivity = activity;
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) {
                    connect();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    disconnect();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    stopAutoManage(activity);
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        // Built while the activity is being created or already running: it connects right away,
        // as it does when the activity starts.
        connect();
    }

    public static final class Builder {

        private final Context context;
        private FragmentActivity managingActivity;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(@NonNull FragmentActivity activity,
                OnConnectionFailedListener unresolvedConnectionFailedListener) {
            // Connections never fail here, so the listener is not called.
            this.managingActivity = activity;
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            // The only API is sign-in, whose work needs no options from the client.
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            if (managingActivity != null) {
                client.autoManage(managingActivity);
            }
            return client;
        }
    }
}
