/*
 * Validates user-entered site addresses and builds track URLs from them. normalizeBase accepts
 * only http or https with a host and no user info, query or fragment, and strips trailing slashes.
 * track percent-encodes a root-relative path, rejects dot segments and backslashes, and appends
 * the result to the normalized base.
 */
package ru.elnotor.player;

import java.net.URI;
import java.net.URISyntaxException;

public final class Urls {
    private Urls() {}
    public static String normalizeBase(String text) {
        try {
            URI uri = new URI(text.trim());
            if (!("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null)
                throw new IllegalArgumentException();
            return uri.toASCIIString().replaceAll("/+$", "");
        } catch (URISyntaxException | IllegalArgumentException ex) {
            throw new IllegalArgumentException(
                    "Введите адрес сайта: https://example.com "
                            + "(можно с папкой)");
        }
    }
    public static String track(String base, String file) {
        if (file == null || !file.startsWith("/") || file.startsWith("//"))
            throw new IllegalArgumentException(
                    "Поле file должно быть путём от корня: /tracks/…");
        try {
            // The multi-argument URI constructor quotes illegal characters but also encodes "%",
            // so "%25xx" is turned back into "%xx" to keep existing escapes. For example, "/a
            // b%20c" becomes "/a%20b%2520c" and then "/a%20b%20c".
            String encoded = new URI(null, null, file, null)
                    .toASCIIString().replaceAll("%25([0-9a-fA-F]{2})", "%$1");
            // getPath decodes escapes, so an encoded dot segment such as %2E%2E is still caught by
            // the check below.
            String decoded = new URI(encoded).getPath();
            for (String part : decoded.split("/"))
                if (part.equals("..") || part.equals("."))
                    throw new IllegalArgumentException(
                            "Недопустимый путь трека");
            if (decoded.indexOf('\\') >= 0)
                throw new IllegalArgumentException(
                        "Недопустимый путь трека");
            return normalizeBase(base) + encoded;
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(
                    "Некорректный путь трека", ex);
        }
    }
}
