package com.synomex.scroll;

import android.support.design.widget.TabLayout;

/**
 * Keeps a TabLayout's selected tab in step with its ViewPager and hands every page change on to
 * the given callbacks.
 */
public class TabPageSyncListener extends TabLayout.TabLayoutOnPageChangeListener {

    private final PageCallbacks callbacks;

    public TabPageSyncListener(TabLayout tabLayout, PageCallbacks callbacks) {
        super(tabLayout);
        this.callbacks = callbacks;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        callbacks.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        callbacks.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        callbacks.onPageSelected(position);
    }
}
