package com.calnerel.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calnerel.core.Song;
import com.calnerel.main.AppService;
import com.calnerel.main.AppState;

import common.ext.data.PlaylistListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The screens' client of AppService: keeps the playlist, the current index (AppState.startIndex)
 * and the loop mode, and has the service play the chosen song. A play asked for before the
 * service is bound waits for it.
 */
public class PlaybackController {
    public static final int LOOP_SINGLE = 0;
    public static final int LOOP_ALL = 2;
    public static final int LOOP_SHUFFLE = 3;

    private static final PlaybackController instance = new PlaybackController();
    private final AppState appState = AppState.getInstance();
    private final Random random = new Random();
    private Context context;
    private PlaylistListener listener;
    private AppService service;
    private List<Song> playlist = new ArrayList<>();
    private int loopMode = LOOP_ALL;
    private int pendingIndex = -1;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof AppService.LocalBinder)) return;
            service = ((AppService.LocalBinder) binder).getService();
            service.setController(PlaybackController.this);
            if (pendingIndex >= 0) play(pendingIndex);
            pendingIndex = -1;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static PlaybackController getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (context instanceof PlaylistListener) listener = (PlaylistListener) context;
    }

    public void connect() {
        context.bindService(new Intent(context, AppService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        context.unbindService(connection);
        service = null;
    }

    public void setPlaylist(List<Song> songs) {
        playlist = songs;
    }

    /** Plays song i; with an empty list the listener picks a new list and start index first. */
    public void play(int i) {
        if (service == null) {
            pendingIndex = i;
            return;
        }
        if (playlist.isEmpty() && listener != null) {
            listener.onPlaylistReset();
            i = appState.startIndex;
        }
        if (playlist.isEmpty()) return;
        if (i < 0 || i >= playlist.size()) i = 0;
        appState.startIndex = i;
        service.play(playlist.get(i));
    }

    public void next() {
        play(loopMode == LOOP_SHUFFLE ? randomIndex() : appState.startIndex + 1);
    }

    public void previous() {
        play(appState.startIndex > 0 ? appState.startIndex - 1 : playlist.size() - 1);
    }

    /** Called by the service when a song has played to its end. */
    public void onCompletion() {
        if (loopMode == LOOP_SINGLE) play(appState.startIndex);
        else next();
    }

    private int randomIndex() {
        if (playlist.size() < 2) return 0;
        int i = random.nextInt(playlist.size() - 1);
        return i >= appState.startIndex ? i + 1 : i;
    }

    public void pause() {
        if (service != null) service.pause();
    }

    public void resume() {
        if (service != null) service.resume();
    }

    public void seekTo(int ms) {
        if (service != null) service.seekTo(ms);
    }

    /** 0 idle, 1 preparing, 2 playing, 3 paused. */
    public int getState() {
        return service == null ? AppService.STATE_IDLE : service.getState();
    }

    public long getCurrentPosition() {
        return service == null ? 0 : service.getCurrentPosition();
    }

    public long getDuration() {
        return service == null ? 0 : service.getDuration();
    }

    public void setLoopMode(int mode) {
        loopMode = mode;
    }

    /** Keeps the service running on its own while the screen is away and music plays. */
    public void onActivityPause() {
        if (getState() == AppService.STATE_PLAYING) context.startService(new Intent(context, AppService.class));
    }
}
