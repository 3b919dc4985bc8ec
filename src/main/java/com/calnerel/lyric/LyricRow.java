/*
 * Holds an immutable lyric line: its start time in milliseconds, as LyricInfo computes it, and its
 * text.
 */
package com.calnerel.lyric;

/** One timed line of a lyric. */
public class LyricRow {
    private final long time;
    private final String content;

    public LyricRow(long time, String content) {
        this.time = time;
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
