package com.calnerel.entity;

import com.calnerel.lyric.LyricRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rows of one LRC file, in time order. */
public class LyricInfo {
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");
    private final List<LyricRow> rows = new ArrayList<>();

    /** Reads "[mm:ss.xx]text" lines; a line with several times gives a row for each. */
    public LyricInfo(String lrc) {
        for (String line : lrc.split("\\r?\\n")) {
            Matcher m = TIME.matcher(line);
            int end = 0;
            List<Long> times = new ArrayList<>();
            while (m.find() && m.start() == end) {
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000
                        + Long.parseLong(frac));
                end = m.end();
            }
            for (long t : times) rows.add(new LyricRow(t, line.substring(end).trim()));
        }
        rows.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
    }

    public List<LyricRow> getRows() {
        return rows;
    }

    /** The song's length: rows timed past it can never show and are dropped. */
    public void setDuration(long duration) {
        if (duration > 0) rows.removeIf(row -> row.getTime() >= duration);
    }
}
