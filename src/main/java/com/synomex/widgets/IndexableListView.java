/*
 * Wraps ListView with an optional FastScroller index overlay that exists only while fast scrolling
 * is enabled. setFastScrollEnabled creates or drops the scroller. Every other override forwards
 * drawing, size changes, touches and the adapter to the scroller when it is present, then falls
 * back to normal ListView behaviour. Touches inside the scroller's area are taken from child rows
 * and offered to the scroller before the list sees them.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView {

	private boolean fastScrollEnabled = false;
	private FastScroller scroller = null;	    	
	private GestureDetector gestureDetector = null;


	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Hiding sets the scroller's state to 0 rather than calling hide(). Both branches do nothing
	 * while fast scrolling is off.
	 */
	public void setIndexVisible(boolean indexVisible) {
		if(indexVisible) {
			if (scroller != null) {
				scroller.show();
			}
		} else {
			if(scroller != null) {
				scroller.setState(0);
			}
		}    	
	}

	/**
	 * The overlay is drawn after the list so it paints on top of the rows.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (scroller != null) {
			scroller.draw(canvas);
		}
	}

	@Override
	public boolean isFastScrollEnabled() {
		return fastScrollEnabled;
	}

	/**
	 * Returning true for points inside the scroller keeps child rows from getting the gesture and
	 * routes it to onTouchEvent here.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scroller != null &&
				scroller.containsPoint(ev.getX(), ev.getY()))
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (scroller != null)
			scroller.setSize(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (scroller != null && scroller.onTouchEvent(me))
			return true;

		if(gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
		}
		gestureDetector.onTouchEvent(me);
		return super.onTouchEvent(me);
	}

	/**
	 * Only a scroller that already exists receives the adapter; one created later by
	 * setFastScrollEnabled is not given it here.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (scroller != null)
			scroller.setAdapter(adapter);
	}

	/**
	 * Keeps its own flag instead of calling super, so the platform fast scroller stays off and
	 * isFastScrollEnabled reports this flag. Enabling twice keeps the existing scroller.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScrollEnabled = enabled;
		if (fastScrollEnabled) {
			if (scroller != null)
				return;
			scroller = new FastScroller(getContext(), this);
		} else {
			if (scroller == null)
				return;
			scroller.hide();
			scroller = null;
		}
	}
	
	public void setOrientation(int orientation){
		if(scroller != null){
			scroller.setTextSizeMode(orientation);
		}
	}
}
