/*
 * Builds request payloads and sends them to the server either as acknowledged socket events
 * through the shared SocketManager or as synchronous JSON POSTs made with OkHttp. init must run
 * before any send, since every emit path reads socketManager. Socket sends go through
 * emitOnSocketThread or emitOnHandler, and REST sends go through sendRequest and one of the
 * fireAsyncTask variants; sendEvent picks between the two by event name. Results and failures
 * reach callers through ChatManager.ResponseCallback or an Ack, with errors wrapped as ApiError
 * JSON. Several paths stamp SocketWatcher with the last active time after a send.
 */
package com.synomex.service;

import io.socket.client.Ack;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.database.SynomexContentProvider;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.integration.UserProfile;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.RefreshTokenClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.socket.SocketManager;
import com.synomex.socket.SocketWatcher;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

/**
 * Abstract base: a subclass such as UserService calls init in its constructor and then builds
 * payloads with the helpers below.
 */
public abstract class ApiService {
    /**
     * Prefix for the socket and request log lines this class writes.
     */
    public static final String logTag = "m";
    /**
     * Stays null until init runs; isConnected and every emit path dereference it, so calling them
     * before init throws a NullPointerException.
     */
    public SocketManager socketManager;

    public void init() {
        socketManager = SocketManager.getInstance();
    }

    public boolean isConnected() {
        return socketManager.isConnected();
    }

    /**
     * Common fields for socket payloads. With a signed-in user, userId and userID both carry the
     * same user id and organizationID carries the org id. deviceId and deviceID repeat one device
     * id, and deviceType is fixed at 2.
     */
    public JSONObject buildBaseObject(Context context) throws JSONException {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        JSONObject json = new JSONObject();
        // Before sign-in there is no user yet, and the user and team ids are left out.
        if (authenticatedUser != null) {
            json.put("userId", authenticatedUser.getUserId());
            json.put("organizationID", authenticatedUser.getOrgId());
            json.put("userID", authenticatedUser.getUserId());
        }
        json.put("deviceType", 2);
        json.put("deviceId", AppUtils.getDeviceId(context));
        json.put("deviceID", AppUtils.getDeviceId(context));
        return json;
    }

    protected JSONObject buildTokenObject(Context context) throws JSONException {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        JSONObject json = new JSONObject();
        json.put("token", preferenceStore.getUserToken());
        return json;
    }

    /**
     * Adds the stored token and a version tag to the base fields. The tag is "a-" plus the app
     * version, so version X gives "a-X"; buildTokenParams sends the same format as the v header.
     */
    public JSONObject buildAuthObject(Context context) throws JSONException {
        JSONObject json = buildBaseObject(context);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        json.put("token", preferenceStore.getUserToken());
        json.put("v", String.format("%s-%s", "a", AppUtils.getAppVersion(App.getInstance().getApplicationContext())));
        return json;
    }

    /**
     * A non-null list wins and the single id is ignored. With a null list the single id becomes a
     * one-element array, and with both null the result is an empty array.
     */
    public JSONArray toJsonArray(ArrayList<String> userIDs, String userID) {
        JSONArray array = new JSONArray();
        if (userIDs != null) {
            for (String userId : userIDs)
                array.put(userId);
        } else if (userID != null)
            array.put(userID);
        return array;
    }

    /**
     * Wraps data for delivery to the listed users: emitData holds the payload and emitUsers the
     * recipients. The user is read without the null check that buildBaseObject has, so a signed-in
     * user and a loadable UserProfile are required. The organizationID key is filled from the
     * profile's email.
     */
    public JSONObject buildEmitPayload(Context context, JSONArray users, JSONObject data) throws JSONException {
        final AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        final UserProfile userProfile = UserProfile.loadCurrent(context);
        JSONObject json = new JSONObject();
        json.put("userId", authenticatedUser.getUserId());
        json.put("emitData", data);
        json.put("organizationID", userProfile.getEmail());
        json.put("emitUsers", users);
        json.put("deviceType", 2);
        json.put("deviceId", AppUtils.getDeviceId(context));
        return json;
    }

