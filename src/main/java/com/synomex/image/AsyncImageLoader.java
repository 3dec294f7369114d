/*
 * Loads avatar thumbnails and media thumbnails into ImageViews off the UI thread. Each public
 * display method first checks the app's bitmap cache. On a miss, it cancels any task still bound
 * to that view for a different url, sets a placeholder drawable that weakly references the new
 * task, and starts that task. When a task finishes, it sets its bitmap only if the view's drawable
 * still points back to it, so a reused view shows only its latest request. Avatar thumbs are
 * downloaded through ApiService into a thumb file, while media thumbs are fetched with
 * HttpURLConnection and Base64-encoded before decoding.
 */
package com.synomex.image;

import okhttp3.Response;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.displayer.FadeHelper;
import com.synomex.displayer.RoundedImageTransformer;
import com.synomex.service.ApiService;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import com.synomex.utils.KinsisLogger;

public class AsyncImageLoader {
	private static final String TAG = "a";
	private Context context;

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * Background task for one avatar thumb. Its params are the thumb name and, optionally, a value
	 * that selectServerUrl may use in the download path.
	 */
	class ThumbDownloadTask extends AsyncTask<String, Void, Bitmap> {
		public String url;
		private final WeakReference<ImageView> imageViewRef;
		/**
		 * Records the url after its first fade-in, so the fade runs once per url for this task.
		 */
		private List<String> shownUrls = Collections.synchronizedList(new LinkedList<>());
		private RoundedImageTransformer listener;

