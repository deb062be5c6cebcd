/*
 * Turns raw heart-rate samples into hourly summary records, and exports the raw samples as an
 * uploaded zip of JSON. aggregateRecords sorts the samples and groups them by hour. It merges
 * those groups with stored summaries from the same range through WatchRecordStore, saves the
 * result, and reloads every stored summary for the child into the shared summaries list before
 * passing that list to the callback. exportAndUpload loads the child's samples and zips them into
 * the external cache. It registers the file name with the server, uploads the file to the returned
 * URL with retries, then deletes the child's stored samples. The manager is a lazily created
 * singleton, and both paths share its flags, list and retry counter.
 */
package com.renretia.smartbuddy.heartrate.view;

import android.content.Context;

import com.google.gson.Gson;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateRecord;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSample;
import com.renretia.smartbuddy.model.child.watch.health.UploadFile;
import com.renretia.smartbuddy.model.child.watch.health.UploadFileList;
import com.renretia.smartbuddy.model.child.watch.health.UploadFileResponse;
import com.renretia.smartbuddy.request.FileUploadRequest;
import com.renretia.smartbuddy.request.WatchSettingUpdateRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.ResponseBody;

public class WatchHistoryManager {

    /**
     * retryCount is an instance field that every export on this manager shares, and the shown code
     * only increments it. Once it reaches retryLimit, each later upload error goes straight to
     * onFailure.
     */
    private static int retryLimit = 3;
    private static WatchHistoryManager instance;
    /**
     * Set as soon as aggregateRecords runs. From then on, ensureSummariesLoaded stops reading the
     * store and reports completed && enabled instead.
     */
    private boolean summariesComputed = false;
    private boolean enabled = false;
    private boolean completed = false;
    /**
     * The same list object is handed to every ItemsCallback. reloadSummaries replaces its contents
     * in place, so a held reference sees each reload.
     */
    private ArrayList<HeartRateRecord> summaries = new ArrayList<>();
    private int retryCount = 0;

    public static WatchHistoryManager getInstance() {
        if (instance == null) {
            instance = new WatchHistoryManager();
        }
        return instance;
    }

    /**
     * Clears the list and drops the static reference, so the next getInstance builds a fresh
     * manager. Afterwards this object's summaries is null and must not be used again.
     */
    public void release() {
        if (instance != null) {
            summaries.clear();
            summaries = null;
            instance = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ArrayList<HeartRateRecord> getSummaries() {
        return summaries;
    }

    /**
     * The sort reorders the caller's list in place. A null or empty list skips the store entirely
     * and delivers the current shared list.
     */
    public void aggregateRecords(final ArrayList<HeartRateSample> records, final int childId, final ItemsCallback callback) {
        summariesComputed = true;
        ArrayList<HeartRateRecord> summaries = new ArrayList<>();
        if (records != null && records.size() > 0) {
            Collections.sort(records, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareRecords((HeartRateSample) o1, (HeartRateSample) o2);
                }

                // Orders samples by the decimal text of their timestamps. This matches numeric
                // order while all timestamps have the same number of digits.
                public int compareRecords(HeartRateSample c1, HeartRateSample c2) {
                    String s = "" + c1.getTimestamp();
                    String s1 = "" + c2.getTimestamp();
                    return s.compareTo(s1);
                }

            });
            // Group the samples per hour into average/min/max records
            long timestamp = truncateToHour(records.get(0).getTimestamp());
            // The first bucket is seeded with the first sample's hour and heart rate. The loop
            // also visits that sample, which adds it to sum and count without changing min or max.
            int avg = 0;
            int min = records.get(0).getHr();
            int max = records.get(0).getHr();
            long sum = 0;
            records.get(0).getChildId();
            int count = 0;
            for (int i = 0; i < records.size(); i++) {
                // Example: samples at 10:05 (70), 10:40 (80) and 11:10 (90). The first two share
                // an hour and give min 70, max 80, sum 150, count 2. At 11:10 that bucket is
                // written with average 75, and a new bucket starts from the 11:10 sample with
                // count 1.
                if (truncateToHour(records.get(i).getTimestamp()) == timestamp) {
                    min = minOf(min, records.get(i).getHr());
                    max = maxOf(max, records.get(i).getHr());
                    sum += records.get(i).getHr();
                    count++;
                } else {
                    if (count > 0) {
                        // Float division and then rounding: sum 151 over count 2 gives 75.5, which
                        // becomes 76.
                        avg = Math.round(sum * 1.0f / count);
                        summaries.add(new HeartRateRecord(timestamp, avg, min, max, childId));
                    }
                    timestamp = truncateToHour(records.get(i).getTimestamp());
                    min = records.get(i).getHr();
                    max = records.get(i).getHr();
                    sum = records.get(i).getHr();
                    records.get(i).getChildId();
                    count = 1;
                }
            }
            // The last bucket is never closed inside the loop, so it is written here.
            if (count > 0) {
                avg = Math.round(sum * 1.0f / count);
                summaries.add(new HeartRateRecord(timestamp, avg, min, max, childId));
            }
        }
        // Stored summaries are fetched between the first and last new hour so that hours already
        // saved can be merged. If the lookup reports onComplete, the new records are saved
        // unmerged.
        if (summaries.size() > 0) {
            final ArrayList<HeartRateRecord> aggregated = summaries;
            WatchRecordStore.getInstance().querySummariesInRange(childId, summaries, new WatchRecordStore.ListCallback() {
                @Override
                public void onResult(ArrayList<HeartRateRecord> items1, ArrayList<HeartRateRecord> items2) {
                    ArrayList<HeartRateRecord> summaries = aggregated;
                    if (items1 != null && items1.size() > 0) {
                        summaries = mergeSummaries(aggregated, items1);
                    }
                    saveSummariesAndReload(summaries, childId, callback);
                }

                @Override
                public void onComplete() {
                    saveSummariesAndReload(aggregated, childId, callback);
                }
            });
        } else {
            deliverSummaries(callback);
        }
    }

