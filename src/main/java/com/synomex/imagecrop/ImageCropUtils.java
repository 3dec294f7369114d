/*
 * Image helpers for cropping: they map the display rotation to degrees, scale and centre-crop
 * bitmaps, run a task off the UI thread behind a progress dialog, and close streams without
 * throwing. runWithProgress shows the dialog, and a ProgressTask then runs the task on a new
 * thread. The ProgressTask follows the activity's lifecycle to hide, reshow or drop the dialog,
 * and at the end posts the dismissal through the given Handler.
 */
package com.synomex.imagecrop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;

public class ImageCropUtils {
	/**
	 * Converts the Surface rotation constant to degrees; any other value yields 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
		}
		return 0;
	}

	// Scales src so that it covers width x height and crops the centre. Without fixedSize,
	// a source smaller than the target is drawn unscaled in the centre of a blank bitmap.
	public static Bitmap scaleAndCrop(Matrix tmpMatrix, Bitmap src, int width, int height, boolean fixedSize) {

		// A negative difference means the source is smaller than the target on that side.
		final int diffW = src.getWidth() - width;
		final int diffH = src.getHeight() - height;

		if (fixedSize || (diffW >= 0 && diffH >= 0)) {
			float multiplier;
			// Comparing aspect ratios picks the side that must match, so a wider source is fitted
			// by height and cropped horizontally. For example, 2000x1000 into 500x500 gives sw 2 >
			// dw 1 and multiplier 0.5. That makes a 1000x500 scaled copy, and the crop starts at x
			// 250.
			float sw = (float) src.getWidth() / (float) src.getHeight();
			float dw = (float) width / (float) height;

			// Factors between 0.9 and 1 are close enough to skip rescaling.
			if (sw > dw) {
				multiplier = (float) height / (float) src.getHeight();

				// setScale overwrites the caller's tmpMatrix; setting the local to null only marks
				// that no scaled copy is made. With a multiplier of 0.95 the unscaled source is
				// cropped directly, so slightly more of it is cut away.
				if ((multiplier < 0.9f) || (multiplier > 1f))  tmpMatrix.setScale(multiplier, multiplier);
				else tmpMatrix = null;

			} else {
				multiplier = (float) width / (float) src.getWidth();

				if ((multiplier < 0.9f) || (multiplier > 1f)) tmpMatrix.setScale(multiplier, multiplier);
				else tmpMatrix = null;
			}

			Bitmap scaled = src;
			if (tmpMatrix != null) {
				scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), tmpMatrix, true);
			}

			int diff_w = Math.max(0, scaled.getWidth() - width);
			int diff_h = Math.max(0, scaled.getHeight() - height);

			// Half of each excess is skipped on each side, so the crop is centred.
			Bitmap dst = Bitmap.createBitmap(scaled, diff_w / 2, diff_h / 2, width, height);

			// Only the intermediate scaled copy is recycled; src stays with the caller.
			if (scaled != src) {
				scaled.recycle();
			}
			return dst;
		}
		else {
			final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(b);
			// Traced for 600x200 into 400x400: dx1 is 100, dy1 0, dx2 400 and dy2 200. The source
			// rect (100,0,500,200) is then drawn into (0,100,400,300), centred with blank bands
			// above and below.
			final int dx1 = Math.max(0, diffW / 2);
			final int dy1 = Math.max(0, diffH / 2);
			final int dx2 = Math.min(width, src.getWidth());
			final int dy2 = Math.min(height, src.getHeight());
			final Rect srcRect = new Rect(dx1, dy1, dx1 + dx2, dy1 + dy2);
			final int dx = (width - srcRect.width()) / 2;
			final int dy = (height - srcRect.height()) / 2;
			canvas.drawBitmap(src, srcRect, new Rect(dx, dy, width - dx, height - dy), null);
			return b;
		}

	}

	public static void runWithProgress(final BaseActivity activity,
									   final String title,
									   final String message,
									   final Runnable task,
									   final Handler handler) {

		// The dialog is indeterminate and the user cannot cancel it, so it stays until
		// ProgressTask dismisses it or the activity stops.
		final ProgressDialog dialog = ProgressDialog.show(activity,
                title,
                message,
                true, false);

		// The task runs on a new background thread. The handler decides where the dismissal runs,
		// and since the dismissal touches the dialog, the handler should be tied to the main
		// looper.
		new Thread(new ProgressTask(activity, task, dialog, handler)).start();
	}

	/**
	 * A null argument is ignored, and any Throwable from close is swallowed, Errors included.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (final Throwable t) {
			// Ignore
		}
	}

	/**
	 * Registers as a lifecycle listener in its constructor, before the thread starts, so a stop
	 * that happens while the task runs still removes the dialog.
	 */
	private static class ProgressTask extends BaseActivity.LifecycleListener implements Runnable {
		private final BaseActivity activity;
		private final ProgressDialog dialog;
		private final Runnable task;
		private final Handler handler;
		/**
		 * Unregisters first so later onStart calls cannot show the dialog again. The getWindow
		 * check skips dismissing a dialog that no longer has a window.
		 */
		private final Runnable dismisser = new Runnable() {

			@Override
			public void run() {
				activity.removeLifecycleListener(ProgressTask.this);
				if (dialog.getWindow() == null) return;
				dialog.dismiss();
			}
		};

		public ProgressTask(BaseActivity activity, Runnable task,
				ProgressDialog dialog, Handler handler) {
			this.activity = activity;
			this.dialog = dialog;
			this.task = task;
			this.activity.addLifecycleListener(this);
			this.handler = handler;
		}

		/**
		 * On stop the dialog is dismissed at once and any dismissal already posted is dropped,
		 * while the task itself keeps running.
		 */
		@Override
		public void onStop(BaseActivity activity) {
			dismisser.run();
			handler.removeCallbacks(dismisser);
		}

		@Override
		public void onStart(BaseActivity activity) {
			dialog.show();
		}

		/**
		 * Pause only hides the dialog, and onStart shows the same dialog again while the task is
		 * still running.
		 */
		@Override
		public void onPause(BaseActivity activity) {
			dialog.hide();
		}

		@Override
		public void run() {
			// The finally block posts the dismissal even when the task throws, so a failing task
			// still removes the dialog.
			try {
				task.run();
			} finally {
				handler.post(dismisser);
			}
		}
	}
}
