/*
 * Downloads one chat media attachment over an authenticated GET, saves it to a local file and
 * records the result on the message's media. downloadMedia runs on the background thread: it sends
 * the request, streams the body to a file while publishing percentages, then stores the path,
 * finish date and a thumbnail. On the UI thread, deliverResult treats a cancel, an error text or a
 * non-200 code as a failure: it writes the error code and a higher retry count to the media, then
 * passes the message and any ApiError to the listener. errorCode carries the failure cause between
 * the two threads.
 */
package com.synomex.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.network.MediaRequest;
import com.synomex.network.Response;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.UploadListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.PdfUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import com.synomex.utils.KinsisLogger;

public class MediaDownloadTask extends AsyncTask<MediaRequest, Integer, Response> {

	private final static String TAG = "h";
	
	private WeakReference<UploadListener> listenerRef;
	/**
	 * Stays -1 unless the server returns a non-200 status, which is stored as is, or an exception
	 * occurs, which stores 400. A cancelled download therefore records -1 as its last error.
	 */
	private int errorCode = -1;
	
	public MediaDownloadTask(UploadListener listener) {
		listenerRef = new WeakReference<UploadListener>(listener);
	}
	/**
	 * Rounds the float ratio to a whole percentage; for example, 512 of 2048 bytes gives 25.
	 */
	private int percentOf(long current, long total){
		return Math.round(((float)current / total) * 100);
	}
	
