/*
 * Runs the "gcmV2" chat sync and applies its reply to local storage. fire sends buildParams (user,
 * organization, since date, upgrade flag, app version and the stored "sst"). parseResponse passes
 * the raw reply to the listener. prepareSync, when called with a reply, runs these steps in turn:
 * config reload, content types, then either processPeopleAndGroups or a background processSyncData
 * pass, then integration app version, log flags and the terms flag. processSyncData stores
 * messages, groups, unread counts and sync dates. It saves the "sst" that the next buildParams
 * sends back, and collects message ids into messageIds for the sync log.
 */
package com.synomex.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.integration.IntegrationDao;
import com.synomex.integration.OrgSettingsDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.RecentChat;
import com.synomex.model.integration.UserProfile;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.GetFileMobileDetailsEvent;
import com.synomex.service.GroupService;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ChatSyncRequest extends SyncMobileV8Request {

  /**
   * Runs processSyncData on its first argument off the calling thread; any exception is caught and
   * only logged, so a failed pass keeps whatever it already wrote and reports nothing to the
   * listener.
   */
  private class SyncTask extends AsyncTask<JSONObject, Void, Void> {
    @Override
    protected Void doInBackground(JSONObject... responses) {
      try {

        ChatSyncRequest.this.processSyncData(responses[0]);

      } catch (Exception e) {
        e.printStackTrace();
        KinsisLogger.logDebug("GetChatMessagesV5 :: doInBackground : Exception = " + e.getMessage());
      }

      return null;
    }
  }

  /**
   * Gathers the "a" value of every message processMessages sees over this object's life; it is
   * never cleared and is written into the sync log as the response part.
   */
  private JSONArray           messageIds  = new JSONArray();
  private String              sinceDate;
  /**
   * Sent as isBuildUpgrade and also chooses, in prepareSync, between processPeopleAndGroups and
   * the background processSyncData pass.
   */
  private boolean             buildUpgrade;

  public ChatSyncRequest(Context context, String sinceDate, boolean buildUpgrade) {
    super(context);
    this.sinceDate = sinceDate;
    this.buildUpgrade = buildUpgrade;
  }

  /**
   * Compares the server's version with the int stored under "appVersion" and requests file details
   * for the logo URL only when settings are configured and the server's is higher. Example: stored
   * 3 and server 4 fires the request; server 3 does nothing. The listener is empty, and this
   * method never updates the stored value.
   */
  private static void checkAppVersion(int appVersion) {
    PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
    int storedVersion = prefs.getInt("appVersion");
    if (SettingsManager.isConfigured() && appVersion > storedVersion) {
      JSONArray appNames = new JSONArray();
      appNames.put(SettingsManager.getSettings().getLogoUrl());
      GetFileMobileDetailsEvent req = new GetFileMobileDetailsEvent(App.getInstance().getApplicationContext(), appNames);
      req.setListener(new ResponseListener() {
        @Override
        public void onResponse(ApiError apiError, Object results, ClientEvent clientEvent) {}
      });
      req.fire();
    }
  }

  /**
   * Skips null slots in "m". Each message's "a" goes into messageIds, and the object goes to
   * processChatMessagesV2, which may add to the local list. Only the first collected message is
   * passed to processNewMessage. The broadcast and syncAllReadStatus run whenever "m" is present,
   * even if it is empty, but not when it is absent.
   */
  private void processMessages(JSONObject data, Group group) throws JSONException {
    JSONArray messagesArr = (JSONArray) AppUtils.getJsonValue(data, "m");
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    ChatManager mgr = ChatManager.getInstance(getContext());
    if (messagesArr != null) {
      int len = messagesArr.length();
      for (int m = 0; m < len; m++) {
        if (!messagesArr.isNull(m)) {
          messageIds.put(AppUtils.getJsonValue(messagesArr.getJSONObject(m), "a"));
          mgr.processChatMessagesV2(messagesArr.getJSONObject(m), messages, group);
        }
      }

      if (messages.size() > 0) {
        mgr.processNewMessage(messages.get(0), false);
      }

      Context ctx = App.getInstance().getApplicationContext();
      ctx.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));

      mgr.syncAllReadStatus();
    }

  }

  /**
   * Acts only when "E" is true: fires SyncOsRequest with the user's email and profile locale,
   * imports its reply into OrgSettingsDao and broadcasts a reload. setLooper puts that listener on
   * the main looper. Failures are logged, not thrown, so prepareSync goes on.
   */
  public static void reloadAppConfig(JSONObject response) {
    try {
      boolean needReloadAppConfig = AppUtils.getJsonBoolean(response, "E");
      if (needReloadAppConfig) {
        Context ctx = App.getInstance().getApplicationContext();
        UserProfile profile = UserProfile.loadCurrent(ctx);
        SyncOsRequest req = new SyncOsRequest(ctx, AuthenticatedUser.getInstance().getEmail(), profile.getLocale());
        req.setListener(new ResponseListener() {
          @Override
          public void onResponse(ApiError apiError, Object results, ClientEvent clientEvent) {
            JSONObject response = (JSONObject) results;
            OrgSettingsDao.importSettings(response);

            Context context = App.getInstance().getApplicationContext();
            context.sendBroadcast(new Intent("${applicationId}.RELOAD_APP_CONFIG_RECEIVER"));

          }
        });
        req.setLooper(Looper.getMainLooper());
        req.fire();
      }
    } catch (Exception ex) {
      KinsisLogger.logDebug("GetChatMessagesV5 :: processReloadAppConfigData : Exception = " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Reads "C" as the enable flag and "D" as the send flag. When "D" is true an empty log is sent
   * first, then both flags are stored on the user and saved to the database. With no user, nothing
   * changes.
   */
  public static void enableOrSendLog(JSONObject data) {
    try {
      boolean enabledLogs = AppUtils.getJsonBoolean(data, "C");
      boolean canSendLogs = AppUtils.getJsonBoolean(data, "D");

      AuthenticatedUser user = AuthenticatedUser.getInstance();
      if (user != null) {
        if (canSendLogs) {
          KinsisLogger.sendEmptyLog();
        }

        user.setEnabledLogs(enabledLogs);
        user.setCanSendLog(canSendLogs);

        Context ctx = App.getInstance().getApplicationContext();
        user.saveToDatabase(ctx);
      }

    } catch (Exception ex) {
      KinsisLogger.logDebug("GetChatMessagesV5 :: processToEnableOrSendLog : Exception = " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Acts only when "Z" is true: stores the flag and starts the mode unless it is already active. A
   * false or missing "Z" never clears a stored flag here.
   */
  public static void processAtacFlag(JSONObject data) {
    try {
      boolean isAtacActive = AppUtils.getJsonBoolean(data, "Z");

      AuthenticatedUser user = AuthenticatedUser.getInstance();
      if (user != null && isAtacActive) {
        PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
        prefs.setAtac(isAtacActive);
        if (!AppUtils.isAtacActive()) {
          AppUtils.startAtacMode(App.getInstance().getApplicationContext());
        }
      }

    } catch (Exception ex) {
      KinsisLogger.logDebug("GetChatMessagesV5 :: parseATACFlag : Exception = " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * "J" holds objects with an app name under "1" and a version under "2". Entries whose name
   * equals the logo URL, ignoring case, go to checkAppVersion. Because the try wraps the whole
   * loop, an exception on one entry skips the rest.
   */
  public static void processIntegrationAppVersion(JSONObject data) {
    try {
      JSONArray appVersions = (JSONArray) AppUtils.getJsonValue(data, "J");
      if (appVersions != null && appVersions.length() > 0) {
        int len = appVersions.length();
        for (int i = 0; i < len; i++) {
          JSONObject appVersionObj = appVersions.getJSONObject(i);
          String appName = (String) AppUtils.getJsonValue(appVersionObj, "1");
          int appVersion = AppUtils.getJsonInt(appVersionObj, "2");

          if (appName != null && appName.equalsIgnoreCase(SettingsManager.getSettings().getLogoUrl())) {
            checkAppVersion(appVersion);
          }
        }
      }

    } catch (Exception e) {
      KinsisLogger.logDebug("GetChatMessagesV5 :: parseIntegrationAppVersion : Exception = " + e.getMessage());
      e.printStackTrace();
    }

  }

  /**
   * "H" may be an array of content types or a single one, and each is stored under "contentType_"
   * plus its id. Example: {"0":3,"1":"Invoice"} stores contentType_3 = Invoice. Other value types
   * are ignored, and a JSONException propagates to prepareSync.
   */
  public static void processContentTypes(JSONObject data) throws JSONException {
    Object cts = AppUtils.getJsonValue(data, "H");
    if (cts == null) {
      return;
    }

    PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
    if (cts instanceof JSONArray) {
      JSONArray ctsArr = (JSONArray) cts;
      for (int i = 0; i < ctsArr.length(); i++) {
        JSONObject contentType = ctsArr.getJSONObject(i);
        int id = AppUtils.getJsonInt(contentType, "0");
        String name = (String) AppUtils.getJsonValue(contentType, "1");
        prefs.putString("contentType_" + id, name);
      }
    }
    else if (cts instanceof JSONObject) {
      JSONObject contentType = (JSONObject) cts;
      int id = AppUtils.getJsonInt(contentType, "0");
      String name = (String) AppUtils.getJsonValue(contentType, "1");
      prefs.putString("contentType_" + id, name);
    }
  }

  private void processAllJsonData(JSONObject response) {
    try {

      SyncTask task = new SyncTask();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // The thread pool executor keeps this pass from queuing behind other AsyncTasks on the
        // serial executor; either way prepareSync returns before processSyncData finishes.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
      }
      else {
        task.execute(response);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      KinsisLogger.logDebug("GetChatMessagesV5 :: parseAllJSONDataV2 : Exception = " + ex.getMessage());
    }
  }

  /**
   * "N" lists ids of groups to drop. For each non-empty id it removes the group, broadcasts the id
   * under extra_group_unikey and notifies group and people listeners. An element that is not a
   * String throws, and the catch logs it and stops the remaining ids.
   */
  private void leaveAuthUserGroups(JSONObject response) {
    try {
      JSONArray groups = (JSONArray) AppUtils.getJsonValue(response, "N");
      if (groups != null && groups.length() > 0) {
        for (int i = 0; i < groups.length(); i++) {
          String groupId = (String) groups.get(i);
          if (!TextUtils.isEmpty(groupId)) {
            Context ctx = App.getInstance().getApplicationContext();
            Group.removeGroup(ctx, groupId);

            Intent intent = new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
            intent.putExtra("extra_group_unikey", groupId);
            ctx.sendBroadcast(intent);

            ChatManager.notifyGroupPeopleUpdate(context);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      KinsisLogger.logDebug("GetChatMessageV5 :: parseLeaveForAuthUserGroupArr : Exception = " + e.getMessage());
    }
  }

  /**
   * Records the upgrade time first, then hands each "people" and each "groups" entry to
   * processChatMessages, then cleans up recent chats. Unlike processSyncData, this runs on the
   * calling thread.
   */
  private void processPeopleAndGroups(JSONObject response) throws JSONException {
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    PreferenceStore prefs = new PreferenceStore(getContext());
    prefs.setUpgradeAppTime(ChatUtils.now());

    JSONArray peopleArr = (JSONArray) AppUtils.getJsonValue(response, "people");
    if (peopleArr != null) {
      for (int i = 0; i < peopleArr.length(); i++) {
        JSONObject person = peopleArr.getJSONObject(i);
        processChatMessages(person);
      }
    }

    JSONArray groupArr = (JSONArray) AppUtils.getJsonValue(response, "groups");
    if (groupArr != null) {
      for (int i = 0; i < groupArr.length(); i++) {
        JSONObject group = groupArr.getJSONObject(i);
        processChatMessages(group);
      }
    }
    
    RecentChat.cleanUpRecentChats();
  }

  @Override
  protected JSONObject buildParams() {
    try {
      PreferenceStore prefs = new PreferenceStore(context);
      String sst = prefs.getString("sst");
      
      JSONObject periodObj = new JSONObject();
      periodObj.put("userID", AuthenticatedUser.getInstance().getUserId());
      periodObj.put("organizationID", AuthenticatedUser.getInstance().getOrgId());
      periodObj.put("sinceDate", sinceDate);
      periodObj.put("isBuildUpgrade", buildUpgrade);
      periodObj.put("appVer", IntegrationDao.buildVersionJson(false));
      periodObj.put("sst", TextUtils.isEmpty(sst) ? AppUtils.formatDate(ChatUtils.now(), AppUtils.SERVER_DATE_FORMAT) : sst);
      return periodObj;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new JSONObject();
  }

  @Override
  public void onResult(Object results) {
    onError((JSONObject)results);
  }

  @Override
  protected void parseResponse(final JSONObject response) {
    try {

      if (looper != null) {
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
          @Override
          public void run() {
            ChatSyncRequest.this.getListener().onResponse(null, response, ChatSyncRequest.this);
          }
        });
      }
      else {
        getListener().onResponse(null, response, this);
      }
      LogUtils.debug("GetChatMessagesV5 :: parseResponse : DATA :-" + response.toString());
    } catch (final Exception e) {
      onError(new ApiError(-1, e.getMessage()).toJson());
      KinsisLogger.logDebug("GetChatMessagesV5 :: parseResponse : Exception = " + e.getMessage());
    }
  }

  @Override
  protected String getRequestName() {
    return "gcmV2";
  }

  @Override
  public void onSuccess(JSONObject jsonResponse) {
    this.parseResponse(jsonResponse);
  }

  @Override
  public void fire() {
    try {
      JSONObject data = buildParams();
      sendEvent(getRequestName(), data, this);
    } catch (Exception ex) {
      LogUtils.logThrowable(ChatSyncRequest.class.getSimpleName(), ex);
      onError(new ApiError(-1, ex.getMessage()).toJson());
      KinsisLogger.logDebug("GetChatMessagesV5 :: fire : Exception = " + ex.getMessage());
    }
  }

  @Override
  public void onError(JSONObject error) {
    super.onError(error);
  }

  @Override
  public void prepareSync(JSONObject response) throws JSONException {
    // Re load app config
    reloadAppConfig(response);

    // Process content types
    processContentTypes(response);

    if (buildUpgrade) {
      // Process people and groups
      processPeopleAndGroups(response);
    }
    else {
      processAllJsonData(response);
    }

    // Integration app version
    processIntegrationAppVersion(response);

    // Enable or send logs
    enableOrSendLog(response);

    // Terms the user has to accept
    processAtacFlag(response);
  }
  
  public void processSyncData(JSONObject data) throws JSONException {
    System.currentTimeMillis();
    
    // Sync date
    String synDate = (String) AppUtils.getJsonValue(data, "A");
    // The millis from "A" feed both the contacts and the message sync dates below.
    long lastSyncDateLong = AppUtils.parseDateToMillis(synDate);

    // SST
    String sst = (String) AppUtils.getJsonValue(data, "B");
    
    // People
    JSONArray people = (JSONArray) AppUtils.getJsonValue(data, "G");
    if (people != null) {
      int len = people.length();
      for (int i = 0; i < len; i++) {
        JSONObject person = people.getJSONObject(i);
        // Messages are processed for every person, but the unread count and applyMembers run only
        // when "c" holds a non-empty id.
        String userId = (String) AppUtils.getJsonValue(person, "c");
        // Get unread value
        int unread = AppUtils.getJsonInt(person, "g");
        // Process each type of messages
        processMessages(person, null);

        if (!TextUtils.isEmpty(userId)) {
          // Update unread messages
          RecentChat.setUnreadCountForUser(context, unread, userId);

          AppUtils.applyMembers(person, (ArrayList) null);
        }
      }

      Context context = App.getInstance().getApplicationContext();
      context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
      
      // A sync date that parses to 0 falls back to the current time.
      long lastSyncMessageLong = (lastSyncDateLong == 0) ? ChatUtils.now() : lastSyncDateLong;
      AuthenticatedUser.getInstance().setSyncContactsDate(lastSyncMessageLong);

    }

    // Groups
    JSONArray groups = (JSONArray) AppUtils.getJsonValue(data, "F");
    if (groups != null) {
      int len = groups.length();
      for (int i = 0; i < len; i++) {
        JSONObject groupObj = groups.getJSONObject(i);
        String groupId = (String) AppUtils.getJsonValue(groupObj, "b");
        // Get unread value
        int unread = AppUtils.getJsonInt(groupObj, "g");
        // Stays null when "b" is empty, and processMessages then still runs with no group.
        Group group = null;

        if (!TextUtils.isEmpty(groupId)) {

          // Process group
          group = GroupService.parseCompactGroup(groupObj);

          boolean groupMemberHasId = GroupMember.hasOnlyOtherMembers(group.members);
          // rowId -1 marks a group not yet stored. Example: stored, members all with ids and not
          // public leads to removal; the same group unstored is skipped below; isLocal leads to
          // removal in either case.
          boolean groupExistsLocally = group.rowId != -1;

          // Local groups and stored groups whose members all have ids are removed
          if ((groupExistsLocally && groupMemberHasId && !group.isPublic) || group.isLocal) {

            // Remove group from db
            Group.removeGroup(App.getInstance().getApplicationContext(), group.groupId);
            // continue also skips processMessages and the unread update for this group.
            continue;
          }

          // A new non-public group whose members all have ids is neither stored nor are its
          // messages or unread count processed.
          if (groupMemberHasId && !group.isPublic) {

            // Don't Save skip
            continue;

          }

          // Groups that reach here are public or have a member without an id.
          if (groupExistsLocally) {
            group.updateInDb(getContext());
          }
          else {
            group.insertGroup(getContext());
          }
        }

        // Process each type of messages
        processMessages(groupObj, group);

        if (!TextUtils.isEmpty(groupId)) {
          // Update unread messages
          RecentChat.setUnreadCountForUser(context, unread, groupId);
        }

      }
      
      PreferenceStore prefs = new PreferenceStore(context);
      // Without "A", the group since-date becomes the current time in this pattern.
      String lastSyncGroupMessage = synDate == null ? AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : synDate;
      prefs.setGroupUpdateSinceDate(lastSyncGroupMessage);
    }

    leaveAuthUserGroups(data);

    // Same fallback as for contacts: a 0 from parsing becomes the current time.
    long lastSyncMessageLong = (lastSyncDateLong == 0) ? ChatUtils.now() : lastSyncDateLong;
    AuthenticatedUser.getInstance().setLastSyncMessageDate(lastSyncMessageLong);

    PreferenceStore prefs = new PreferenceStore(context);
    // buildParams sends this back on the next sync; if what is stored is empty, it sends the
    // current time instead.
    prefs.putString("sst", sst);
    
    // buildParams is rebuilt after "sst" is stored, so the log shows the parameters of the next
    // request.
    String request = buildParams().toString();
    String response = messageIds.toString();
    String log = KinsisLogger.formatSyncLog(request, response, synDate);
    KinsisLogger.logCustom(log);
  }

}
