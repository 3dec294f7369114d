package com.synomex.scroll;

import android.widget.AbsListView;

/**
 * Scroll listener for a ListView that asks for more rows once its last row comes into view,
 * passing the number of rows already there. It asks again only after the rows have changed.
 */
public abstract class OnScrollLoadListener implements AbsListView.OnScrollListener {

    private int requestedAt = -1;

    public abstract void onScrollLoad(int page);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading follows the visible rows only, see onScroll.
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != requestedAt) {
            requestedAt = totalItemCount;
            onScrollLoad(totalItemCount);
        }
    }
}
