/*
 * Tracks whether feed entries have been seen, keeps an unseen-feed badge count, and sends the
 * server calls that mark entries seen or read. collectUnread flips eligible entries to seen and
 * returns their ids. markFeedsSeen and markFeedsReadWithCallback take such ids, lower the badge by
 * the id count and send them through the shared UserIdsRequest. markIdsSeen applies ids to a local
 * list. The seen state is stored as the strings "true" and "false". The badge is stored on the
 * host MainActivity and also sent as a local broadcast.
 */
package com.renretia.smartbuddy.b.j.feed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.callback.BooleanCallback;
import com.renretia.smartbuddy.callback.StartStopListener;
import com.renretia.smartbuddy.model.user.feed.FeedBadge;
import com.renretia.smartbuddy.model.user.feed.FeedEntry;
import com.renretia.smartbuddy.request.UserIdsRequest;
import com.renretia.smartbuddy.request.UserSettingsRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FeedManager {
    /**
     * Cast to MainActivity wherever the badge is read or written, so a non-null context must be
     * that activity. When it is null, the activity calls are skipped.
     */
    private Context context;
    /**
     * One request object is reused by every mark call. Each call resets its encryption flag and
     * ids before attaching a callback, so back-to-back calls reconfigure the same instance.
     */
    private UserIdsRequest feedApi;

    public FeedManager(Context context) {
        this.context = context;
        feedApi = new UserIdsRequest(context);
    }

    /**
     * TextUtils.isEmpty already treats null as empty, so the explicit null checks only
     * short-circuit. A non-empty ref URL or a non-empty image is enough to count as a link.
     */
    private boolean hasLinks(FeedEntry entry) {
        return (entry.getItem().getRefUrl() != null && !TextUtils.isEmpty(entry.getItem().getRefUrl()))
                || (entry.getItem().getImage() != null && !TextUtils.isEmpty(entry.getItem().getImage()));
    }

    /**
     * Returns true unless the entry's "unread" value is the string "false"
     */
    public boolean isUnread(FeedEntry entry) {
        // Only the exact string "false" makes this return false. For example, "false" gives false,
        // while "true", "FALSE" or a null seen value give true, and a null entry also gives true.
        return entry == null || entry.getItem().getIsSeen() == null || !(entry.getItem().getIsSeen().equals(String.valueOf(
                false)));
    }

    /**
     * Marks entries that have no link or image and whose "unread" value is "false" as seen
     *
     * @return 0 will be the list of feed collected and 1 will have ids that will be marked seen
     */
    public List<Object> collectUnread(List<FeedEntry> feeds) {
        // Element 0 is the same list that was passed in, edited in place, and element 1 holds the
        // ids whose flag was flipped. With a null input, element 0 is null and element 1 is empty.
        List<Object> params = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                FeedEntry entry = feeds.get(i);
                // Selects entries with no link or image whose seen value is exactly "false", which
                // is the one case where isUnread returns false, and sets them to "true".
                if (entry != null && !hasLinks(entry) && !isUnread(entry)) {
                    ids.add(entry.getItem().getId());
                    entry.getItem().setIsSeen(String.valueOf(true));
                    feeds.set(i, entry);
                }
            }
        }
        params.add(feeds);
        params.add(ids);
        return params;
    }

    /**
     * Update badge count when some feeds are marked seen
     *
     * @param unseenIds list of feed ids that are marked as seen
     */
    private void subtractBadge(List<Integer> unseenIds) {
        // A null list leaves the badge untouched, and an empty list rewrites it with the same
        // value. Example: a tab index of 5 and three ids gives 5 - 3 = 2. Nothing clamps the
        // result, so 2 - 3 gives -1. With no context the badge is pushed as 0.
        if (unseenIds != null) {
            int badge = 0;
            if (context != null) {
                badge = ((MainActivity) context).getTabIndex() - unseenIds.size();
            }
            updateBadge(badge);
        }
    }

    /**
     * @param ids      of feeds to mark as seen
     * @param listener notified once the request has been started
     */
    public void markFeedsSeen(List<Integer> ids, final StartStopListener listener) {
        if (ids != null) {
            // The badge is lowered before the request is sent, and nothing in the result callback
            // changes it back.
            subtractBadge(ids);
            if (!ids.isEmpty()) {
                // Seen marking is sent with encryption off, while markFeedsRead turns it on.
                feedApi.setEncrypted(false);
                feedApi.setIds(ids)
                        .withCallback(new ResultCallback<Object>() {
                            @Override
                            public void onResult(ApiResult<Object> result) {
                                if (TextUtils.isEmpty(result.getMessage())) {
                                    if (listener != null) {
                                    }
                                }
                            }
                        });
            }
            // onStart2 fires as soon as the request is set up, even for an empty id list, and does
            // not wait for the result.
            if (listener != null) {
                listener.onStart2();
            }
        }
    }

    /**
     * Unlike markFeedsSeen, ids are passed on as given, with no null check and no badge change.
     * onStop2 is called only when the result message is null or empty.
     */
    public void markFeedsRead(List<Integer> ids, final StartStopListener listener) {
        feedApi.setEncrypted(true);
        feedApi.setIds(ids)
                .withCallback(new ResultCallback<Object>() {
                    @Override
                    public void onResult(ApiResult<Object> result) {
                        if (TextUtils.isEmpty(result.getMessage())) {
                            if (listener != null) {
                                listener.onStop2();
                            }
                        }
                    }
                });
        // Called right after the request is set up, so a listener sees onStart2 before any onStop2
        // from the result.
        if (listener != null) {
            listener.onStart2();
        }
    }

    /**
     * @param ids      of feeds to mark as seen
     * @param callback receives the result of the request
     */
    public void markFeedsReadWithCallback(List<Integer> ids, ResultCallback<Object> callback) {
        // Follows the same badge and request steps as markFeedsSeen, but the caller's callback
        // receives the raw result and no listener is notified. An empty list changes only the
        // badge.
        if (ids != null) {
            subtractBadge(ids);
            if (ids.size() > 0) {
                feedApi.setEncrypted(false);
                feedApi.setIds(ids)
                        .withCallback(callback);
            }
        }
    }

    /**
     * Stores the count on the activity and also broadcasts it locally under the unseen-feed action
     * with the badge extra, so receivers outside the activity can pick it up.
     */
    public void updateBadge(int badge) {
        if (context != null) {
            ((MainActivity) context).setTabIndex(badge);
        }
        Intent updateBadge = new Intent("com.nets.smartbuddy.actions.ACTION_UNSEEN_FEED");
        updateBadge.putExtra("com.nets.smartbuddy.extras.EXTRA_UNSEEN_FEED_BADGE", badge);
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(updateBadge);
    }

    /**
     * callback must be non-null. It receives refresh unchanged whether the request succeeded or
     * failed.
     */
    public void refreshUnseenCount(final boolean refresh, final BooleanCallback callback) {
        final UserSettingsRequest callApi = new UserSettingsRequest(context);
        callApi.initApi().withCallback(new ResultCallback<FeedBadge>() {
            @Override
            public void onResult(ApiResult<FeedBadge> result) {
                // A null message is treated as success. The server's badge is then stored on the
                // activity, and updateBadge stores it again and broadcasts it.
                if (result.getMessage() == null) {
                    if (context != null) {
                        int badge = result.getValue()
                                .getBadge();
                        ((MainActivity) context).setTabIndex(badge);
                        updateBadge(badge);
                    }
                }
                callback.onChanged(refresh);
            }
        });
    }

    /**
     * Calls markFeedSeen once per id, so the worst case costs ids times the list size. Ids not
     * found in the list are ignored, and the same list object is returned.
     */
    public List<FeedEntry> markIdsSeen(List<FeedEntry> collection, List<Integer> ids) {
        if (ids != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i++) {
                collection = markFeedSeen(collection, ids.get(i));
            }
        }
        return collection;
    }

    /**
     * Updates only one FeedEntry unread = true
     */
    public List<FeedEntry> markFeedSeen(List<FeedEntry> collection, int id) {
        // The loop stops at the first entry with a matching id, so a later entry with the same id
        // keeps its old value. A null list comes back as null.
        if (collection != null) {
            for (int i = 0; i < collection.size(); i++) {
                FeedEntry entry = collection.get(i);
                if (entry != null) {
                    if (entry.getItem().getId() == id) {
                        entry.getItem().setIsSeen(String.valueOf(true));
                        collection.set(i, entry);
                        break;
                    }
                }
            }
        }
        return collection;
    }

    /**
     * entries and each entry in it must be non-null because they are dereferenced directly. Only
     * items that are null are skipped. With collectUnreadOnly true, only items whose seen value is
     * exactly "false" are kept.
     */
    public List<Integer> collectIds(List<FeedEntry> entries, boolean collectUnreadOnly) {
        List<Integer> ids = new ArrayList<>();
        for (FeedEntry entry : entries) {
            if (entry.getItem() != null) {
                if (collectUnreadOnly) {
                    if (!isUnread(entry)) {
                        ids.add(entry.getItem().getId());
                    }
                } else {
                    ids.add(entry.getItem().getId());
                }
            }
        }
        return ids;
    }

    /**
     * ids must be non-null for TextUtils.join. getBytes uses the default charset, which gives the
     * same bytes for digits and '-' under any ASCII-compatible charset.
     */
    public String buildShareUrl(List<Integer> ids) {
        // The ids are joined with "-" and then Base64 encoded without line breaks. For example,
        // [1,2] becomes "1-2" and then "MS0y".
        return "https://share.example/feed/share/"
                + Base64.encodeToString(TextUtils.join("-", ids)
                .getBytes(), Base64.NO_WRAP);
    }

}
