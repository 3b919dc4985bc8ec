package common.ext.feature;

import android.media.MediaPlayer;

/** Holds a preview player of a screen until the screen releases it. */
public class PlayerHelper {
    private MediaPlayer player;

    public PlayerHelper(MediaPlayer player) {
        this.player = player;
    }

    public void release() {
        if (player != null) player.release();
        player = null;
    }
}
