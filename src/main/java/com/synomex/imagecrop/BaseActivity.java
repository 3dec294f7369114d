package com.synomex.imagecrop;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Activity that tells its registered listeners when it starts, pauses and stops, so that work it
 * began (ImageCropUtils.runWithProgress) can follow its lifecycle.
 */
public class BaseActivity extends Activity {

    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

    /**
     * Told of the activity's start, pause and stop.
     */
    public abstract static class LifecycleListener {

        public abstract void onStart(BaseActivity activity);

        public abstract void onPause(BaseActivity activity);

        public abstract void onStop(BaseActivity activity);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    // Listeners may unregister while being told, so each pass runs over a copy.
    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onStop(this);
        }
    }
}
