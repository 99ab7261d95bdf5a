/*
 * Immutable track description. id joins category and file with a colon, which OfflineFiles splits
 * at the first colon, and json writes the three fields under their own names.
 */
package ru.elnotor.player;

import org.json.JSONException;
import org.json.JSONObject;

public final class Track {
    public final String category;
    public final String file;
    public final String title;

    public Track(String category, String file, String title) {
        this.category = category; this.file = file; this.title = title;
    }
    public String id() {
        return category + ":" + file;
    }
    public JSONObject json() throws JSONException {
        return new JSONObject().put("category", category)
                .put("file", file).put("title", title);
    }
}
