package com.synomex.widgets.swipablelayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps which rows of a list are swiped open, by a key per row, so that a recycled
 * SwipeRevealLayout shows its new row's state. The state can be saved into a Bundle and back.
 * While disabled, rows cannot be swiped.
 */
public class ViewBinderHelper {

    private static final String OPENED_KEYS = "ViewBinderHelper.openedKeys";

    private final Set<String> openedKeys = new HashSet<>();
    private final Set<SwipeRevealLayout> boundLayouts =
            Collections.newSetFromMap(new WeakHashMap<SwipeRevealLayout, Boolean>());
    private boolean enabled = true;

    public void bind(SwipeRevealLayout layout, final String key) {
        layout.setOnStateChangeListener(null);
        if (openedKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setLockDrag(!enabled);
        boundLayouts.add(layout);
        layout.setOnStateChangeListener(new SwipeRevealLayout.OnStateChangeListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
                if (opened) {
                    openedKeys.add(key);
                } else {
                    openedKeys.remove(key);
                }
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (SwipeRevealLayout layout : boundLayouts) {
            layout.setLockDrag(!enabled);
        }
    }

    public void saveStates(Bundle outState) {
        if (outState != null) {
            outState.putStringArrayList(OPENED_KEYS, new ArrayList<>(openedKeys));
        }
    }

    public void restoreStates(Bundle inState) {
        if (inState != null && inState.containsKey(OPENED_KEYS)) {
            openedKeys.clear();
            openedKeys.addAll(inState.getStringArrayList(OPENED_KEYS));
        }
    }
}
