package com.synomex.scroll;

/**
 * A row that shows whether it is being dragged or swiped: onItemSelected when the gesture
 * starts, onItemClear when it ends.
 */
public interface ItemStateHolder {
    void onItemSelected();

    void onItemClear();
}
