/*
 * Holds one process-wide instance whose public fields the other classes read and write directly.
 * Lists and strings start empty, so readers of those need no null checks. installInfo, server and
 * pendingSong start as null; server is read by AppService when it builds a streaming URL.
 */
package com.calnerel.main;

import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.InstallInfo;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.User;

import java.util.ArrayList;
import java.util.List;

/** State shared by the screens, the service and the helpers of one process. */
public class AppState {
    public enum PlayState {PREPARING, PLAYING, PAUSED}

    /**
     * Created eagerly in the static initializer, so getInstance needs no locking.
     */
    private static final AppState instance = new AppState();

    public AppConfig appConfig = new AppConfig();
    public AppConfig serverConfig = new AppConfig();
    public String appName = "";
    public int backgroundIndex;
    public User currentUser = new User();
    public boolean debugMode;
    public String displayedLrcs = "";
    public String expireDate = "01-01-1970";
    public List<Song> favorites = new ArrayList<>();
    public boolean favoritesFiltered;
    public int flowerCount;
    public boolean fullScreenDisplayed;
    public List<Song> history = new ArrayList<>();
    public int installDays;
    public InstallInfo installInfo;
    public String language = "";
    /**
     * When true, AppService plays each song's file name as a path without checking storage or
     * network.
     */
    public boolean localMode;
    public List<Song> localSongs = new ArrayList<>();
    public List<Song> onlinePlaylist = new ArrayList<>();
    public String packageName = "";
    public Song pendingSong;
    public boolean permissionDenied;
    public String personalUrl = "";
    /**
     * Its size caps how many offline notices AppService sends in a row.
     */
    public List<Song> playlist = new ArrayList<>();
    public String playlistContent = "";
    public int playlistType;
    public boolean proUser;
    public String readme = "";
    public boolean reviewPending;
    public ServerEntity server;
    public boolean showNoMusicHint;
    public int songCount;
    public int startIndex;
    public String timeZone = "";
    public List<String> todayMenu = new ArrayList<>();
    public List<Song> todayMusic = new ArrayList<>();
    public String userData = "";

    public static AppState getInstance() {
        return instance;
    }
}
