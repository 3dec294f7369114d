/*
 * A FrameLayout that passes move, up and cancel touches to an optional DragListener before
 * dispatching them as usual, so children still get every event. Down events are not reported.
 */
package com.synomex.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DragFrameLayout extends FrameLayout {

	public DragFrameLayout(Context context) {
		super(context);
	}

	private DragListener listener;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (listener != null) {

			switch (ev.getAction()) {

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				listener.onDragEnd(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				listener.onDrag(ev);
				break;
			}

		}

		// Returning the normal dispatch result means the listener only watches events and never
		// consumes them.
		return super.dispatchTouchEvent(ev);
	}

	public void setOnDragListener(DragListener l) {
		listener = l;
	}

	public static interface DragListener {

		void onDrag(MotionEvent ev);

		void onDragEnd(MotionEvent ev);
	}

}
