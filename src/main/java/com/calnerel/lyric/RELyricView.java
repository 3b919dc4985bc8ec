/*
 * Playback feeds positions through updateProgress, which pause blocks, while seekLyric with
 * fromUser set still moves the row. When a drag ends, the current row's start time goes out
 * through OnSeekToListener. setLrcRows and reset both return to the first row and redraw.
 */
package com.calnerel.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling lyric: the row at the playback position is drawn highlighted in the middle. A drag
 * moves through the rows and seeks to the row left in the middle; a tap is a click.
 */
public class RELyricView extends View {
    public interface OnSeekToListener {
        void onSeekTo(int progress);
    }

    public interface OnLrcClickListener {
        void onLrcClick();
    }

    private List<LyricRow> rows = new ArrayList<>();
    private int currentRow;
    private boolean paused;
    private float downY;
    private boolean dragged;
    private OnSeekToListener seekToListener;
    private OnLrcClickListener lrcClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;

    public RELyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Row spacing and text size are in dp scaled by display density, so 28dp rows on a
        // density-2 screen are 56 pixels apart.
        rowHeight = 28 * getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSeekToListener(OnSeekToListener listener) {
        seekToListener = listener;
    }

    public void setOnLrcClickListener(OnLrcClickListener listener) {
        lrcClickListener = listener;
    }

    public void setLrcRows(List<LyricRow> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
        currentRow = 0;
        invalidate();
    }

    public List<LyricRow> getLrcRows() {
        return rows;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    /** Moves to the row at time ms. While paused only the user's seeks move it. */
    public void seekLyric(int ms, boolean scroll, boolean fromUser) {
        // Playback updates are dropped while paused, so the row stays where the user left it.
        if (paused && !fromUser) return;
        int row = 0;
        // Keeps the last row whose time is at or before ms. With rows in time order at 0, 5000 and
        // 9000 and ms 6000, the result is row 1. A time before the first row gives row 0.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getTime() <= ms) row = i;
        }
        if (row != currentRow) {
            currentRow = row;
            invalidate();
        }
    }

    public void updateProgress(int ms) {
        seekLyric(ms, false, false);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void reset() {
        rows = new ArrayList<>();
        currentRow = 0;
        paused = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = 0; i < rows.size(); i++) {
            float y = centerY + (i - currentRow) * rowHeight;
            // Skips rows whose baseline falls above the top or more than one row below the bottom.
            if (y < 0 || y > getHeight() + rowHeight) continue;
            paint.setColor(i == currentRow ? Color.YELLOW : Color.WHITE);
            canvas.drawText(rows.get(i).getContent(), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragged = false;
                // Returning true on ACTION_DOWN makes the view receive the MOVE and UP events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Counts whole rows dragged, truncating toward zero, and moving the finger up
                // gives a positive step toward later rows. With 56-pixel rows, a 120-pixel upward
                // move gives step 2. Resetting downY then lets the leftover 8 pixels count toward
                // the next step.
                int step = (int) ((downY - event.getY()) / rowHeight);
                if (step != 0 && !rows.isEmpty()) {
                    currentRow = Math.max(0, Math.min(rows.size() - 1, currentRow + step));
                    downY = event.getY();
                    dragged = true;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag reports the current row's start time as the seek position; a release
                // without a drag counts as a click.
                if (dragged && seekToListener != null) {
                    seekToListener.onSeekTo((int) rows.get(currentRow).getTime());
                } else if (!dragged && lrcClickListener != null) {
                    lrcClickListener.onLrcClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
