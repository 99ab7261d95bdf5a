/*
 * Keeps user settings, favorites and per-category track catalogs for the player. Settings and
 * favorites live in one SharedPreferences file; favorites are loaded once in the constructor and
 * rewritten in full on each toggle. Catalogs come from load, which prefers a per-base cache file
 * and falls back to a bundled asset. refresh downloads a catalog, validates it and then replaces
 * that same cache file.
 */
package ru.elnotor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Library {
    public static final String DEFAULT_BASE = "https://audio-catalog.example";
    private static final String LEGACY_BASE = "https://legacy-storage.example";
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Keyed by track id and kept in insertion order, so favorites lists tracks in the order they
     * were added, and a track added again goes to the end.
     */
    private final LinkedHashMap<String, Track> favorites = new LinkedHashMap<>();

    public Library(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("elnotor", Context.MODE_PRIVATE);
        // A bad entry stops loading: entries read before it stay, later ones are dropped, and the
        // stored text is left unchanged until the next toggle rewrites it.
        try {
            JSONArray array = new JSONArray(prefs.getString("favorites", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Track t = new Track(o.getString("category"), o.getString("file"), o.getString("title"));
                favorites.put(t.id(), t);
            }
        } catch (Exception e) {
            /* Поврежденные настройки избранного не должны мешать прослушиванию. */
        }
    }
    public String mirror() {
        String value = prefs.getString("base", "").trim();
        // Trailing slashes are stripped only for this comparison, and a custom mirror is returned
        // as stored. The default and legacy bases both return empty, so both read as having no
        // mirror.
        String normalized = value.replaceAll("/+$", "");
        if (normalized.equals(DEFAULT_BASE) || normalized.equals(LEGACY_BASE)) {
            return "";
        }
        return value;
    }

    public String base() {
        String mirror = mirror();
        return mirror.isEmpty() ? DEFAULT_BASE : mirror;
    }

    public void setMirror(String value) {
        // Blank input clears the mirror and anything else goes through Urls.normalizeBase. The
        // default base is also stored as empty, so base() falls back to it.
        String cleaned = value.trim().isEmpty() ? "" : Urls.normalizeBase(value);
        if (cleaned.equals(DEFAULT_BASE)) {
            cleaned = "";
        }
        prefs.edit().putString("base", cleaned).apply();
    }

    public String category() {
        return prefs.getString("category", "skazki");
    }

    public void setCategory(String category) {
        prefs.edit().putString("category", category).apply();
    }

    public boolean isFavorite(Track track) {
        return favorites.containsKey(track.id());
    }

    public List<Track> favorites(String category) {
        List<Track> result = new ArrayList<>();
        for (Track track : favorites.values()) {
            if (track.category.equals(category)) result.add(track);
        }
        return result;
    }

    public void toggle(Track track) {
        if (isFavorite(track)) favorites.remove(track.id());
        else favorites.put(track.id(), track);
        JSONArray array = new JSONArray();
        try {
            for (Track item : favorites.values()) array.put(item.json());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("favorites", array.toString()).apply();
    }

    private AtomicFile cache(String baseUrl, String category) throws Exception {
        // The cache name is the 64-character hex SHA-256 of baseUrl plus the category, so each
        // server keeps its own files. The key uses baseUrl exactly as passed, so load finds what
        // refresh wrote only when both receive the same string.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(baseUrl.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // b & 0xff turns each signed byte into its unsigned value, so it prints as two hex digits;
        // for example, -1 becomes ff.
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return new AtomicFile(new File(context.getFilesDir(), hex + "-" + category + ".json"));
    }

    public List<Track> load(String baseUrl, String category) throws Exception {
        AtomicFile file = cache(baseUrl, category);
        if (file.getBaseFile().exists()) {
            try (InputStream input = file.openRead()) {
                return CatalogParser.parse(read(input), category);
            } catch (Exception e) {
                /* Кэш не читается или поврежден — используется встроенная копия. */
            }
        }
        // Reached when there is no cache file or it failed to read or parse; errors from the asset
        // itself propagate to the caller.
        try (InputStream input = context.getAssets().open(category + ".json")) {
            return CatalogParser.parse(read(input), category);
        }
    }

    public List<Track> refresh(String baseUrl, String category) throws Exception {
        String root = Urls.normalizeBase(baseUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(root + "/" + category + ".json").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Сервер вернул HTTP " + connection.getResponseCode());
            }
            final String text;
            try (InputStream input = connection.getInputStream()) {
                text = read(input);
            }
            // Parsing happens before writing, so text that fails validation never replaces a
            // working cache.
            List<Track> parsed = CatalogParser.parse(text, category);
            AtomicFile cache = cache(baseUrl, category);
            FileOutputStream output = null;
            try {
                output = cache.startWrite();
                output.write(text.getBytes(StandardCharsets.UTF_8));
                cache.finishWrite(output);
            } catch (IOException e) {
                // Discards the partial write so the previous cache file stays intact.
                cache.failWrite(output);
                throw e;
            }
            return parsed;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The limit is checked before each write, so at most 8 MiB (8,388,608 bytes) is ever
            // buffered; a longer body fails rather than being truncated.
            if (output.size() + read > 8 * 1024 * 1024) {
                throw new IOException("Каталог больше 8 МБ");
            }
            output.write(buffer, 0, read);
        }
        // Decodes as UTF-8 and drops one leading byte order mark, so the text starts with the JSON
        // itself.
        return new String(output.toByteArray(), StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "");
    }
}
