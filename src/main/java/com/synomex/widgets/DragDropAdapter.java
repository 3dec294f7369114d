package com.synomex.widgets;

import android.widget.ListAdapter;

/**
 * Adapter of a DraggableListView: it names the id of the view in each row that starts a drag,
 * and is told when a drag starts and where the row was dropped.
 */
public interface DragDropAdapter extends ListAdapter, DraggableListView.OnItemDragListener {
    int getDragHandleId();
}
