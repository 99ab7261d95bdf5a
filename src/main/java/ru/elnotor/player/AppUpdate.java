/*
 * Decides whether a news entry offers a newer app build, and builds its download link. Versions
 * are dot-separated digit runs compared segment by segment, and file names must be a plain APK
 * name. newest applies both checks to a news list; url is then called on the chosen item.
 */
package ru.elnotor.player;

import java.math.BigInteger;
import java.util.List;

public final class AppUpdate {
    private AppUpdate() {}

    public static boolean validVersion(String version) {
        return version != null && version.length() <= 80 && version.matches("[0-9]+(\\.[0-9]+)*");
    }

    public static boolean validFile(String name) {
        return name != null && name.length() <= 200
                && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")
                && !name.contains("..");
    }

    /**
     * Each segment is read as a BigInteger, so long runs never overflow, and a missing segment
     * counts as zero. So 1.2 equals 1.2.0, and 1.10 beats 1.9 because 10 > 9.
     */
    public static int compare(String a, String b) {
        if (!validVersion(a) || !validVersion(b)) {
            throw new IllegalArgumentException("Invalid version");
        }
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int result = new BigInteger(i < left.length ? left[i] : "0")
                    .compareTo(new BigInteger(i < right.length ? right[i] : "0"));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Returns null when the installed version is unusable or nothing is strictly newer; on equal
     * versions the earlier list entry is kept.
     */
    public static NewsItem newest(List<NewsItem> items, String installed) {
        if (!validVersion(installed)) {
            return null;
        }
        NewsItem newest = null;
        for (NewsItem item : items) {
            if (validVersion(item.version) && validFile(item.app)
                    && compare(item.version, installed) > 0
                    && (newest == null || compare(item.version, newest.version) > 0)) {
                newest = item;
            }
        }
        return newest;
    }

    public static String url(NewsItem item) {
        // Checked again here because url accepts any item, not only one returned by newest.
        if (!validFile(item.app)) {
            throw new IllegalArgumentException("Invalid APK filename");
        }
        return "https://audio-app.example/downloads/" + item.app;
    }
}
