/*
 * Exercises offline downloads end to end under Robolectric. A MockWebServer serves as the mirror
 * that setUp points Library at, and Host supplies the network, the process start and the process
 * end. The tests either press MainActivity's buttons or call Library and OfflineFiles directly.
 * The track's bytes come from the stubs directory, so a saved file can be compared byte for byte.
 * Work runs through WorkManager, so the tests poll WorkInfo under each track's unique work name.
 * tearDown ends the simulated process before it shuts the server down.
 */
package ru.elnotor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.Switch;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
public class DownloadTest {
    /**
     * A fresh server for every test, started in setUp.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private byte[] mp3;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        mp3 = Files.readAllBytes(Paths.get("stubs/site/skazki/repka.mp3"));
        // With the server's root URL as the mirror, a track's file path is requested as-is, for
        // example /skazki/repka.mp3, as the first test asserts.
        new Library(app).setMirror(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        server.shutdown();
    }

    private MockResponse track() {
        // Every full answer carries the ETag "v1", which resumed requests are expected to send
        // back in If-Range.
        return new MockResponse().setHeader("ETag", "\"v1\"").setBody(new Buffer().write(mp3));
    }

    @Test
    public void rowDownloadsFavouriteAndRemovesIt() throws Exception {
        Host.network(NetworkCapabilities.TRANSPORT_WIFI);
        server.enqueue(track());
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "В избранное: Репка");
        Host.click(activity, "В избранное: Репка");
        Host.click(activity, "Скачать: Репка");
        Host.idleUntilShown(activity, "Доступно офлайн");
        assertEquals("/skazki/repka.mp3", server.takeRequest().getPath());
        // The track id passed here is the category and the file path joined by a colon.
        File file = new OfflineFiles(app).file("skazki:/skazki/repka.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        Host.click(activity, "Удалить скачанный файл: Репка");
        // Position 0 picks the first entry of the confirmation dialog's list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Файл удалён. Избранное сохранено.", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }

    private WorkInfo work(Track track) throws Exception {
        // The unique work name is OfflineFiles.filename of the track id. get(0) throws if nothing
        // was ever enqueued under that name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(OfflineFiles.filename(track.id())).get().get(0);
    }

    /**
     * Waits for the track's work to end its attempt. WorkManager times its backoff by the real
     * clock and posts it on the main looper: for a retry, that looper's clock runs a second a step.
     */
    private WorkInfo attempt(Track track, int count) throws Exception {
        Host.idleUntil(() -> {
            if (count > 1) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                // The attempt count alone is not enough: a worker still in RUNNING has been
                // counted but has not finished, so the state check waits for it to end.
                return work(track).getRunAttemptCount() >= count && work(track).getState() != WorkInfo.State.RUNNING;
            } catch (Exception e) {
                // The exception is wrapped because a BooleanSupplier cannot throw checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        });
        return work(track);
    }

    @Test
    public void workerAnswersServerStatuses() throws Exception {
        Host.network(NetworkCapabilities.TRANSPORT_WIFI);
        // Records each request per path as its Range and If-Range headers joined by a space, so
        // index 0 is the first request. The map is concurrent because dispatch runs on the
        // server's threads.
        Map<String, List<String>> ranges = new ConcurrentHashMap<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                List<String> seen = ranges.computeIfAbsent(request.getPath(), k -> new ArrayList<>());
                String range = request.getHeader("Range");
                // A missing header prints as "null", so a request with neither header is recorded
                // as "null null".
                seen.add(range + " " + request.getHeader("If-Range"));
                switch (request.getPath()) {
                    case "/resume.mp3":
                    case "/gone.mp3":
                        if (range == null) {
                            // The first answer breaks off in the middle of the body.
                            return seen.size() == 1 ? track().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : track();
                        }
                        // For gone, every ranged request gets 416, as if the saved part no longer
                        // fit.
                        if (request.getPath().equals("/gone.mp3")) return new MockResponse().setResponseCode(416);
                        // Stripping non-digits from a header such as "bytes=1234-" leaves 1234.
                        // The answer then covers bytes 1234 to length-1 out of length.
                        int from = Integer.parseInt(range.replaceAll("\\D", ""));
                        return new MockResponse().setResponseCode(206).setHeader("ETag", "\"v1\"")
                                .setHeader("Content-Range", "bytes " + from + "-" + (mp3.length - 1) + "/" + mp3.length)
                                .setBody(new Buffer().write(Arrays.copyOfRange(mp3, from, mp3.length)));
                    case "/wrong-range.mp3":
                        // The body is the full file, but the header claims bytes 5-9 for a request
                        // that started at 0. validRange rejects that, and the work fails.
                        return track().setResponseCode(206).setHeader("Content-Range", "bytes 5-9/" + mp3.length);
                    case "/busy.mp3":
                        // A 429 leaves the work ENQUEUED for a retry, while the default 404 ends
                        // it in FAILED, as the assertions below show.
                        return new MockResponse().setResponseCode(429);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        Host.launch();
        Library library = new Library(app);
        OfflineFiles files = new OfflineFiles(app);
        Track resume = new Track("skazki", "/resume.mp3", "Докачка");
        Track gone = new Track("skazki", "/gone.mp3", "Диапазон устарел");
        Track wrongRange = new Track("skazki", "/wrong-range.mp3", "Неверный диапазон");
        Track busy = new Track("skazki", "/busy.mp3", "Занято");
        Track missing = new Track("skazki", "/missing.mp3", "Нет файла");
        for (Track track : new Track[]{resume, gone, wrongRange, busy, missing}) {
            // Each track is favourited before it is queued, matching the order the row buttons
            // use.
            library.toggle(track);
            files.enqueue(track, library);
        }
        // The single-attempt outcomes are awaited first; the resumable tracks need further
        // attempts, which advance the main looper's clock.
        assertEquals(WorkInfo.State.FAILED, attempt(wrongRange, 1).getState());
        assertEquals("Не удалось скачать · повторить", files.state(wrongRange.id()).label());
        assertEquals(WorkInfo.State.FAILED, attempt(missing, 1).getState());
        assertEquals(WorkInfo.State.ENQUEUED, attempt(busy, 1).getState());
        assertEquals("Пауза · загрузка продолжится", files.state(busy.id()).label());
        // A short body is retried and its part file kept for a resumed request.
        attempt(resume, 1);
        attempt(gone, 1);
        // After one broken attempt each, resume and gone have each left a .part file in the
        // directory of the final files.
        File[] parts = files.file(resume.id()).getParentFile().listFiles((dir, name) -> name.endsWith(".part"));
        assertEquals(2, parts.length);
        assertEquals(WorkInfo.State.SUCCEEDED, attempt(resume, 2).getState());
        // The second request to resume starts past zero and echoes the ETag, for example
        // bytes=2048- "v1".
        assertTrue(ranges.get("/resume.mp3").get(1).matches("bytes=[1-9][0-9]*- \"v1\""));
        assertArrayEquals(mp3, Files.readAllBytes(files.file(resume.id()).toPath()));
        // 416 drops the part file: the next request starts from zero.
        assertEquals(WorkInfo.State.ENQUEUED, attempt(gone, 2).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, attempt(gone, 3).getState());
        assertEquals("null null", ranges.get("/gone.mp3").get(2));
        assertTrue(files.state(gone.id()).ready());
    }

    @Test
    public void wifiOnlyWaitsOnCellularUntilTurnedOff() throws Exception {
        Host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Only one answer is queued, which matches the single request expected at the end.
        server.enqueue(track());
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "В избранное: Теремок");
        for (String title : new String[]{"Колобок", "Репка", "Теремок"}) Host.click(activity, "В избранное: " + title);
        Host.click(activity, "♡ Избранное");
        Host.click(activity, "↓ Скачать всё избранное");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast().equals("Добавлено в очередь: 3"));
        // The test waits for both the waiting label and the state's reason. OfflineFiles reports
        // that reason with DownloadManager's PAUSED_QUEUED_FOR_WIFI code.
        Host.idleUntil(() -> Host.find(activity, "Ожидание подходящей сети") != null
                && new OfflineFiles(app).state("skazki:/skazki/teremok.mp3").reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI);
        // × cancels a queued download; un-favouriting cancels one too.
        Host.click(activity, "Отменить скачивание: Колобок");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Скачивание отменено", ShadowToast.getTextOfLatestToast());
        Host.click(activity, "Удалить из избранного: Репка");
        OfflineFiles files = new OfflineFiles(app);
        // A status of 0 for both cancelled tracks means neither is reported as queued, running or
        // done any more.
        assertEquals(0, files.state("skazki:/skazki/kolobok.mp3").status);
        assertEquals(0, files.state("skazki:/skazki/repka.mp3").status);
        // Menu id 4 opens the settings dialog that holds the Wi-Fi-only switch.
        Host.menu(activity, 4);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) Host.find(settings.getWindow().getDecorView(), "Скачивать только по Wi-Fi")).setChecked(false);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(files.wifiOnly());
        Host.idleUntilShown(activity, "Доступно офлайн");
        // Exactly one request reached the server, so neither cancelled track was ever fetched.
        assertEquals(1, server.getRequestCount());
        assertEquals("/skazki/teremok.mp3", server.takeRequest().getPath());
    }

    @Test
    public void legacyDownloadsMigrateAtStart() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        OfflineFiles files = new OfflineFiles(app);
        Track finished = new Track("skazki", "/skazki/kolobok.mp3", "Колобок");
        Track running = new Track("skazki", "/skazki/repka.mp3", "Репка");
        Track failed = new Track("skazki", "/skazki/teremok.mp3", "Теремок");
        Track dropped = new Track("pesni", "/pesni/veselaya.mp3", "Весёлая песенка");
        new Library(app).toggle(running);
        new Library(app).toggle(failed);
        int[] statuses = {DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_FAILED, DownloadManager.STATUS_PENDING};
        Track[] tracks = {finished, running, failed, dropped};
        for (int i = 0; i < tracks.length; i++) {
            long handle = manager.enqueue(new DownloadManager.Request(Uri.parse("http://old.example" + tracks[i].file)));
            // The shadow manager never runs a download, so each request's status is set directly.
            shadowOf(shadowOf(manager).getRequest(handle)).setStatus(statuses[i]);
            files.prefs.edit().putLong("id:" + tracks[i].id(), handle).putString("title:" + tracks[i].id(), tracks[i].title)
                    .putString("url:" + tracks[i].id(), "http://old.example" + tracks[i].file).commit();
        }
        files.file(finished.id()).getParentFile().mkdirs();
        // The finished track's file is written to disk so the migration finds it there.
        Files.write(files.file(finished.id()).toPath(), mp3);
        Host.launch();
        // An empty task on OfflineFiles.EXECUTOR, submitted after launch, is awaited before the
        // checks below.
        OfflineFiles.EXECUTOR.submit(() -> { }).get();
        assertTrue(files.state(finished.id()).ready());
        // The active favourite is queued again through WorkManager; the others are dropped.
        assertEquals("http://old.example/skazki/repka.mp3", files.prefs.getString("url:" + running.id(), ""));
        // The saved work: entry must be the id of the unique work that now exists for the track.
        assertEquals(work(running).getId().toString(), files.prefs.getString("work:" + running.id(), ""));
        assertNull(files.prefs.getString("url:" + failed.id(), null));
        assertNull(files.prefs.getString("url:" + dropped.id(), null));
        assertEquals(0, files.state(dropped.id()).status);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