    /**
     * Synchronized on this instance, so emits from different threads go out one at a time. When
     * the socket is down, the callback (if any) gets an ApiError with Constants.unsetRequestCode
     * and a reconnect is started. Nothing is queued, so the caller must resend. On a connected
     * socket, the server's acknowledgement arrives as args[0] and AppUtils.handleResponse routes
     * it to the callback.
     */
    protected synchronized void emitOnSocketThread(final String event, final JSONObject json, final ChatManager.ResponseCallback<JSONObject> callback) {
        KinsisLogger.logEmit(logTag + " :: SocketEvent =" + event);
        final Context context = App.getInstance().getApplicationContext();
        if (!socketManager.isConnected()) {
            if (callback != null) {
                final ApiError apiError = new ApiError(Constants.unsetRequestCode, context.getString(R.string.err_no_connection_available_with_server));
                callback.onFailure(apiError.toJson());
            }
            KinsisLogger.logInfo(logTag + ":: retry to connect ");
            socketManager.retryConnect();
            return;
        }
        // If the manager reports connected but holds no socket, nothing is sent and the callback
        // is not called, though the active time below is still stamped.
        if (socketManager.socket != null) {
            socketManager.socket.emit(event, json, (Ack) args -> {
                LogUtils.info(logTag + " : fireEvent :: " + event + " ACKNOWLEDGE CALLBACK");
                AppUtils.handleResponse(args[0], callback);
            });
        }
        // Stamped only on the connected path; the early return above skips it.
        SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
    }

    /**
     * Same flow as emitOnSocketThread, but it runs on ChatManager.unreadCountQueue and hands the
     * raw Ack to the socket. The synchronized lock covers only the post, not the emit itself. With
     * no connection, the Ack receives the ApiError JSON as a string rather than as an object.
     */
    protected synchronized void emitOnHandler(final String event, final JSONObject json, final Ack callback) {
        ChatManager.unreadCountQueue.post(() -> {
            KinsisLogger.logEmit(logTag + " :: SocketEvent =" + event);
            if (!socketManager.isConnected()) {
                if (callback != null) {
                    final Context context = App.getInstance().getApplicationContext();
                    final ApiError apiError = new ApiError(Constants.unsetRequestCode, context.getString(R.string.err_no_connection_available_with_server));
                    callback.call(apiError.toJson().toString());
                }
                KinsisLogger.logInfo(logTag + ":: retry to connect ");
                socketManager.retryConnect();
                return;
            }
            if (socketManager.socket != null) {
                socketManager.socket.emit(event, json, callback);
            }
            SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
        });
    }

    /**
     * Sends a named call. Sign-in and sign-up calls, which run before the socket is up, and every
     * call of a RestClientRequest go as REST posts on ChatManager.requestQueue; every other name is
     * an acknowledged socket event.
     */
    protected void sendEvent(final String event, final JSONObject json, final ChatManager.ResponseCallback<JSONObject> callback) {
        // For example, "loginV2" is in the REST list, so it is posted to ChatManager.requestQueue
        // to run fireAsyncTask. Any other name goes to emitOnSocketThread on the caller's thread.
        if (isRestCall(event)) {
            ChatManager.requestQueue.post(() -> fireAsyncTask(event, json, callback));
        } else {
            emitOnSocketThread(event, json, callback);
        }
    }

    /**
     * Exact, case-sensitive match against nine names, while sendRequest picks headers ignoring
     * case. A name such as "LoginV2" therefore goes over the socket.
     */
    protected boolean isRestCall(String event) {
        return Arrays.asList("loginV2", "refreshTokenV2", "registerAppToken", "updateProfileV2", "getAuthenticationMethod",
                "processInvite", "createInvitationUserV2", "syncOrganizationV2", "acceptInvitationV2").contains(event);
    }

