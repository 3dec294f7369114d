/*
 * Builds the list of integration groups, each a TemplateGroup holding its command templates and
 * their fields, and hands results back through a LoadCallback. reload decides the path from the
 * stored command sync date: while it is -1, a LoadTask reads "commands.json" off the main thread,
 * empties the command and param tables, and parses the JSON with parseIntegrations, which stores
 * each record through sync. After a successful parse, or on any later reload, loadFromDatabase
 * rebuilds the shared integrations list from the stored records for the current user's contact
 * ids. getEnabledIntegrations builds a separate, fresh list from a settings-dependent query and
 * does not touch the shared list.
 */
package com.synomex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationCommandParamDAO;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.TemplateGroup;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding one mutable integrations list that reload, clearIntegrations and
 * loadFromDatabase all clear and refill in place, alongside process-wide static state.
 */
public class IntegrationLoader {
    public static String selectedId = "";
    public static String pendingKey = "";
    public static boolean initialized;
    public static boolean dirty = false;
    public static String currentKey = "";
    /**
     * The file host the current web app names for its uploads ("clientS3Url").
     */
    public static String clientS3Url = "";
    /**
     * LinkedHashSet keeps insertion order and drops duplicate strings; this set's single id is
     * also a key in getIntegrationIcons, so a group with it gets an icon from that table.
     */
    public static LinkedHashSet<String> geoIds =
            new LinkedHashSet<>(Arrays.asList("56b0e7e4e4b0102fef240a4a"));
    public static LinkedHashSet<String> importActions =
            new LinkedHashSet<>(Arrays.asList("Import files"));
    public static LinkedHashSet<String> viewActions =
            new LinkedHashSet<>(Arrays.asList("View leads"));
    /**
     * This id is also a key in getIntegrationIcons, where it maps to the same drawable as several
     * other ids.
     */
    public static LinkedHashSet<String> emptyIds =
            new LinkedHashSet<>(Arrays.asList("56d5af4acddd53239f69b45e"));
    public static LinkedHashSet<String> loginIds =
            new LinkedHashSet<>(Arrays.asList("login_584fd926baae774a63d7b106"));
    public static LinkedHashSet<String> woundIds =
            new LinkedHashSet<>(Arrays.asList("woundPredictionNew_58d2af8460b3a7cc4d45a2a9",
                    "woundPredictionExisting_58d2af8460b3a7cc4d45a2a9"));

    public static JSONObject commandsJson = new JSONObject();
    public static JSONObject paramsJson = new JSONObject();
    /**
     * Kept for the singleton's whole life; it is the context of the first getInstance call, and
     * LoadTask and getEnabledIntegrations both read it.
     */
    private Context context;
    /**
     * Filled by loadFromDatabase and returned as-is by getIntegrations, so callers holding it see
     * every later clear and refill.
     */
    private ArrayList<TemplateGroup> integrations = new ArrayList<>();
    /**
     * Non-null from startLoadTask until onPostExecute resets it; isLoadTaskRunning reads it.
     */
    private LoadTask loadTask;
    private LoadCallback listener;
    private boolean busy;
    /**
     * Holds the last command sync time; -1 there is what sends refreshIntegrations to the file
     * parse instead of the database.
     */
    private PreferenceStore syncStore;
    static IntegrationLoader instance;

    /**
     * Synchronized so two threads can't each build an instance; only the first caller's context is
     * stored, and contexts passed later are ignored.
     */
    public static synchronized IntegrationLoader getInstance(Context context) {
        if (instance == null) {
            instance = new IntegrationLoader(context);
        }
        return instance;
    }

    private IntegrationLoader(Context context) {
        this.context = context;
        this.syncStore = new PreferenceStore(this.context);
    }

