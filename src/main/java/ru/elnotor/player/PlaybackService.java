/*
 * Runs the player inside a media session service. onCreate builds one ExoPlayer and one session
 * around it, onGetSession gives that same session to every controller, and onDestroy releases the
 * player and then the session. Items a controller adds pass through the session callback: when the
 * offline store has a local URI for the item's media id, that URI replaces the stream's, and
 * otherwise the item is kept unchanged.
 */
package ru.elnotor.player;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * The media session service that MainActivity's controller connects to. It owns the player;
 * a track that has been downloaded plays from its local file instead of the stream.
 */
public final class PlaybackService extends MediaSessionService {
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        OfflineFiles offline = new OfflineFiles(this);
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        session = new MediaSession.Builder(this, player)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public ListenableFuture<List<MediaItem>> onAddMediaItems(
                            MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> items) {
                        List<MediaItem> result = new ArrayList<>();
                        for (MediaItem item : items) {
                            // The media id is the track id, as MainActivity.playTrack sets it.
                            Uri local = offline.localUri(item.mediaId);
                            result.add(local == null ? item : item.buildUpon().setUri(local).build());
                        }
                        // The rewrite runs synchronously, so the returned future is already
                        // complete. The list keeps the controller's order and length.
                        return Futures.immediateFuture(result);
                    }
                })
                .build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // The player was built here and handed to the session, so it is released explicitly,
        // before the session is.
        session.getPlayer().release();
        session.release();
        super.onDestroy();
    }
}
