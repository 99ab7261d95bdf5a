/*
 * Keeps offline copies of favorite tracks, with per-track records in a private SharedPreferences
 * file under the prefixes work:, status:, progress:, reason:, title: and url:, plus the older id:
 * DownloadManager handle. New downloads go to WorkManager as unique work named by the track's
 * hashed file name. update writes progress only while owns confirms that the stored work id still
 * matches. state reads either those stored values or, for handle-only entries, the DownloadManager
 * row, and in both paths turns a success into a failure when the file on disk is missing or empty.
 * Mutating methods serialize on the shared LOCK.
 */
package ru.elnotor.player;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class OfflineFiles {
    /**
     * A single background thread, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Package-visible so other classes in the package can take the same monitor around the
     * check-then-write sequences on prefs.
     */
    static final Object LOCK = new Object();

    /**
     * Snapshot of one download: status uses DownloadManager STATUS_* values, or 0 when nothing is
     * known; progress is a percentage, or -1 when unknown; reason is the DownloadManager reason
     * code.
     */
    public static final class State {
        public final int status;
        public final int progress;
        public final int reason;

        public State(int status, int progress, int reason) {
            this.status = status;
            this.progress = progress;
            this.reason = reason;
        }

        public boolean ready() {
            return status == DownloadManager.STATUS_SUCCESSFUL;
        }

        public boolean active() {
            return status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        }

        /**
         * Returns an empty string for status 0 or any unrecognized status, so callers can hide the
         * label in that case.
         */
        public String label() {
            if (ready()) return "Доступно офлайн";
            if (status == DownloadManager.STATUS_PENDING) {
                return "В очереди на скачивание";
            }
            if (status == DownloadManager.STATUS_RUNNING) {
                return progress < 0
                        ? "Скачивание…"
                        : "Скачивание: " + progress + "%";
            }
            if (status == DownloadManager.STATUS_PAUSED) {
                // Only the two network-wait reasons get the network text; every other pause reason
                // reports that the download will resume.
                return reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                        || reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK
                        ? "Ожидание подходящей сети"
                        : "Пауза · загрузка продолжится";
            }
            if (status == DownloadManager.STATUS_FAILED) {
                return reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                        ? "Недостаточно памяти · повторить"
                        : "Не удалось скачать · повторить";
            }
            return "";
        }
    }

    private final Context context;
    private final DownloadManager manager;
    final SharedPreferences prefs;

    public OfflineFiles(Context context) {
        // The application context is kept, so holding this object does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.manager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        this.prefs = context.getSharedPreferences(
                "offline", Context.MODE_PRIVATE);
    }

    /**
     * Hashes the UTF-8 id with SHA-256 and prints each byte as two lowercase hex digits, so the
     * name is always 64 characters plus ".mp3". For example, byte -1 becomes 255 and then "ff",
     * and byte 10 becomes "0a". The same string is also the unique WorkManager name, so each track
     * has at most one download.
     */
    public static String filename(String trackId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(trackId.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte part : hash) {
                name.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            return name + ".mp3";
        } catch (Exception unexpected) {
            // Java platforms are required to provide SHA-256, so reaching this line is not an
            // expected outcome.
            throw new IllegalStateException(unexpected);
        }
    }

    File file(String trackId) {
        // getExternalFilesDir can return null when shared storage is unavailable. Callers then
        // treat the track as having no file.
        File root = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return root == null ? null : new File(root, filename(trackId));
    }

    public boolean wifiOnly() {
        // Defaults to true until the user changes it.
        return prefs.getBoolean("wifi_only", true);
    }

    public State state(String id) {
        // A work: key marks the WorkManager path, where status, progress and reason come straight
        // from prefs with defaults 0, -1 and 0.
        if (prefs.contains("work:" + id)) {
            int status = prefs.getInt("status:" + id, 0);
            File file = file(id);
            // A stored success counts only if a non-empty regular file actually exists.
            if (status == DownloadManager.STATUS_SUCCESSFUL
                    && (file == null || !file.isFile()
                    || file.length() == 0)) {
                status = DownloadManager.STATUS_FAILED;
            }
            return new State(status, prefs.getInt("progress:" + id, -1),
                    prefs.getInt("reason:" + id, 0));
        }
        long handle = prefs.getLong("id:" + id, -1);
        if (handle == -1) {
            // Neither record exists: status 0 is neither ready nor active, and its label is empty.
            return new State(0, -1, 0);
        }
        try (Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(handle))) {
            // The system no longer has a row for this handle, so the download is reported as
            // failed.
            if (cursor == null || !cursor.moveToFirst()) {
                return new State(DownloadManager.STATUS_FAILED, -1, 0);
            }
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long loaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int reason = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            File file = file(id);
            if (status == DownloadManager.STATUS_SUCCESSFUL
                    && (file == null || !file.isFile() || file.length() == 0)) {
                status = DownloadManager.STATUS_FAILED;
            }
            // Uses long arithmetic, so large files cannot overflow, and caps the result at 100.
            // For example, 3,000,000 of 12,000,000 bytes gives 25. An unknown or zero total gives
            // -1.
            return new State(status,
                    total > 0 ? (int) Math.min(100, loaded * 100 / total) : -1,
                    reason);
        } catch (RuntimeException failure) {
            return new State(DownloadManager.STATUS_FAILED, -1, 0);
        }
    }

    /**
     * ready() already required file(trackId) to be non-null and present, so Uri.fromFile receives
     * a real file.
     */
    public Uri localUri(String trackId) {
        return trackId != null && state(trackId).ready()
                ? Uri.fromFile(file(trackId)) : null;
    }

    /**
     * The request is rejected unless the track is a favorite. If the track is already downloaded
     * or in progress, nothing happens. Otherwise leftovers from a failed attempt, including any
     * partial or finished file, are cleared before a fresh request is queued. Urls.track can still
     * throw for a bad path after that cleanup.
     */
    public void enqueue(Track track, Library library) {
        synchronized (LOCK) {
            if (!new Library(context).isFavorite(track)) {
                throw new IllegalArgumentException(
                        "Скачивать можно только избранные треки");
            }
            State state = state(track.id());
            if (state.ready() || state.active()) {
                return;
            }
            remove(track.id());
            enqueueUrl(track.id(), track.title,
                    Urls.track(library.base(), track.file));
        }
    }

    /**
     * Requires any connected network and storage that is not low, and retries with linear backoff
     * starting at 10 seconds.
     */
    private void enqueueUrl(String id, String title, String url) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                AudioDownloadWorker.class)
                .setInputData(new Data.Builder()
                        .putString("track", id)
                        .putString("url", url)
                        .putString("title", title)
                        .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresStorageNotLow(true)
                        .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR,
                        10, TimeUnit.SECONDS)
                .build();
        // commit writes synchronously, so the work id is stored before the request is enqueued and
        // any update for it passes owns. If the write fails, nothing is enqueued.
        if (!prefs.edit()
                .putString("work:" + id, request.getId().toString())
                .putInt("status:" + id, DownloadManager.STATUS_PENDING)
                .putInt("progress:" + id, -1)
                .putString("title:" + id, title)
                .putString("url:" + id, url)
                .commit()) {
            throw new IllegalStateException(
                    "Не удалось сохранить загрузку");
        }
        // REPLACE cancels any earlier work under the same name before this request runs.
        WorkManager.getInstance(context).enqueueUniqueWork(
                filename(id), ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * After remove, the stored id is gone and the default is "", so a late report from cancelled
     * work no longer matches.
     */
    boolean owns(String id, String work) {
        return work.equals(prefs.getString("work:" + id, ""));
    }

    /**
     * Ignores reports from work that is no longer current for this track. apply writes
     * asynchronously.
     */
    void update(String id, String work, int status, int progress,
                int reason) {
        synchronized (LOCK) {
            if (owns(id, work)) {
                prefs.edit()
                        .putInt("status:" + id, status)
                        .putInt("progress:" + id, progress)
                        .putInt("reason:" + id, reason)
                        .apply();
            }
        }
    }

    /**
     * Moves handle-only entries to the WorkManager path. The key set is copied because remove
     * edits prefs during the loop. Finished legacy downloads stay as they are. Title and url are
     * read before remove erases them, and an entry is re-queued only if it was active, has a url,
     * and its id splits at the first colon into a category and file that are still a favorite. For
     * example, "skazki:/tracks/a.mp3" gives "skazki" and "/tracks/a.mp3". Other entries are only
     * removed.
     */
    public void migrateLegacy() {
        synchronized (LOCK) {
            for (String key : new HashSet<>(prefs.getAll().keySet())) {
                if (!key.startsWith("id:")) {
                    continue;
                }
                String id = key.substring(3);
                if (state(id).ready()) {
                    continue;
                }
                String title = prefs.getString("title:" + id, "Трек");
                String url = prefs.getString("url:" + id, "");
                boolean active = state(id).active();
                remove(id);
                int separator = id.indexOf(':');
                if (active && !url.isEmpty() && separator > 0
                        && new Library(context).isFavorite(new Track(
                        id.substring(0, separator),
                        id.substring(separator + 1), title))) {
                    enqueueUrl(id, title, url);
                }
            }
        }
    }

    /**
     * The work id is read before the keys are cleared, because the partial file is named
     * hash.mp3.<work id>.part. If deleting the finished file fails, the exception leaves the id:,
     * title: and url: keys in place.
     */
    public void remove(String id) {
        synchronized (LOCK) {
            String work = prefs.getString("work:" + id, "");
            prefs.edit()
                    .remove("work:" + id)
                    .remove("status:" + id)
                    .remove("progress:" + id)
                    .remove("reason:" + id)
                    .apply();
            if (!work.isEmpty()) {
                WorkManager.getInstance(context)
                        .cancelUniqueWork(filename(id));
                File part = file(id);
                if (part != null) {
                    new File(part.getPath() + "." + work + ".part").delete();
                }
            }
            long handle = prefs.getLong("id:" + id, -1);
            if (handle != -1) {
                manager.remove(handle);
            }
            File file = file(id);
            if (file != null && file.exists() && !file.delete()) {
                throw new IllegalStateException("Не удалось удалить файл");
            }
            prefs.edit()
                    .remove("id:" + id).remove("title:" + id)
                    .remove("url:" + id)
                    .apply();
        }
    }

    /**
     * Keeps finished downloads and clears anything queued, running, paused or failed.
     */
    public void cancelPending(String id) {
        synchronized (LOCK) {
            if (!state(id).ready()) {
                remove(id);
            }
        }
    }

    public void setWifiOnly(boolean enabled) {
        // apply updates the in-memory value at once, so a wifiOnly read prompted by the recheck
        // already sees the new setting.
        prefs.edit().putBoolean("wifi_only", enabled).apply();
        AudioDownloadWorker.recheckNetwork();
    }
}
