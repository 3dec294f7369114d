package com.synomex.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is pressed, so that the row's drag can start.
 */
public interface DragListener {
    void onStartDrag(RecyclerView.ViewHolder holder);
}
