/*
 * Shows the chat messages that mention the signed-in user, grouped by day and then by group.
 * onCreate sets up the toolbar, filter spinner and list, then search() runs performSearch, which
 * builds a JSON search request and runs it on a SearchTask off the main thread. SearchTask posts
 * the request and hands the Response back through the request's listener, which is this activity.
 * onSearchResult parses the day and group aggregation buckets into groupedResults and flattens
 * them into items (DateHeader, Group, then Listing rows) for MentionsAdapter, while onSearchError
 * only hides the loading wheel. Each spinner change re-flattens groupedResults through
 * applyFilter.
 */
package com.synomex;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.Listing;
import com.synomex.model.RecentChat;
import com.synomex.model.UserContact;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ToolbarStyler;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener that SearchTask calls through the Request, and as the click listener type
 * for RecyclerClickHelper.
 */
public class RecentMentionsCompatActivity extends BaseActivity2 implements CreateTeamListener, RecyclerClickHelper.ItemClickListener {
    private static final String TAG = RecentMentionsCompatActivity.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MentionsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Spinner filterSpinner;
    private TextView emptyView;
    private SearchTask searchTask;
    private AuthenticatedUser authUser;
    /**
     * Flattened rows in display order: a DateHeader per day, then for each group its Group row
     * followed by that group's Listing hits. The adapter copies this list on each setItems call.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Day key (the bucket's key_as_string, yyyy-MM-dd) maps to group id, which maps to that
     * group's hits. The LinkedHashMap keeps bucket order, and the query asks for newest day first.
     * Inner maps are plain HashMaps, so group order within a day is not kept.
     */
    private HashMap<String, HashMap<String, ArrayList<Listing>>> groupedResults = new LinkedHashMap<>();
    /**
     * Starts at -1 so the first selection the spinner delivers, even position 0, counts as a
     * change and runs applyFilter.
     */
    private int selectedFilter = -1;
    /**
     * Keyed by adapter position; true marks the last row before a new DateHeader, whose separator
     * line is then hidden.
     */
    private SparseArray<Boolean> hiddenSeparators = new SparseArray<>();
    private ProgressWheel loadingWheel;

    /**
     * Raw AsyncTask: doInBackground runs fetchInBackground on a worker thread, and onPostExecute
     * runs deliverResult on the main thread. Being static, it holds no activity reference itself;
     * results reach the activity only through the request's listener.
     */
    private static class SearchTask extends AsyncTask {
        /**
         * Stored through Response.setError; deliverResult treats any non-empty error as a failure.
         */
        public static String connectionError = "Unable to connect server. Please try again.";
        public static String serverError = "An error occured on server.";
        private String errorMessage;
        private Request request;

        /**
         * Builds a new OkHttpClient per call, POSTs the request body as JSON and adds a "token"
         * header holding the stored user token. execute() blocks until the response arrives, so
         * this must run off the main thread, and the caller owns closing the body.
         */
        private okhttp3.Response sendHttpRequest(Request request) throws IOException {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(JSON, request.getBody());
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl()).post(requestBody);
            PreferenceStore prefStore = new PreferenceStore(App.getInstance().getApplicationContext());
            builder.header("token".toLowerCase(), prefStore.getUserToken());
            okhttp3.Response apiResponse = httpClient.newCall(builder.build()).execute();
            return apiResponse;
        }

        private void logRequest() {
            if (this.request != null) {
                LogUtils.info("Request URL = " + this.request.getUrl());
                LogUtils.info("Request Body = " + this.request.getBody());
            }
        }

