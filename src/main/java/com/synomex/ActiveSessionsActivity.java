/*
 * Shows the account's active sessions. loadSessions fires a request, onResponse parses the
 * returned JSON into MessageRecord objects and sets aside the one whose device ID matches this
 * device as currentSession, and rebuildList redraws the layout from the sorted sessions list. The
 * sessions list and the sessionsById map keyed by timestamp are shared state that rebuildList
 * re-syncs, and refreshList routes redraws onto the UI thread. Single sessions and all other
 * sessions are ended through confirm dialogs that fire terminate requests, while a broadcast
 * receiver adds or drops rows as sessions appear or end elsewhere.
 */
package com.synomex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.model.MessageRecord;
import com.synomex.request.ActiveSessionsRequest;
import com.synomex.request.ClientEvent;
import com.synomex.request.TerminateAllSessionsRequest;
import com.synomex.request.TerminateSessionRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.ErrorView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.ChatUtils;

public class ActiveSessionsActivity extends BaseActivity2 implements ResponseListener {
    LinearLayout sessionLayout;
    Toolbar toolbar;
    /**
     * Other sessions only, excluding currentSession; replaced on each successful load.
     */
    ArrayList<MessageRecord> sessions;
    MessageRecord currentSession;
    /**
     * Maps timestamp to record; rebuilt from sessions on every rebuildList and used to find the
     * row to drop when a terminate broadcast arrives.
     */
    HashMap<String, MessageRecord> sessionsById;

    private ProgressWheel loadingWheel;
    private ErrorView errorView;

