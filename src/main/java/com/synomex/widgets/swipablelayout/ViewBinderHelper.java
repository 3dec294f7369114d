package com.synomex.widgets.swipablelayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which rows of a list are swiped open, by a key per row, so that a recycled
 * SwipeRevealLayout shows its new row's state. The state can be saved into a Bundle and back.
 * While disabled, rows cannot be swiped.
 */
public class ViewBinderHelper {

    private static final String OPENED_KEYS = "ViewBinderHelper.openedKeys";

    private final Set<String> openedKeys = new HashSet<>();
    private boolean enabled = true;

    public void bind(SwipeRevealLayout layout, final String key) {
        layout.setOnStateChangeListener(null);
        if (openedKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setLockDrag(!enabled);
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
