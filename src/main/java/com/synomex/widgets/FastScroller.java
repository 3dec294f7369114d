/*
 * Draws a letter index strip along the right edge of a ListView or RecyclerView and scrolls the
 * list to the section under the user's finger. The host passes its size to setSize, calls draw
 * from its own drawing and forwards touches to onTouchEvent. Section letters and positions come
 * from the list's adapter when it is a SectionTags.SectionAdapter. Visibility is a four-state
 * machine run by transitionTo and a Handler: a posted message either moves progress toward the
 * current state's end or moves to the next state, and the host is invalidated while fading.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;

import com.alphabiov3.R;
import com.synomex.adapter.SectionTags;

public class FastScroller {
	private static final int STATE_NONE = 0;
	private static final int STATE_APPEAR = 1;
	private static final int STATE_KEEP_VISIBLE = 2;
	private static final int STATE_DISAPPEAR = 3;

	private Context context;
	private float density;
	private float scaledDensity;
	private int viewWidth;
	private int viewHeight;
	private RectF bounds;
	/**
	 * Starts visible, so the strip is drawn before any show call; the first handler message in
	 * this state starts the fade out.
	 */
	private int state = STATE_KEEP_VISIBLE;
	private float edgePadding;
	private float indexWidth;
	private float cornerRadius;
	/**
	 * -1 while no finger is down; set on each touch inside the strip and reset on release.
	 */
	private int selectedIndex = -1;
	private boolean touching = false;
	private Object target = null;
	private SectionTags.SectionAdapter adapter = null;
	private String[] letters = null;
	private float progress;
	/**
	 * 1 draws letters at 12 sp; any other value draws them at 8 sp (see draw).
	 */
	private int textSizeMode = 1;

	public FastScroller(Context context, Object view) {
		this.context = context;

		density = context.getResources().getDisplayMetrics().density;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		target = view;

		if (target instanceof ListView) {
			setAdapter(((ListView) target).getAdapter());
		} else if (target instanceof RecyclerView) {
			setAdapter(((RecyclerView) target).getAdapter());
		}

		// Strip width, top and bottom padding, and corner radius are given in dp and converted to
		// pixels with the screen density.
		indexWidth = density * 20;
		edgePadding = 10 * density;
		cornerRadius = 5 * density;
	}

	/**
	 * Splits the strip between its top and bottom padding into equal slots, and clamps points
	 * above or below that span to the first or last letter. Example at density 1 after
	 * setSize(300, 520, ...): bounds run from 10 to 510, so 26 letters get 480 / 26 ≈ 18.5 px
	 * each, and y = 100 gives (100 - 20) / 18.5 ≈ 4.3, index 4. Returns 0 when there are no
	 * letters. Needs setSize to have set bounds first.
	 */
	private int letterIndexAt(float y) {
		if (letters == null) {
			return 0;
		}
		if (letters.length == 0) {
			return 0;
		}
		if (y < bounds.top + edgePadding) {
			return 0;
		}
		if (y >= bounds.top + bounds.height() - edgePadding) {
			return letters.length - 1;
		}
		return (int) ((y - bounds.top - edgePadding) / ((bounds.height() - edgePadding * 2) / letters.length));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Switches on the current state, not on the message, so setState can change what the
			// next message does.
			switch (state) {
			case STATE_APPEAR:
				// Eases progress toward 1 by a fifth of the remaining gap per message, e.g. 0 ->
				// 0.2 -> 0.36; past 0.9 it snaps to 1 and the strip is held visible.
				progress += (1 - progress) * 0.2;
				if (progress > 0.9) {
					progress = 1;
					transitionTo(STATE_KEEP_VISIBLE);
				}
				invalidateTarget();
				break;
			case STATE_KEEP_VISIBLE:
				// A message that arrives while the strip is held visible starts the fade out.
				transitionTo(STATE_DISAPPEAR);
				break;
			case STATE_DISAPPEAR:
				// Shrinks progress by a fifth per message, e.g. 1 -> 0.8 -> 0.64; below 0.1 it
				// snaps to 0 and draw stops drawing the strip.
				progress -= progress * 0.2;
				if (progress < 0.1) {
					progress = 0;
					transitionTo(STATE_NONE);
				}
				invalidateTarget();
				break;
			}
		};
	};

	private void scheduleMessage(long timeout) {
		// Keeps at most one pending message with what 0, so a new schedule replaces any earlier
		// one instead of stacking.
		handler.removeMessages(0);
		handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + timeout);
	}

	/**
	 * Ignores values outside STATE_NONE..STATE_DISAPPEAR. Entering a state runs its setup: APPEAR
	 * restarts progress at 0 and posts at once, DISAPPEAR restarts it at 1 and posts after 10 ms,
	 * and NONE and KEEP_VISIBLE cancel any pending message.
	 */
	private void transitionTo(int state) {
		if (state < STATE_NONE) {
			return;
		}
		if (state > STATE_DISAPPEAR) {
			return;
		}
		this.state = state;
		switch (state) {
		case STATE_NONE:
			handler.removeMessages(0);
			break;
		case STATE_APPEAR:
			this.progress = 0;
			scheduleMessage(0);
			break;
		case STATE_KEEP_VISIBLE:
			handler.removeMessages(0);
			break;
		case STATE_DISAPPEAR:
			this.progress = 1;
			scheduleMessage(10);
			break;
		}
	}

	/**
	 * A letter counts only if it is one of the adapter's section keys, so letters with no entries
	 * never scroll. selectedIndex must be in range.
	 */
	private boolean isSelectedLetterValid() {
		if (letters == null || adapter == null) {
			return false;
		}
		String selectedString = String.valueOf(letters[selectedIndex]);
		if (selectedString == null) {
			return false;
		}
		if (adapter.getSectionKeys().contains(selectedString)) {
			return true;
		}
		return false;
	}

	private void invalidateTarget() {
		if (target instanceof ListView) {
			((ListView) target).invalidate();
		} else if (target instanceof RecyclerView) {
			((RecyclerView) target).invalidate();
		}
	}

	/**
	 * Jumps to the first item of the touched section. A RecyclerView target must use a
	 * LinearLayoutManager; offset 0 puts that item at the top.
	 */
	private void scrollToSelection() {
		if (isSelectedLetterValid()) {
			if (target instanceof ListView) {
				((ListView) target).setSelection(adapter.getPositionForSection(selectedIndex));
			} else if (target instanceof RecyclerView) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) ((RecyclerView) target).getLayoutManager();
				layoutManager.scrollToPositionWithOffset(adapter.getPositionForSection(selectedIndex), 0);
			}
		}
	}

	/**
	 * Only NONE and DISAPPEAR react: a hidden strip fades in, and a fading strip restarts its fade
	 * from full. An appearing or held strip is left as it is.
	 */
	public void show() {
		if (state == STATE_NONE) {
			transitionTo(STATE_APPEAR);
		} else if (state == STATE_DISAPPEAR) {
			transitionTo(STATE_DISAPPEAR);
		}
	}

	/**
	 * Skips the setup that transitionTo runs and posts a message at once, so the handler acts on
	 * the new state right away.
	 */
	public void setState(int state) {
		this.state = state;
		scheduleMessage(0);
	}

	public void setSize(int x, int y, int width, int height) {
		this.viewWidth = x;
		this.viewHeight = y;
		// The strip hugs the right edge at x and is inset by edgePadding at the top and bottom of
		// height y.
		bounds = new RectF(x - indexWidth, edgePadding, x, y - edgePadding);
	}

	public void draw(Canvas canvas) {
		if (state == STATE_NONE) {
			return;
		}
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.toolbar_header_bg));
		paint.setAntiAlias(true);
		// The rounded background is drawn even when there are no letters.
		canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);
		if (letters == null) {
			return;
		}
		if (letters.length <= 0) {
			return;
		}
		int textSize = 12;
		if (textSizeMode != 1) {
			textSize = 8;
		}

		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize * scaledDensity);

		// Each letter gets an equal slot of the padded height.
		float textPadding = bounds.height() - (2 * edgePadding);

		float height = textPadding / letters.length;

		// textY centres the text height in a slot; subtracting the negative ascent below moves
		// from the slot top to the baseline. Example: a 20 px slot and 14 px text give textY 3, so
		// with ascent -11 the baseline sits 14 px below the slot top.
		float textY = (height - (textPaint.descent() - textPaint.ascent())) / 2;
		for (int i = 0; i < letters.length; i++) {
			String text = letters[i].toUpperCase();
			// Centres each letter horizontally within the strip width.
			float textX = (indexWidth - textPaint.measureText(text)) / 2;

			canvas.drawText(text, bounds.left + textX, bounds.top + edgePadding + (i * height) + textY - textPaint.ascent(), textPaint);
		}
	}

	/**
	 * Adapters that are not a SectionAdapter are ignored, and the previous adapter and letters
	 * stay. getSections must return a String array for the cast to hold.
	 */
	public void setAdapter(RecyclerView.Adapter adapter) {
		if (adapter instanceof SectionTags.SectionAdapter) {
			this.adapter = (SectionTags.SectionAdapter) adapter;
			this.letters = (String[]) this.adapter.getSections();
		}
	}
	
	public void setAdapter(Adapter adapter) {
		if (adapter instanceof SectionTags.SectionAdapter) {
			this.adapter = (SectionTags.SectionAdapter)adapter;
			this.letters = (String[]) this.adapter.getSections();
		}
	}
	/**
	 * Checks only the left edge and the vertical span, so any point at or right of bounds.left
	 * counts.
	 */
	public boolean containsPoint(float x, float y) {
		return x >= bounds.left && y >= bounds.top && y <= bounds.top + bounds.height();
	}

	public boolean onTouchEvent(MotionEvent me) {
		switch (me.getAction()) {
		// A press inside a visible strip holds it visible, which cancels any pending fade, and is
		// consumed so the list does not get it.
		case MotionEvent.ACTION_DOWN:
			if (state != STATE_NONE) {
				if (containsPoint(me.getX(), me.getY())) {
					transitionTo(STATE_KEEP_VISIBLE);
					touching = true;
					selectedIndex = letterIndexAt(me.getY());
					scrollToSelection();
					return true;
				}

			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a press has started in the strip, moves are consumed even outside it, but the
			// selection changes only inside.
			if (touching) {
				if (containsPoint(me.getX(), me.getY())) {
					selectedIndex = letterIndexAt(me.getY());
					scrollToSelection();
				}
				return true;
			}

			break;
		// Release clears the selection and starts the fade if the strip was held; returning false
		// lets the list see the up event too.
		case MotionEvent.ACTION_UP:
			if (touching) {
				touching = false;
				selectedIndex = -1;
			}
			if (state == STATE_KEEP_VISIBLE) {
				transitionTo(STATE_DISAPPEAR);
			}
			return false;
		}
		return false;
	}

	public void hide() {
		if (state == STATE_KEEP_VISIBLE) {
			transitionTo(STATE_DISAPPEAR);
		}

	}

	// 0:normal
	// 1:Large
	public void setTextSizeMode(int mode) {
		this.textSizeMode = mode;

	}

}