    /**
     * Blocks on the HTTP call, so it must run off the main thread, as sendEvent arranges. On
     * success the body string goes to AppUtils.handleResponse, and a non-2xx status gives ApiError
     * -1 with the generic error text. An IOException maps to the connection timeout message for
     * status 2002 via getStatusMessage, and any other exception carries its own message.
     */
    protected void fireAsyncTask(final String eventName, final JSONObject json, final ChatManager.ResponseCallback<JSONObject> callback) {
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        try {
            final Response apiResponse = sendRequest(eventName, json);
            if (apiResponse.isSuccessful()) {
                AppUtils.handleResponse(apiResponse.body().string(), callback);
            } else {
                // The callback hears of the failure before the error body is read for the log
                // line.
                callback.onFailure(new ApiError(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg)).toJson());
                KinsisLogger.logInfo("SocketManager :: fireAsyncTask : Failed response = " + apiResponse.body().string());
            }
        } catch (IOException e) {
            KinsisLogger.logInfo("SocketManager :: fireAsyncTask : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
            if (callback != null) {
                callback.onFailure(new ApiError(-1, getStatusMessage(2002)).toJson());
            }
        } catch (Exception e) {
            KinsisLogger.logInfo("SocketManager :: fireAsyncTask : Exception = " + e.getMessage());
            e.printStackTrace();
            if (callback != null)
                callback.onFailure((new ApiError(-1, e.getMessage())).toJson());
        }
        // Stamped on every outcome, success or failure.
        SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
    }