        /**
         * Uses only the first request passed in. A non-2xx status and an IOException both yield
         * connectionError; any other exception yields serverError. Each of these paths still
         * returns a Response, so onPostExecute always gets one.
         */
        protected Response fetchInBackground(Request... request) {
            System.currentTimeMillis();
            this.request = request[0];
            Response listingResponse = new Response();
            listingResponse.setDataHandler(this.request.getDataHandler());
            String responseJson = null;
            try {
                if (this.request == null) {
                    return null;
                }
                listingResponse.setResponseCode(this.request.responseCode);
                logRequest();
                okhttp3.Response apiResponse = sendHttpRequest(this.request);
                if (apiResponse.isSuccessful()) {
                    // string() reads the whole body and closes it; the failure branch closes the
                    // body itself so the connection is released.
                    responseJson = apiResponse.body().string();
                    listingResponse.setResponseBody(responseJson);
                } else {
                    apiResponse.body().close();
                    listingResponse.setError(connectionError);
                }
            } catch (IOException e) {
                LogUtils.logThrowable("GetForYouTask", e);
                this.errorMessage = connectionError;
                listingResponse.setError(this.errorMessage);
            } catch (Exception e2) {
                LogUtils.logThrowable("GetForYouTask", e2);
                this.errorMessage = serverError;
                listingResponse.setError(this.errorMessage);
            }
            // On any failure path responseJson is still null, so the log shows null.
            LogUtils.debug("GetForYouTask:doInBackground response - " + responseJson);
            return listingResponse;
        }

        /**
         * Runs on the main thread. A cancelled task or a non-empty error goes to onSearchError;
         * only a clean response reaches onSearchResult, with the request's responseCode set again
         * first.
         */
        protected void deliverResult(Response response) {
            if (isCancelled() || !TextUtils.isEmpty(response.getError())) {
                LogUtils.error("GetForYouTask:onPostExecute - " + response.getError());
                this.request.getListener().onSearchError(response);
                return;
            }
            response.setResponseCode(this.request.responseCode);
            this.request.getListener().onSearchResult(response);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInBackground((Request[]) objects);
        }

