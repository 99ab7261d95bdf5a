/*
 * Tests MainActivity's screens through Host: the built-in catalog, category memory, refresh,
 * search, favourites, the mirror dialog, news and the update offer, and outside links. Tests that
 * reach the app's fixed https hosts call proxy, which sends that traffic to the MockWebServer. The
 * mirror test points the app at the server's plain http address, and the rest need no network.
 * tearDown clears the proxy properties and restores the saved default socket factory, because both
 * are global to the JVM, and then stops Host and the server.
 */
package ru.elnotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
public class MainActivityTest {
    /**
     * The catalog has four tracks, one more than the built-in category's three, so a count of 4
     * shows the refreshed list is the one displayed.
     */
    private static final String CATALOG = "[{\"file\": \"/a.mp3\", \"title\": \"Первая\"},"
            + "{\"file\": \"/b.mp3\", \"title\": \"Вторая\"},{\"file\": \"/c.mp3\", \"title\": \"Третья\"},"
            + "{\"file\": \"/d.mp3\", \"title\": \"Четвёртая\"}]";
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured when the test instance is created, before proxy replaces it, so that tearDown can
     * put it back.
     */
    private final SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        Host.stop();
        server.shutdown();
    }

    /**
     * The app's fixed https site names go to the test's server, as a proxy that tunnels each
     * CONNECT into its own TLS, with a certificate made here that the device trusts.
     */
    private void proxy() {
        HeldCertificate site = new HeldCertificate.Builder()
                .addSubjectAlternativeName("audio-catalog.example").addSubjectAlternativeName("audio-app.example").build();
        // With the tunnel flag set, the server first reads a plain CONNECT and then speaks TLS
        // using this certificate for both site names.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory(), true);
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse peek() {
                // UPGRADE_TO_SSL_AT_END makes the server start TLS after this answer to the
                // CONNECT.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only CONNECT gets the upgrade; every other request takes the next queued answer,
                // in order.
                return request.getMethod().equals("CONNECT") ? peek() : super.dispatch(request);
            }
        });
        // Connections made through HttpsURLConnection's default factory now trust only the
        // certificate made above.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(site.certificate()).build().sslSocketFactory());
        // These system properties route https connections through the server as their proxy.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private String mirror() {
        return server.url("/").toString();
    }

    @Test
    public void startShowsBuiltInCatalog() {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "Все треки · 3");
        assertNotNull(Host.find(activity, "Колобок"));
    }

    @Test
    public void categorySwitchIsRemembered() {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "Все треки · 3");
        Host.click(activity, "Песни");
        Host.idleUntilShown(activity, "Все треки · 2");
        // A second activity in the same test reads the remembered category and shows a song from
        // it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntilShown(again, "Колыбельная");
    }

    @Test
    public void refreshReplacesListOrKeepsItOnError() throws Exception {
        proxy();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(CATALOG));
        // Answers are used in order: the news check takes the 404, the first refresh takes the
        // catalog, and the second refresh takes an entry whose file lacks a leading slash, which
        // fails and keeps the four tracks.
        server.enqueue(new MockResponse().setBody("[{\"file\": \"no-slash.mp3\", \"title\": \"x\"}]"));
        MainActivity activity = Host.launch().get();
        // The day's news check takes the first answer.
        NewsStore.EXECUTOR.submit(() -> { }).get();
        Host.idleUntilShown(activity, "↻ Обновить");
        Host.click(activity, "↻ Обновить");
        Host.idleUntilShown(activity, "Все треки · 4");
        assertEquals("Каталог обновлён: 4 треков", ShadowToast.getTextOfLatestToast());
        // The first two recorded requests are the news check's CONNECT and GET; the refresh's
        // CONNECT and GET follow them.
        server.takeRequest();
        server.takeRequest();
        assertEquals("CONNECT audio-catalog.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("/skazki.json", server.takeRequest().getPath());
        Host.click(activity, "↻ Обновить");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Каталог не загружен"));
        Host.idleUntilShown(activity, "Все треки · 4");
        // The refreshed copy is cached for this base and category: a new start reads it.
        Host.idleUntilShown(Robolectric.buildActivity(MainActivity.class).setup().get(), "Все треки · 4");
    }

    @Test
    public void searchFiltersAndClosingClears() {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "Все треки · 3");
        Host.click(activity, "Поиск по названию");
        ((EditText) Host.find(activity, "Поиск по названию трека")).setText("РЕП");
        Host.idleUntilShown(activity, "Все треки · 1");
        assertNull(Host.find(activity, "Колобок"));
        Host.click(activity, "Закрыть поиск");
        Host.idleUntilShown(activity, "Все треки · 3");
    }

    @Test
    public void favouritesToggleFilterAndStay() {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "В избранное: Репка");
        Host.click(activity, "В избранное: Репка");
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        Host.click(activity, "♡ Избранное");
        Host.idleUntilShown(activity, "Избранное · 1");
        assertNull(Host.find(activity, "Колобок"));
        // A new activity shows the remove button, so the favourite was saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntilShown(again, "Удалить из избранного: Репка");
        Host.click(again, "Удалить из избранного: Репка");
        Host.click(again, "♡ Избранное");
        Host.idleUntilShown(again, "Избранное · 0");
    }

    @Test
    public void mirrorBecomesBaseRejectsInvalidAndEmptyReturns() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.idleUntilShown(activity, "Все треки · 3");
        // Menu id 1 opens the mirror dialog; the field is found by its example hint.
        Host.menu(activity, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) Host.find(dialog.getWindow().getDecorView(), "https://example.com");
        address.setText("ftp://mirror");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An ftp address is refused: the field gets an error and the dialog stays open.
        assertNotNull(address.getError());
        assertTrue(dialog.isShowing());
        // The server's plain http URL is accepted, and the refresh goes to it directly without the
        // proxy.
        address.setText(mirror());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        server.enqueue(new MockResponse().setBody(CATALOG));
        Host.idleUntilShown(activity, "↻ Обновить");
        Host.click(activity, "↻ Обновить");
        Host.idleUntilShown(activity, "Все треки · 4");
        assertEquals("/skazki.json", server.takeRequest().getPath());
        Host.menu(activity, 1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        address = (EditText) Host.find(dialog.getWindow().getDecorView(), mirror().replaceAll("/$", ""));
        address.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back on the main source, whose catalog was never downloaded: the built-in copy.
        Host.idleUntilShown(activity, "Все треки · 3");
    }

    @Test
    public void newsBadgeListAndRead() throws Exception {
        proxy();
        // A single unread item makes the ● badge appear.
        server.enqueue(new MockResponse().setBody(
                "[{\"id\": 7, \"date\": \"2026-12-01\", \"title\": \"Новые сказки\", \"message\": \"Текст новости\"}]"));
        MainActivity activity = Host.launch().get();
        NewsStore.EXECUTOR.submit(() -> { }).get();
        Host.idleUntilShown(activity, "●");
        assertEquals("CONNECT audio-app.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("GET /news.json HTTP/1.1", server.takeRequest().getRequestLine());
        Host.click(activity, "Новости проекта");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The row text is the title, a newline, and then the date rewritten with the day first and
        // dots between the parts.
        Host.find(list.getWindow().getDecorView(), "Новые сказки\n01.12.2026").performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != list);
        assertNotNull(Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Текст новости"));
        // Once the item is read, the list shows its no-news text and the badge is gone.
        assertNotNull(Host.find(list.getWindow().getDecorView(), "Новостей на сегодня нет"));
        assertNull(Host.find(activity, "●"));
    }

    @Test
    public void updateOfferedOnceOpensBrowserAndTurnsOff() throws Exception {
        proxy();
        // An item carrying version and app fields triggers an update offer; accepting it opens the
        // downloads address followed by the app file name.
        server.enqueue(new MockResponse().setBody("[{\"id\": 1, \"date\": \"2026-12-10\", \"title\": \"Версия 2.0\","
                + " \"message\": \"Новое\", \"version\": \"2.0\", \"app\": \"player-2.0.apk\"}]"));
        MainActivity activity = Host.launch().get();
        NewsStore.EXECUTOR.submit(() -> { }).get();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна версия 2.0", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("https://audio-app.example/downloads/player-2.0.apk", browser.getDataString());
        // After the reset, a new activity shows no dialog, so the offer is made once a day.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        assertNull("offered once a day", ShadowAlertDialog.getLatestAlertDialog());
        // Menu id 6 turns update offers off, which NewsStore then reports.
        Host.menu(activity, 6);
        assertFalse(new NewsStore(app).updatesEnabled());
    }

    @Test
    public void linksOpenBrowserOrSayThereIsNone() {
        MainActivity activity = Host.launch().get();
        // Menu ids 2 and 3 open the site and the channel as ACTION_VIEW intents.
        Host.menu(activity, 2);
        assertEquals("https://player.example", shadowOf(app).getNextStartedActivity().getDataString());
        Host.menu(activity, 3);
        Intent telegram = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://t.me/example_channel", telegram.getDataString());
        // With activity checking on, a start with no matching activity fails, and the app answers
        // with a toast instead.
        shadowOf(app).checkActivities(true);
        Host.menu(activity, 2);
        assertEquals("Не найдено приложение для открытия ссылки. Установите браузер.", ShadowToast.getTextOfLatestToast());
    }
}
