/*
 * Reorders list rows by dragging. A press that stays within touchSlop for the long-press timeout
 * runs startDrag, which snapshots the pressed row into a bitmap and cancels the touch for the rows
 * beneath. While that bitmap exists, dispatchTouchEvent consumes every event itself: it tracks the
 * finger, reports each new row under it through drag, scrolls in the edge zones and reports drop
 * on release. dispatchDraw paints the bitmap over the rows. Dragging is offered only when the
 * adapter implements DropListener.
 */
package com.evveria.myfamily.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are sorted by dragging: a long press on a row lifts a copy of it, the copy
 * follows the finger (the list scrolls near its edges), and on release the move is handed to the
 * adapter when it implements DropListener.
 */
public class DragSortListView extends ListView {

    /**
     * drag is called each time the row under the finger changes. drop is called once when the
     * finger lifts, with the start position and the last target.
     */
    public interface DropListener {
        void drag(int from, int to);

        void drop(int from, int to);

        void remove(int which);
    }

    /**
     * Null when the adapter is not a DropListener. In that case ACTION_DOWN never schedules
     * startDrag, so no drag begins.
     */
    private DropListener dropListener;
    /**
     * Non-null exactly while a drag is active. dispatchTouchEvent and dispatchDraw both use it as
     * the drag flag.
     */
    private Bitmap dragBitmap;
    private final Paint dragPaint = new Paint();
    /**
     * Adapter position of the pressed row, taken at every ACTION_DOWN.
     */
    private int dragFrom;
    /**
     * Adapter position last found under the finger; it starts equal to dragFrom.
     */
    private int dragTo;
    private float downX;
    private float downY;
    /**
     * dragY is the finger's current y. dragOffsetY keeps the spot inside the row where the finger
     * pressed: a press at y 130 on a row whose top is at 100 gives 30, so the copy's top is drawn
     * at dragY - 30.
     */
    private int dragY;
    private int dragOffsetY;
    /**
     * Serves two purposes: it is the movement that cancels a pending long press, and it is the
     * number of pixels scrolled per move event in an edge zone.
     */
    private final int touchSlop;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            // Adapter positions become child indices by subtracting the first visible position, so
            // position 12 with 10 first visible is child 2. A row that has scrolled away or has no
            // size ends the attempt, since a bitmap cannot be created with zero width or height.
            View row = getChildAt(dragFrom - getFirstVisiblePosition());
            if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
                return;
            }
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
            dragOffsetY = (int) downY - row.getTop();
            dragY = (int) downY;
            dragTo = dragFrom;
            // Keeps parent views from taking the gesture over while the row is being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The rows and the list's own scrolling let go of the touch, which is the drag's now.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            DragSortListView.super.dispatchTouchEvent(cancel);
            cancel.recycle();
            invalidate();
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // An alpha of 180 out of 255 leaves the dragged copy partly see-through over the rows.
        dragPaint.setAlpha(180);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Checked again on every setAdapter call, so swapping in an adapter that is not a
        // DropListener turns dragging off.
        dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dragBitmap != null) {
            dragY = (int) ev.getY();
            // The hit test uses the horizontal centre, so only the finger's height picks the
            // target. A point between rows gives INVALID_POSITION and keeps the previous target.
            int position = pointToPosition(getWidth() / 2, dragY);
            if (position != INVALID_POSITION && position != dragTo) {
                dragTo = position;
                dropListener.drag(dragFrom, dragTo);
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // The top and bottom eighths are scroll zones. In an 800-pixel-high list, y below
                // 100 scrolls up and y above 700 scrolls down, by touchSlop pixels per move event.
                if (dragY < getHeight() / 8) {
                    scrollListBy(-touchSlop);
                } else if (dragY > getHeight() * 7 / 8) {
                    scrollListBy(touchSlop);
                }
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Clearing the bitmap ends the drag. ACTION_CANCEL ends it without calling drop,
                // so the adapter commits the move only on a real release.
                dragBitmap = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    dropListener.drop(dragFrom, dragTo);
                }
            }
            invalidate();
            // Returning without calling super keeps the rows and the list's scrolling from seeing
            // any event of the drag.
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragFrom = pointToPosition((int) downX, (int) downY);
                // No drag is scheduled without a listener or when the press lands on no row.
                if (dropListener != null && dragFrom != INVALID_POSITION) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past touchSlop on either axis before the timeout counts as a scroll, so
                // the pending drag is dropped.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    removeCallbacks(startDrag);
                }
                break;
            default:
                // Any other action, such as a lift or cancel before the timeout, also drops the
                // pending drag.
                removeCallbacks(startDrag);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The copy is drawn after the children, so it lies on top of them at full width from x 0.
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
