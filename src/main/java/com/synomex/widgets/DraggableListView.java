/*
 * Lets the user reorder list rows by dragging a handle view inside a row. A press that lands on
 * the handle, whose id comes from the adapter in setDropAndDragAdapter, turns on dragging. The row
 * is then copied into a bitmap shown in a separate window that follows the finger, and lifting the
 * finger removes that window. Start and drop are reported to an optional OnItemDragListener and to
 * the adapter, which must be a DragDropAdapter because getAdapter() is cast to it.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class DraggableListView extends ListView {

    public DraggableListView(Context context) {
        super(context);
        initWindowManager();
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindowManager();
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWindowManager();
    }

    WindowManager windowManager;

    private void initWindowManager() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adapter position of the row being dragged, or -1 when no drag is in flight.
     */
    int draggedPosition = -1;
    ImageView dragView;
    /**
     * Vertical distance from the top of the dragged row to the finger, minus the list's screen
     * offset, so moveDrag can turn a list y into a screen y for the drag window.
     */
    int dragOffset;

    /**
     * Set on a down event over the drag handle and cleared on up or any other non-move action;
     * while it is true, isTouchOnDragHandle accepts every event.
     */
    boolean dragging;

    /**
     * A value of 0 means no handle is known, and then no drag can begin.
     */
    int dragHandleId = 0;
    private boolean draggingEnabled = true;

    private void startDrag(int itemIndex, int y) {
        try {
            View item = getChildAt(itemIndex);

            if (item == null) {
                return;
            }
            // draggedPosition is the adapter position set by onTouchEvent before this call, while
            // itemIndex counts from the first visible row.
            long id = getItemIdAtPosition(draggedPosition);
            if (dragListener != null) {
                dragListener.onItemDragStart(this, item, draggedPosition, id);
            }
            // Let the adapter know of the drag
            ((DragDropAdapter) getAdapter()).onItemDragStart(this, item, draggedPosition, id);

            item.setDrawingCacheEnabled(true);

            // Create a copy of the drawing cache so that it does not get recycled
            // by the framework when the list tries to clean up memory
            Bitmap bitmap = item.getDrawingCache() == null ? createDragBitmap(getContext(),item) : Bitmap.createBitmap(item.getDrawingCache());
            item.setDrawingCacheEnabled(false);

            // The window is placed from the top-left, and x stays 0 so the image lines up with the
            // list's left edge.
            WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
            mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowParams.x = 0;
            mWindowParams.y = y;

            mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // The window is not focusable or touchable, so the finger's events keep reaching the
            // list underneath, which drives the drag.
            mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            mWindowParams.format = PixelFormat.TRANSLUCENT;
            mWindowParams.windowAnimations = 0;

            // Create the view that will be shown while dragging
            Context context = getContext();
            ImageView v = new ImageView(context);

            v.setImageBitmap(bitmap);
            windowManager.addView(v, mWindowParams);
            dragView = v;
            item.setVisibility(View.VISIBLE);
            item.invalidate();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } catch (Throwable e) {
            e.printStackTrace();
            // If the window was never added, a drop at the starting position closes out the drag
            // start already sent, and resetting draggedPosition makes the later up event do
            // nothing.
            if (dragView == null) {
                View item = getChildAt(itemIndex);
                long id = getItemIdAtPosition(draggedPosition);
                if (dragListener != null) {
                    dragListener.onItemDrop(this, item, draggedPosition, draggedPosition, id);
                }
                ((DragDropAdapter) getAdapter()).onItemDrop(this, item, draggedPosition,
                        draggedPosition, id);
                draggedPosition = -1;
            }
        }
    }

    private void stopDrag(int startPosition, int endPosition) {
        if (dragView == null) {
            return;
        }
        View item = getChildAt(startPosition);
        // An endPosition of -1 means the drop fell outside the list's rows, so no drop is reported
        // and the row simply stays in place.
        if (endPosition != -1) {
            long id = getItemIdAtPosition(draggedPosition);

            if (dragListener != null) {

                dragListener.onItemDrop(this, item, draggedPosition, endPosition, id);
            }

            ((DragDropAdapter) getAdapter()).onItemDrop(this, item, draggedPosition,
                    endPosition, id);
        }
        // Hides and detaches the floating image and clears the field, so later moveDrag calls see
        // null and return early.
        dragView.setVisibility(View.GONE);
        windowManager.removeView(dragView);
        dragView.setImageDrawable(null);
        dragView = null;


        item.setDrawingCacheEnabled(false);
        item.destroyDrawingCache();
        item.setVisibility(View.VISIBLE);

        draggedPosition = -1;
        invalidateViews();
    }

    private void moveDrag(int x, int y) {
        if (dragView == null)
            return;
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
        layoutParams.x = x;
        // Converts a list y to a screen y. With the list 200 px down the screen and a touch 20 px
        // into a row whose top is at 300, dragOffset is 20 − 200 = −180, so a move to y 400 puts
        // the window at 400 + 180 − 5 = 575, which keeps the finger 25 px below the image top.
        layoutParams.y = y - dragOffset - 5;
        windowManager.updateViewLayout(dragView, layoutParams);
    }

    public Bitmap createDragBitmap(Context context, View listRowView) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fallback used when the row has no drawing cache: the row is laid out to exactly the
        // screen size, so on a 1080×1920 display the ARGB_8888 bitmap takes 1080 × 1920 × 4 bytes,
        // about 8.3 MB.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels,
                View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels,
                View.MeasureSpec.EXACTLY);
        listRowView.measure(measuredWidth, measuredHeight);
        listRowView.layout(0, 0, listRowView.getMeasuredWidth(),
                listRowView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(listRowView.getMeasuredWidth(),
                listRowView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        listRowView.draw(canvas);
        return bitmap;
    }

    public boolean isTouchOnDragHandle(MotionEvent event) {
        if (dragging) {
            return true;
        }
        if (dragHandleId == 0) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int touchedPosition = pointToPosition(x, y);

        if (touchedPosition == -1) {
            return false;
        }

        // pointToPosition gives an adapter position, and subtracting the first visible position
        // gives the child index.
        View item = getChildAt(touchedPosition - getFirstVisiblePosition());

        View dragHandle = item.findViewById(dragHandleId);
        if (dragHandle == null) {
            return false;
        }

        // Handle bounds are computed in list coordinates: for a row with its top at 100 and a
        // handle 10 px down and 40 px tall, y from 110 to 150 inclusive counts as a hit.
        int top = item.getTop() + dragHandle.getTop();
        int bottom = top + dragHandle.getHeight();
        int left = item.getLeft() + dragHandle.getLeft();
        int right = left + dragHandle.getWidth();

        if (left <= x && x <= right && top <= y && y <= bottom) {
            return true;
        }
        return false;

    }

    public View getDragView() {
        return dragView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Only a down event on the handle can start a drag; any other touch goes to normal
        // ListView handling below.
        if (action == MotionEvent.ACTION_DOWN && draggingEnabled && isTouchOnDragHandle(event)) {
            dragging = true;
        }

        if (!dragging || !draggingEnabled) {
            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                //calculates the position of the clicked item
                draggedPosition = pointToPosition(x, y);

                if (draggedPosition == AdapterView.INVALID_POSITION) {
                    break;
                }

                //index of the item among the visible children
                int itemnum = draggedPosition - getFirstVisiblePosition();
                View item = getChildAt(itemnum);
                dragOffset = y - item.getTop();
                dragOffset -= ((int) event.getRawY()) - y;

                startDrag(itemnum, y);

            // ACTION_DOWN falls through to here after startDrag, so the drag image is positioned
            // on the same event.
            case MotionEvent.ACTION_MOVE:
                moveDrag(0, y);
                break;
            case MotionEvent.ACTION_UP:
            // Any action other than down and move, including cancel, ends the drag as a drop.
            default:
                dragging = false;

                if (draggedPosition == -1) {
                    break;
                }

                int position = pointToPosition(x, y);
                // Positions past the last non-footer row count as no target: with 10 items
                // including 1 footer, any position above 8 becomes -1.
                if (position > getCount() - this.getFooterViewsCount() - 1) {
                    position = -1;
                }
                stopDrag(draggedPosition - getFirstVisiblePosition(), position);
                break;
        }
        // While dragging, every event is consumed, so the list neither scrolls nor registers
        // clicks underneath.
        return true;
    }

    public void setDraggingEnabled(boolean draggingEnabled) {
        this.draggingEnabled = draggingEnabled;
    }

    public interface OnItemDragListener {
        public void onItemDrop(DraggableListView parent, View view, int startPosition, int endPosition, long id);
        public void onItemDragStart(DraggableListView parent, View view, int position, long id);
    }

    OnItemDragListener dragListener;

    public void setOnItemDragNDropListener(OnItemDragListener listener) {
        this.dragListener = listener;
    }

    /**
     * Reads the handle id before setting the adapter, so touches after this call can find the
     * handles.
     */
    public void setDropAndDragAdapter(DragDropAdapter adapter) {
        dragHandleId = adapter.getDragHandleId();
        setAdapter(adapter);
    }

}
