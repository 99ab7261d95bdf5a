/*
 * Drives the whole app under Robolectric against a local MockWebServer. setUp registers a fake MP3
 * decoder, serves a real MP3 for every path except one that returns text, and points the library's
 * mirror at the server. Each test launches MainActivity through Host, waits for rows and controls
 * to appear by their visible Russian labels, taps list rows and buttons, and checks the status
 * lines and toasts that follow. tearDown stops the host, clears ExoPlayer's decoder cache and
 * shuts the server down, so no player or cached codec list carries into the next test.
 */
package ru.elnotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.widget.ListView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed screen size keeps the first three rows laid out at the top of the list, which tap
 * relies on because getChildAt counts visible children, not catalog positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
public class PlaybackTest {
    private final MockWebServer server = new MockWebServer();
    private byte[] mp3;

    @Before
    public void setUp() throws Exception {
        // Decoding is the device's part: a decoder that gives one MP3 frame of silence per input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1))
                        .build())
                .build());
        // The two buffer sizes are the codec's input and output buffer capacities, large enough
        // for one compressed frame in and one decoded frame out.
        ShadowMediaCodec.addDecoder("test.mp3", new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> {
                    // Moving the position to the limit marks the whole input as consumed, so the
                    // player keeps feeding the next chunk instead of stalling.
                    in.position(in.limit());
                    // 1152 samples of 16-bit mono PCM is 1152 × 2 = 2304 zero bytes per call.
                    out.put(new byte[1152 * 2]);
                }));
        // The path is relative to the working directory, so the test must run from the module
        // root.
        mp3 = Files.readAllBytes(Paths.get("stubs/site/skazki/kolobok.mp3"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the teremok path gets a plain text body with no audio content type; every
                // other request receives the same MP3 bytes, which is what makes the third row
                // fail to play.
                return request.getPath().equals("/skazki/teremok.mp3") ? new MockResponse().setBody("not audio")
                        : new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(mp3));
            }
        });
        server.start();
        // The mirror is set after start so the server's URL, with its assigned port, is known, and
        // every track request reaches this dispatcher.
        new Library(RuntimeEnvironment.getApplication()).setMirror(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // ExoPlayer caches decoder lookups statically, so without this the next test would reuse a
        // list built from this test's shadow codecs.
        MediaCodecUtil.clearDecoderInfoCache();
        server.shutdown();
    }

    private MainActivity launchAndTap(int row) {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "Колобок");
        // Waiting for the play button to be enabled ensures the list and player are ready before
        // the row is tapped.
        Host.idleUntil(() -> Host.find(activity, "Воспроизвести").isEnabled());
        tap(activity, row);
        return activity;
    }

    private static void tap(MainActivity activity, int row) {
        // Climbs three levels from the title view to the ListView, so this breaks if the row
        // layout's nesting depth changes.
        ListView list = (ListView) Host.find(activity, "Колобок").getParent().getParent().getParent();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void tapPlaysQueueWithControls() throws Exception {
        MainActivity activity = launchAndTap(0);
        Host.idleUntilShown(activity, "Сейчас играет");
        Host.click(activity, "Пауза");
        Host.idleUntilShown(activity, "Воспроизведение остановлено");
        // Skipping ahead from the first row and resuming must show Репка, so the queue follows
        // catalog order.
        Host.click(activity, "Следующий трек");
        Host.click(activity, "Воспроизвести");
        Host.idleUntil(() -> Host.find(activity, "Сейчас играет") != null && Host.find(activity, "Репка") != null);
        Host.click(activity, "Добавить в избранное");
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        Host.click(activity, "Остановить");
        // Stop must reset the position line to zero as well as change the status.
        Host.idleUntil(() -> Host.find(activity, "0:00 /") != null && Host.find(activity, "Воспроизведение остановлено") != null);
        // The third track is not audio: the error line and the message.
        tap(activity, 2);
        Host.idleUntilShown(activity, "Ошибка загрузки. Нажмите ▶ для повтора.");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить трек."));
    }

    @Test
    public void downloadedTrackPlaysWithoutSite() throws Exception {
        OfflineFiles files = new OfflineFiles(RuntimeEnvironment.getApplication());
        // The last row, so that no next track is loaded ahead from the missing site.
        String id = "skazki:/skazki/teremok.mp3";
        // Writes the file where OfflineFiles expects it for this track and marks it finished in
        // its preferences, so the app treats the track as downloaded.
        files.file(id).getParentFile().mkdirs();
        Files.write(files.file(id).toPath(), mp3);
        // commit writes synchronously, so the flags are stored before the activity reads them; the
        // key prefixes must match those OfflineFiles uses.
        files.prefs.edit().putString("work:" + id, "done").putInt("status:" + id, 8).commit();
        // With the server gone, any network fetch would fail and raise a toast, which the null
        // check below rules out.
        server.shutdown();
        MainActivity activity = launchAndTap(2);
        Host.idleUntilShown(activity, "Сейчас играет");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compactPlayerHidesDeckAndIsRemembered() {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "0:00 / 0:00");
        Host.menu(activity, 5);
        assertNull(Host.find(activity, "0:00 / 0:00"));
        // A fresh activity built on the same application must read the saved compact setting: the
        // list shows, but the deck's hint line does not.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntilShown(again, "Все треки");
        assertNull(Host.find(again, "Выберите сказку или песню"));
    }
}
