package com.synomex.request;

import android.content.Context;

import com.synomex.scroll.ResponseListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class that keeps result callbacks and notifies them of state changes.
 *
 */
public abstract class BaseRequest {
    /**
     * Holds no duplicates by equals, because addListener skips repeats.
     */
    private ArrayList<ResultCallback> listeners = new ArrayList<ResultCallback>();

    public enum Priority {
        IDLE, HEAVY, MEDIUM, LIGHT
    };

   /**
    * Fires a refresh-token event whose result goes to responseListener. If building or firing it
    * throws, the error is printed and the listener is never called.
    */
   public void refreshToken(Context context, ResponseListener responseListener) {
        try {
            RefreshTokenClientEvent requestBase = RefreshTokenClientEvent.getInstance(context);
            requestBase.setListener(responseListener);
            requestBase.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Add procedure listener
     *
     * @param resultCallBack
     *            result callback to add
     */
    public final void addListener(ResultCallback resultCallBack) {
        if (!listeners.contains(resultCallBack)) {
            listeners.add(resultCallBack);
        }
    }

    /**
     * Set the priority for procedure.
     *
     * @param priority
     *            priority to procedure
     */
    public abstract void setPriority(Priority priority);

    /**
     * Remove procedure listener
     *
     * @param resultCallBack
     *            result callback to remove
     */
    public final void removeListener(ResultCallback resultCallBack) {
        listeners.remove(resultCallBack);
    }


    // Following methods represent different states procedure can switch

    /** procedure start notification method */
    protected final void notifyStart() {
        // Iterates over a copy, so callbacks may add or remove listeners without
        // ConcurrentModificationException. Start is reported through onSuccess.
        Iterator iterator = ((ArrayList) listeners.clone()).iterator();
        while (iterator.hasNext()) {
            ((ResultCallback) iterator.next()).onSuccess(this);
        }
    }

    /** procedure stop notification method */
    protected final void notifyStop() {
        // Stop is reported through onFailure.
        Iterator iterator = ((ArrayList) listeners.clone()).iterator();
        while (iterator.hasNext()) {
            ((ResultCallback) iterator.next()).onFailure(this);
        }
    }

    /** procedure finish notification method */
    protected final void notifyFinish() {
        // Finish is reported through onComplete.
        Iterator iterator = ((ArrayList) listeners.clone()).iterator();
        while (iterator.hasNext()) {
            ((ResultCallback) iterator.next()).onComplete(this);
        }
    }
}