    // Folds the stored hourly records into the new ones: same hours are averaged and their min/max widened
    private ArrayList<HeartRateRecord> mergeSummaries(ArrayList<HeartRateRecord> aggregated, ArrayList<HeartRateRecord> items) {
        // Both lists are in ascending hour order, so start moves forward only. Each stored record
        // resumes the scan where the previous match, or a later hour, left off.
        int start = 0;
        for (int i = 0; i < items.size(); i++) {
            for (int j = start; j < aggregated.size(); j++) {
                // A null entry ends the scan for the current stored record.
                if (aggregated.get(j) == null) {
                    break;
                }
                // For a matching hour, the two averages are averaged and rounded (70 and 81 give
                // 75.5, which becomes 76), and the min and max are widened to cover both.
                if (items.get(i).getTimestamp() == aggregated.get(j).getTimestamp()) {
                    int avg = Math.round((items.get(i).getAvgHr() + aggregated.get(j).getAvgHr()) * 1.0f / 2);
                    aggregated.get(j).setAvgHr(avg);
                    aggregated.get(j).setMinHr(minOf(items.get(i).getMinHr(), aggregated.get(j).getMinHr()));
                    aggregated.get(j).setMaxHr(maxOf(items.get(i).getMaxHr(), aggregated.get(j).getMaxHr()));
                    start = j + 1;
                    break;
                } else if (items.get(i).getTimestamp() > aggregated.get(j).getTimestamp()) {
                    start = j + 1;
                    continue;
                }
                // Reached when the stored hour comes before entry j. The stored record is added at
                // index i when that index exists, otherwise at the end, and start stays at j so
                // the next stored record checks this entry again.
                if (i < aggregated.size()) {
                    aggregated.add(i, items.get(i));
                } else {
                    aggregated.add(items.get(i));
                }
                start = j;
                break;
            }
        }
        return aggregated;
    }

    /**
     * Save success and save failure both lead to a reload, so the callback is reached through
     * either path.
     */
    private void saveSummariesAndReload(ArrayList<HeartRateRecord> summaries, final int childId, final ItemsCallback callback) {
        WatchRecordStore.getInstance().saveSummaries(summaries, new WatchRecordStore.ListCallback() {
            @Override
            public void onResult(ArrayList<HeartRateRecord> items1, ArrayList<HeartRateRecord> items2) {
                reloadSummaries(childId, callback);
            }

            @Override
            public void onComplete() {
                reloadSummaries(childId, callback);
            }
        });
    }

    /**
     * Loads every stored summary for the child, not only the ones just saved, and puts them into
     * the shared list in ascending hour order. On onComplete the list is delivered unchanged.
     */
    private void reloadSummaries(int childId, final ItemsCallback callback) {
        WatchRecordStore.getInstance().loadSummaries(childId, new WatchRecordStore.ListCallback() {
            @Override
            public void onResult(ArrayList<HeartRateRecord> items1, ArrayList<HeartRateRecord> items2) {
                if (items1 != null) {
                    summaries.clear();
                    summaries.addAll(items1);
                }
                deliverSummaries(callback);
            }

            @Override
            public void onComplete() {
                notifyListener(callback);
            }
        });
    }