        @Override
        protected void onPostExecute(Object response) {
            deliverResult((Response) response);
        }
    }

    /**
     * Row marker for a day section; date holds the yyyy-MM-dd string that DateViewHolder parses
     * back.
     */
    public class DateHeader {
        String date;

        public DateHeader(String date) {
            this.date = date;
        }

        public String getDate() {
            return this.date;
        }
    }

    /**
     * Holds its own copy of the rows. View types are 0 for a message, 1 for a date header and 2
     * for a group title, as chosen in getItemViewType.
     */
    private class MentionsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private Context context;
        private ArrayList<Object> items;

        public MentionsAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList();
        }

        /**
         * Any view type other than 1 or 2 falls back to the message row layout.
         */
        public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            switch (viewType) {
                case 0:
                    return new MessageViewHolder(inflater.inflate(R.layout.search_row_item, parent, false));
                case 1:
                    return new DateViewHolder(inflater.inflate(R.layout.item_mention_section_header, parent, false));
                case 2:
                    return new TitleViewHolder(inflater.inflate(R.layout.item_title_view, parent, false));
                default:
                    return new MessageViewHolder(inflater.inflate(R.layout.search_row_item, parent, false));
            }
        }

        public Object getItem(int index) {
            return this.items.get(index);
        }

        /**
         * Tags are set after bind because MessageViewHolder.bind tags displayName with the sender
         * id; setting the holder afterwards is what lets onClick cast the tag to MessageViewHolder
         * and read its position. Date rows get no listener.
         */
        public void bindItemViewHolder(BaseViewHolder holder, int position) {
            holder.bind(holder, getItem(position), position);
            if (holder instanceof MessageViewHolder) {
                ((MessageViewHolder) holder).displayName.setOnClickListener(this.clickListener);
                MessageViewHolder viewHolder = (MessageViewHolder) holder;
                viewHolder.displayName.setTag(viewHolder);
                ((MessageViewHolder) holder).lastMessage.setOnClickListener(this.clickListener);
                TextView lastMessage = ((MessageViewHolder) holder).lastMessage;
                viewHolder = (MessageViewHolder) holder;
                lastMessage.setTag(viewHolder);
            } else if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleView.setOnClickListener(this.clickListener);
                TitleViewHolder viewHolder = (TitleViewHolder) holder;
                viewHolder.titleView.setTag(viewHolder);
            }
        }

        /**
         * Dispatches on view id. Tapping a sender name opens a direct chat with that sender;
         * tapping the message text opens its group at that message; tapping a group title opens
         * the group with no message. Only these three ids are tracked, since other ids return
         * before trackAction.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String logPrefix;
                String logSuffix;
                switch (v.getId()) {
                    case R.id.displayName:
                        int position = ((MessageViewHolder) v.getTag()).getPosition();
                        Listing mention = (Listing) MentionsAdapter.this.getItem(position);
                        // The phone field holds senderUserID (see parseHits). openChat ignores a
                        // null contact and, with showMessage false, a deleted one.
                        RecentMentionsCompatActivity.this.openChat(Contact2.findByUserId(mention.getDetail().getPhone()), null, false);
                        logPrefix = RecentMentionsCompatActivity.TAG;
                        logSuffix = ":RecentMentionsAdapter ,  onClick(), displayName";
                        break;
                    case R.id.lastChatMessage:
                        MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
                        Listing message = (Listing) MentionsAdapter.this.getItem(viewHolder.getPosition());
                        // The ownerName field holds targetID, the group the message was posted in,
                        // and description holds the hit's _id, used as the message id.
                        Group group = Group.findByGroupId(message.getDetail().getOwnerName());
                        // A group missing locally opens nothing, but the tap is still tracked
                        // below.
                        if (group != null) {
                            Contact2 user = new Contact2();
                            user.serverName = group.groupId;
                            user.name = group.groupName;
                            user.profileThumbUrl = group.profileThumbUrl;
                            RecentMentionsCompatActivity.this.openChat(user, message.getDescription(), true);
                        }
                        logPrefix = RecentMentionsCompatActivity.TAG;
                        logSuffix = ":RecentMentionsAdapter ,  onClick(), lastChatMessage";
                        break;
                    case R.id.tv_title:
                        // The cast matches getItemViewType, which gives type 2 only to Group rows.
                        Group chat = (Group) MentionsAdapter.this.getItem(((TitleViewHolder) v.getTag()).getPosition());
                        Contact2 groupContact = new Contact2();
                        groupContact.serverName = chat.groupId;
                        groupContact.name = chat.groupName;
                        groupContact.profileThumbUrl = chat.profileThumbUrl;
                        RecentMentionsCompatActivity.this.openChat(groupContact, null, true);
                        logPrefix = RecentMentionsCompatActivity.TAG;
                        logSuffix = ":RecentMentionsAdapter ,  onClick(), tv_title";
                        break;
                    default:
                        return;
                }
                LogUtils.trackAction(logPrefix + logSuffix);
            }
        };

        /**
         * Copies rather than keeps the caller's list, so later changes to the activity's items
         * show only after the next setItems; notifyDataSetChanged rebinds every row.
         */
        public void setItems(ArrayList<Object> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Group is checked before DateHeader; anything else, in practice a Listing, is treated
            // as a message row.
            Object item = getItem(position);
            if (item instanceof Group) {
                return 2;
            }
            if (item instanceof DateHeader) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
    }

    /**
     * One mention row: sender name, message text with the user's name highlighted, time, and a
     * separator line.
     */
    private class MessageViewHolder extends BaseViewHolder {
        RelativeLayout archiveLayout;
        TextView displayName;
        TextView lastMessage;
        Listing message;
        ImageView profilePic;
        View separator;
        TextView timestamp;

        public MessageViewHolder(View v) {
            super(v);
            this.archiveLayout = (RelativeLayout) v.findViewById(R.id.chatMessageArchiveLayout);
            this.displayName = (TextView) v.findViewById(R.id.displayName);
            this.lastMessage = (TextView) v.findViewById(R.id.lastChatMessage);
            this.lastMessage.setClickable(true);
            this.timestamp = (TextView) v.findViewById(R.id.timestamp);
            this.profilePic = (ImageView) RecentMentionsCompatActivity.this.findViewById(R.id.profilePic);
            this.separator = v.findViewById(R.id.seperator);
            this.displayName.setTypeface(FontUtils.getBoldTypeface(App.getInstance().getApplicationContext()));
            this.lastMessage.setTypeface(FontUtils.getRegularTypeface(App.getInstance().getApplicationContext()));
            this.timestamp.setTypeface(FontUtils.getRegularTypeface(App.getInstance().getApplicationContext()));
            this.displayName.setAlpha(0.50f);
            this.lastMessage.setAlpha(0.87f);
            this.lastMessage.setTypeface(Typeface.DEFAULT);
            this.timestamp.setAlpha(0.50f);
            this.timestamp.setTypeface(Typeface.DEFAULT);
        }

        /**
         * Passes the signed-in user's name, the message text (held in the website field) and
         * lastMessage to AppUtils.highlightMatch. It is the only call in bind that sets what
         * lastMessage shows.
         */
        private void loadProfilePic() {
            AppUtils.highlightMatch(AuthenticatedUser.getInstance().getName(), this.message.getDetail().getWebsite(), this.lastMessage);
        }

        /**
         * The sender id lives in the phone field and is resolved to a display name through
         * UserContact.getName. createdAt is the parsed createdDate and is formatted by
         * ChatUtils.formatTime.
         */
        @Override
        public void bind(BaseViewHolder holder, Object object, int position) {
            this.message = (Listing) object;
            String contactName = UserContact.getName(App.getInstance().getApplicationContext(), this.message.getDetail().getPhone());
            long timestamp = this.message.getDetail().getCreatedAt();
            this.timestamp.setText(ChatUtils.formatTime(timestamp));
            this.displayName.setText(String.format("%s", new Object[]{AppUtils.capitalizeWords(contactName)}));
            this.displayName.setTag(this.message.getDetail().getPhone());
            loadProfilePic();
            // Separators show by default and hide only where applyFilter or onSearchResult stored
            // true for this position. For example, with rows [D1, G, m1, m2, D2, H, m3], m2 at
            // position 3 hides its separator.
            boolean hideSeparator = false;
            // SparseArray.get returns null for unset positions, which counts as not hidden.
            if (RecentMentionsCompatActivity.this.hiddenSeparators.get(position) != null) {
                hideSeparator = RecentMentionsCompatActivity.this.hiddenSeparators.get(position).booleanValue();
            }
            this.separator.setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Parses the day string with the same yyyy-MM-dd pattern the query's date histogram uses, then
     * formats it with ChatUtils.formatChatListDate.
     */
    private class DateViewHolder extends BaseViewHolder {
        TextView dateView;

        public DateViewHolder(View itemView) {
            super(itemView);
            this.dateView = (TextView) itemView.findViewById(R.id.title_section);
        }

        /**
         * Rows that are not DateHeader leave the previous text in place.
         */
        @Override
        public void bind(BaseViewHolder holder, Object object, int position) {
            if (object instanceof DateHeader) {
                long timestamp = AppUtils.parseDate(((DateHeader) object).getDate(), "yyyy-MM-dd");
                this.dateView.setText(ChatUtils.formatChatListDate(timestamp));
            }
        }
    }

    /**
     * Section title for one group; its text view is also the tap target that opens the group chat.
     */
    private class TitleViewHolder extends BaseViewHolder {
        TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_title);
        }

        @Override
        public void bind(BaseViewHolder holder, Object object, int position) {
            if (object instanceof Group) {
                this.titleView.setText(AppUtils.capitalizeWords(((Group) object).groupName));
            }
        }
    }

    /**
     * The adapter passes the holder itself, the row object and its position; only message rows use
     * the position, to look up hiddenSeparators.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }

        public abstract void bind(BaseViewHolder baseViewHolder, Object obj, int i);
    }

    /**
     * Maps each entry of hits.hits onto a Listing, reusing its fields: title is _index, address is
     * _type and description is _id. From _source, website is messageText, photoUrl is messageID,
     * ownerName is targetID, phone is senderUserID, email is organizationID, hours is createdBy
     * and verified is isDelete. A missing outer hits object or inner array gives an empty list.
     */
    private ArrayList<Listing> parseHits(JSONObject temp) throws JSONException {
        JSONObject hitsObject = (JSONObject) AppUtils.getJsonValue(temp, "hits");
        JSONArray hits = null;
        ArrayList<Listing> messages = new ArrayList();
        if (hitsObject != null) {
            Listing listing;
            hits = (JSONArray) AppUtils.getJsonValue(hitsObject, "hits");
            if (hits != null) {
                for (int i = 0; i < hits.length(); i++) {
                    JSONObject temp2 = hits.getJSONObject(i);
                    listing = new Listing();
                    listing.setTitle((String) AppUtils.getJsonValue(temp2, "_index"));
                    listing.setAddress((String) AppUtils.getJsonValue(temp2, "_type"));
                    listing.setDescription((String) AppUtils.getJsonValue(temp2, "_id"));
                    JSONObject detailJson = (JSONObject) AppUtils.getJsonValue(temp2, "_source");
                    Listing.ListingDetail detail = new Listing.ListingDetail();
                    detail.setWebsite((String) AppUtils.getJsonValue(detailJson, "messageText"));
                    detail.setPhotoUrl((String) AppUtils.getJsonValue(detailJson, "messageID"));
                    detail.setOwnerName((String) AppUtils.getJsonValue(detailJson, "targetID"));
                    detail.setPhone((String) AppUtils.getJsonValue(detailJson, "senderUserID"));
                    detail.setEmail((String) AppUtils.getJsonValue(detailJson, "organizationID"));
                    detail.setHours((String) AppUtils.getJsonValue(detailJson, "createdBy"));
                    // The pattern has no zone or fraction part; this value is the sort key in
                    // onSearchResult and the time shown on each row.
                    detail.setCreatedAt(AppUtils.parseDate((String) AppUtils.getJsonValue(detailJson, "createdDate"), "yyyy-MM-dd'T'HH:mm:ss"));
                    detail.setVerified(Boolean.valueOf(AppUtils.getJsonBoolean(detailJson, "isDelete")).booleanValue());
                    JSONArray emitUsers = (JSONArray) AppUtils.getJsonValue(detailJson, "emitUsers");
                    if (emitUsers != null) {
                        ArrayList<String> emitUserIDs = new ArrayList();
                        for (int j = 0; j < emitUsers.length(); j++) {
                            // Null entries in emitUsers are skipped rather than stored as strings.
                            if (!emitUsers.isNull(j)) {
                                emitUserIDs.add(emitUsers.getString(j));
                            }
                        }
                        detail.setTags(emitUserIDs);
                    }
                    listing.setDetail(detail);
                    messages.add(listing);
                }
            }
        }
        return messages;
    }

    /**
     * filterType 1 keeps only groups found locally and marked isPublic; 2 keeps every group found
     * locally; any other value keeps none. Days left with no groups are dropped, so no header
     * appears for them. Example: a day holding public A and private B gives {A} for 1 and {A, B}
     * for 2, and a day holding only B disappears under 1.
     */
    private HashMap<String, HashMap<String, ArrayList<Listing>>> filterByType(HashMap<String, HashMap<String, ArrayList<Listing>>> items, int filterType) {
        HashMap<String, HashMap<String, ArrayList<Listing>>> filteredItems = new LinkedHashMap();
        for (Map.Entry<String, HashMap<String, ArrayList<Listing>>> entry : items.entrySet()) {
            HashMap<String, ArrayList<Listing>> dateHits = new HashMap();
            for (Map.Entry<String, ArrayList<Listing>> groupEntry : entry.getValue().entrySet()) {
                Group group = Group.findByGroupId(groupEntry.getKey());
                if (group != null) {
                    if (filterType == 1 && group.isPublic) {
                        dateHits.put(groupEntry.getKey(), groupEntry.getValue());
                    } else if (filterType == 2) {
                        dateHits.put(groupEntry.getKey(), groupEntry.getValue());
                    }
                }
            }
            if (!dateHits.isEmpty()) {
                filteredItems.put(entry.getKey(), dateHits);
            }
        }
        return filteredItems;
    }

    /**
     * The empty text shows only when an adapter exists, it holds zero rows, and the loading wheel
     * is not VISIBLE. A messageId of 0 or less keeps the current text, and callers pass -1.
     */
    private void updateEmptyView(int messageId) {
        if (this.emptyView == null) {
            return;
        }
        boolean itemCountIsZero = true;
        if (this.adapter == null || this.adapter.getItemCount() != 0) {
            itemCountIsZero = false;
        }
        if (this.loadingWheel.getVisibility() == View.VISIBLE) {
            itemCountIsZero = false;
        }
        if (messageId > 0) {
            this.emptyView.setText(messageId);
        }
        this.emptyView.setVisibility(itemCountIsZero ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts unread messages under the group's serverName when the contact has one, otherwise
     * under its userId, then passes the contact, sort date, unread count and message id to
     * UserCommunicationActivity in one Bundle.
     */
    private void openConversation(Contact2 user, String messageId, long messageDate) {
        String userTag;
        if (user.hasServerName()) {
            userTag = user.serverName;
        } else {
            userTag = user.userId;
        }
        int messagesCount = RecentChat.getUnreadCount(this, userTag, AuthenticatedUser.getInstance().getOrgId(), user.hasServerName());
        Bundle args = new Bundle();
        args.putParcelable("extra_user_details", user);
        args.putLong("extra_sort_date", messageDate);
        args.putInt("extra_unread_msg_count", messagesCount);
        args.putString("extra_messageId", messageId);
        UserCommunicationActivity.open(this, args);
    }

    /**
     * A null contact never opens. A deleted contact opens only when showMessage is true, which the
     * group paths pass. Without a message id, as on title taps, the sort date stays 0.
     */
    private void openChat(Contact2 user, String messageId, boolean showMessage) {
        if (user != null && (!user.isDeleted() || showMessage)) {
            long messageDate = 0;
            if (!TextUtils.isEmpty(messageId)) {
                messageDate = ChatMessage.getSortDateForMessageId(this, messageId);
            }
            openConversation(user, messageId, messageDate);
        }
    }

    /**
     * Walks aggregations.groups_datewise.buckets, one bucket per day, each holding groups.buckets,
     * one per targetID key, with a tops hit list. A group is kept only if it has hits and
     * Group.getGroupName is non-empty, and a day only if at least one group was kept. put replaces
     * any earlier entry for the same day. A missing level returns early and keeps the days already
     * added; a JSONException does the same after printing the trace.
     */
    private void parseGroupedResults(String result) {
        try {
            JSONObject obj = (JSONObject) AppUtils.getJsonValue(new JSONObject(result), "aggregations");
            if (obj == null) {
                return;
            }
            JSONObject temp = (JSONObject) AppUtils.getJsonValue(obj, "groups_datewise");
            if (temp == null) {
                return;
            }
            JSONArray buckets2 = (JSONArray) AppUtils.getJsonValue(temp, "buckets");
            if (buckets2 == null) {
                return;
            }
            for (int i = 0; i < buckets2.length(); i++) {
                JSONObject temp2 = buckets2.getJSONObject(i);
                String separatorDate = (String) AppUtils.getJsonValue(temp2, "key_as_string");
                JSONObject groupsTemp = (JSONObject) AppUtils.getJsonValue(temp2, "groups");
                if (groupsTemp == null) {
                    return;
                }
                JSONArray buckets = (JSONArray) AppUtils.getJsonValue(groupsTemp, "buckets");
                if (buckets == null) {
                    return;
                }
                HashMap<String, ArrayList<Listing>> messages = new HashMap();
                for (int j = 0; j < buckets.length(); j++) {
                    JSONObject jobj = buckets.getJSONObject(j);
                    String groupId = (String) AppUtils.getJsonValue(jobj, "key");
                    JSONObject resultObject = (JSONObject) AppUtils.getJsonValue(jobj, "tops");
                    if (resultObject != null) {
                        ArrayList<Listing> listings = parseHits(resultObject);
                        if (!listings.isEmpty() && !TextUtils.isEmpty(Group.getGroupName(this, groupId))) {
                            messages.put(groupId, listings);
                        }
                    }
                }
                if (!messages.isEmpty()) {
                    this.groupedResults.put(separatorDate, messages);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe before bindViews because of the null check. updateEmptyView reads this visibility, so
     * the wheel must be hidden first for the empty text to appear.
     */
    private void showLoading(boolean loading) {
        if (this.loadingWheel != null) {
            this.loadingWheel.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Position 0 copies every day; other positions go through filterByType. Rows are rebuilt from
     * scratch. Hits keep the order they have in groupedResults, which onSearchResult already
     * sorted in place.
     */
    private void applyFilter(int position) {
        HashMap<String, HashMap<String, ArrayList<Listing>>> filteredItems;
        if (position == 0) {
            filteredItems = new LinkedHashMap(this.groupedResults);
        } else {
            filteredItems = filterByType(this.groupedResults, position);
        }
        if (filteredItems == null) {
            return;
        }
        // Both the rows and the separator marks are cleared together, because the marks are keyed
        // by row positions that the rebuild changes.
        this.items.clear();
        this.hiddenSeparators.clear();
        for (Map.Entry<String, HashMap<String, ArrayList<Listing>>> entry : filteredItems.entrySet()) {
            // When a new day starts after earlier rows, the row just before its header is marked.
            // The first day has no row before it, so nothing is marked for it.
            if (this.items.size() > 0) {
                this.hiddenSeparators.put(this.items.size() - 1, Boolean.valueOf(true));
            }
            this.items.add(new DateHeader(entry.getKey()));
            for (Map.Entry<String, ArrayList<Listing>> groupEntry : entry.getValue().entrySet()) {
                ArrayList<Listing> hits = groupEntry.getValue();
                Group group = Group.findByGroupId(groupEntry.getKey());
                this.items.add(group);
                this.items.addAll(hits);
            }
        }
        // When called before the adapter exists, only items is rebuilt; the next setItems call
        // shows it.
        if (this.adapter != null) {
            this.adapter.setItems(this.items);
            updateEmptyView(-1);
        }
    }

    /**
     * Must run before search in onCreate, because updateEmptyView reads loadingWheel without a
     * null check.
     */
    private void bindViews() {
        this.loadingWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        this.emptyView = (TextView) findViewById(R.id.txtEmpty);
    }

    /**
     * The up button uses a clear icon, and home presses are handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_recent_mentions);
        this.toolbar.setNavigationIcon(R.drawable.ic_clear_black_24dp);
        ToolbarStyler.tintToolbar(this.toolbar, Color.GRAY, this);
    }

    /**
     * Creates the adapter that applyFilter and onSearchResult feed; both skip adapter updates
     * while it is still null.
     */
    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new MentionsAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Spinner positions index the mentions_filter_list array and are passed to applyFilter as
     * filter types: 0 shows all days, 1 public groups, 2 every locally known group.
     */
    private void setupSpinner() {
        this.filterSpinner = (Spinner) findViewById(R.id.spinner);
        final ArrayList<String> filters = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.mentions_filter_list)));
        AppUtils.populateSpinner(this, this.filterSpinner, filters);
        this.filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Rebuilding runs only when the position changes, but every selection is tracked.
                if (RecentMentionsCompatActivity.this.selectedFilter != position) {
                    RecentMentionsCompatActivity.this.selectedFilter = position;
                    RecentMentionsCompatActivity.this.applyFilter(position);
                }
                LogUtils.trackAction(RecentMentionsCompatActivity.TAG + " , " + ",onItemSelected(), " + filters.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so neither listener
     * callback reaches this activity. Clearing the field lets a later search start a fresh task.
     */
    private void cancelSearch() {
        if (this.searchTask != null && !this.searchTask.isCancelled()) {
            this.searchTask.cancel(true);
            this.searchTask = null;
        }
    }

    /**
     * Without a network only a toast is shown and no task starts. Otherwise any running task is
     * cancelled, the wheel is shown, and performSearch is posted; from the main thread
     * runOnUiThread runs it at once.
     */
    private void search() {
        if (AppUtils.isNetworkAvailable((Context) this)) {
            cancelSearch();
            showLoading(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentMentionsCompatActivity.this.performSearch();
                }
            });
            return;
        }
        AppUtils.showToast(this, R.string.network_connection_not_available);
    }

    private String getSearchUrl() {
        // The URL asks for 100 hits; the body's own size fields set the aggregation and top-hit
        // limits.
        return Constants.ServerUrls.mentionsSearchUrl + "/_search?size=100&pretty=true";
    }

    private String buildSearchQuery() {
        String firstName = this.authUser.getName().toLowerCase();
        String[] nameArray = firstName.split(" ");
        firstName = nameArray != null ? String.format("@%s", new Object[]{nameArray[0]}) : "";
        if (nameArray == null || nameArray.length <= 1) {
            return "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}},\"sort\":{\"createdDate\":{\"order\":\"desc\"}}}}}}}}}}".replace("initial_string", firstName).replace("org_Id", this.authUser.getOrgId()).replace("emit_user", this.currentUser.getUserId());
        }
        return "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"match\":{\"messageText\":\"search_string\"}},{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}}}}}}}}}}".replace("search_string", this.authUser.getName()).replace("initial_string", firstName).replace("org_Id", this.authUser.getOrgId()).replace("emit_user", this.currentUser.getUserId());
    }

    /**
     * Throws when authUser is unset, so onCreate assigns it before calling search. From API 11 the
     * task runs on the thread pool instead of the serial default executor.
     */
    public void performSearch() {
        if (this.authUser == null) {
            throw new NullPointerException("Authenticate user object is null");
        }
        Request request = createRequest();
        this.searchTask = new SearchTask();
        if (Build.VERSION.SDK_INT >= 11) {
            this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Request[]{request});
        } else {
            this.searchTask.execute(new Request[]{request});
        }
    }

    @Override
    public void onItemClick(View view, int index) {
        Object object = this.adapter.getItem(index);
        if (object instanceof Listing) {
            Listing mentionInfo = (Listing) object;
        }
    }

    /**
     * Only hides the wheel; the list and the empty view are left as they were.
     */
    @Override
    public void onSearchError(Response response) {
        if (AppUtils.isActivityAlive((Activity) this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentMentionsCompatActivity.this.showLoading(false);
                }
            });
        }
    }

    /**
     * Sets this activity as the listener, so SearchTask reports back to onSearchResult or
     * onSearchError.
     */
    public Request createRequest() {
        Request request = new Request();
        request.setUrl(getSearchUrl());
        request.setMethod("POST");
        request.setContentType("application/json");
        request.setListener(this);
        request.setBody(buildSearchQuery());
        return request;
    }

    @Override
    public void onItemLongClick(View view, int index) {
    }

    /**
     * Runs on the main thread from onPostExecute, so the posted showLoading(false) runs at once
     * and the wheel is hidden before updateEmptyView checks it. Results are ignored once the
     * activity is no longer alive.
     */
    @Override
    public void onSearchResult(Response response) {
        if (AppUtils.isActivityAlive((Activity) this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentMentionsCompatActivity.this.showLoading(false);
                }
            });
            if (response != null && !TextUtils.isEmpty(response.getResponseBody())) {
                parseGroupedResults(response.getResponseBody());
            }
            // Builds rows the same way applyFilter does, but also sorts each group's hits in
            // place. Those lists are the ones held in groupedResults, so later filter rebuilds see
            // them sorted too.
            for (Map.Entry<String, HashMap<String, ArrayList<Listing>>> entry : this.groupedResults.entrySet()) {
                if (this.items.size() > 0) {
                    this.hiddenSeparators.put(this.items.size() - 1, Boolean.valueOf(true));
                }
                this.items.add(new DateHeader(entry.getKey()));
                for (Map.Entry<String, ArrayList<Listing>> groupEntry : entry.getValue().entrySet()) {
                    ArrayList<Listing> hits = groupEntry.getValue();
                    // Newest mentions first
                    Collections.sort(hits, new Comparator<Listing>() {
                        // Explicit comparisons instead of subtracting longs avoid an int overflow.
                        // Example: lhs at 2000 and rhs at 1000 returns -1, so lhs comes first.
                        private int compareByTime(Listing lhs, Listing rhs) {
                            long lhsDate = lhs.getDetail().getCreatedAt();
                            long rhsDate = rhs.getDetail().getCreatedAt();
                            if (lhsDate < rhsDate) {
                                return 1;
                            }
                            if (lhsDate > rhsDate) {
                                return -1;
                            }
                            return 0;
                        }

                        @Override
                        public int compare(Listing lhs, Listing rhs) {
                            return compareByTime(lhs, rhs);
                        }
                    });
                    Group group = Group.findByGroupId(groupEntry.getKey());
                    this.items.add(group);
                    this.items.addAll(hits);
                }
            }
            // With a non-zero filter already selected, applyFilter rebuilds items from
            // groupedResults under that filter; otherwise the unfiltered rows just built are
            // shown.
            if (this.selectedFilter > 0) {
                applyFilter(this.selectedFilter);
            } else if (this.adapter != null) {
                this.adapter.setItems(this.items);
                updateEmptyView(-1);
            }
        }
    }

    @Override
    public void onPhotoClick(View view, int index) {
    }

    /**
     * Order matters: views and the adapter exist and authUser is set before search, which shows
     * the wheel and builds the query from authUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_mentions);
        setupToolbar();
        setupSpinner();
        setupRecyclerView();
        bindViews();
        this.authUser = AuthenticatedUser.getInstance();
        search();
    }

    /**
     * Cancelling first keeps a late result from being delivered to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelSearch();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction(TAG + " , " + ",onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        // The home press stops any running search before finishing with the shared-element
        // transition, and still passes the item to super.
        if (item.getItemId() == android.R.id.home) {
            cancelSearch();
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
