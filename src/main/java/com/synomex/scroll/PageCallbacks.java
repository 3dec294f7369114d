package com.synomex.scroll;

import android.support.v4.view.ViewPager;

/**
 * Page changes of a ViewPager, handed on by TabPageSyncListener once the tabs are in step.
 */
public interface PageCallbacks extends ViewPager.OnPageChangeListener {
}
