/*
 * Holds the downloader's two pure decisions, free of Android calls: whether the current network
 * may be used, and whether a partial answer's Content-Range starts where the request resumed. Both
 * return false rather than throwing on missing or malformed input.
 */
package ru.elnotor.player;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadPolicy {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

    private DownloadPolicy() {}

    /**
     * Wi-Fi is allowed whether metered or not; cellular only when Wi-Fi-only is off and the
     * device is not roaming; any other network, or one without internet, is not.
     */
    public static boolean allows(boolean wifiOnly, boolean internet, boolean wifi, boolean cellular, boolean roaming) {
        if (!internet) return false;
        if (wifi) return true;
        return cellular && !wifiOnly && !roaming;
    }

    /**
     * "bytes FIRST-LAST/TOTAL" must start at the requested offset; TOTAL may be "*".
     */
    public static boolean validRange(String contentRange, long offset) {
        if (contentRange == null) return false;
        Matcher m = CONTENT_RANGE.matcher(contentRange.trim());
        if (!m.matches()) return false;
        try {
            long first = Long.parseLong(m.group(1));
            long last = Long.parseLong(m.group(2));
            // With offset 4000, "bytes 4000-9999/10000" passes, while "bytes 4000-10000/10000"
            // fails because last is a zero-based index and must stay below the total. A number too
            // long for a long lands in the catch below.
            return first == offset && last >= first
                    && (m.group(3).equals("*") || last < Long.parseLong(m.group(3)));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
