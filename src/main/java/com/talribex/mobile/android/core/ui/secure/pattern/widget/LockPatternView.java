/*
 * Draws a 3x3 grid of dots and turns one touch gesture into an ordered list of distinct cells. A
 * down event clears the previous pattern and starts drawing. Each move, with its batched
 * historical points, adds any cell whose dot it passes close to, and up ends drawing and reports
 * the result. The listener always gets a copy of the list. onDraw reads the same list plus the
 * last touch point, so the path trails the finger until the gesture ends.
 */
package com.talribex.mobile.android.core.ui.secure.pattern.widget;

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
 * A 3x3 grid of dots that the user draws a pattern on: the cells reached are marked and joined
 * by the path, in the order they were reached.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /** One cell of the grid. */
    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // Unique within the grid: rows and columns 0 to 2 map to 0 to 8, e.g. (2, 1) gives 7,
            // which keeps equals and hashCode consistent for contains.
            return row * 3 + column;
        }
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Cell> pattern = new ArrayList<Cell>();
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean drawing;
    /**
     * Last touch position, used by onDraw for the loose line from the last reached dot to the
     * finger.
     */
    private float lastX = -1, lastY = -1;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStrokeWidth(4 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** The cell whose dot lies within a third of a cell of (x, y), or null. */
    private Cell cellAt(float x, float y) {
        float w = cellWidth(), h = cellHeight();
        // Before layout, or when padding takes up the whole size, no cell can be hit.
        if (w <= 0 || h <= 0) return null;
        int column = (int) ((x - getPaddingLeft()) / w);
        // The cast truncates toward zero, so a point just left of the grid, e.g. x = -50 with w =
        // 100 and no padding, still lands in column 0; the distance test below then rejects it (dx
        // = -100).
        int row = (int) ((y - getPaddingTop()) / h);
        if (row < 0 || row > 2 || column < 0 || column > 2) return null;
        float dx = x - centerX(column), dy = y - centerY(row);
        // Only the middle of a cell counts: with w = 100 the dot centred at 150 accepts x from
        // about 117 to 183, so a path can cross a cell's edge without reaching it.
        return Math.abs(dx) < w / 3 && Math.abs(dy) < h / 3 ? new Cell(row, column) : null;
    }

    private void addCell(Cell cell) {
        // A cell is added once; passing over it again later neither reorders nor repeats it.
        if (cell == null || pattern.contains(cell)) return;
        pattern.add(cell);
        if (listener != null) listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                if (listener != null) listener.onPatternStart();
                addCell(cellAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return false;
                // Moves are batched, and checking each historical point keeps a fast swipe from
                // skipping a cell between two reported positions.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addCell(cellAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing) return false;
                addCell(cellAt(event.getX(), event.getY()));
                drawing = false;
                if (listener != null) {
                    // An up with no cell reached reports cleared rather than an empty detected
                    // pattern.
                    if (pattern.isEmpty()) listener.onPatternCleared();
                    else listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) listener.onPatternCleared();
                break;
            default:
                return false;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        // Returning true for the down keeps the move and up events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are a tenth of the smaller cell side, e.g. 10 for a 300 by 300 view, and reached
        // ones are half again as big.
        float radius = Math.min(cellWidth(), cellHeight()) / 10;
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), lastX, lastY, pathPaint);
        }
        // Dots are drawn after the lines so that they cover the line ends.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean reached = pattern.contains(new Cell(row, column));
                dotPaint.setColor(reached ? Color.rgb(46, 158, 79) : Color.LTGRAY);
                canvas.drawCircle(centerX(column), centerY(row), reached ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}
