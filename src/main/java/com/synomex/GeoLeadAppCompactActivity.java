/*
 * Fetches messages of content type 11 with a ContentTypeMessagesRequest, once in onCreate. The
 * result is shown in a RecyclerView, or in an error or empty-state view instead. The response
 * arrives in onRequestComplete, which moves to the UI thread. From there loadLeads parses the
 * "data" array into leads, refreshList indexes them by message id and copies them into
 * GeoLeadAdapter, and updateEmptyState chooses whether the list or the error view is visible. The
 * loading wheel is shown while the request runs and is hidden by the error and success paths.
 */
package com.synomex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.request.ClientEvent;
import com.synomex.request.ContentTypeMessagesRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.widgets.ErrorView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists geo leads: messages fetched with content type 11 and kept only when isGeoLead().
 * Each row has a View button that opens a web page.
 */
public class GeoLeadAppCompactActivity
        extends BaseActivity2 implements ResponseListener {

    Toolbar toolbar;
    ErrorView errorView;
    ProgressWheel loadingWheel;
    RecyclerView recyclerView;
    TabLayout tabLayout;

    /**
     * Parsed geo leads in server order; created in setupRecycler, which therefore has to run
     * before any response is loaded.
     */
    ArrayList<ChatMessage> leads;
    /**
     * Maps messageId to lead; indexLeads clears and rebuilds it on each refresh.
     */
    Hashtable<String, ChatMessage> leadsByKey;
    GeoLeadAdapter adapter;
    protected Handler handler;

    int pageSize = 20;

    /**
     * Makes the error view visible, hides the wheel and configures the image, title, subtitle and
     * retry button; it does not hide the list, so callers do that.
     */
    private void showError(String errTitle, String errMessage, boolean showBtnText, int iconRes, boolean showIcon) {
        errorView.setVisibility(View.VISIBLE);
        setLoading(false);
        errorView.setIconVisible(showIcon);
        errorView.setConfig(ErrorView.ErrorViewConfig.builder()
                .image(iconRes)
                .title(errTitle)
                .subtitle(errMessage)
                .retryVisible(showBtnText)
                .build()
        );
    }

    private void loadLeads(JSONObject mainData) {

        try {
            ChatManager mgr = ChatManager.getInstance(this);

            // Entries that are JSON null, fail to parse or are not geo leads are skipped. For
            // example, a 5-entry array with one null and two non-lead messages adds 2 leads.
            JSONArray messages = (JSONArray) AppUtils.getJsonValue(mainData, "data");
            if (messages != null) {
                for (int index = 0; index < messages.length(); index++) {
                    if (!messages.isNull(index)) {
                        ChatMessage message = ChatMessage.fromJson(messages.getJSONObject(index));
                        if (message == null)
                            continue;
                        if (message.isGeoLead()) {
                            leads.add(message);
                        }
                    }
                }
            }
            // Runs even when nothing was added, so the empty state is still evaluated.
            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLoading(boolean value) {
        if (loadingWheel != null)
            loadingWheel.setVisibility((value) ? View.VISIBLE : View.GONE);
    }

    /**
     * true hides the list and shows the error view with the message; showError makes the error
     * view visible in either case, and the callers here pass true.
     */
    private void showMessage(boolean value, String message, int iconRes) {
        recyclerView.setVisibility(value ? View.GONE : View.VISIBLE);
        errorView.setVisibility((!value) ? View.GONE : View.VISIBLE);
        showError("", message, false, iconRes, true);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_geo_leads));
        applyToolbarColor(toolbar);
    }

    private void findViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);

        errorView = (ErrorView) findViewById(R.id.error_view);
        errorView.setIconVisible(true);

        loadingWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        recyclerView = (RecyclerView) findViewById(R.id.star_msg_recyclerView);
        handler = new Handler();
    }

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        leads = new ArrayList<>();

        adapter = new GeoLeadAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void refreshList() {
        // An empty list leaves the adapter's current rows in place; in either case,
        // updateEmptyState then decides what is visible.
        if (leads != null && !leads.isEmpty()) {
            indexLeads(leads);
            adapter.setItems(leads);
        }
        updateEmptyState();
    }


    /**
     * Without network the error view is shown and no request is made, so the wheel never starts.
     */
    private void fetchLeads() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showMessage(true, getResources().getString(R.string.network_connection_not_available), R.drawable.error_view_cloud);
            return;
        }

        setLoading(true);
        try {
            // The listener and main looper are set before fire(), so the result is delivered to
            // onRequestComplete.
            ContentTypeMessagesRequest request = new ContentTypeMessagesRequest(this, 11);
            request.setListener(this);
            request.setLooper(Looper.getMainLooper());
            request.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateEmptyState() {
        setLoading(false);
        // A null adapter takes the else branch and shows the list.
        if (adapter != null && adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            showError("",getResources().getString(R.string.label_no_geo_leads_assigned), false, R.drawable.in_geo_leads, true);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onRequestComplete(ApiError error, Object data, ClientEvent event) {
        // A response that arrives after the activity is gone is dropped.
        if (!AppUtils.isActivityAlive(this)) {
            return;
        }
        Runnable r;
        if (error != null) {
            r = new Runnable() {
                @Override
                public void run() {
                    setLoading(false);
                    showMessage(true, getResources().getString(R.string.err_occurred_msg), 0);
                }
            };
        } else {
            // A null payload without an error returns without hiding the wheel or changing any
            // view.
            if (data == null)
                return;
            r = new Runnable() {
                @Override
                public void run() {
                    // Only a JSONObject payload is parsed; any other type leaves the screen as it
                    // is.
                    if (data instanceof JSONObject) {
                        setLoading(false);
                        loadLeads((JSONObject) data);
                    }
                }
            };
        }
        // View changes happen on the UI thread, whatever thread delivered the response.
        runOnUiThread(r);
    }

    /**
     * Entries with a null or empty messageId are skipped; for duplicate ids, the last lead wins.
     */
    public void indexLeads(ArrayList<ChatMessage> leads) {
        leadsByKey.clear();
        for (ChatMessage lead : leads) {
            if (lead == null || TextUtils.isEmpty(lead.messageId))
                continue;
            leadsByKey.put(lead.messageId, lead);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_leads_layout);
        // Created before fetchLeads, since indexLeads clears it on the first refresh.
        leadsByKey = new Hashtable<>();
        setupToolbar();
        findViews();
        setupRecycler();
        fetchLeads();
    }

    /**
     * Keeps its own list: setItems clears and refills it from the given list, then redraws every
     * row.
     */
    public class GeoLeadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        ArrayList<ChatMessage> items;
        int imageSize;

        public void setItems(ArrayList<ChatMessage> list) {
            this.items.clear();
            this.items.addAll(list);
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return getItemCount() == 0;
        }

        public GeoLeadAdapter(Context context) {
            super();
            this.context = context;
            this.items = new ArrayList<>();
            imageSize = (int) AppUtils.dpToPx(context.getResources().getDimension(R.dimen.image_size), context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Both are final with constant initializers, which lets onCreateViewHolder use them as
         * switch case labels.
         */
        private final int viewTypeLead = 1;
        private final int viewTypeProgress = 0;

        @Override
        public int getItemViewType(int position) {
            // A null entry is drawn as a progress row, and any other entry as a lead row.
            return (items.get(position) != null) ? viewTypeLead : viewTypeProgress;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GeoLeadViewHolder) {
                ((GeoLeadViewHolder) holder).bind(position);
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (viewType) {
                case viewTypeProgress:
                    return new ProgressViewHolder(inflater.inflate(R.layout.progress_bar_item, parent, false));
                case viewTypeLead:
                    return new GeoLeadViewHolder(inflater.inflate(R.layout.recent_chat_list_item, parent, false));
                // Any unknown view type falls back to the lead row layout.
                default:
                    return new GeoLeadViewHolder(inflater.inflate(R.layout.recent_chat_list_item, parent, false));
            }
        }

        public class GeoLeadViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            private TextView nameText;
            private TextView messageText;
            private TextView timeText;
            private TextView viewButton;
            private ImageView profileImage;
            private ImageView deliverIndicator;
            private ImageView deliveryIcon;

            public GeoLeadViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.profileImage = (ImageView) this.itemView.findViewById(R.id.profile_pic_img_view);
                // The recent-chat row layout is reused: each row shows the geo leads icon, the
                // unread-count view becomes a small "View" button, and the delivery icons are
                // hidden.
                this.profileImage.setImageResource(R.drawable.in_geo_leads);
                this.viewButton = (TextView) this.itemView.findViewById(R.id.msg_count_textview);
                this.deliverIndicator = (ImageView) this.itemView.findViewById(R.id.msg_deliver_indicator);
                this.deliverIndicator.setVisibility(View.GONE);
                this.viewButton.setText(R.string.btn_view);
                this.viewButton.setTextColor(getResources().getColor(R.color.color_primary));
                this.viewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                this.deliveryIcon = (ImageView) this.itemView.findViewById(R.id.delivery_icon);
                this.deliveryIcon.setVisibility(View.GONE);
                this.nameText = (TextView) this.itemView.findViewById(R.id.profile_name_textview);
                this.messageText = (TextView) this.itemView.findViewById(R.id.last_chat_message_textview);
                this.timeText = (TextView) this.itemView.findViewById(R.id.timestamp_textview);
                this.messageText.setTypeface(FontUtils.getMediumTypeface(context));
                this.nameText.setTypeface(FontUtils.getMediumTypeface(context));
                this.viewButton.setTypeface(FontUtils.getMediumTypeface(context));
                this.timeText.setTypeface(FontUtils.getRegularTypeface(context));

                this.messageText.setAlpha(0.87f);
                this.nameText.setAlpha(0.87f);
                this.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                // Opens the lead in the web view
                this.viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is created once per holder, but the lead comes from the tag
                        // that bind sets, so it always acts on the row currently bound.
                        ChatMessage message = (ChatMessage) viewButton.getTag();
                        String title = message.getTitle(context);
                        if (title == null) return;

                        // The URL is the message's title followed by its map message key; a null
                        // title means the click does nothing.
                        String url = title + message.getMapAppMessageKey();
                        WebAppActivity.openWebUrl(context,url);

                    }
                });
            }

            /**
             * Converts the message's HTML content to plain text, or returns an empty string when
             * there is no content.
             */
            private String getSourceName(ChatMessage message) {
                if (message.getContent() != null) {
                    return AppUtils.fromHtml(message.getContent().getText()).toString();
                }
                return "";
            }

            public void bind(int index) {
                ChatMessage message = items.get(index);
                String date1 = ChatUtils.formatChatListTime(message.getSortDate());
                String date2 = ChatUtils.formatChatListTime(message.getServerReceivedDate());
                // The server-received time is used when it formats to non-null; otherwise the sort
                // date is shown.
                String date = (date2 != null) ? date2 : date1;
                String source = String.format(getResources().getString(R.string.label_assigned_by_xx), message.getSenderName());

                this.messageText.setText(source);
                this.timeText.setText(date);

                // The name line shows the source text with any links made clickable.
                AppUtils.setLinkifiedText(context, nameText, getSourceName(message));
                viewButton.setTag(message);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            }
        }
    }
}
