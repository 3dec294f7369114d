/*
 * RecyclerView counterpart of the indexed list: an optional FastScroller overlay is drawn on top
 * and is given size changes and the adapter, and the view registers itself as its own item touch
 * listener. Touches landing on the scroller are claimed in onInterceptTouchEvent(rv, e) so rows
 * never receive them. onTouchEvent(MotionEvent) offers every event to the scroller before normal
 * scrolling.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IndexableRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {
	public FastScroller scroller;	    

	public IndexableRecyclerView(Context context) {
		super(context);
		scroller=null;
		attachTouchListener();
	}

	public IndexableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller=null;
		attachTouchListener();
	}

	public IndexableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller=null;
		attachTouchListener();
	}

	/**
	 * Called from each constructor so the interception below is active from creation.
	 */
	public void attachTouchListener(){
		addOnItemTouchListener(this);
	}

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

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (scroller != null) {
			scroller.draw(canvas);
		}
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (scroller != null)
			scroller.setSize(w, h, oldw, oldh);
	}


	@Override
	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
		if (scroller != null)
			scroller.setAdapter(adapter);
	}

	/**
	 * Unlike the list version there is no separate flag: a non-null scroller is the only enabled
	 * state, and disabling hides the scroller and then drops it.
	 */
	public void setFastScrollEnabled(boolean enabled) {
		if (enabled) {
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


	/**
	 * Left empty because the scroller already receives events through onTouchEvent(MotionEvent),
	 * which runs before super dispatches to this listener.
	 */
	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}


	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}


	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		return (scroller != null &&
				scroller.containsPoint(e.getX(), e.getY()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (scroller != null && scroller.onTouchEvent(me))
			return true;
		else
			return super.onTouchEvent(me);
	}

	/**
	 * A NullPointerException from the platform stopScroll is swallowed, so the call returns
	 * normally.
	 */
	@Override
	public void stopScroll() {
		try {
			super.stopScroll();
		} catch (NullPointerException e) {
			// ignored
		}
	}
	
	public void setOrientation(int orientation){
		if(scroller != null){
			scroller.setTextSizeMode(orientation);
		}
	}
}
