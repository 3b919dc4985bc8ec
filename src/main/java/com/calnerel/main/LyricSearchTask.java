package com.calnerel.main;

import android.os.Handler;

import com.calnerel.entity.LyricInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Fetches a song's lyric from the server and hands the parsed LyricInfo (one without rows when
 * none) to the handler as the message's obj. A song without an LRC name gets the lyric whose
 * length is closest to the song's among those not shown yet, recorded as shown; the server lists
 * them in its lrc folder's index.txt, one "seconds name" line each.
 */
public class LyricSearchTask implements Runnable {
    static final String DISPLAYED_FILE = "displayedLRCs";
    private final Handler handler;
    private final String app;
    private String lrcName;
    private int durationSec;
    private String displayedLrcs;
    private volatile boolean cancelled;

    public LyricSearchTask(Handler handler, String lrcName, String app) {
        this.handler = handler;
        this.lrcName = lrcName;
        this.app = app;
    }

    public LyricSearchTask(Handler handler, String durationSec, String displayedLrcs, String app) {
        this(handler, null, app);
        this.durationSec = Integer.parseInt(durationSec);
        this.displayedLrcs = displayedLrcs;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        LyricInfo info = new LyricInfo("");
        try {
            AppState appState = AppState.getInstance();
            String folder = appState.server.getServerURL() + "Product/app/"
                    + (app.isEmpty() ? appState.appName : app) + "/lrc/";
            if (lrcName == null) {
                lrcName = pickUnshown(Helper.fetchText(folder + "index.txt"));
                if (lrcName != null) {
                    appState.displayedLrcs += lrcName + ",";
                    Helper.writeStringAsFile(Helper.readFileAsString(DISPLAYED_FILE) + lrcName + ",", DISPLAYED_FILE);
                }
            }
            if (lrcName != null) info = new LyricInfo(Helper.fetchText(folder + lrcName));
        } catch (Exception e) {
            info = new LyricInfo("");
        }
        if (!cancelled) handler.sendMessage(handler.obtainMessage(0, info));
    }

    private String pickUnshown(String index) {
        List<String> shown = Arrays.asList(displayedLrcs.split(","));
        String best = null;
        int bestGap = Integer.MAX_VALUE;
        for (String line : index.split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2 || shown.contains(parts[1])) continue;
            int gap = Math.abs(Integer.parseInt(parts[0]) - durationSec);
            if (gap < bestGap) {
                bestGap = gap;
                best = parts[1];
            }
        }
        return best;
    }
}
