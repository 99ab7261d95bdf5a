/*
 * Downloads one audio track for offline listening as a WorkManager worker running in the
 * foreground. The bytes go into a part file, and the download resumes with HTTP Range and If-Range
 * only when a strong ETag from an earlier attempt is stored. When complete, the part file is
 * renamed onto the track's file. While running, each worker sits in a shared set and has a
 * default-network callback, so a network that DownloadPolicy rejects disconnects its connection.
 * Ownership via files.owns(track, work) is rechecked before the request, around every read and
 * before the rename, so a superseded worker never writes the target.
 */
package ru.elnotor.player;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioDownloadWorker extends Worker {
    /**
     * Workers currently transferring, so recheckNetwork can reach each one. A worker is added
     * after its network callback is registered and removed in doWork's finally block.
     */
    private static final Set<AudioDownloadWorker> ACTIVE = ConcurrentHashMap.newKeySet();
    private final OfflineFiles files;
    private final ConnectivityManager networks;
    private final String track;
    private final String work;
    /**
     * Volatile because disconnect runs from the network callback, from onStopped and from
     * recheckNetwork, not only from the worker thread.
     */
    private volatile HttpURLConnection connection;

    public AudioDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
        files = new OfflineFiles(context);
        networks = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        track = getInputData().getString("track");
        // The work id names the part file and the ETag preference key, and it is the identity that
        // files.owns checks.
        work = getId().toString();
    }

    /**
     * Only drops the connection of each active worker whose network no longer passes the policy.
     * The worker then ends through the read error or its next loop check, both of which return a
     * retry.
     */
    static void recheckNetwork() {
        for (AudioDownloadWorker worker : ACTIVE) {
            if (!worker.allowed()) {
                worker.disconnect();
            }
        }
    }

    /**
     * No active network means null capabilities, which counts as not allowed. Roaming is reported
     * only for cellular on Android P and later; otherwise false is passed.
     */
    private boolean allowed() {
        NetworkCapabilities capabilities = networks.getNetworkCapabilities(networks.getActiveNetwork());
        return capabilities != null && DownloadPolicy.allows(
                files.wifiOnly(),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        );
    }

    private void disconnect() {
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public void onStopped() {
        disconnect();
    }

    private ForegroundInfo notification() {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                "audio_downloads", "Скачивание аудио", NotificationManager.IMPORTANCE_LOW));
        PendingIntent intent = PendingIntent.getActivity(
                context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, "audio_downloads")
                .setSmallIcon(R.drawable.ic_elnotor)
                .setContentTitle(getInputData().getString("title"))
                .setContentText("Скачивание для офлайн-прослушивания")
                .setContentIntent(intent)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
        // The mask keeps the hash non-negative and below 2^30, so adding 1000 cannot overflow. For
        // example, a hash of -1 becomes 0x3fffffff, giving id 1073742823.
        int id = 1000 + (work.hashCode() & 0x3fffffff);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(id, notification);
    }

    @Override
    public Result doWork() {
        // Success rather than failure, so a job whose track was reassigned to another worker is
        // not retried.
        if (track == null || !files.owns(track, work)) {
            return Result.success();
        }
        File target = files.file(track);
        if (target == null) {
            return failed();
        }
        // The work id in the name keeps two workers for the same track from appending to one
        // partial file.
        File part = new File(target.getPath() + "." + work + ".part");
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (!allowed()) {
                    disconnect();
                }
            }

            @Override
            public void onLost(Network network) {
                disconnect();
            }
        };
        // Lets finally unregister only a callback that was actually registered.
        boolean registered = false;
        try {
            if (!allowed()) {
                return waiting();
            }
            // Blocks until foreground promotion finishes. A failure throws and becomes a retry
            // through the catch.
            setForegroundAsync(notification()).get();
            networks.registerDefaultNetworkCallback(callback);
            registered = true;
            ACTIVE.add(this);
            long offset = part.length();
            String saved = files.prefs.getString("etag:" + work, "");
            // Without a stored validator the partial file can't be resumed safely
            if (saved.isEmpty()) {
                offset = 0;
            }
            connection = (HttpURLConnection) new URL(getInputData().getString("url")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // If-Range makes a server whose entity changed send the full body with 200 instead of
            // a mismatched range.
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                connection.setRequestProperty("If-Range", saved);
            }
            // getResponseCode below is what actually connects, so the policy and stop state are
            // checked once more before any traffic.
            if (!allowed() || isStopped()) {
                return waiting();
            }
            if (!files.owns(track, work)) {
                return waiting();
            }
            int code = connection.getResponseCode();
            // 416 means the stored offset lies past the resource, so the part file and its ETag
            // are discarded and the next attempt starts at zero.
            if (code == 416) {
                part.delete();
                files.prefs.edit().remove("etag:" + work).apply();
                return waiting();
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // 429 and 5xx are treated as transient and retried. Any other status, such as 404,
                // fails permanently.
                if (code == 429 || code >= 500) {
                    return waiting();
                }
                return failed();
            }
            if (code == HttpURLConnection.HTTP_PARTIAL
                    && !DownloadPolicy.validRange(connection.getHeaderField("Content-Range"), offset)) {
                part.delete();
                return failed();
            }
            // A 200 means the range was ignored or If-Range did not match. Starting at zero also
            // opens the output without append.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            }
            String etag = connection.getHeaderField("ETag");
            // Even a 206 carrying a different ETag cannot be appended to the old bytes.
            if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0 && etag != null && !etag.equals(saved)) {
                part.delete();
                files.prefs.edit().remove("etag:" + work).apply();
                return waiting();
            }
            // Weak validators are not stored, so the next attempt starts from scratch
            files.prefs.edit().putString("etag:" + work, etag == null || etag.startsWith("W/") ? "" : etag).apply();
            long length = connection.getContentLengthLong();
            // With offset 500 and Content-Length 1500, total is 2000. An unknown length gives -1.
            long total = length < 0 ? -1 : offset + length;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField("Content-Range");
                // "bytes 500-1999/2000" yields 2000. A "*" size makes parseLong throw, which the
                // catch turns into a retry.
                total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
            }
            long done = offset;
            // Requires at least 1 MiB free, or the remaining length if larger. An unknown length
            // of -1 falls back to 1 MiB.
            if (target.getParentFile().getUsableSpace() < Math.max(1048576, length)) {
                files.update(track, work, DownloadManager.STATUS_FAILED, -1, DownloadManager.ERROR_INSUFFICIENT_SPACE);
                return Result.failure();
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part, offset > 0)) {
                long updated = 0;
                byte[] buffer = new byte[32768];
                while (true) {
                    // Checked both before and after the blocking read, so a stop, lost ownership
                    // or disallowed network during the read writes nothing more.
                    if (isStopped() || !files.owns(track, work) || !allowed()) {
                        return waiting();
                    }
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    if (isStopped() || !files.owns(track, work) || !allowed()) {
                        return waiting();
                    }
                    output.write(buffer, 0, read);
                    done += read;
                    // updated starts at 0, so the first chunk reports immediately and later ones
                    // at most every 500 ms. For example, done 1500 of 2000 reports 75. Progress is
                    // capped at 99 so that 100 appears only after the rename.
                    if (System.currentTimeMillis() - updated > 500) {
                        files.update(track, work, DownloadManager.STATUS_RUNNING, total > 0 ? (int) Math.min(99, done * 100 / total) : -1, 0);
                        updated = System.currentTimeMillis();
                    }
                }
                // Flushes the bytes to storage before the part file can be renamed into place.
                output.getFD().sync();
            }
            // An empty or short body is retried. The part file is kept, so a stored strong ETag
            // allows resuming from it.
            if (done == 0 || total >= 0 && done != total) {
                return waiting();
            }
            // Holds the same lock object as OfflineFiles across the ownership check, rename and
            // status update, so they occur together with respect to other holders of that lock.
            synchronized (OfflineFiles.LOCK) {
                if (isStopped() || !files.owns(track, work)) {
                    return Result.success();
                }
                if (!part.renameTo(target)) {
                    return failed();
                }
                files.update(track, work, DownloadManager.STATUS_SUCCESSFUL, 100, 0);
                files.prefs.edit().remove("etag:" + work).apply();
            }
            return Result.success();
        } catch (Exception error) {
            return waiting();
        } finally {
            disconnect();
            ACTIVE.remove(this);
            if (registered) {
                networks.unregisterNetworkCallback(callback);
            }
            // A part file survives only while this worker still owns the track and could resume
            // it.
            if (!files.owns(track, work)) {
                part.delete();
            }
        }
    }

    private Result waiting() {
        // While the network passes the policy, the pause is a plain retry; otherwise it is
        // reported as waiting for Wi-Fi.
        files.update(track, work, DownloadManager.STATUS_PAUSED, -1,
                allowed() ? DownloadManager.PAUSED_WAITING_TO_RETRY : DownloadManager.PAUSED_QUEUED_FOR_WIFI);
        return Result.retry();
    }

    private Result failed() {
        // Marks the track failed with no specific reason and tells WorkManager not to retry.
        files.update(track, work, DownloadManager.STATUS_FAILED, -1, 0);
        return Result.failure();
    }
}
