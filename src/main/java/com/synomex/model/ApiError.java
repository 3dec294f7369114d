/*
 * Holds one server error as a status code and message. parse builds it from a JSON reply, and
 * toJson writes it back out. When the reply has no message, parse picks a fallback from the string
 * resources by status code.
 */
package com.synomex.model;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class ApiError {

	/**
	 * Stays 0 when built by the message-only constructor; parse leaves it at -1 when the code
	 * cannot be read.
	 */
	private int statusCode;
	private String errorMessage;

	public ApiError(int statusCode, String errorMessage) {
		this.statusCode = statusCode;
		this.errorMessage = errorMessage;
	}
	
	public ApiError(String errMsg) {
		this.errorMessage = errMsg;
	}

	public static ApiError parse(JSONObject jsonObj) {
		
		// A null or empty object gives null, so callers must check the result before use.
		if(jsonObj != null && jsonObj.length() != 0) {
			
			String errMsg = "";
			int statusCode = -1;
			try {
				
				// If statusCode is missing, getInt throws and the catch logs it. The error then
				// keeps -1 and an empty message, because the message line is never reached.
				statusCode = jsonObj.getInt("statusCode");
				errMsg = (String) AppUtils.getJsonValue(jsonObj, "errorMessage");
				// With no message in the reply, the status code picks one; for example, 504 gives
				// timeout_error_message.
				if(errMsg == null) {
					errMsg = errorMessageFor(statusCode);
				}
				
			} catch (Exception e) {
				LogUtils.logThrowable(ApiError.class.getSimpleName(), e);
			}
			return new ApiError(statusCode, errMsg);
		}
		
		return null;
	}

	/**
	 * Maps 408 and 504 to the timeout message, and 400, 404, 500, 502 and 503 to the general error
	 * message. Any other code gives null, so the built error then has a null message.
	 */
	private static String errorMessageFor(int statusCode) {
		// Needs the App instance to exist before parse reaches this point.
		Context ctx = App.getInstance().getApplicationContext();
		switch(statusCode) {
		case 400:
			return ctx.getResources().getString(R.string.err_occurred_msg);
		case 408:
			return ctx.getResources().getString(R.string.timeout_error_message);
		case 500:
			return ctx.getResources().getString(R.string.err_occurred_msg);
		case 502:
			return ctx.getResources().getString(R.string.err_occurred_msg);
		case 504:
			return ctx.getResources().getString(R.string.timeout_error_message);
		case 503:
			return ctx.getResources().getString(R.string.err_occurred_msg);
		case 404:
			return ctx.getResources().getString(R.string.err_occurred_msg);
		default:
			break;
		}
		
		return null;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public JSONObject toJson() {
		
		JSONObject obj = new JSONObject();
		
		try {
			
			obj.put("statusCode", statusCode);
			// A blank message is written as "" so the key is always present.
			obj.put("errorMessage", AppUtils.isBlank(errorMessage) ? "" : errorMessage);
			
		} catch (Exception e) {
			LogUtils.logThrowable(ApiError.class.getSimpleName(), e);
		}
		
		return obj;
	}
	
	@Override
	public String toString() {
		return "statusCode:"+ statusCode +", errMsg:"+ errorMessage;
	}
}
