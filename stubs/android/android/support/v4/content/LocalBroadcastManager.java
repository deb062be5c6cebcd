// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts. A sent intent goes
// to every receiver registered with a filter that matches it (action, type, scheme, data, categories);
// delivery is queued and runs on the main looper, like the real one.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Registrations are indexed twice: by receiver for unregistering and by action for sending. Both
 * maps, the queue and the posted flag are guarded by the byReceiver lock. sendBroadcast fixes its
 * target list at send time and posts at most one main-looper task, which drains the queue in
 * batches until it is empty.
 */
public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    /** One registerReceiver call: a receiver with its filter. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /** An intent waiting to be delivered, with the registrations it matched when it was sent. */
    private static final class Delivery {
        final Intent intent;
        final List<Registration> targets;

        Delivery(Intent intent, List<Registration> targets) {
            this.intent = intent;
            this.targets = targets;
        }
    }

    private final Context appContext;
    private final Handler mainHandler;
    private final HashMap<BroadcastReceiver, ArrayList<Registration>> byReceiver = new HashMap<>();
    private final HashMap<String, ArrayList<Registration>> byAction = new HashMap<>();
    private final ArrayList<Delivery> queue = new ArrayList<>();
    private boolean deliveryPosted;

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** The manager of the given context's application (a new application gets a new manager). */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (LOCK) {
            // The manager is replaced whenever the application context differs from the one it
            // holds, so receivers registered with the earlier manager no longer hear broadcasts
            // sent through the new one. The support library instead keeps one process-wide
            // manager, created on the first call and never replaced.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (byReceiver) {
            Registration registration = new Registration(receiver, filter);
            ArrayList<Registration> own = byReceiver.get(receiver);
            if (own == null) {
                own = new ArrayList<>(1);
                byReceiver.put(receiver, own);
            }
            own.add(registration);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<Registration> list = byAction.get(action);
                if (list == null) {
                    list = new ArrayList<>(1);
                    byAction.put(action, list);
                }
                list.add(registration);
            }
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (byReceiver) {
            ArrayList<Registration> own = byReceiver.remove(receiver);
            if (own == null) {
                return;
            }
            for (Registration registration : own) {
                registration.removed = true;
                for (int i = 0; i < registration.filter.countActions(); i++) {
                    String action = registration.filter.getAction(i);
                    ArrayList<Registration> list = byAction.get(action);
                    if (list != null) {
                        list.remove(registration);
                        if (list.isEmpty()) {
                            byAction.remove(action);
                        }
                    }
                }
            }
        }
    }

    /** Queues the intent for the receivers whose filters match it; false when none does. */
    public boolean sendBroadcast(Intent intent) {
        synchronized (byReceiver) {
            String action = intent.getAction();
            ArrayList<Registration> candidates = byAction.get(action);
            if (candidates == null) {
                return false;
            }
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            ArrayList<Registration> targets = new ArrayList<>();
            for (Registration registration : candidates) {
                int match = registration.filter.match(action, type, scheme, data, categories,
                        "LocalBroadcastManager");
                if (match >= 0) {
                    targets.add(registration);
                }
            }
            if (targets.isEmpty()) {
                return false;
            }
            queue.add(new Delivery(intent, targets));
            if (!deliveryPosted) {
                deliveryPosted = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverQueued();
                    }
                });
            }
            return true;
        }
    }

    private void deliverQueued() {
        while (true) {
            Delivery[] batch;
            synchronized (byReceiver) {
                if (queue.isEmpty()) {
                    deliveryPosted = false;
                    return;
                }
                batch = queue.toArray(new Delivery[0]);
                queue.clear();
            }
            for (Delivery delivery : batch) {
                for (Registration registration : delivery.targets) {
                    // A receiver unregistered after the send no longer gets the intent.
                    if (!registration.removed) {
                        registration.receiver.onReceive(appContext, delivery.intent);
                    }
                }
            }
        }
    }
}
