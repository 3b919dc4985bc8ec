/*
 * Runs a single MediaPlayer for the bound screens and tracks its own state, IDLE, PREPARING,
 * PLAYING or PAUSED; that state gates pause, resume, seekTo and the position and duration reads.
 * play resets the player, picks a source and prepares it asynchronously. onPrepared then starts
 * playback, onError returns to IDLE, and onCompletion hands control to the PlaybackController set
 * through setController. Clients get the service object through LocalBinder and learn of changes
 * only through broadcasts.
 */
package com.calnerel.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.calnerel.core.Song;
import com.calnerel.service.PlaybackController;


/**
 * Plays songs with a MediaPlayer and broadcasts what happens: PLAY_STATE_ACTION with
 * PLAY_STATE_NAME 1 (preparing), 2 (prepared and playing), 0 (invalid file), 4 (the service
 * ends), or MUSIC_STATUS_CHANGE 1 on pause and resume; PREPARE_BUFF_ACTION with the buffered
 * percent. A song plays from the main folder when its file is there, else streams from the
 * server.
 */
public class AppService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    /**
     * Hands the service object itself to clients that bind in the same process.
     */
    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final AppState appState = AppState.getInstance();
    private PlaybackController controller;
    private MediaPlayer player;
    private int state = STATE_IDLE;
    private Song song;
    /**
     * Counts consecutive songs that had no source; it is reset when a song prepares.
     */
    private int offlineSkips;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setController(PlaybackController controller) {
        this.controller = controller;
    }

    public void play(Song s) {
        song = s;
        if (player == null) {
            // The player and its listeners are created on the first play and reused afterwards.
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
        }
        // reset returns a reused player to its idle state, which setDataSource requires after an
        // earlier song.
        player.reset();
        state = STATE_PREPARING;
        String source = sourceOf(s);
        if (source == null) {
            state = STATE_IDLE;
            // Offline with nothing on storage: tell the screen, which skips on, once per song.
            if (++offlineSkips <= appState.playlist.size()) sendBroadcast(new Intent(Notifier.OFFLINE_ACTION));
            return;
        }
        sendState(1, true);
        try {
            player.setDataSource(source);
            // prepareAsync returns at once; onPrepared or onError follows through the player's
            // callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            state = STATE_IDLE;
            sendState(0, false);
        }
    }

    /** The local file when there is one, else the server URL, or null when offline. */
    private String sourceOf(Song s) {
        // In local mode the file name already holds the full path, as LocalDataLoader stores it.
        if (appState.localMode) return s.getFileName();
        if (Helper.checkFileExists(s.getFileName())) return Helper.getMainFolder() + s.getFileName();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return null;
        String app = s.getApp().isEmpty() ? appState.appName : s.getApp();
        return appState.server.getServerURL() + "Product/app/" + app + "/mp3/" + s.getFileName();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        offlineSkips = 0;
        mp.start();
        state = STATE_PLAYING;
        sendState(2, true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (controller != null) controller.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = STATE_IDLE;
        sendState(0, false);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the controller does not move on.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        sendBroadcast(new Intent(Notifier.PREPARE_BUFF_ACTION).putExtra("MUSIC_PREPARE_BUFF", percent));
    }

    public void pause() {
        // Calls made in any other state are ignored, so pausing while preparing does nothing.
        if (state != STATE_PLAYING) return;
        player.pause();
        state = STATE_PAUSED;
        sendStatusChange();
    }

    public void resume() {
        if (state != STATE_PAUSED) return;
        player.start();
        state = STATE_PLAYING;
        sendStatusChange();
    }

    public void seekTo(int ms) {
        if (prepared()) player.seekTo(ms);
    }

    public int getState() {
        return state;
    }

    /**
     * The player is asked for its position and duration only in the prepared states; otherwise 0
     * is returned.
     */
    public long getCurrentPosition() {
        return prepared() ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared() ? player.getDuration() : 0;
    }

    /** The player holds a prepared song, playing or paused. */
    private boolean prepared() {
        return state == STATE_PLAYING || state == STATE_PAUSED;
    }

    private void sendStatusChange() {
        sendBroadcast(new Intent(Notifier.PLAY_STATE_ACTION).putExtra("MUSIC_STATUS_CHANGE", 1));
    }

    private void sendState(int playState, boolean withSong) {
        Intent intent = new Intent(Notifier.PLAY_STATE_ACTION).putExtra("PLAY_STATE_NAME", playState);
        if (withSong) {
            Bundle b = new Bundle();
            b.putParcelable("MusicData", song);
            intent.putExtra("MusicData", b);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Releases the player and reports state 4 without song data.
        if (player != null) player.release();
        player = null;
        state = STATE_IDLE;
        sendState(4, false);
        super.onDestroy();
    }
}
