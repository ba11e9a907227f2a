/*
 * Plays a named raw sound resource once, only while the stored debug setting is on, using a fresh
 * MediaPlayer for each call; a sound that cannot be found or loaded is logged as a warning
 * instead.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the debug sounds, from the app's raw resources, while the debug setting is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier returns 0 when no raw resource has that name, so id 0 skips
        // MediaPlayer.create. create can itself return null, and both cases end in the warning
        // below.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        MediaPlayer player = (id == 0) ? null : MediaPlayer.create(context, id);
        if (player == null) {
            TSLog.logger.debug(TSLog.warn("No sound " + sound));
            return;
        }
        // Each call creates its own player and keeps it only in a local, so releasing it on
        // completion frees it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
