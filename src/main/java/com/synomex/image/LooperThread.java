/*
 * Runs a thread with its own message loop and lets other threads post Runnables to it. The
 * constructor starts the thread at once, and post calls block until run() has created the Handler
 * on that thread.
 */
package com.synomex.image;

import android.os.Handler;
import android.os.Looper;

public class LooperThread extends Thread {

	public LooperThread(String name){
		setName(name);
		start();
	}
	private final Object lock = new Object();
	public volatile Handler handler = null;
    /**
     * A null token clears every queued Runnable and message on this looper.
     */
    public void cancelPending() {
    	if(handler != null){
    		handler.removeCallbacksAndMessages(null);
    	}
    }
    
    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }
    
    public void postDelayed(final Runnable runnable, final long delay) {
        // Wait until run() has created the handler
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    try {
                        lock.wait();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }
        if(handler != null){
        	 if (delay <= 0)
                 handler.post(runnable);
             else
                 handler.postDelayed(runnable, delay);
        }
    }
	@Override
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			// new Handler() binds to the Looper that Looper.prepare just created on this thread,
			// so posted work runs here. notifyAll wakes any poster waiting in postDelayed.
			handler = new Handler();
			lock.notifyAll();
		}
		Looper.loop();
	}
	
	

}