	private Response downloadMedia(MediaRequest request){
		 
		FileOutputStream fileOutputStream = null;
		InputStream in = null;
		ChatMessage chatMessage = request.getCache();
		Response response = new Response();
		try{
			
			response.setCache(chatMessage);
			
			HttpURLConnection httpURLConnection = openConnection(request.getUrl(), request);
			// The response keeps this status code, so a download that succeeds, or is cancelled
			// after connecting, still reports 200.
			int statusCode = httpURLConnection.getResponseCode();
			response.setResponseCode(statusCode);
			
			LogUtils.debug(TAG + ":downloadMedia : " + request.getUrl());
			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				LogUtils.error(TAG + ":downloadMedia : can't connect to server : " + statusCode);
				KinsisLogger.logInfo(TAG + " :: downloadMedia : can't connect to server : " + statusCode);
				
				errorCode = statusCode;
				response.setError(httpURLConnection.getResponseMessage());
				response.setResponseCode(errorCode);
				InputStream errorStream = httpURLConnection.getErrorStream();
				if (errorStream != null)
					try {
						errorStream.close();
					} catch (IOException ioex) {
					}
				httpURLConnection.disconnect();
				return response;
				
			}
			
			in = httpURLConnection.getInputStream();
			
			int totalSize = httpURLConnection.getContentLength();
			
			// Fall back to the size stored with the media when the server sends no length
			if(totalSize ==-1)
				totalSize = response.getCache().getMedia().getFileSize();
				
			// The file keeps the name it was sent with, so that its type is known when it is opened.
			String fileName = request.getCache().getMedia().getFileName();
			// With no stored file name, AppUtils.createMediaFile chooses the file in the request's
			// directory. Otherwise CameraManager.resolveMediaFile resolves it from the message
			// type and that name.
			File saveFileOnDisk = TextUtils.isEmpty(fileName) ? AppUtils.createMediaFile(request.getDirectory(), request.getCache().getMessageType())
					: CameraManager.resolveMediaFile(request.getCache().getMessageType(), "", fileName);
			if(saveFileOnDisk == null){
				throw new IOException("media file can not be created");
			}
			
			fileOutputStream = new FileOutputStream(saveFileOnDisk);
			
			byte[] bytes = new byte[1024];
			int count = 0;
			int uploadedBytes = 0;
			
			// The cancel check runs after each read, so at most one 1024-byte chunk more is
			// written after a cancel.
			while((count = in.read(bytes)) != -1 && isCancelled() == false){
				uploadedBytes += count;
				publishProgress(percentOf(uploadedBytes, totalSize));
				fileOutputStream.write(bytes, 0, count);
			}
			
			fileOutputStream.flush();
			
			// A cancelled download returns with its error set but without saving the media or
			// updating the message. deliverResult then treats it as a failure.
			if (isCancelled()) {
				response.setError("Task Cancelled");
				return response;
			}
			
			// The message returned by PdfUtils.attachPdfThumbnail is the one that gets saved and
			// returned from here on.
			ChatMessage chatMediam = PdfUtils.attachPdfThumbnail(chatMessage, saveFileOnDisk.getAbsolutePath());
			
			chatMediam.getMedia().setLocalPath(saveFileOnDisk.getAbsolutePath());
			chatMediam.getMedia().setDownloadFinishDate(ChatUtils.now());
			chatMediam.getMedia().setLastDownloadError(0);
			chatMediam.getMedia().save(App.getInstance().getApplicationContext());
			chatMediam.update(App.getInstance().getApplicationContext());
			
			cacheBitmap(chatMediam);
				
			response.setCache(chatMediam);
			
		}catch(Exception e){
			// Any exception, including a failed connection or a missing media id, is reported as
			// 400 with the exception's message.
			this.errorCode = HttpURLConnection.HTTP_BAD_REQUEST;
			response.setError(e.getMessage());
			response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
			LogUtils.error(TAG + ":download media failed:: Exception - " + e.getMessage());
			e.printStackTrace();
			KinsisLogger.logDebug(TAG + " :: download media failed : Exception = " + e.getMessage());
		}finally{
			if (in != null)
				try {
					in.close();
				} catch (IOException ioex) {
				}
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				} catch (IOException ioex) {
				}
		}
		
		
		return response;
	}
	
	@SuppressLint("DefaultLocale")
	private HttpURLConnection openConnection(String url, MediaRequest request) throws IOException {

		KinsisLogger.logEmit(TAG + " :: OpenHttpConnection : Request URL = " + url);
		URL URL = new URL(url);
		URL.openConnection();
		HttpURLConnection httpURLConnection = AppUtils.openConnection(URL);
		
		// This check runs before the try block, so the NullPointerException reaches
		// downloadMedia's catch unchanged instead of being wrapped.
		if(TextUtils.isEmpty(request.getCache().getMedia().getMediaId())){
			throw new NullPointerException("media id can not be null or empty");
		}
		
		try {
			
			httpURLConnection.setAllowUserInteraction(false);
			httpURLConnection.setInstanceFollowRedirects(true);
			httpURLConnection.setRequestMethod("GET");
			
			httpURLConnection.setRequestProperty("token".toLowerCase(), new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());
			httpURLConnection.setRequestProperty("downloadmediatype", "chatmedia");
			httpURLConnection.setRequestProperty("mediaID", request.getCache().getMedia().getMediaId());
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				httpURLConnection.setRequestProperty("Connection", "close");
				// This system property is process-wide, so it turns off keep-alive for every
				// HttpURLConnection in the app, not only this one.
				System.setProperty("http.keepAlive", "false");
			}
			
			httpURLConnection.connect();
			
		} catch (Exception e) {
			// Any setup or connect failure is rethrown as "Error connecting", so downloadMedia
			// reports that text instead of the original message.
			KinsisLogger.logDebug(TAG + " :: OpenHttpConnection : Exception = " + e.getMessage());
			throw new IOException("Error connecting");
		}
		return httpURLConnection;

	}
	
	/**
	 * Replaces the message's cached thumbnail, keyed by its message id, with a fresh one sized to
	 * R.dimen.image_size. Audio and file messages are skipped. If createThumbnail returns null,
	 * the old entry is still removed and none is stored.
	 */
	private void cacheBitmap(ChatMessage message){
		Bitmap cachedBitmap = App.getInstance().getCachedBitmap(String.valueOf(message.getMessageId()));
		if(message.isAudio()){
			return;
		}
		if(message.isFile()){
			return;
		}
		
		if(cachedBitmap != null)
			App.getInstance().removeCachedBitmap(String.valueOf(message.getMessageId()));
		
		cachedBitmap = MediaImageLoader.createThumbnail(message, (int) App.getInstance().getResources().getDimension(R.dimen.image_size));
		if(cachedBitmap != null){
			App.getInstance().cacheBitmap(String.valueOf(message.getMessageId()), cachedBitmap);	
		}
		
	}

	protected Response downloadInBackground(MediaRequest... params) {
		return downloadMedia(params[0]);
	}
	
	@Override
	protected Response doInBackground(MediaRequest... params) {
		return downloadInBackground(params);
	}
	
	protected void deliverResult(Response response) {
		super.onPostExecute(response);
		try {
			ApiError apiError = null;
			ChatMessage chatMessage = response.getCache();
			// A cancel, a non-empty error text or any status other than 200 counts as a failure.
			// The media is then marked not finished, given the stored errorCode and a retry count
			// one higher, and an ApiError is built from the response.
			if (isCancelled() || TextUtils.isEmpty(response.getError()) == false || response.getResponseCode() != HttpURLConnection.HTTP_OK) {
				try{
					chatMessage.getMedia().setDownloadFinishDate(0L);
					chatMessage.getMedia().setLastDownloadError(this.errorCode);
					chatMessage.getMedia().setRetryCount(chatMessage.getMedia().getRetryCount() + 1);
					
					chatMessage.getMedia().save(App.getInstance().getApplicationContext());
				}catch(Exception e){
					e.printStackTrace();
				}
				
				response.setCache(chatMessage);
				apiError = new ApiError(response.getResponseCode(), response.getError());
				KinsisLogger.logInfo(TAG + " :: onPostExecute : downloadMedia failed error : " + response.getError());
			}
				
			// On success apiError stays null, so the listener tells the outcomes apart by that
			// argument.
			if(listenerRef.get() != null)
				listenerRef.get().onComplete(response.getCache(), apiError);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(Response response) {
		deliverResult(response);
	}

	@Override
	protected void onCancelled(Response response) {
		deliverResult(response);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void reportProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		// Progress values are delivered only when the listener is still reachable and the value is
		// not null.
		if(listenerRef != null && progress[0] != null){
			UploadListener listener = listenerRef.get();
			if(listener != null){
				listener.onProgress(progress[0].intValue());	
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		reportProgress(progress);
	}
}
