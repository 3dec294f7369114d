/*
 * Fetches one page of a chat's history from the server on a worker thread, hands the stream to the
 * content provider to load into the database, and reports the outcome to a ChatSessionListener on
 * the main thread. loadMessages records any failure in errorCode, which stays -1 only on success.
 * deliverMessages then calls onError with a fixed 520 error for any failure or cancellation, or
 * onMessagesLoaded otherwise.
 */
package com.synomex.image;

import android.content.Context;
import android.os.AsyncTask;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.SynomexContentProvider;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.request.GcmHistoryRequest;
import com.synomex.service.ChatManager;

import okhttp3.Response;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import com.synomex.utils.KinsisLogger;

//message loading in async task
public class MessagesLoadTask extends AsyncTask {
	private Context context;
	private int start;
	private int count;
	/**
	 * -1 means no error. A failed HTTP reply stores its status code, and the other failures store
	 * 520.
	 */
	private int errorCode = -1;
	private ChatManager.ChatSessionListener callback;

	public MessagesLoadTask(Context context, int start, int count, ChatManager.ChatSessionListener callback) {
		this.context = context;
		this.start = start;
		this.count = count;
		this.callback = callback;
	}

	/**
	 * params[0] is passed to GcmHistoryRequest together with start and count.
	 */
	protected ArrayList<ChatMessage> loadMessages(String... params) {
		ArrayList<ChatMessage> messages = null; 
		Response response = null;
		try {
			GcmHistoryRequest historyRequest = new GcmHistoryRequest(context, params[0], start, count);
			response = historyRequest.fetch();
			if (response != null) {
				if (response.isSuccessful()) {
					InputStream inputStream = response.body().byteStream();
					if (inputStream != null) {
						PushbackInputStream pushbackStream = new PushbackInputStream(inputStream);
						// Reads one byte to tell an empty body from a non-empty one, then pushes
						// it back so that the loader sees the whole stream.
						int bytes = pushbackStream.read();
						if (bytes != -1) {
							pushbackStream.unread(bytes);
							// The list stays empty because the content provider does the loading;
							// an empty body leaves messages null while still counting as success.
							messages = new ArrayList<>();
							SynomexContentProvider.getInstance().loadDatabaseStream(pushbackStream);
						}
					} else {
						errorCode = 520;
					}
				} else {
					errorCode = response.code();
				}
			} else {
				errorCode = 520;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = 520;
		} finally {
			// Closes the response on every path, releasing its connection.
			if (response != null) {
				response.close();
			}
		}
		return messages;
	}

	protected void deliverMessages(ArrayList<ChatMessage> messages) {
		try {
			// Only the 520 failures are logged as critical; HTTP error statuses are not.
			if (errorCode == 520) {
				KinsisLogger.logCritical("Exception while loading from server");
			}
			if (this.isCancelled() || errorCode != -1) {
				if (context == null) {
					context = App.getInstance().getApplicationContext();
				}
				// Whatever errorCode holds, the listener always receives code 520 and the same
				// localized message.
				ApiError apiError = new ApiError(520, 
						context.getResources().getString(R.string.error_msg_error_loading_messages));
				if (callback != null) {
					callback.onError(apiError);
				}
				return;
			}
			if (callback != null) {
				callback.onMessagesLoaded(messages);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return this.loadMessages((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		this.deliverMessages((ArrayList<ChatMessage>) result);
	}
}