    /**
     * text must be non-null, since contains is called on it; every occurrence of the literal is
     * swapped for the app_name string resource, e.g. "Zantrel bot" becomes the app's name followed
     * by " bot".
     */
    public static String replaceAppName(String text) {
        if(text.contains("Zantrel"))
            return text.replace("Zantrel", App.getInstance().getApplicationContext().getString(R.string.app_name));
        else
            return text;
    }
    /**
     * Each array element yields one group: its integrationID becomes the title, the "commands"
     * array (required, getJSONArray throws if absent) yields the templates, and each command's
     * optional "params" array yields its fields. Templates point back to the group and integration
     * id, and fields point back to their template, so callers can walk in either direction.
     */
    public static ArrayList<TemplateGroup> parseIntegrations(Context context, String strResponse)
            throws JSONException, Exception {
        JSONArray arrResIntegrations
                = new JSONArray(strResponse);
        ArrayList<TemplateGroup> arrItems = null;
        if (arrResIntegrations != null) {
            arrItems = new ArrayList<>();
            for (int i = 0; i < arrResIntegrations.length(); i++) {
                JSONObject jsonObject
                        = arrResIntegrations.getJSONObject(i);
                String strID = jsonObject.getString("integrationID");

                // IntegrationDao builds the record from the whole JSON object; its image URL then
                // gets the app-name substitution before the group is made from it.
                IntegrationDao dao = new IntegrationDao(context, jsonObject);
                NotificationRecord record = dao.getIntegration();
                record.setImageUrl(replaceAppName(record.getImageUrl()));
                if (record != null) {
                    TemplateGroup item = new TemplateGroup(record.getImageUrl());
                    item.setTitle(strID);
                    // A negative status means no stored position, so the group takes its index in
                    // parse order and the record is given that index too; e.g. the third element
                    // with status -1 gets sort order 2 and is stored with status 2 by sync.
                    if (record.getStatus() < 0) {
                        item.setSortOrder(arrItems.size());
                        record.setStatus(arrItems.size());
                    } else {
                        item.setSortOrder(record.getStatus());
                    }
                    List<MessageTemplate> commands = new ArrayList<MessageTemplate>();
                    JSONArray arr = jsonObject.getJSONArray("commands");
                    for (int inx = 0; inx < arr.length(); inx++) {
                        JSONObject objCommand = arr.getJSONObject(inx);
                        IntegrationCommandDAO cmdDao = new IntegrationCommandDAO(context);
                        // The command is tied to the record's subtitle, while the template's
                        // integration id set below is the JSON integrationID.
                        cmdDao.fromJson(objCommand, record.getSubtitle());
                        MessageTemplate msgTemplate = cmdDao.getCommand();
                        // Commands the DAO can't build come back null and are dropped, so a group
                        // can end up with fewer templates than its JSON array.
                        if (msgTemplate != null) {
                            msgTemplate.setIntegrationId(strID);
                            msgTemplate.setGroup(item);
                            List<MessageTemplate.TemplateField> params
                                    = new ArrayList<MessageTemplate.TemplateField>();
                            // getJsonValue is used instead of getJSONArray so a command with no
                            // "params" key just gets an empty field list.
                            JSONArray arrParams
                                    = (JSONArray) AppUtils.getJsonValue(objCommand, "params");
                            if (arrParams != null) {
                                for (int j = 0; j < arrParams.length(); j++) {
                                    JSONObject objParam = arrParams.getJSONObject(j);
                                    IntegrationCommandParamDAO paramDAO = new IntegrationCommandParamDAO(context);
                                    paramDAO.fromJson(objParam, msgTemplate.getId());
                                    MessageTemplate.TemplateField param = paramDAO.getParam();
                                    if (param != null) {
                                        param.setTemplate(msgTemplate);
                                        params.add(param);
                                    }
                                }
                            }
                            msgTemplate.setFields(params);
                            commands.add(msgTemplate);
                        }
                    }
                    item.setItems(commands);
                    arrItems.add(item);
                    // The record gets the finished template list before sync, so the stored record
                    // includes its commands.
                    record.setRecipients(commands);
                    record.sync(context);
                }
            }
            // Groups are ordered by TemplateGroup.SORT_ORDER, which uses the sort order set above
            // rather than array position.
            Collections.sort(arrItems, TemplateGroup.SORT_ORDER);
        }

        // If any element produced no record, fewer groups than array elements exist and the whole
        // parse fails with IndexOutOfBoundsException, so the caller gets no partial list.
        if (arrResIntegrations != null
                && arrItems.size() != arrResIntegrations.length()) {
            throw new IndexOutOfBoundsException(
                    "IntegrationItem index does not match");
        }
        return arrItems;
    }