		public ThumbDownloadTask(ImageView imageView, RoundedImageTransformer listener) {
			this.imageViewRef = new WeakReference<>(imageView);
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return loadThumbBitmap(urls);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		/**
		 * Has three outcomes. A valid local thumb file is loaded directly; otherwise the large
		 * image is downloaded into that file and loaded; if the download fails, any file left at
		 * the path is removed and null is returned. Exceptions and OutOfMemoryError are caught and
		 * also give null.
		 */
		protected Bitmap loadThumbBitmap(String... urls) {
			// The field holds the bare thumb name, which cancelPreviousThumbTask compares
			// against.
			url = urls[0];
			Bitmap bitmap = null;
			File thumbFile;

			try {
				if (TextUtils.isEmpty(url)) {
					return null;
				}

				String thumbName = url;
				thumbFile = AppUtils.getThumbFile(thumbName);
				String serverUrl = selectServerUrl(urls);
				// Example: with org id 42 and url thumb_7.jpg, the request goes to imagesPath
				// followed by 42/large/thumb_7.jpg, and the result is stored under the thumb file
				// name.
				String downloadUrl = Constants.imagesPath + serverUrl
						+ "/large/" + url;
				if (FileUtils.isValidFile(thumbFile)) {
					bitmap = App.getInstance().loadBitmap(thumbName);
				} else if (downloadProfileThumb(downloadUrl, thumbFile) != null) {
					bitmap = App.getInstance().loadBitmap(thumbName);
				} else {
					if (thumbFile != null && thumbFile.exists()) {
						thumbFile.delete();
					}
				}

			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread. A cancelled task, a null bitmap or a view that has been
		 * garbage-collected leaves the view unchanged. The bitmap is set only while the view's
		 * drawable still links to this task, which stops a stale task from overwriting a newer
		 * request on a reused view.
		 */
		protected void  showBitmap(Bitmap bitmap) {

            if(isCancelled()){
                bitmap = null;
            }

			if (imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				final ThumbDownloadTask bitmapCacheTask = getThumbTask(imageView);

				if (this == bitmapCacheTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
					if(!shownUrls.contains(url)) {
						FadeHelper.fadeIn(imageView, 50);
						shownUrls.add(url);
					}
				}
			}
		}
	}

	/**
	 * Reads the owning task back from the placeholder drawable. Both placeholder kinds hold a
	 * ThumbDownloadTask; any other drawable, a null view, or a task already cleared from the weak
	 * reference gives null.
	 */
	@SuppressWarnings("deprecation")
	private static ThumbDownloadTask getThumbTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ThumbDrawable) {
				ThumbDrawable downloadedDrawable = (ThumbDrawable) drawable;
				return downloadedDrawable.getTask();
			} else if(drawable instanceof ThumbTaskDrawable) {
				ThumbTaskDrawable downloadedDrawable = (ThumbTaskDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	private static MediaDownloadTask getMediaTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof MediaDrawable) {
				MediaDrawable downloadedDrawable = (MediaDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	static class ThumbDrawable extends BitmapDrawable {
		private final WeakReference<ThumbDownloadTask> taskRef;
		public ThumbDrawable(Resources resources, Bitmap bitmap,
									   ThumbDownloadTask task) {
			super(resources, bitmap);
			taskRef = new WeakReference<>(task);
		}
		public ThumbDownloadTask getTask() {
			return taskRef.get();
		}
	}

	/**
	 * Letter-avatar placeholder set by loadImage; it carries its task the same way as
	 * ThumbDrawable.
	 */
	static class ThumbTaskDrawable extends com.amulyakhare.textdrawable.TextDrawable {
		private final WeakReference<ThumbDownloadTask> taskRef;
		public ThumbTaskDrawable(ThumbDownloadTask task, com.amulyakhare.textdrawable.TextDrawable.Builder setter) {
			super(setter);
			taskRef = new WeakReference<>(task);
		}
		public ThumbDownloadTask getTask() {
			return taskRef.get();
		}
	}

	/**
	 * Placeholder for media thumbs that links the view to its MediaDownloadTask.
	 */
	static class MediaDrawable extends BitmapDrawable {
		private final WeakReference<MediaDownloadTask> mediaTaskRef;

		public MediaDrawable(Resources res, Bitmap bitmap, MediaDownloadTask task) {
			super(res, bitmap);
			mediaTaskRef = new WeakReference<>(task);
		}

		public MediaDownloadTask getTask() {
			return mediaTaskRef.get();
		}
	}

	/**
	 * Returns true when a new task should start: either no task is bound, or the bound task was
	 * for another url and has just been cancelled. A task whose url is still null has not yet
	 * reached doInBackground, so it is cancelled even if it was started for the same url. Returns
	 * false when the bound task already loads this url (compared case-insensitively), so rebinding
	 * the same url doesn't start a duplicate.
	 */
	private static boolean cancelPreviousThumbTask(String url, ImageView imageView) {
		ThumbDownloadTask bitmapDownloadTask = getThumbTask(imageView);
		if (bitmapDownloadTask != null) {
			String bitmapUrl = bitmapDownloadTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equalsIgnoreCase(url))) {
				bitmapDownloadTask.cancel(true);
			} else {
				// The same value
				return false;
			}
		}
		return true;
	}

	/**
	 * Follows the same rule as cancelPreviousThumbTask, applied to media tasks.
	 */
	private static boolean cancelPreviousMediaTask(String url, ImageView imageView) {
		MediaDownloadTask mediaDownloadTask = getMediaTask(imageView);
		if (mediaDownloadTask != null) {
			String bitmapUrl = mediaDownloadTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equalsIgnoreCase(url))) {
				mediaDownloadTask.cancel(true);
			} else {
				// The same value
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the file path when the response code is 2xx and the body is fully written to
	 * thumbFile. A null file, a non-success code, a failed save or any exception gives null. It is
	 * synchronized on the loader, so downloads through one loader run one at a time, and the
	 * response is closed on every path.
	 */
	private synchronized String downloadProfileThumb(String urlString, File thumbFile) {
		if (thumbFile == null) {
			return null;
		}

		InputStream stream = null;
		Response response = null;

		try {
			LogUtils.debug(TAG + ":downloadProfileThumb : " + urlString);
			response = ApiService.executeRequest(urlString);
			int responseCode = response.code();

			if (response.isSuccessful()) {
				stream = response.body().byteStream();
				// 32 KB serves as both the write buffer and the read chunk size.
				if (!saveStreamToFile(stream, thumbFile, 32 * 1024)) {
					return null;
				}
				return thumbFile.getAbsolutePath();
			} else {
				LogUtils.error(TAG + ":downloadProfileThumb : can't connect to server :: response code: " + responseCode);
				KinsisLogger.logInfo("AsyncImageLoader :: downloadProfileThumb : can't connect to server :: response code: " + responseCode);
				return null;
			}
		} catch (IOException e) {
			KinsisLogger.logDebug("AsyncImageLoader :: downloadProfileThumb : IOException = " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			KinsisLogger.logDebug("AsyncImageLoader :: downloadProfileThumb : Exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return null;
	}

	/**
	 * Picks the org id used in the image path, falling back to the second
	 * argument when no org id is set.
	 */
	private String selectServerUrl(String... urls) {
		// Example: with no org id and params {thumb_7.jpg, 9}, the result is 9. When an org id is
		// set, every branch returns it whatever the second value is; with neither set, the result
		// is null.
		String org_id = AuthenticatedUser.getInstance().getOrgId();
		try {
			if(urls.length == 1) {
				return org_id;
			} else if (org_id != null && urls[1] == null) {
				return org_id;
			} else if (org_id == null && urls[1] != null) {
				return urls[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return org_id;
	}

	/**
	 * Opens a GET request that follows redirects. Any failure while configuring or connecting is
	 * rethrown as an IOException with a fixed message.
	 */
	@SuppressLint("DefaultLocale")
	private HttpURLConnection openHttpConnection(String ur) throws IOException {

		KinsisLogger.logEmit("AsyncImageLoader :: OpenHttpConnection : Request URL = " + ur);

		HttpURLConnection conn = null;
		URL url = new URL(ur);
		URLConnection urlConnection = url.openConnection();
		
		AppUtils.openConnection(url);
		
		try {
			
			conn = (HttpURLConnection) urlConnection;
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			// Above HONEYCOMB_MR2, the request asks the server to close the connection, and the
			// process-wide http.keepAlive property is set to false, which affects every later
			// HttpURLConnection in the process.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				conn.setRequestProperty("Connection", "close");
				System.setProperty("http.keepAlive", "false");
			}
			conn.connect();
		} catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		return conn;
	}

	/**
	 * Writes the stream to target through a buffered file stream and returns whether the copy
	 * finished. On failure, the target is deleted so no partial image remains. An exception from
	 * opening the file still propagates after that cleanup.
	 */
	private boolean saveStreamToFile(InputStream is, File target, int bufferSize) throws Exception {
		boolean isSaved = false;
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(target), bufferSize);
			isSaved = copyStream(is, bos, bufferSize);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ignore) {
				}
			}
			if (!isSaved) {
				target.delete();
			}
		}
		return isSaved;
	}

	/**
	 * Copies in chunks of bufferSize until end of stream, then flushes. A read or write error is
	 * caught and returned as false instead of being thrown.
	 */
	private boolean copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
		int bytesRead = 0;
		is.available();
		byte[] buffer = new byte[bufferSize];

		try {
			while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			os.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only urls starting with "thumb" are loaded; an empty url or any other url gets defaultThumb
	 * at once. On a cache hit, the bitmap is set directly. Otherwise the default image is shown
	 * while a new task runs.
	 */
	public void displayThumb(final String url, String firstName, int defaultThumb, ImageView imageView) {

		Bitmap thumbBitmap = App.getInstance().getCachedBitmap(url);

		if(TextUtils.isEmpty(url) || !url.startsWith("thumb")) {
			imageView.setImageResource(defaultThumb);
			return;
		}

		if (thumbBitmap != null) {
			imageView.setImageBitmap(thumbBitmap);
		} else if (cancelPreviousThumbTask(url, imageView)) {

			ThumbDownloadTask task = new ThumbDownloadTask(imageView , null);
			ThumbDrawable downloadedDrawable = new ThumbDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), defaultThumb), task);
			imageView.setImageDrawable(downloadedDrawable);
			// firstName becomes the task's second param, which selectServerUrl returns as the path
			// segment when no org id is set. execute uses AsyncTask's default executor, which runs
			// tasks one at a time on recent platform versions.
			task.execute(url, firstName);
		}
	}

	/**
	 * With no url, shows a letter avatar built from firstName and starts no task. Otherwise it
	 * works like displayThumb, but with no "thumb" prefix check and an upper-cased letter
	 * placeholder. It passes only the url, so the org id always forms the path.
	 */
	public void loadImage(final String url, String firstName, ImageView imageView) {
		try {
			if(TextUtils.isEmpty(url)) {
				Drawable firstLetterPlaceHolder = com.avatar.drawable.LetterAvatar.toDrawable(com.avatar.drawable.LetterAvatar.forText(firstName));
				imageView.setImageDrawable(firstLetterPlaceHolder);
				return;
			}

			Bitmap thumbBitmap = App.getInstance().getCachedBitmap(url);

			if (thumbBitmap != null) {
				imageView.setImageBitmap(thumbBitmap);
			} else if (cancelPreviousThumbTask(url, imageView)) {
				ThumbDownloadTask task = new ThumbDownloadTask(imageView, null);
				com.amulyakhare.textdrawable.TextDrawable.Builder setter = new com.amulyakhare.textdrawable.TextDrawable.Builder();
				setter.text(com.avatar.drawable.LetterAvatar.forText(firstName).toUpperCase());

				ThumbTaskDrawable drawable = new ThumbTaskDrawable(task, setter);
				imageView.setImageDrawable(drawable);
				task.execute(url);
			}
		} catch(OutOfMemoryError oome) {
			oome.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * url is the cache key and the task's identity, and fileName names the small image on the
	 * server. A generic file icon shows until the task finishes.
	 */
	public void displayMediaThumb(String url, String fileName, ImageView imageView) {
		Bitmap thumbBitmap = App.getInstance().getCachedBitmap(url);

		if (thumbBitmap != null) {
			imageView.setImageBitmap(thumbBitmap);
			return;
		}

		if (cancelPreviousMediaTask(url, imageView)) {
			MediaDownloadTask task = new MediaDownloadTask(imageView);
			MediaDrawable downloadedDrawable = new MediaDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_editor_insert_drive_file), task);
			imageView.setImageDrawable(downloadedDrawable);
			// The thread-pool executor lets several media thumbs download in parallel, unlike the
			// avatar tasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fileName);
		}
	}

	/**
	 * Background task whose params are the cache key and the server file name.
	 */
	class MediaDownloadTask extends AsyncTask<String, Void, Bitmap> {
		public String url;
		private final WeakReference<ImageView> imageViewRef;

		public MediaDownloadTask(ImageView imageView) {
			this.imageViewRef = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return loadMediaBitmap(urls);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		/**
		 * Downloads imagesPath plus org id, /small/ and the file name; for example, org 42 and
		 * doc_1.png give imagesPath followed by 42/small/doc_1.png. An empty url, an empty file
		 * name, a failed download or undecodable data all give null. Only a non-null bitmap is
		 * cached, under url.
		 */
		protected Bitmap loadMediaBitmap(String... urls) {
			Bitmap bitmap = null;
			url = urls[0];
			String mediaBase64 = null;

			try {
				if (TextUtils.isEmpty(url)) {
					return null;
				}

				if(TextUtils.isEmpty(urls[1])) {
					return null;
				}

				mediaBase64 = downloadMediaThumb(Constants.imagesPath
						+ AuthenticatedUser.getInstance().getOrgId() + "/small/" + urls[1]);

				// The Base64 string from downloadMediaThumb is passed to BitmapUtils.decodeBase64;
				// a null result returns before anything is cached.
				bitmap = BitmapUtils.decodeBase64(mediaBase64);

				if(bitmap == null) {
					return bitmap;
				}

				App.getInstance().cacheBitmap(String.valueOf(url), bitmap);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Applies the same ownership check as the thumb task, but without the fade-in.
		 */
		protected void  showBitmap(Bitmap bitmap) {

			if(isCancelled()){
				bitmap = null;
			}

			if (imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				final MediaDownloadTask mediaCacheTask = getMediaTask(imageView);

				if (this == mediaCacheTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		/**
		 * Reads the whole body into memory in 1 KB chunks and returns it Base64-encoded. Only HTTP
		 * 200 counts as success; any other code or any exception gives null. The streams are
		 * closed and the connection disconnected on every path.
		 */
		private String downloadMediaThumb(String urlString) {
			InputStream is = null;
	        String model_xml = null;
	        ByteArrayOutputStream baos = null;
			HttpURLConnection connection = null;

			try {
				connection = openHttpConnection(urlString);
				int response = connection.getResponseCode();

				//If response fails
				if (response != HttpURLConnection.HTTP_OK) {
					LogUtils.error(TAG + ":downloadMediaThumb : can't connect to server :: response code: " + response);
					return null;
				}
				is = connection.getInputStream();
				byte[] byteChunk = new byte[1024]; // Or whatever size you want to read in at a time.
				int n;
				baos = new ByteArrayOutputStream();
				while ((n = is.read(byteChunk)) != -1) {
					baos.write(byteChunk, 0, n);
				}
				byte[] imageData = baos.toByteArray();
				model_xml = Base64.encodeToString(imageData, Base64.DEFAULT);
			} catch(IOException e) {
				KinsisLogger.logDebug("AsyncImageLoader :: downloadMediaThumb : IOException = " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				KinsisLogger.logDebug("AsyncImageLoader :: downloadMediaThumb : Exception = " + e.getMessage());
				e.printStackTrace();
			} finally {
				try
				{
					if(is != null) {
						is.close();
					}
					if(baos != null) {
						baos.close();
					}
				}
				catch (IOException e)
				{
					KinsisLogger.logDebug("AsyncImageLoader :: downloadMediaThumb : IOException = " + e.getMessage());
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return model_xml;
		}
	}
}
