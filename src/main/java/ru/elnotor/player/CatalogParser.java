/*
 * Turns catalog JSON text into a list of tracks for one category, rejecting the whole catalog on
 * the first bad row. Each row needs string file and title fields and a non-blank title, and its
 * track id must not repeat an earlier row in the same text.
 */
package ru.elnotor.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogParser {
    private CatalogParser() {}

    public static List<Track> parse(String text, String category) throws JSONException {
        JSONArray rows = new JSONArray(text);
        // The row count is capped before any per-row work, so an oversized catalog fails before
        // any tracks are built.
        if (rows.length() > 20000) {
            throw new JSONException("В каталоге слишком много записей");
        }
        List<Track> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Object fileValue = row.get("file");
            Object titleValue = row.get("title");
            if (!(fileValue instanceof String) || !(titleValue instanceof String)) {
                throw new JSONException("file и title должны быть строками");
            }
            String file = (String) fileValue;
            String title = ((String) titleValue).trim();
            if (title.isEmpty()) {
                throw new JSONException("Пустое название трека");
            }
            // The returned value is discarded; the call matters only when it throws, which aborts
            // the whole parse.
            Urls.track("https://example.com", file);
            Track track = new Track(category, file, title);
            if (!seen.add(track.id())) {
                throw new JSONException("Повторяющийся путь: " + file);
            }
            result.add(track);
        }
        return result;
    }
}