    /**
     * Does not parse the body: the callback result holds only statusCode, and try-with-resources
     * closes the Response on every path. With a 2xx status and a stream that
     * AppUtils.isValidStream accepts, onSuccess gets {"statusCode":200} and the sync state is
     * reset. A rejected stream gives ApiError 23, and a non-2xx status sends the bare
     * {"statusCode":...} object to onFailure.
     */
    protected void fireAsyncTaskV2(final String eventName, final JSONObject json, final ChatManager.ResponseCallback<JSONObject> callback) {
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        try (final Response apiResponse = sendRequest(eventName, json)) {
            final InputStream inputStream = apiResponse.body().byteStream();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", apiResponse.code());
            if (apiResponse.isSuccessful()) {
                if (inputStream != null) {
                    if (AppUtils.isValidStream(inputStream)) {
                        callback.onSuccess(jsonObject);
                        AppUtils.resetSyncState();
                    } else {
                        final ApiError apiError = new ApiError(23, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                        callback.onFailure(apiError.toJson());
                    }
                } else {
                    callback.onFailure(new ApiError(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg)).toJson());
                }
            } else {
                callback.onFailure(jsonObject);
                KinsisLogger.logInfo("SocketManager :: fireAsyncTaskV2 : Failed response = " + apiResponse.body().string());
            }
        } catch (IOException e) {
            KinsisLogger.logInfo("SocketManager :: fireAsyncTaskV2 : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
            if (callback != null)
                callback.onFailure((new ApiError(-1, e.getMessage())).toJson());
        } catch (Exception e) {
            KinsisLogger.logInfo("SocketManager :: fireAsyncTaskV2 : Exception = " + e.getMessage());
            e.printStackTrace();
            if (callback != null)
                callback.onFailure((new ApiError(-1, e.getMessage())).toJson());
        }
        SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
    }

    /**
     * Streams a 2xx body straight into the database through SynomexContentProvider and then resets
     * the sync state; on that path the callback is not called. Failures reach onFailure as in
     * fireAsyncTaskV2. Unlike the other variants, it does not stamp SocketWatcher.
     */
    protected void fireAsyncTaskV3(final String eventName, final JSONObject json, final ChatManager.ResponseCallback<JSONObject> callback) {
        try (final Response apiResponse = sendRequest(eventName, json)) {
            final InputStream inputStream = apiResponse.body().byteStream();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", apiResponse.code());
            if (apiResponse.isSuccessful()) {
                if (inputStream != null) {
                    SynomexContentProvider.getInstance().writeDataToDatabase(inputStream);
                    AppUtils.resetSyncState();
                } else {
                    callback.onFailure(new ApiError(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg)).toJson());
                }
            } else {
                callback.onFailure(jsonObject);
                KinsisLogger.logDebug("SocketManager :: fireAsyncTaskV3 : Failed response = " + apiResponse.body().string());
            }
        } catch (IOException e) {
            KinsisLogger.logDebug("SocketManager :: fireAsyncTaskV3 : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
            if (callback != null)
                callback.onFailure((new ApiError(-1, e.getMessage())).toJson());
        } catch (Exception e) {
            KinsisLogger.logDebug("SocketManager :: fireAsyncTaskV3 : Exception = " + e.getMessage());
            e.printStackTrace();
            if (callback != null)
                callback.onFailure((new ApiError(-1, e.getMessage())).toJson());
        }
    }

    /**
     * Headers for refreshTokenV2: the stored secret key and user token. OkHttp's
     * Headers.Builder.add throws on a null value, so both must be stored first.
     */
    private Headers buildAuthParams(Context mContext) {
        PreferenceStore preferenceStore = new PreferenceStore(mContext);
        return new Headers.Builder()
                .add("secretkey", preferenceStore.getSecret())
                .add("token", preferenceStore.getUserToken())
                .build();
    }

    /**
     * Default headers for every REST name not matched by the first two branches in sendRequest:
     * the user token and the same "a-" version tag as buildAuthObject.
     */
    private Headers buildTokenParams(Context mContext) {
        PreferenceStore preferenceStore = new PreferenceStore(mContext);
        return new Headers.Builder()
                .add("token".toLowerCase(), preferenceStore.getUserToken())
                .add("v", String.format("%s-%s", "a", AppUtils.getAppVersion(App.getInstance().getApplicationContext())))
                .build();
    }

    /**
     * Device headers for login, profile update and token registration. The device id falls back
     * from AppUtils.getDeviceId to Build.SERIAL and then to a generated id.
     */
    private Headers buildDeviceParams(Context mContext) {
        // For example, manufacturer "Maker", model "M_1" and SDK 30 give "MakerM_1, Android SDK
        // 30", which the next line turns into "MakerM1, Android SDK 30" by dropping underscores.
        final String deviceName = String.format("%s%s, Android SDK %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
        final String deviceList = deviceName.replaceAll("_", "");
        String deviceId = AppUtils.getDeviceId(mContext);
        if (TextUtils.isEmpty(deviceId)) {
            if (Build.SERIAL != Build.UNKNOWN)
                deviceId = Build.SERIAL;
            else deviceId = AppUtils.generateId();
        }
        return new Headers.Builder()
                .add("deviceid", deviceId)
                .add("devicetype", String.valueOf(2))
                .add("devicename", deviceList)
                .add("ip", getIpAddress(mContext))
                .add("timestamp", String.valueOf(ChatUtils.now()))
                .add("bv", AppUtils.getAppVersion(App.getInstance().getApplicationContext()))
                .build();
    }

    /**
     * Prefers the public IP saved in PreferenceStore. When none is saved, it falls back to the
     * Wi-Fi address if AppUtils.isNetworkAvailable returns true, and otherwise to the mobile
     * address.
     */
    private String getIpAddress(Context context) {
        final PreferenceStore preferenceStore = new PreferenceStore(context);
        final String ip = preferenceStore.getPublicIp();
        if (TextUtils.isEmpty(ip)) {
            if (AppUtils.isNetworkAvailable(context))
                return AppUtils.getWifiIpAddress(context);
            else return AppUtils.getMobileIpAddress();
        }
        return ip;
    }

    /**
     * Sets the listener on the RefreshTokenClientEvent before fire, so the response reaches it;
     * any exception is printed and swallowed. dispatchEvent below does the same from a static
     * context.
     */
    protected void notifyListener(Context mContext, ResponseListener listener) {
        try {
            RefreshTokenClientEvent clientEvent = RefreshTokenClientEvent.getInstance(mContext);
            clientEvent.setListener(listener);
            clientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchEvent(Context mContext, ResponseListener listener) {
        try {
            RefreshTokenClientEvent clientEvent = RefreshTokenClientEvent.getInstance(mContext);
            clientEvent.setListener(listener);
            clientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Response fetchUrl(final String path) throws IOException {
        return executeRequest(path);
    }

    /**
     * Plain GET on a new OkHttpClient per call, run synchronously; the caller owns the returned
     * Response and must close it. Unlike sendRequest, it sends no auth or device headers.
     */
    public static Response executeRequest(final String url) throws IOException {
        final OkHttpClient httpClient = new OkHttpClient();
        KinsisLogger.logEmit("Request URL = " + url);
        final Request.Builder requestBuilder = new Request.Builder().url(url).get();
        requestBuilder.header("gzip", "Accept-Encoding");
        return httpClient.newCall(requestBuilder.build()).execute();
    }

    /**
     * Synchronous JSON POST to Constants.ApiEndpoints.loginUrl joined with the event name, such as
     * base/loginV2. Each call creates its own OkHttpClient, and callers get the open Response and
     * must close it.
     */
    protected Response sendRequest(String eventName, JSONObject requestData) throws IOException {
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final OkHttpClient httpClient = new OkHttpClient();
        // File.separator is "/" on Android, so this joins the base URL and the event name as a
        // path.
        final String url = Constants.ApiEndpoints.loginUrl + File.separator + eventName;
        KinsisLogger.logEmit("Request URL = " + url);
        final RequestBody rb = RequestBody.create(JSON, requestData.toString());
        final Request.Builder requestBuilder = new Request.Builder().url(url).post(rb);
        // login, profile update and token registration send device headers, token refresh sends the secret key
        if (eventName.equalsIgnoreCase("loginV2") || eventName.equalsIgnoreCase("updateProfileV2") || eventName.equalsIgnoreCase("registerAppToken")) {
            requestBuilder.headers(buildDeviceParams(App.getInstance().getApplicationContext()));
        } else if (eventName.equalsIgnoreCase("refreshTokenV2")) {
            requestBuilder.headers(buildAuthParams(App.getInstance().getApplicationContext()));
        } else requestBuilder.headers(buildTokenParams(App.getInstance().getApplicationContext()));
        // Must come after headers(), which replaces the whole header set and would otherwise drop
        // this entry.
        requestBuilder.header("gzip", "Accept-Encoding");
        return httpClient.newCall(requestBuilder.build()).execute();
    }

    /**
     * Maps server status codes to localized messages; for example, 2002 gives the connection
     * timeout text that fireAsyncTask reports on an IOException. Codes 400 and 500 and any
     * unlisted code return null, so callers must handle a null message.
     */
    public static String getStatusMessage(final int statusCode) {
        Context context = App.getInstance().getApplicationContext();
        String message;
        switch (statusCode) {
            case 1000:
                message = context.getResources().getString(R.string.status_invalid_phone_number);
                break;
            case 1001:
                message = context.getResources().getString(R.string.status_invalid_otp_code);
                break;
            case 1002:
                message = context.getResources().getString(R.string.status_invalid_otp_expired);
                break;
            case 1004:
                message = context.getResources().getString(R.string.status_invalid_country_name);
                break;
            case 2001:
                message = context.getResources().getString(R.string.status_error_making_call);
                break;
            case 200:
                message = context.getResources().getString(R.string.status_error_sending_sms);
                break;
            case 2002:
                message = context.getResources().getString(R.string.status_error_connection_timeout);
                break;
            case 400:
            case 500:
                message = null;
                break;
            case 1008:
                message = context.getResources().getString(R.string.failed_match_otp_code);
                break;
            default:
                message = null;
        }
        return message;
    }

    /**
     * Builds the short-keyed message object from the message getters. It throws JSONException when
     * the mentions text is not a valid JSON array.
     */
    public JSONObject toMessageJson(ChatMessage message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tID", message.getTargetId());
        json.put("cT", message.getMessageType());
        json.put("tT", message.getTargetType());
        json.put("mID", message.getMessageId());
        // The pattern quotes the Z, so it is written as a literal character; whether the time is
        // in UTC depends on AppUtils.formatDate.
        json.put("cD", AppUtils.formatDate(message.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        // only these content types carry a text body
        if (message.getMessageType() == 0 || message.getMessageType() == 8 || message.getMessageType() == 9 || message.getMessageType() == 12) {
            json.put("m", message.getContent().getText());
        }
        // Types 8 and 9 get the ph flag in addition to the text body set above.
        if (message.getMessageType() == 8 || message.getMessageType() == 9) {
            json.put("ph", true);
        }
        // Media counts only when its id is non-empty; then both mediaID and the iM flag are set.
        if (message.getMedia() != null && !TextUtils.isEmpty(message.getMedia().getMediaId())) {
            json.put("mediaID", message.getMedia().getMediaId());
            json.put("iM", true);
        }
        if (!TextUtils.isEmpty(message.getMentions())) {
            json.put("mentions", new JSONArray(message.getMentions()));
        }
        // A reply names the message it answers here (ChatMessage.getReplyMessageId).
        if (!TextUtils.isEmpty(message.jsonData)) {
            // Sent as the raw string rather than parsed into a nested object, unlike mentions.
            json.put("jsonData", message.jsonData);
        }
        return json;
    }

}