    private void notifyListener(ItemsCallback callback) {
        deliverSummaries(callback);
    }

    /**
     * Sets completed, which ensureSummariesLoaded combines with enabled once aggregation has run.
     */
    private void deliverSummaries(ItemsCallback callback) {
        completed = true;
        callback.onItems(summaries);
    }

    /**
     * Before any aggregation, this fills the shared list from the store and returns true.
     * Afterwards it returns true only once a delivery has happened and the manager is enabled.
     */
    public boolean ensureSummariesLoaded(int childId) {
        if (summariesComputed) {
            return completed && enabled;
        } else {
            WatchRecordStore.getInstance().loadSummaries(childId, new WatchRecordStore.ListCallback() {
                @Override
                public void onResult(ArrayList<HeartRateRecord> items1, ArrayList<HeartRateRecord> items2) {
                    // loadSummaries substitutes an empty list for a null result, so addAll
                    // receives a list on that path.
                    summaries.clear();
                    summaries.addAll(items1);
                }

                @Override
                public void onComplete() {
                }
            });
        }
        return true;
    }

    private int minOf(int v1, int v2) {
        return (v1 < v2) ? v1 : v2;
    }

    private int maxOf(int v1, int v2) {
        return (v1 > v2) ? v1 : v2;
    }

    /**
     * Timestamps are in seconds. The value is turned into milliseconds, its minutes, seconds and
     * milliseconds are zeroed in the device's default time zone, and it is returned in seconds. In
     * a zone with a whole-hour offset, 7325 becomes 7200.
     */
    private long truncateToHour(long timestamp) {
        Calendar c = toCalendar(timestamp);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private Calendar toCalendar(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp * 1000);
        return c;
    }

