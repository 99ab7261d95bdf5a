package ru.elnotor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
public class DownloadTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private byte[] mp3;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        mp3 = Files.readAllBytes(Paths.get("stubs/site/skazki/repka.mp3"));
        new Library(app).setMirror(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        server.shutdown();
    }

    private MockResponse track() {
        return new MockResponse().setHeader("ETag", "\"v1\"").setBody(new Buffer().write(mp3));
    }

    @Test
    public void rowDownloadsFavouriteAndRemovesIt() throws Exception {
        Host.network(NetworkCapabilities.TRANSPORT_WIFI, false);
        server.enqueue(track());
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "В избранное: Репка");
        Host.click(activity, "В избранное: Репка");
        Host.click(activity, "Скачать: Репка");
        Host.idleUntilShown(activity, "Доступно офлайн");
        assertEquals("/skazki/repka.mp3", server.takeRequest().getPath());
        File file = new OfflineFiles(app).file("skazki:/skazki/repka.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        Host.click(activity, "Удалить скачанный файл: Репка");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Файл удалён. Избранное сохранено.", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }
}
