/*
 * Fetches the news feed at most once per calendar day and answers questions from the cached copy.
 * refreshIfDue records the attempt and clears the old cache before downloading, so a failed fetch
 * also uses up the day. unread and availableUpdate read only a cache marked available, and
 * claimDailyPrompt grants one update prompt per day. FETCH_LOCK is static, so refreshes and prompt
 * claims are serialized across all instances that share the preference file.
 */
package ru.elnotor.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NewsStore {
    public static final String NEWS_URL = "https://audio-app.example/news.json";
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Object FETCH_LOCK = new Object();

    private final SharedPreferences prefs;

    public NewsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("project_news", Context.MODE_PRIVATE);
    }

    public void refreshIfDue() {
        synchronized (FETCH_LOCK) {
            LocalDate today = LocalDate.now();
            if (!NewsItem.isCheckDue(prefs.getString("attempt_day", ""), today)) {
                return;
            }
            // commit writes synchronously, and if the attempt day cannot be saved nothing is
            // fetched. Clearing available first keeps readers off the old cache while a fetch
            // runs.
            if (!prefs.edit().putString("attempt_day", today.toString()).putBoolean("available", false)
                    .remove("cache").commit()) {
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(NEWS_URL).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int size;
                    while ((size = input.read(buffer)) != -1) {
                        // Stops at 1 MiB (1,048,576 bytes), so an oversized body fails rather than
                        // filling memory.
                        if (output.size() + size > 1024 * 1024) {
                            throw new IOException("News file too large");
                        }
                        output.write(buffer, 0, size);
                    }
                }
                String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                // Parsed here only to validate; the raw text is stored and parsed again on every
                // read.
                NewsItem.parse(text);
                prefs.edit().putString("cache", text).putBoolean("available", true).commit();
            } catch (Exception ignored) {
                // News are optional; network or parsing failures are ignored.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    public List<NewsItem> unread() {
        if (!prefs.getBoolean("available", false)) return Collections.emptyList();
        try {
            String cached = prefs.getString("cache", "[]");
            // read_ids is read fresh on each call, so ids added by markRead are filtered out at
            // once; any parse failure yields an empty list.
            return NewsItem.unread(NewsItem.parse(cached),
                    prefs.getStringSet("read_ids", Collections.emptySet()));
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    public boolean updatesEnabled() {
        return prefs.getBoolean("updates_enabled", true);
    }

    public void setUpdatesEnabled(boolean enabled) {
        prefs.edit().putBoolean("updates_enabled", enabled).apply();
    }

    public NewsItem availableUpdate(String installed) {
        if (!updatesEnabled() || !prefs.getBoolean("available", false)) {
            return null;
        }
        // An update is offered only from a cache fetched today; a cache from an earlier day is
        // ignored until refreshIfDue succeeds again.
        if (!LocalDate.now().toString()
                .equals(prefs.getString("attempt_day", ""))) {
            return null;
        }
        try {
            List<NewsItem> news = NewsItem.parse(prefs.getString("cache", "[]"));
            return AppUpdate.newest(news, installed);
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean claimDailyPrompt() {
        synchronized (FETCH_LOCK) {
            if (!updatesEnabled() || !NewsItem.isCheckDue(
                    prefs.getString("update_prompt_day", ""), LocalDate.now())) {
                return false;
            }
            // Returns true only when the new day was committed, so a failed write never grants the
            // prompt.
            return prefs.edit().putString("update_prompt_day",
                    LocalDate.now().toString()).commit();
        }
    }

    public void markRead(String id) {
        // Copies the stored set, because the set returned by getStringSet must not be modified,
        // then writes the copy back.
        Set<String> ids = new HashSet<>(prefs.getStringSet("read_ids", Collections.emptySet()));
        ids.add(id);
        prefs.edit().putStringSet("read_ids", ids).apply();
    }
}
