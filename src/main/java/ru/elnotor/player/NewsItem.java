/*
 * Parses the project news feed into immutable entries and offers helpers used by the news store:
 * dropping entries already read and deciding whether a once-a-day check is due. Parsing is strict,
 * so any malformed entry rejects the whole feed. The result is sorted newest date first.
 */
package ru.elnotor.player;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewsItem {
    public final String id;
    public final String date;
    public final String title;
    public final String message;
    public final String version;
    public final String app;
    private NewsItem(String id, String date, String title, String message, String version, String app) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.message = message;
        this.version = version;
        this.app = app;
    }

    public static List<NewsItem> parse(String text) throws JSONException {
        JSONArray rows = new JSONArray(text.replaceFirst("^\uFEFF", ""));
        if (rows.length() > 2000) {
            throw new JSONException("Too many news items");
        }
        List<NewsItem> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Object rawId = row.get("id");
            // Only JSON integers are accepted. The id is kept as its decimal string so it can be
            // matched against the stored set of read ids.
            if (!(rawId instanceof Integer || rawId instanceof Long)) {
                throw new JSONException("Integer id required");
            }
            String id = rawId.toString();
            if (!ids.add(id)) {
                throw new JSONException("Duplicate news id");
            }
            String date = string(row, "date");
            String title = string(row, "title");
            String message = string(row, "message");
            // The pattern fixes the yyyy-MM-dd shape, and LocalDate.parse then rejects impossible
            // days that the pattern alone lets through, such as day 30 of month 02.
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new JSONException("ISO date required");
            }
            try {
                LocalDate.parse(date);
            } catch (RuntimeException e) {
                throw new JSONException("Invalid date");
            }
            // version and app are optional; a missing or non-string value becomes empty, which
            // AppUpdate treats as invalid.
            String version = row.opt("version") instanceof String
                    ? ((String) row.opt("version")).trim() : "";
            String app = row.opt("app") instanceof String
                    ? ((String) row.opt("app")).trim() : "";
            result.add(new NewsItem(id, date, title, message, version, app));
        }
        // ISO dates sort as strings in calendar order. The sort is stable, so entries from the
        // same day keep their feed order.
        result.sort(Comparator.comparing((NewsItem item) -> item.date).reversed());
        return result;
    }

    private static String string(JSONObject row, String name) throws JSONException {
        Object value = row.get(name);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new JSONException("Missing " + name);
        }
        return ((String) value).trim();
    }
    public static List<NewsItem> unread(List<NewsItem> news, Set<String> readIds) {
        List<NewsItem> result = new ArrayList<>();
        for (NewsItem item : news) {
            if (!readIds.contains(item.id)) result.add(item);
        }
        return result;
    }

    /**
     * An empty or unparsable stored day counts as due. A stored day later than today, as after a
     * clock change, is not due.
     */
    public static boolean isCheckDue(String lastAttemptDay, LocalDate today) {
        try {
            return LocalDate.parse(lastAttemptDay).isBefore(today);
        } catch (RuntimeException e) {
            return true;
        }
    }
}