    /**
     * Keys are integration ids and values are drawable resource ids; several ids share one
     * drawable. A new map is built on every call and wrapped read-only, so put on the result
     * throws UnsupportedOperationException, and get returns null for any id not listed, which
     * callers turn into -1.
     */
    public static Map<String, Integer> getIntegrationIcons() {
        return Collections.unmodifiableMap(new HashMap<String, Integer>() {
            {
                put("54e6dc6e9f70795169d11cd2", R.drawable.ic_gtm);
                put("55105ca25e4e7cc09126b449", R.drawable.ic_pivotaltracker);
                put("55105cb35e4e7cc09126b44b", R.drawable.in_jira);
                put("554dc58fb8e19da3ebcd9503", R.drawable.in_git_hub);
                put("55105bc05e4e7cc09126b430", R.drawable.in_beanstalk);
                put("55105c905e4e7cc09126b447", R.drawable.in_boundary);
                put("55105d075e4e7cc09126b455", R.drawable.in_build_kite);
                put("55105ba95e4e7cc09126b42d", R.drawable.in_bugsnag);
                put("55105c7e5e4e7cc09126b445", R.drawable.in_enchant);
                put("55105cf35e4e7cc09126b453", R.drawable.in_go_squared);
                put("55105b305e4e7cc09126b420", R.drawable.in_semaphore);
                put("5566c75bedcc1de73a34e6f2", R.drawable.in_dns_simpe);
                put("5566c1f9edcc1de73a34e6df", R.drawable.in_dploy);
                put("55954c96898f819efa493405", R.drawable.in_empty_img);
                put("55758297edcc1de73a34e764", R.drawable.in_insightly);
                put("556772bcce15596bed07ce6e", R.drawable.in_highrise);
                put("5566ca08edcc1de73a34e6f7", R.drawable.in_gemini);
                put("5565fb82edcc1de73a34e6d6", R.drawable.in_git_lab);
                put("559559e0898f819efa493428", R.drawable.in_teamwork);
                put("5566c65cedcc1de73a34e6ec", R.drawable.in_test_rail);
                put("5566d911edcc1de73a34e701", R.drawable.in_test_lodge);
                put("55105bfa5e4e7cc09126b437", R.drawable.in_support_bee);
                put("55105ccb5e4e7cc09126b44e", R.drawable.in_circle_ci);
                put("554f0de1b8e19da3ebcd9505", R.drawable.in_run_scope);
                put("55105ba25e4e7cc09126b42c", R.drawable.in_code_ship);
                put("55105c145e4e7cc09126b43a", R.drawable.in_copper_egg);
                put("55105c9c5e4e7cc09126b448", R.drawable.in_app_signal);
                put("55757f3aedcc1de73a34e763", R.drawable.in_recurly);
                put("5566c719edcc1de73a34e6f0", R.drawable.in_mandrill);
                put("5566c6aeedcc1de73a34e6ee", R.drawable.in_optimizely);
                put("55105ce25e4e7cc09126b451", R.drawable.in_pager_duty);
                put("555df432edcc1de73a34e6c1", R.drawable.in_airbrake);
                put("55105c2e5e4e7cc09126b43d", R.drawable.in_fresh_desk);
                put("55105b7e5e4e7cc09126b428", R.drawable.in_reamaze);
                put("555dd186edcc1de73a34e6c0", R.drawable.in_redmine);
                put("558ba14c2b5c3382f91d86ac", R.drawable.in_instagram);
                put("55758663edcc1de73a34e765", R.drawable.in_smartsheet);
                put("55ae54cf86b398aacc6b8646", R.drawable.in_trello);
                put("556f3402edcc1de73a34e716", R.drawable.in_visual_studio_online);
                put("55105cea5e4e7cc09126b452", R.drawable.in_snappy);
                put("55759c87edcc1de73a34e766", R.drawable.in_leankit);
                put("55105be85e4e7cc09126b435", R.drawable.in_spm_perfromance_monitoring);
                put("55a0ab5fa8a627e3dbffbd8a", R.drawable.in_bitbucket);
                put("5566da43edcc1de73a34e704", R.drawable.in_get_satisfaction);
                put("55105cfb5e4e7cc09126b454", R.drawable.in_librato);
                put("554b13aeb8e19da3ebcd9502", R.drawable.in_saleforce);
                put("55105c855e4e7cc09126b446", R.drawable.in_help_scout);
                put("55105b905e4e7cc09126b42a", R.drawable.in_data_dog);
                put("5566c12fedcc1de73a34e6dc", R.drawable.in_assembla);
                put("5566c3adedcc1de73a34e6e3", R.drawable.in_postmark);
                put("55243451844eaca418885ff0", R.drawable.in_status_page_dot_io);
                put("55105b175e4e7cc09126b41e", R.drawable.in_kiln);
                put("5582fd98ca4a5371f2201092", R.drawable.in_linkedin);
                put("55105b3b5e4e7cc09126b421", R.drawable.in_pingdom);
                put("55105b485e4e7cc09126b422", R.drawable.in_jenkins);
                put("55105b6d5e4e7cc09126b426", R.drawable.in_team_city);
                put("55105b765e4e7cc09126b427", R.drawable.in_bamboo);
                put("55105b875e4e7cc09126b429", R.drawable.in_honey_badger);
                put("55105b9a5e4e7cc09126b42b", R.drawable.in_groove);
                put("55105bb85e4e7cc09126b42f", R.drawable.in_paper_trail);
                put("55105bc95e4e7cc09126b431", R.drawable.in_server_density);
                put("55105bd85e4e7cc09126b433", R.drawable.in_panopta);
                put("55105bdf5e4e7cc09126b434", R.drawable.in_sirportly);
                put("55105bf35e4e7cc09126b436", R.drawable.in_quandora);
                put("55105c015e4e7cc09126b438", R.drawable.in_intervals);
                put("5566c239edcc1de73a34e6e1", R.drawable.in_firebase);
                put("5566caf0edcc1de73a34e6f9", R.drawable.in_jixee);
                put("5566d759edcc1de73a34e6fb", R.drawable.in_vimeo);
                put("5566d889edcc1de73a34e6ff", R.drawable.in_swiftype);
                put("5593e83cbf730202e5aaf4fb", R.drawable.ic_one_drive);
                put("55105b0d5e4e7cc09126b41d", R.drawable.in_quote_of_the_day);
                put("55105c0b5e4e7cc09126b439", R.drawable.in_agliezen);
                put("55105c1e5e4e7cc09126b43b", R.drawable.in_empty_img);
                put("55105c265e4e7cc09126b43c", R.drawable.in_jit_bit);
                put("55105c4a5e4e7cc09126b43f", R.drawable.in_wordpress);
                put("55105c5d5e4e7cc09126b441", R.drawable.in_logic_monitor);
                put("55105c375e4e7cc09126b43e", R.drawable.in_loader_dot_io);
                put("55105c535e4e7cc09126b440", R.drawable.in_done_done);
                put("55105c645e4e7cc09126b442", R.drawable.in_stash);
                put("55105c765e4e7cc09126b444", R.drawable.in_mango_db);
                put("55105caa5e4e7cc09126b44a", R.drawable.in_magnum_ci);
                put("55105cba5e4e7cc09126b44c", R.drawable.in_code_climate);
                put("55105cc25e4e7cc09126b44d", R.drawable.in_stripe);
                put("55105cd35e4e7cc09126b44f", R.drawable.in_userlike);
                put("55105cdb5e4e7cc09126b450", R.drawable.in_confluence);
                put("55106abb5e4e7cc09126b456", R.drawable.in_appear_dot_in);
                put("55119faac0ef174a4c12f83a", R.drawable.ic_asana);
                put("5523dfa4844eaca418885fec", R.drawable.in_snappy);
                put("55253437844eaca418885ff3", R.drawable.in_raygun);
                put("554074f9ce6cf75eef11eea9", R.drawable.in_feedbin);
                put("5553502aca61be651de1f4b0", R.drawable.in_scout);
                put("5553506eca61be651de1f4b1", R.drawable.in_woopra);
                put("555c7f57edcc1de73a34e6b6", R.drawable.in_victor_ops);
                put("555d98dcedcc1de73a34e6bc", R.drawable.in_code_base);
                put("555f5e3aedcc1de73a34e6c6", R.drawable.in_light_house);
                put("556081deedcc1de73a34e6c8", R.drawable.in_chargify);
                put("5563517aedcc1de73a34e6ca", R.drawable.in_clear_bit);
                put("5563529bedcc1de73a34e6cb", R.drawable.in_relatelq);
                put("5565fbfaedcc1de73a34e6d7", R.drawable.in_iron_dot_io);
                put("5565fc5fedcc1de73a34e6d8", R.drawable.in_keen_io);
                put("5566c183edcc1de73a34e6dd", R.drawable.in_customer_dot_io);
                put("5566c516edcc1de73a34e6e6", R.drawable.in_preact);
                put("5566c7caedcc1de73a34e6f4", R.drawable.in_one_login);
                put("55680addce15596bed07ce75", R.drawable.in_trello);
                put("55680af8ce15596bed07ce76", R.drawable.in_samanage);
                put("556976dbc6879667a415e950", R.drawable.in_uptime_robot);
                put("55697793c6879667a415e953", R.drawable.in_digital_ocean);
                put("556977adc6879667a415e954", R.drawable.in_site_24x7);
                put("55757a93edcc1de73a34e762", R.drawable.in_op_beat);
                put("55105b655e4e7cc09126b425", R.drawable.in_new_relic);
                put("5566d7f2edcc1de73a34e6fd", R.drawable.in_okta);
                put("55680ab5ce15596bed07ce74", R.drawable.in_mango);
                put("5565626cedcc1de73a34e6ce", R.drawable.in_basecamp);
                put("5565fb47edcc1de73a34e6d5", R.drawable.in_sprintly);
                put("5566d9afedcc1de73a34e703", R.drawable.in_timecamp);
                put("5593e50dbf730202e5aaf4eb", R.drawable.ic_google_drive);

                put("5569771cc6879667a415e952", R.drawable.in_charge_bee);
                put("550d18762da321fbae9df6bc", R.drawable.in_giphy);
                put("55891eabace876f9fd9ec061", R.drawable.in_twitter);
                put("556976fac6879667a415e951", R.drawable.in_jive);
                put("555c7f89edcc1de73a34e6b7", R.drawable.in_yo);
                put("555daf6aedcc1de73a34e6be", R.drawable.in_plivo);
                put("55105b515e4e7cc09126b423", R.drawable.in_ops_genie);
                put("55105bd15e4e7cc09126b432", R.drawable.in_desk_dot_com);
                put("55105c6d5e4e7cc09126b443", R.drawable.in_uservoice);
                put("554f07a1b8e19da3ebcd9504", R.drawable.in_sentry);
                put("5567730cce15596bed07ce70", R.drawable.in_fresh_service);
                put("55677355ce15596bed07ce72", R.drawable.in_team_support);
                put("55105bb05e4e7cc09126b42e", R.drawable.in_intercom);

                put("55940258bf730202e5aaf553", R.drawable.in_empty_img);

                put("5627543511aa9a9ac38edfa5", R.drawable.ic_yammer);
                put("55a68a08a83f80f6b6d5c925", R.drawable.ic_dropbox);
                put("565bf5cbba0e6a1ba3a03a42", R.drawable.in_synomex_translator);
                put("565985d52295d46dda8b07dc", R.drawable.in_synomex_mood);
                put("56b0e7e4e4b0102fef240a4a", R.drawable.in_geo_leads);
                put("56d5af4acddd53239f69b45e", R.drawable.in_empty_img);
                put("5715006b6f7bc018646e2d08", R.drawable.in_empty_img);
                put("5728a2ad5f862eadc0f9c923", R.drawable.in_empty_img);
            }
        });
    }

