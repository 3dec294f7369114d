/*
 * Sends a profile photo update as updateProfileV2, carrying a contactUpdate server event with the
 * photo id and the file path as profileThumb.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class UpdateProfileClientEvent extends SocketEventRequest implements ChatManager.ResponseCallback {

	private String photoId;
	private String filePath;

	public UpdateProfileClientEvent(Context context, String photoId, String filePath) throws Exception {
		super(context);

		// These checks run after the parent constructor. An empty photo id or file path, as judged
		// by AppUtils.isEmpty, throws NullPointerException rather than IllegalArgumentException.
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		if (AppUtils.isEmpty(photoId)) {
			throw new NullPointerException("Photo Id is null");
		}

		if (AppUtils.isEmpty(filePath)) {
			throw new NullPointerException("file path is null");
		}

		this.photoId = photoId;
		this.filePath = filePath;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			JSONObject contactUpdateJson = buildAuthObject(context);

			contactUpdateJson.put("serverEvent", "contactUpdate");
			contactUpdateJson.put("photoID", photoId);
			contactUpdateJson.put("profileThumb", filePath);

			return contactUpdateJson;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Falls back to the parent's default params if building fails.
		return super.buildParams();
	}

	@Override
	protected String getEventName() {
		return "updateProfileV2";
	}

	public String getPhotoId() {
		return this.photoId;
	}
}