    public void exportAndUpload(final int childId, final Context context, final ExportCallback callback) {
        WatchRecordStore.getInstance().loadRecords(childId, new WatchRecordStore.RecordsCallback() {
            @Override
            public void onRecords(ArrayList<HeartRateSample> items) {
                // writeZip returns null for no samples, no context, no external cache directory or
                // an IO error. uploadFile then reports onSuccess(null).
                final File file = writeZip(items, childId, context);
                uploadFile(childId, file, context, callback);
            }

            @Override
            public void onFailure() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Sends only the zip's file name to the server. A result with no message counts as success,
     * and its response carries the name and upload URL used by transferWithRetry. On error the
     * local zip is deleted and the result is passed to onFailure.
     */
    private void uploadFile(final int childId, final File file, final Context context, final ExportCallback callback) {
        if (file == null || file.getName().isEmpty()) {
            callback.onSuccess(null);
        } else {
            ArrayList<UploadFile> files = new ArrayList<>();
            files.add(new UploadFile(file.getName()));
            UploadFileList fileList = new UploadFileList(files);
            new WatchSettingUpdateRequest(context).setWatchSetting(childId, fileList).withCallback(new ResultCallback<UploadFileResponse>() {
                @Override
                public void onResult(ApiResult<UploadFileResponse> result) {
                    if (result.getMessage() == null) {
                        UploadFileResponse response = result.getValue();
                        transferWithRetry(childId, response, context, callback);
                    } else {
                        deleteFile(file);
                        callback.onFailure(result);
                    }
                }
            });
        }
    }

    /**
     * Runs after a successful upload. It deletes every stored raw sample for the child, then
     * reports onSuccess(null) from either callback path.
     */
    private void failExport(final int childId, final ExportCallback callback) {
        WatchRecordStore.getInstance().deleteRecords(childId, new WatchRecordStore.RecordsCallback() {
            @Override
            public void onRecords(ArrayList<HeartRateSample> items) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure() {
                callback.onSuccess(null);
            }
        });
    }

    private void transferWithRetry(final int childId, final UploadFileResponse response, final Context context, final ExportCallback callback) {
        // A missing context or response, empty data, or a blank name or URL is treated as nothing
        // to upload and reported as onSuccess(null). Only the first data entry is used.
        if (context == null || response == null || response.getData() == null || response.getData().size() <= 0 || response.getData().get(0).getFileName().isEmpty() || response.getData().get(0).getUploadUrl().isEmpty()) {
            callback.onSuccess(null);
        } else {
            // The file is found by the server-returned name in the external cache, so that name
            // has to match the one writeZip used.
            final File file = getInstance().getCacheFile(context, response.getData().get(0).getFileName());
            if (file != null) {
                new FileUploadRequest(context).setFile(response.getData().get(0).getUploadUrl(), file).withCallback(new ResultCallback<ResponseBody>() {
                    @Override
                    public void onResult(ApiResult<ResponseBody> result) {
                        if (result.getMessage() == null) {
                            deleteFile(file);
                            failExport(childId, callback);
                        } else {
                            // Starting from a retryCount of 0 with a limit of 3, the first export
                            // can make up to four attempts. When the limit is reached, failure is
                            // reported and the zip is removed.
                            if (retryCount >= retryLimit) {
                                callback.onFailure(result);
                                deleteFile(file);
                            } else {
                                retryCount++;
                                transferWithRetry(childId, response, context, callback);
                            }
                        }
                    }
                });
            } else {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Only builds the path. It does not check that the file exists, so a missing file surfaces in
     * the upload request.
     */
    private File getCacheFile(Context context, String fileName) {
        if (context != null && context.getExternalCacheDir() != null && !context.getExternalCacheDir().getPath().isEmpty()) {
            String filePath = context.getExternalCacheDir().getPath();
            File file = new File(filePath, fileName);
            return file;
        }
        return null;
    }

    private void deleteFile(File file) {
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The zip and its single entry are named childId-first-last. The times come from the first and
     * last samples, formatted as yyyyMMddHHmmss in Asia/Singapore time, so the samples are
     * expected in ascending order, as loadRecords returns them. getBytes uses the platform default
     * charset.
     */
    private File writeZip(ArrayList<HeartRateSample> items, int childId, Context context) {
        if (items != null && items.size() > 0) {
            SimpleDateFormat zipDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            zipDate.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
            String dateName = String.format(Locale.ENGLISH, "%s-%s-%s", childId, zipDate.format(toCalendar(items.get(0).getTimestamp()).getTime()), zipDate.format(toCalendar(items.get(items.size() - 1).getTimestamp()).getTime()));
            String name = String.format(Locale.ENGLISH, "%s.zip", dateName);
            String json = new Gson().toJson(items);
            byte[] jsonBytes = json.getBytes();
            final int BUFFER = 1024;
            if (context != null) {
                FileOutputStream file = null;
                ZipOutputStream zipFile = null;
                try {
                    if (context.getExternalCacheDir() == null || context.getExternalCacheDir().getPath().isEmpty()) {
                        return null;
                    }
                    String filePath = context.getExternalCacheDir().getPath();
                    File fileFile = new File(filePath, name);
                    file = new FileOutputStream(fileFile);
                    zipFile = new ZipOutputStream(file);
                    zipFile.putNextEntry(new ZipEntry(String.format(Locale.ENGLISH, "%s.json", dateName)));
                    // Write the JSON in 1 KB chunks, the last chunk taking the remainder
                    double currentSize = jsonBytes.length / 1024.0;
                    // Example: 2500 bytes gives 2.44, rounded up to 3 chunks: bytes 0–1023, then
                    // 1024–2047, then the remainder 2048–2499. A zero-length array gives 0 chunks
                    // and is written whole.
                    int chunks = (int) Math.ceil(currentSize);
                    if (chunks > 0) {
                        for (int i = 0; i < chunks - 1; i++) {
                            zipFile.write(Arrays.copyOfRange(jsonBytes, i * BUFFER, (i * BUFFER) + BUFFER));
                        }
                        zipFile.write(Arrays.copyOfRange(jsonBytes, (chunks - 1) * BUFFER, jsonBytes.length));
                    } else {
                        zipFile.write(jsonBytes);
                    }
                    zipFile.closeEntry();
                    // On success the streams are closed before the file is returned. On any IO
                    // error the method falls through to return null, and the finally block closes
                    // whatever was opened while ignoring close errors.
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                    }
                    try {
                        file.close();
                    } catch (IOException e) {
                    }
                    return fileFile;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                        }
                    }
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Receives the manager's shared summaries list itself, not a copy.
     */
    public interface ItemsCallback {
        void onItems(ArrayList<HeartRateRecord> items);
    }

    /**
     * Every onSuccess call in the manager passes null. onFailure carries the server result that
     * failed.
     */
    public interface ExportCallback {
        void onSuccess(UploadFileResponse response);

        void onFailure(ApiResult result);
    }
}