    /**
     * The list is emptied first whichever path runs. A sync date of -1 starts the asynchronous
     * file parse, and the result comes later through the listener; otherwise the list is rebuilt
     * synchronously from the database. Exceptions are only printed.
     */
    private void refreshIntegrations() {
        try {
            this.integrations.clear();
            if (this.syncStore.getLastIntegrationCommandSyncDate() == -1) {
                this.startLoadTask();
            } else {
                this.loadFromDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside
     * other AsyncTasks instead of queuing behind them on the default serial executor; the empty
     * string argument is not read by doInBackground.
     */
    private void startLoadTask() {
        loadTask = new LoadTask(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else loadTask.execute("");
    }

    /**
     * Rebuilds the shared list from stored records. A listener gets null on success, error 1001
     * when the user has no contact ids, or error 1002 when anything throws, including the cast of
     * getContactIds to ArrayList.
     */
    private void loadFromDatabase() {
        ApiError error = null;
        try {
            clearIntegrations();
            // With no signed-in user it returns before any listener call, leaving the list empty.
            if (AuthenticatedUser.getInstance() == null) return;
            AuthenticatedUser.getInstance().reloadContacts();
            ArrayList<String> ids = (ArrayList<String>)
                    AuthenticatedUser.getInstance().getContactIds();
            if (ids == null) {
                error = new ApiError(1001,
                        context.getResources().getString(R.string.empty_integration_msg));
                if (this.listener != null) this.listener.onLoadResult(error);
                return;
            }
            TemplateGroup item = null;
            IntegrationDao dao = new IntegrationDao(context);
            for (String id : ids) {
                NotificationRecord record = dao.getByIdForUser(id);
                // Null records and starred records are skipped before any group is built for them.
                if (record != null && !record.isStarred()) {
                    item = new TemplateGroup(record.getImageUrl());
                    item.setTitle(record.getSubtitle());
                    // The record's subtitle is the icon key; a missing key is stored as -1 through
                    // setUnreadCount, so that field holds a drawable id or -1.
                    Integer nImageId = getIntegrationIcons().get(record.getSubtitle());
                    item.setUnreadCount(nImageId == null ? -1 : nImageId.intValue());
                    // Positions come from the current list size, and a group without commands is
                    // never added, so the next group reuses that index; e.g. two status -1 records
                    // with commands get orders 0 and 1.
                    if (record.getStatus() < 0) {
                        item.setSortOrder(integrations.size());
                        record.setStatus(integrations.size());
                    } else {
                        item.setSortOrder(record.getStatus());
                    }
                    List<MessageTemplate> commands = IntegrationCommandDAO.getCommandsByIntegration(
                            context, id,  false);
                    // Only groups with at least one stored command enter the list; a template
                    // whose params query returns null keeps the fields it already had.
                    if (commands != null && !commands.isEmpty()) {
                        List<MessageTemplate.TemplateField> params = null;
                        for (MessageTemplate msgTemplate : commands) {
                            msgTemplate.setGroup(item);
                            params = IntegrationCommandParamDAO.getParams(
                                    context, msgTemplate.getId());
                            if (params != null) {
                                for (MessageTemplate.TemplateField param : params) {
                                    param.setTemplate(msgTemplate);
                                }
                                msgTemplate.setFields(params);
                            }
                        }
                        item.setItems(commands);

                        integrations.add(item);
                    }
                }
            }
            // The list is sorted once, after every id is processed, so the sort orders given above
            // decide the final order.
            Collections.sort(integrations, TemplateGroup.SORT_ORDER);
        } catch (Exception e) {
            error = new ApiError(1002,
                    context.getResources().getString(R.string.err_failed_to_load_integration));
            e.printStackTrace();
        }
        // Reached on success with error still null and on the 1002 path; the 1001 path has already
        // notified and returned.
        if (this.listener != null) this.listener.onLoadResult(error);
    }

    /**
     * Empties the command and param tables so the parse that follows starts from none. Throwable
     * is caught as well, so even an Error here doesn't abort the background task.
     */
    private void initCommandCache() {
        try {
            IntegrationCommandDAO commandDAO = new IntegrationCommandDAO(context);
            commandDAO.deleteAllCommands();
            IntegrationCommandParamDAO paramDAO = new IntegrationCommandParamDAO(context);
            paramDAO.deleteAllParams();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, so reload and clearIntegrations change what the caller
     * holds.
     */
    public ArrayList<TemplateGroup> getIntegrations() {
        return this.integrations;
    }

    public void clearIntegrations() {
        if (this.integrations != null)
            this.integrations.clear();
    }

    public void reload() {
        this.refreshIntegrations();
    }

    /**
     * True from startLoadTask until onPostExecute clears the field, unless the task was cancelled
     * first.
     */
    public boolean isLoadTaskRunning() {
        return (this.loadTask != null && !this.loadTask.isCancelled());
    }

    /**
     * Inner class, so it reads and writes the loader's busy, loadTask, syncStore and listener
     * fields directly.
     */
    public class LoadTask extends AsyncTask<String,
            Void, ArrayList<TemplateGroup>> {

        private Context context;

        public LoadTask(Context context) {
            this.context = context;
        }

        /**
         * The tables are emptied only after a non-empty file read, so a missing or empty file
         * leaves cached commands in place. Any exception, including the index mismatch from
         * parseIntegrations, yields null, which onPostExecute reports as failure.
         */
        @Override
        protected ArrayList<TemplateGroup> doInBackground(String... params) {
            ArrayList<TemplateGroup> arrItems = null;
            try {
                String strResponse = AppUtils.readFile(
                        context, "commands.json");
                if (!TextUtils.isEmpty(strResponse)) {
                    initCommandCache();
                    arrItems = parseIntegrations(context, strResponse);
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return arrItems;
        }

        /**
         * Runs on the main thread. On success it stamps the sync date so later reloads go to the
         * database, then calls loadFromDatabase, which notifies a listener itself before this
         * method notifies it again with null. On failure the date stays -1, so the next reload
         * parses the file again.
         */
        @Override
        protected void onPostExecute(ArrayList<TemplateGroup> arrItems) {
            super.onPostExecute(arrItems);
            busy = false;

            ApiError error = null;
            loadTask = null;
            if (arrItems != null) {
                syncStore.setLastIntegrationCommandSyncDate(
                        ChatUtils.now());
                loadFromDatabase();
            } else {
                error = new ApiError(1002,
                        context.getResources().getString(R.string.err_failed_to_load_integration));
            }
            if (listener != null) listener.onLoadResult(error);
        }

    }//LoadTask

    /**
     * A null error means success; otherwise the ApiError carries code 1001 (no contact ids) or
     * 1002 (load failure) with a string resource message.
     */
    public interface LoadCallback {
        void onLoadResult(ApiError error);
    }

    /**
     * Returns a new list each call. An exception, including a missing AuthenticatedUser, is only
     * printed, and whatever groups were added before it are returned.
     */
    public ArrayList<TemplateGroup> getEnabledIntegrations() {
        ArrayList<TemplateGroup> arrItems
                = new ArrayList<TemplateGroup>();
        try {
            IntegrationDao dao = new IntegrationDao(App.getInstance().getApplicationContext());
            // The account state decides which of the two integration queries is used
            boolean disabled = SettingsManager.getSettings().
                    isEnabledA() && SettingsManager.getSettings().isEnabledB() &&
                    TextUtils.isEmpty(SettingsManager.getSettings().getLogoUrl());
            boolean enabled = !SettingsManager.getSettings().
                    isEnabledB() && !SettingsManager.getSettings().isEnabledA();
            boolean guest = SettingsManager.getSettings().isEnabledB() &&
                    TextUtils.isEmpty(SettingsManager.getSettings().getLogoUrl())
                    && !disabled;
            // Together, enabled, guest and checked are true exactly when isEnabledA is false: A
            // false and B false gives enabled; A false, B true and no logo URL gives guest; A
            // false, B true with a logo URL gives checked. With A true all three are false,
            // whatever B and the logo are. So getUserIntegrations runs only when isEnabledA is
            // true and isFeatureAa is false.
            boolean checked = SettingsManager.getSettings().isEnabledA()
                    || !SettingsManager.getSettings().isEnabledB()
                    || TextUtils.isEmpty(SettingsManager.getSettings().
                    getLogoUrl()) ? false : true;
            // The per-user custom query is used when any of the three account flags or isFeatureAa
            // is true; only when all four are false does it fall back to getUserIntegrations.
            List<NotificationRecord> records = enabled || guest || checked
                    || SettingsManager.getSettings().isFeatureAa() ? dao.
                    getCustomForUser(AuthenticatedUser.getInstance().getUserId(),
                            false) : dao.getUserIntegrations(AuthenticatedUser.getInstance().
                    getUserId(), false);
            if (records != null) {
                for (NotificationRecord record : records) {
                    if (record != null) {
                        // When isFeatureAa is true, only records whose subtitle equals the app's
                        // integration id (getLogoUrl) are kept; every other record is skipped before an item
                        // is built.
                        if(SettingsManager.getSettings().isFeatureAa() &&
                                !record.getSubtitle().equals(SettingsManager.getSettings().
                                        getLogoUrl()))
                            continue;
                        // Each group takes its attributes one to one from the record, and also
                        // carries the starred flag through setMuted instead of being skipped as in
                        // loadFromDatabase.
                        TemplateGroup item = new TemplateGroup(
                                record.getImageUrl());
                        item.setTitle(record.getSubtitle());
                        item.setMuted(record.isStarred());
                        item.setSubtitle(record.getLink());
                        item.setAvatar(record.getCategory());
                        item.setBadge(record.getCount());
                        item.setHidden(record.getPriority());
                        item.setLocked(record.getVisible());

                        // Same icon lookup as loadFromDatabase: a drawable id, or -1 when the
                        // subtitle is not a key in the table.
                        Integer nImageId = getIntegrationIcons().get(record.getSubtitle());
                        item.setUnreadCount(nImageId == null ? -1 : nImageId.intValue());

                        // Unlike the other two builders, this list is never sorted, so it keeps
                        // the query's order and the sort order is only stored on each group.
                        if (record.getStatus() < 0) {
                            item.setSortOrder(arrItems.size());
                            record.setStatus(arrItems.size());
                        } else {
                            item.setSortOrder(record.getStatus());
                        }
                        // Commands are looked up by the record's subtitle through the singleton's
                        // context; a record with no stored commands yields no group.
                        List<MessageTemplate> commands = IntegrationCommandDAO.getCommandsByIntegration(
                                context, record.getSubtitle(),  false);
                        if (commands != null && !commands.isEmpty()) {
                            List<MessageTemplate.TemplateField> params = null;
                            for (MessageTemplate msgTemplate : commands) {
                                msgTemplate.setGroup(item);
                                params = IntegrationCommandParamDAO.getParams(
                                        context, msgTemplate.getId());
                                if (params != null) {
                                    for (MessageTemplate.TemplateField param : params) {
                                        param.setTemplate(msgTemplate);
                                    }
                                    msgTemplate.setFields(params);
                                }
                            }
                            item.setItems(commands);

                            arrItems.add(item);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The caller always gets a list, never null; it is empty when the query returns null or
        // nothing matches.
        return arrItems;
    }
}