    /**
     * Registered in onCreate and unregistered in onDestroy; the action strings are matched
     * literally, so senders must use these exact strings.
     */
    public BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(!AppUtils.isActivityAlive((Activity) ActiveSessionsActivity.this)){
                return;
            }
            if (bundle == null) {
                return;
            }
            String sessionString = bundle.getString("session");
            // ADD_SESSION carries a session JSON object string, while TERMINATE_SESSION carries
            // the session's timestamp, which is the sessionsById key.
            if (TextUtils.isEmpty(sessionString)) {
                return;
            }
            if (intent.getAction().equals("${applicationId}.ADD_SESSION")) {
                addSession(sessionString);
            } else if (intent.getAction().equals("${applicationId}.TERMINATE_SESSION")) {
                removeSession(sessionString);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_session);
        setupToolbar();
        findViews();
        // Views must be found first because loadSessions uses errorView and the loading wheel.
        loadSessions();
        registerSessionReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerSessionReceiver in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(sessionReceiver);
    }

    private void findViews() {
        sessionLayout = (LinearLayout) findViewById(R.id.allSessionLayout);
        loadingWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        errorView = (ErrorView) findViewById(R.id.error_view);
    }

    /**
     * Parses the broadcast JSON into a record and appends it only if no listed session shares its
     * timestamp; the record joins sessionsById during the rebuild that refreshList triggers, and
     * parse failures are swallowed.
     */
    private void addSession(String sessionString) {
        try {
            JSONObject jsonSession = new JSONObject(sessionString);
            MessageRecord messageRecord = parseSession(jsonSession);
            if (messageRecord != null && !sessionsById.containsKey(messageRecord.getTimestamp())) {
                sessions.add(messageRecord);
                refreshList();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void registerSessionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.ADD_SESSION");
        filter.addAction("${applicationId}.TERMINATE_SESSION");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionReceiver, filter);
        }
    }

    /**
     * Inflates one session row from the repurposed MessageRecord fields that parseSession fills;
     * when the record's device ID matches this device, the row shows the online label in the
     * primary colour at full opacity and hides the terminate action.
     */
    private View createSessionView(MessageRecord record, boolean isCurrentSession) {
        final View row = getLayoutInflater().inflate(R.layout.active_session_item, sessionLayout, false);

        final TextView tvUsername = (TextView) row.findViewById(R.id.tvUsername);
        final TextView tvDeviceName = (TextView) row.findViewById(R.id.tvDeviceName);
        final TextView tvIp = (TextView) row.findViewById(R.id.tvIp);
        final TextView tvTimestamp = (TextView) row.findViewById(R.id.tvTimestamp);
        final TextView tvTerminateSession = (TextView) row.findViewById(R.id.tvTerminateSession);


        tvUsername.setTypeface(FontUtils.getBoldTypeface(getApplicationContext()));
        tvDeviceName.setTypeface(FontUtils.getRegularTypeface(getApplicationContext()));
        tvIp.setTypeface(FontUtils.getRegularTypeface(getApplicationContext()));
        tvTimestamp.setTypeface(FontUtils.getRegularTypeface(getApplicationContext()));
        tvTerminateSession.setTypeface(FontUtils.getRegularTypeface(getApplicationContext()));

        // An empty timestamp falls back to 0 before relative-date formatting; a non-numeric one
        // throws NumberFormatException.
        long timestamp = !TextUtils.isEmpty(record.getTimestamp()) ? Long.parseLong(record.getTimestamp()) : 0;
        String deviceType = record.getAttachmentUrl();
        String deviceName = record.getBody();
        String ip = record.getThumbnailUrl();
        String deviceId = record.getMediaType();
        String country = record.getCountry();

        boolean isCurrentDevice = deviceId.equals(AppUtils.getDeviceId(getApplicationContext()));

        tvUsername.setText(describePlatform(deviceType));
        // Slashes in the device name become comma separators, so "a/b" displays as "a, b".
        tvDeviceName.setText(deviceName.replace("/", ", "));
        // A null country keeps the separator, giving the IP followed by " - " and nothing after
        // it.
        tvIp.setText(String.format("%s - %s", ip, country == null ? "" : country));

        tvTimestamp.setText(isCurrentDevice ? getResources().getString(R.string.online) : String.valueOf(ChatUtils.formatRelativeDate(timestamp)));
        tvTimestamp.setTextColor(isCurrentDevice ? getResources().getColor(R.color.color_primary) : Color.BLACK);
        tvTerminateSession.setVisibility(isCurrentDevice ? View.GONE : View.VISIBLE);
        tvTimestamp.setAlpha(isCurrentDevice ? 1f : 0.54f);

        // The row carries its record so the dialog callback terminates exactly the record this row
        // was built for.
        row.setTag(record);
        row.setClickable(false);
        row.setLongClickable(false);
        tvTerminateSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.debug("ActiveSessionActivity, onClick(), " + tvTerminateSession.getText().toString());
                AppUtils.showConfirmDialog(ActiveSessionsActivity.this,
                        R.string.app_name,
                        R.string.alert_msg_confirmation_this_session_terminate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
				                LogUtils.debug("ActiveSessionActivity, terminate session dialog onclick(), OK");
                                terminateSession((MessageRecord) row.getTag());
                            }
                        });
            }
        });

        return row;
    }

    /**
     * Builds header and action rows for rebuildList: type 3 is a coloured section header with no
     * bottom padding, type 1 a grey 14sp note, and type 2 a red clickable row that asks for
     * confirmation before ending all other sessions. Any other type gets only its text and bold
     * typeface.
     */
    private TextView createTextView(String text, int type) {
        TextView headerView = new TextView(this, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setText(text);
        headerView.setTypeface(FontUtils.getBoldTypeface(getApplicationContext()));
        int dimen = (int) getResources().getDimension(R.dimen.activity_horizontal_margin_16);
        int marginTop = (int) getResources().getDimension(R.dimen.margin_top);
        Resources res = getResources();
        switch (type) {
            case 1:
                headerView.setTextSize(14);
                headerView.setTextColor(Color.parseColor("#8C000000"));
                headerView.setBackgroundResource(R.drawable.list_pressed_holo_light);
                headerView.setPadding(dimen, dimen, dimen, dimen);
                break;
            case 3:
                headerView.setTextColor(res.getColor(R.color.color_primary));

                headerView.setPadding(dimen, dimen, dimen, 0);
                break;
            case 2:
                headerView.setTextColor(Color.RED);
                TypedValue mTypedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);
                headerView.setBackgroundResource(mTypedValue.resourceId);
                headerView.setPadding(dimen, dimen, dimen, dimen);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.debug("ActiveSessionActivity, onClick(), terminate all other session");
                        AppUtils.showConfirmDialog(ActiveSessionsActivity.this,
                                R.string.app_name,
                                R.string.alert_msg_confirmation_all_session_terminate,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtils.debug("ActiveSessionActivity, terminate all other session dialog onclick(), OK");
                                        terminateOtherSessions();
                                    }
                                });
                    }
                });
                break;
        }
        return headerView;
    }

    /**
     * Uses this activity as listener; onResponse shows the error view for an error from this
     * request, and its redraw branch runs only for ActiveSessionsRequest events.
     */
    private void terminateOtherSessions() {
        try {
            TerminateAllSessionsRequest request = new TerminateAllSessionsRequest(this);
            request.setListener(this);
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void terminateSession(MessageRecord record) {
        try {
            TerminateSessionRequest request = new TerminateSessionRequest(this, record);
            // Only a non-null result removes the record, from both the map and the list, so errors
            // leave the row in place; refreshList posts the redraw to the UI thread.
            request.setListener(new ResponseListener() {

                @Override
                public void onResponse(ApiError error, Object result, ClientEvent event) {
                    if (result != null) {
                        sessionsById.remove(record.getTimestamp());
                        sessions.remove(record);
                        refreshList();
                    }
                }
            });
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the whole list and must run on the UI thread. Child order is the current-session
     * header and current row, then, when other sessions exist, the terminate-all row, logout note,
     * active header and one row per session, which gives the five-view offset that removeSession
     * relies on.
     */
    private void rebuildList() {
        sessionLayout.removeAllViews();
        Resources res = getResources();
        // Sorting by MessageRecord's natural order before adding rows and filling sessionsById
        // keeps list indexes aligned with row positions.
        Collections.sort(sessions);
        sessionsById.clear();
        // Without a session matching this device the screen shows a generic error with retry
        // instead of any list.
        if (currentSession == null) {
            showError("", res.getString(R.string.err_occurred_msg), true, R.drawable.ic_action_alerts_and_states_warning, false);
            return;
        }
        sessionLayout.addView(createTextView(res.getString(R.string.label_current_session), 3));
        sessionLayout.addView(createSessionView(currentSession, false));

        if (sessions != null && sessions.size() > 0) {
            errorView.setVisibility(View.GONE);
            sessionLayout.addView(createTextView(res.getString(R.string.label_terminate_all_sessions), 2));
            sessionLayout.addView(createTextView(res.getString(R.string.label_logout_from_all_devices), 1));
            sessionLayout.addView(createTextView(res.getString(R.string.label_active_session), 3));
            for (MessageRecord record : sessions) {
                sessionLayout.addView(createSessionView(record, true));
                sessionsById.put(record.getTimestamp(), record);
            }
        } else {
            showError(getResources().getString(R.string.label_no_other_active_session),
                    getResources().getString(R.string.msg_log_in_from_other_devices),
                    false,
                    R.drawable.ic_devices_black_48dp,
                    true);
        }
    }

    /**
     * Walks the "data" array: a record whose deviceID equals this device's ID becomes
     * currentSession, with the last such match winning, and every other parsed record is returned.
     * A JSONException stops the walk and returns what was collected so far, and a missing array
     * yields an empty list.
     */
    private ArrayList<MessageRecord> parseSessions(JSONObject jsonSessions) {
        ArrayList<MessageRecord> sessionRecords = new ArrayList<>();
        try {
            JSONArray data = (JSONArray) AppUtils.getJsonValue(jsonSessions, "data");
            if (data != null) {
                for(int i = 0; i < data.length(); i++) {
                    JSONObject sessionObject = data.getJSONObject(i);
                    if (sessionObject != null) {
                        MessageRecord record = parseSession(sessionObject);
                        if (record != null) {
                            if (AppUtils.getDeviceId(this).equals(record.getMediaType()))
                                currentSession = record;
                            else
                                sessionRecords.add(record);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionRecords;
    }

    /**
     * Maps session JSON onto MessageRecord fields reused as storage: body holds the device name,
     * attachment URL the device type, thumbnail URL the IP and media type the device ID. Any
     * exception, such as a non-string field failing its cast, returns null, and callers skip null
     * records.
     */
    private MessageRecord parseSession(JSONObject sessionObject) {
        try {
            String timestamp = (String) AppUtils.getJsonValue(sessionObject, "timestamp");
            String username = (String) AppUtils.getJsonValue(sessionObject, "userID");
            String organizationId = (String) AppUtils.getJsonValue(sessionObject, "organizationID");
            String deviceName = (String) AppUtils.getJsonValue(sessionObject, "deviceName");
            String deviceType = (String) AppUtils.getJsonValue(sessionObject, "deviceType");
            String ipAddress = (String) AppUtils.getJsonValue(sessionObject, "IP");
            String deviceId = (String) AppUtils.getJsonValue(sessionObject, "deviceID");
            String country = null;
            // Country is kept only when present as a string other than the text "null"; a JSON
            // null is not a String, so it also leaves country null.
            if (sessionObject.has("country")) {
                Object check = sessionObject.get("country");
                if(check != null && check instanceof String && !"null".equals(check))
                country = (String) AppUtils.getJsonValue(sessionObject, "country");
            }

            MessageRecord messageRecord = new MessageRecord();
            messageRecord.setTimestamp(timestamp);
            messageRecord.setSenderName(username);
            messageRecord.setSenderId(organizationId);
            messageRecord.setBody(deviceName);
            messageRecord.setAttachmentUrl(deviceType);
            messageRecord.setThumbnailUrl(ipAddress);
            messageRecord.setMediaType(deviceId);
            messageRecord.setCountry(country);
            return messageRecord;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called at start-up and from the error view's retry. Without a network the offline error
     * shows and no request is sent; otherwise the response is delivered on the main looper and the
     * loading wheel shows until it arrives. Any exception is logged and its message is toasted.
     */
    private void loadSessions() {
        try {
	        errorView.setVisibility(View.GONE);
            if (!AppUtils.isNetworkAvailable(this)) {
                showError("", getResources().getString(R.string.network_connection_unavailable), true, R.drawable.error_view_cloud, false);
                return;
            }
            ActiveSessionsRequest request = new ActiveSessionsRequest(this);
            request.setListener(this);
            request.setLooper(Looper.getMainLooper());
            request.fire();
	        setLoading(true);
        } catch (Exception e) {
            LogUtils.logThrowable(SettingCompatActivity.class.getSimpleName(), e);
            AppUtils.showToast(this, e.getMessage());
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.label_active_session));
        applyToolbarColor(toolbar);
    }

    /**
     * Entry point for redraws from request callbacks and broadcasts, posting rebuildList to the UI
     * thread.
     */
    public void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rebuildList();
            }
        });
    }

    /**
     * Finds the record by timestamp and drops its row in place instead of redrawing; for example,
     * position 0 in sessions removes child 5 of the layout. When the last other session goes, a
     * full rebuild shows the no-other-sessions state.
     */
    private void removeSession(String sessionString) {
        try {
            MessageRecord session = sessionsById.remove(sessionString);
            if (session != null) {
                int position = sessions.indexOf(session);
                if(position != -1) {
                    sessions.remove(session);
                    // Session rows follow the five header and current-session views
                    sessionLayout.removeViewAt(position + 5);
                    if (sessions.size() == 0) {
                        refreshList();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the loading wheel and configures the error view; retry reruns loadSessions.
     */
    private void showError(final String errorHeader, final String errorMessage, boolean showRetry, final int drawableError, boolean isSingleLine) {
        errorView.setVisibility(View.VISIBLE);
	    setLoading(false);
        errorView.setSingleLineMode(isSingleLine);
        errorView.setConfig(ErrorView
                .ErrorViewConfig
                .builder()
                .image(drawableError)
                .title(errorHeader)
                .subtitle(errorMessage)
                .retryVisible(showRetry)
                .build());
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                loadSessions();
            }
        });

    }

    private void setLoading(boolean isLoading) {
        if (loadingWheel != null) loadingWheel.setVisibility(isLoading ? View.VISIBLE : View.GONE);

    }

    /**
     * Callback for the load and terminate-all requests, which does nothing once the activity is
     * gone and turns errors into an error view with retry. For a load result it replaces the map
     * and list, parsing on the calling thread, then rebuilds and hides the wheel on the UI thread.
     */
    @Override
    public void onResponse(ApiError error, Object result, ClientEvent event) {
        if(!AppUtils.isActivityAlive((Activity) ActiveSessionsActivity.this)){
            return;
        }
        if (error != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError("", error.getErrorMessage(), true, R.drawable.error_view_cloud, false);
                }
            });
            return;
        }
        if (result != null && event instanceof ActiveSessionsRequest) {
            sessionsById = new HashMap<String, MessageRecord>();
            sessions = parseSessions((JSONObject) result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildList();
		            setLoading(false);
                }
            });
        }

    }

    /**
     * Maps device type codes "1" to "5" to the app name plus a platform word, so "2" gives the app
     * name followed by "Android"; any other code yields an empty label.
     */
    public String describePlatform(String deviceType) {
        Resources res = getResources();
        String label = "";
        if (deviceType.equals("1")) {
            label = String.format("%s %s", res.getString(R.string.app_name), "Web");
        } else if (deviceType.equals("2")) {
            label = String.format("%s %s", res.getString(R.string.app_name), "Android");
        } else if (deviceType.equals("3")) {
            label = String.format("%s %s", res.getString(R.string.app_name), "IOS");
        } else if (deviceType.equals("4")) {
            label = String.format("%s %s", res.getString(R.string.app_name), "Windows");
        } else if (deviceType.equals("5")) {
            label = String.format("%s %s", res.getString(R.string.app_name), "Mac");
        }
        return label;
    }
}
