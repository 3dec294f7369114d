/*
 * Shows the user's integrations as a draggable list in which each row offers its integration's
 * commands as tappable chips, and hands a tapped command to an OnCommandClickListener. Loading
 * goes through IntegrationLoader: updateLoadingState shows the spinner and starts a reload, the
 * loader answers through onLoadResult, and showLoadResult shows either the list or an error view
 * with retry. IntegrationAdapter builds an IntegrationViewHolder per row, which renders the chips
 * and switches between three chips and all of them. Dragging a row reorders the adapter's list in
 * place and saves the new positions.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.WebActivity;
import com.synomex.config.Constants;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.TemplateGroup;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationCommandsView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, IntegrationLoader.LoadCallback{

    private DraggableListView listView;
    /**
     * Receives tapped and submitted commands; while it is null, taps and submits are dropped.
     */
    OnCommandClickListener commandClickListener;
    private View helpView;
    private ScrollView scrollView;
    private ErrorView errorView;
    private ProgressWheel progressWheel;
    IntegrationLoader service;
    /**
     * Its tag holds the MessageTemplate that the submit button sends.
     */
    private LinearLayout commandsLayout;
    private View overlayView;
    Context context;

    /**
     * Decides what shows before data is ready. With no load running and nothing loaded, it shows
     * the spinner and starts a reload; with a load running, it only shows the spinner; with data
     * already loaded, it changes nothing. The result arrives through onLoadResult.
     */
    private void updateLoadingState() {
        if (!service.isLoadTaskRunning() && service.getIntegrations().isEmpty()) {
            listView.setVisibility(GONE);
            errorView.setVisibility(GONE);
            progressWheel.setVisibility(VISIBLE);
            service.reload();
        } else if (service.isLoadTaskRunning()) {
            listView.setVisibility(GONE);
            errorView.setVisibility(GONE);
            progressWheel.setVisibility(VISIBLE);
        }
    }

    /**
     * Shared by the command chips of every row.
     */
    private void notifyCommandClicked(final MessageTemplate template) {
        if (commandClickListener != null) {
            commandClickListener.onCommandClick(template);
        }
    }


    /**
     * retried decides whether the error view shows its retry button.
     */
    private void showError(String title, String message, boolean retried, int drawableResId) {
        errorView.setConfig(ErrorView.ErrorViewConfig.builder()
                .image(drawableResId)
                .title(title)
                .subtitle(message)
                .retryVisible(retried)
                .build());
    }

    /**
     * Hides a command only when its integration id is in IntegrationLoader.geoIds and its name
     * matches an entry of IntegrationLoader.importActions, ignoring case. A command whose name
     * matches an import action but whose id is not in geoIds stays visible.
     */
    private boolean isCommandVisible(String geoId, String commandName) {
        if (IntegrationLoader.geoIds.contains(geoId)) {
            for (String importAction : IntegrationLoader.importActions)
                if (importAction.equalsIgnoreCase(commandName))
                    return false;
        }
        return true;
    }

    /**
     * Builds a new adapter over the loader's current list on each call, so row order and expand
     * state come from the TemplateGroup objects themselves. The listener is copied now: one set
     * later reaches only adapters built after that. R.id.handler names the drag handle view inside
     * each row.
     */
    private void loadIntegrations() {
        ArrayList<TemplateGroup> integrations = service.getIntegrations();
        IntegrationAdapter adapter = new IntegrationAdapter(context, integrations, R.id.handler);
        adapter.setListener(commandClickListener);
        listView.setDropAndDragAdapter(adapter);

    }

    private void showLoadResult(ApiError error) {
        // A null error means the load succeeded.
        if (error == null) {
            listView.setVisibility(VISIBLE);
            progressWheel.setVisibility(GONE);
            errorView.setVisibility(GONE);
            loadIntegrations();
        } else {
            listView.setVisibility(GONE);
            progressWheel.setVisibility(GONE);
            errorView.setVisibility(VISIBLE);
            String errorMessage = getErrorMessage(error);
            // Status 1001 hides the retry button and any other status offers it. Retry goes back
            // through updateLoadingState, which reloads only if nothing is loaded and no load is
            // running.
            boolean retryable = error.getStatusCode() != 1001 ? true : false;
            showError("", errorMessage, retryable, R.drawable.error_view_cloud);
            errorView.setOnRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    updateLoadingState();
                }
            });
        }
    }

    /**
     * Only statuses 1001 and 1002 show the server's message; any other status gives an empty
     * subtitle.
     */
    private String getErrorMessage(ApiError error) {
        switch (error.getStatusCode()) {
            case 1001:
                return error.getErrorMessage();
            case 1002:
                return error.getErrorMessage();
            default:
                return "";
        }
    }

    private void submitSelected() {
        // Whatever template is in the tag, null included, is passed on.
        MessageTemplate selectedCommand = (MessageTemplate) commandsLayout.getTag();
        if (commandClickListener != null) {
            commandClickListener.onCommandClick(selectedCommand);
        }
    }



    /**
     * Returns from the parameter screen to the list by hiding the scroll view and the help view.
     */
    private void showList() {
        listView.setVisibility(VISIBLE);
        scrollView.setVisibility(GONE);
        helpView.setVisibility(GONE);
    }

    /**
     * Sample data as a JSON array of integrations, each with integrationID, name and commands;
     * each command has displayName, command text and a params array whose entries carry title,
     * type, required and placeholder.
     */
    private String getDummyJson() {
        return "[    {        \"integrationID\": \"111\",        \"name\": \"Asana\",        \"commands\": [            {                \"displayName\": \"List\",                \"command\": \"/asana list tasks\",                \"params\": [                ]            },            {                \"displayName\": \"Create Task\",                \"command\": \"/asana create task\",                \"params\": [                    {                        \"title\": \"Create Task\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Task name\"                    },                    {                        \"title\": \"Project Name\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Project name\"                    }                ]            },            {                \"displayName\": \"Create And Assign Task\",                \"command\": \"/asana create task %s in %s assignto\",                \"params\": [                    {                        \"title\": \"Create Task\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Task name\"                    },                    {                        \"title\": \"Project Name\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Project name\"                    },                    {                        \"title\": \"Assign To\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Username\"                    }                ]            },            {                \"displayName\": \"Add Comment\",                \"command\": \"/asana comment\",                \"params\": [                    {                        \"title\": \"Comment\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Comment\"                    }                ]            },            {                \"displayName\": \"Mark Task Complete\",                \"command\": \"/asana complete\",                \"params\": [                    {                        \"title\": \"Task ID\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Task id\"                    }                ]            },            {                \"displayName\": \"Help\",                \"command\": \"/asana help\",                \"params\": [                ]            }        ]    },    {        \"integrationID\": \"54e6dc6e9f70795169d11cd2\",        \"name\": \"GotoMeeting\",        \"commands\": [            {                \"displayName\": \"Start Meeting\",                \"command\": \"/gotomeeting\",                \"params\": [                    {                        \"title\": \"task\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Room name\"                    }                ]            },            {                \"displayName\": \"Help\",                \"command\": \"/gotomeeting help\",                \"params\": [                ]            }        ]    },    {        \"integrationID\": \"55105ca25e4e7cc09126b449\",        \"name\": \"Pivotaltracker\",        \"commands\": [            {                \"displayName\": \"Create Story\",                \"command\": \"/tracker create story\",                \"params\": [                    {                        \"title\": \"Story Description\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Story description\"                    },                    {                        \"title\": \"Project Name\",                        \"type\": 2,                        \"required\": 1,                        \"placeholder\": \"Project name\"                    }                ]            },            {                \"displayName\": \"Create Project\",                \"command\": \"/tracker create project\",                \"params\": [                    {                        \"title\": \"Project Name\",                        \"type\": 1,                        \"required\": 1,                        \"placeholder\": \"Project name\"                    },                    {                        \"title\": \"Project Type\",                        \"type\": 2,                        \"required\": 1,                        \"placeholder\": \"Project type (private, public or demo)\"                    }                ]            },            {                \"displayName\": \"Help\",                \"command\": \"/tracker help\",                \"params\": [                ]            }        ]    }]";
    }

    // Builds the integration list from the bundled sample JSON, keeping only integrations known locally.
    private List<TemplateGroup> getIntegrationList() {
        List<TemplateGroup> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getDummyJson());
            if (array == null) {
                return list;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject integrationJson = array.getJSONObject(i);
                String integrationId = integrationJson.getString("integrationID");
                // An integration is kept only if a local NotificationRecord exists for its id.
                NotificationRecord record = new IntegrationDao(context).getByIntegrationId(integrationId);
                if (record != null) {
                    String name = integrationJson.getString("name");
                    JSONArray commandsJson = integrationJson.getJSONArray("commands");
                    TemplateGroup integration = new TemplateGroup(name);
                    integration.setTitle(integrationId);
                    // The record's status doubles as the saved sort position. A negative status
                    // means none is saved yet, so the integration takes the next slot,
                    // list.size(), and that slot is written back. Example: the first known
                    // integration with status -1 gets 0 and its record is synced with 0.
                    if (record.getStatus() < 0) {
                        integration.setSortOrder(list.size());
                        record.setStatus(list.size());
                        record.sync(context);
                    } else {
                        integration.setSortOrder(record.getStatus());
                    }
                    List<MessageTemplate> commands = new ArrayList<>();
                    for (int c = 0; c < commandsJson.length(); c++) {
                        JSONObject commandJson = commandsJson.getJSONObject(c);
                        String displayName = commandJson.getString("displayName");
                        String commandText = commandJson.getString("command");
                        MessageTemplate command = new MessageTemplate(displayName);
                        // The command text is kept as help text, and each command points back to
                        // its integration as its group.
                        command.setHelpText(commandText);
                        command.setGroup(integration);
                        JSONArray paramsJson = commandJson.getJSONArray("params");
                        List<MessageTemplate.TemplateField> params = new ArrayList<>();
                        for (int p = 0; p < paramsJson.length(); p++) {
                            MessageTemplate.TemplateField param = new MessageTemplate.TemplateField();
                            JSONObject paramJson = paramsJson.getJSONObject(p);
                            String title = paramJson.getString("title");
                            int type = paramJson.getInt("type");
                            String placeholder = paramJson.getString("placeholder");
                            int required = paramJson.getInt("required");
                            param.setLabel(title);
                            param.setRequired(required);
                            // The param's type number is stored as its sort order.
                            param.setSortOrder(type);
                            param.setPlaceholder(placeholder);
                            param.setTemplate(command);
                            params.add(param);
                        }
                        command.setFields(params);
                        commands.add(command);
                    }
                    integration.setItems(commands);
                    list.add(integration);
                    // Sorting after each add keeps the list ordered by saved position throughout
                    // the loop.
                    Collections.sort(list, TemplateGroup.SORT_ORDER);
                }
            }
        } catch (Exception e) {}
        return list;
    }

    @Override
    public void onLoadResult(ApiError apiError) {
        showLoadResult(apiError);
    }

    public OnCommandClickListener getOnCommandClickListener() {
        return commandClickListener;
    }

    @Override
    public void onClick(View v) {
        // Row holders register themselves, not this view, on their own info and install buttons.
        switch (v.getId()) {
            case R.id.infoButton:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), info button");
                AppUtils.showToast(getContext(), "Info Button Pressed");
                break;
            case R.id.installButton:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), install button");
                AppUtils.showToast(getContext(), "Install Button Pressed");
                break;

            // Got it stores that the overlay has been seen before hiding it, while close only
            // hides it.
            case R.id.lblGotIt:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), Got it button");
                PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
                prefs.setHasAlreadyVisitedIntegrations(true);
                overlayView.setVisibility(GONE);
                break;
            case R.id.closeButton:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), close button");
                overlayView.setVisibility(GONE);
                break;
            case R.id.paramTitleTV:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), param Title button");
                showList();
                break;
            case R.id.submitButton:
                LogUtils.trackAction("IntegrationCommandsListView , onClick(), submit button");
                submitSelected();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    }

    public void setOnCommandClickListener(OnCommandClickListener listener) {
        this.commandClickListener = listener;
    }

    public interface OnCommandClickListener {
        void onCommandClick(MessageTemplate item);
    }

    protected IntegrationCommandsView() {
        super(null);
    }

    /**
     * Rows follow the order of the integrations list directly; order is an identity permutation
     * that only getDropDownView reads.
     */
    public class IntegrationAdapter extends BaseAdapter implements DragDropAdapter {

        private List<TemplateGroup> integrations;
        private int handlerId;
        private OnCommandClickListener listener;
        private Context context;
        private int[] order;

        public IntegrationAdapter(Context context, List<TemplateGroup> integrations,
                                  int handlerId) {
            this.context = context;
            this.integrations = integrations;
            this.handlerId = handlerId;

            resetOrder(this.integrations.size());
        }

        /**
         * Fills order with 0..count-1 so that its length matches the list.
         */
        private void resetOrder(int count) {
            order = new int[count];
            for (int i = 0; i < count; i++)
                order[i] = i;
        }

        /**
         * Tells DraggableListView which view id inside a row starts a drag.
         */
        public int getDragHandleId() {
            return handlerId;
        }

        public void setListener(OnCommandClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            if (integrations == null) {
                return 0;
            }
            return integrations.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return super.getDropDownView(order[position], convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            return integrations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a row's id changes when it moves.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's holder from its tag. Listener and integration are bound on
            // every call because the holder may have shown another integration before.
            IntegrationViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.integration_list_item_layout, parent, false);
                viewHolder = new IntegrationViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (IntegrationViewHolder) convertView.getTag();
            viewHolder.setListener(listener);
            viewHolder.setIntegration(integrations.get(position));

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds order before the base notify so getDropDownView never reads past the end
            // after the list size changes.
            resetOrder(integrations.size());
            super.notifyDataSetChanged();
        }

        /**
         * The expand state is kept on the TemplateGroup as its pinned flag, so it survives row
         * recycling.
         */
        public class IntegrationViewHolder implements View.OnClickListener {

            View rootView;
            TextView titleView;
            LinearLayout commandsParent;
            ImageView iconView;
            ImageButton moreButton;
            ImageView infoButton, installButton;

            OnCommandClickListener listener;
            TemplateGroup integration;

            public IntegrationViewHolder(View itemView) {
                rootView = itemView;
                commandsParent = (LinearLayout) itemView.findViewById(R.id.commandsTextParentView);
                titleView = (TextView) itemView.findViewById(R.id.integrationTitleTV);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                infoButton = (ImageView) itemView.findViewById(R.id.infoButton);
                installButton = (ImageView) itemView.findViewById(R.id.installButton);
                moreButton = (ImageButton) itemView.findViewById(R.id.moreCommandButton);
                moreButton.setOnClickListener(this);
                infoButton.setOnClickListener(this);
                installButton.setOnClickListener(this);
            }

            private void bindView() {
                // The title shows getId(); the icon takes the unread count as a drawable resource
                // id, with -1 selecting a placeholder image.
                titleView.setText(integration.getId());
                if (integration.getUnreadCount() == -1)
                    iconView.setImageResource(R.drawable.in_empty_img);
                else
                    iconView.setImageResource(integration.getUnreadCount());

                // The expand button shows only with more than three commands, counting every item,
                // including those isCommandVisible hides.
                boolean visible = (integration.getItems() != null && integration.getItems().size() > 3);
                moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                moreButton.setImageResource(getExpandIcon());
                renderCommands(integration.isPinned());
            }

            /**
             * Replaces the row's chips with a new FlowLayout on each call. Hidden commands are
             * skipped without being counted, and when collapsed the loop stops at the fourth
             * visible command, so at most three chips show. Example: five visible commands show
             * the first three collapsed and all five expanded.
             */
            private void renderCommands(boolean expanded) {
                commandsParent.removeAllViews();
                FlowLayout flow = new FlowLayout(context);
                flow.setPadding(8, 8, 8, 8);
                int idx = 0;
                for (MessageTemplate command : integration.getItems()) {
                    if (!isCommandVisible(command.getIntegrationId(), command.getName())) continue;
                    int horizontalPadding = context.getResources().getDimensionPixelSize(
                            R.dimen.sixteen_padding);
                    int verticalPadding = context.getResources().getDimensionPixelSize(
                            R.dimen.eight_padding);
                    TextView textView = new TextView(context);
                    textView.setLayoutParams(new FlowLayout.FlowLayoutParams(15, 15));
                    textView.setTextColor(Color.parseColor("#5896cc"));
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    textView.setTextSize(14);
                    textView.setTag(command);
                    textView.setFocusable(true);
                    textView.setClickable(true);
                    textView.setBackgroundResource(R.drawable.selector_integration_command_item);
                    // idx counts chips already added, so idx 3 means three chips are shown.
                    if (idx > 2 && !expanded) break;
                    textView.setText(command.getName());
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Offline, the tap only shows a toast. Otherwise the command is read
                            // back from the chip's tag and goes out through the outer view's
                            // listener, not the holder's listener field.
                            if(!AppUtils.isNetworkAvailable(getContext())){
                                AppUtils.showToast(getContext(), R.string.network_connection_unavailable);
                                return;
                            }
                            MessageTemplate command = (MessageTemplate) v.getTag();
                            notifyCommandClicked(command);
                        }
                    });
                    flow.addView(textView);
                    idx++;  // Increase counter
                }
                commandsParent.addView(flow);
            }

            private int getExpandIcon() {
                if (integration.isPinned())
                    return R.drawable.ic_action_arrow_up;
                return R.drawable.ic_arrow_down;
            }

            public void setIntegration(TemplateGroup integration) {
                this.integration = integration;
                bindView();
            }

            public void setListener(OnCommandClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.infoButton:
                        break;
                    case R.id.installButton:
                        // Opens the billing page with the user's auth token appended as a path
                        // segment; the adapter's context must be an Activity for this cast to
                        // succeed.
                        WebActivity.start(Constants.OrgUrls.billingUrl+"/"+ AuthenticatedUser.getInstance().getAuthToken(context), "Billing Information", (Activity) context);

                        break;
                    case R.id.moreCommandButton:
                        // Flips the pinned flag, which doubles as the expanded flag, then redraws
                        // the chips and the arrow icon.
                        integration.setPinned(!integration.isPinned() ? true : false);
                        renderCommands(integration.isPinned());
                        ((ImageButton) v).setImageResource(getExpandIcon());
                        break;
                }
            }
        }

        @Override
        public void onItemDrop(DraggableListView parent, View view, int startPosition, int endPosition, long id) {
            // Dropping in place does nothing. Otherwise the dragged item is removed and reinserted
            // at endPosition, shifting the rows between. Every record from startPosition to
            // endPosition is saved, keyed by title, with its new position.
            if (startPosition != endPosition) {
                TemplateGroup startIntegration = (TemplateGroup) getItem(startPosition);
                integrations.remove(startIntegration);
                integrations.add(endPosition, startIntegration);
                // Example moving 1 to 3 in [A, B, C, D]: removing B gives [A, C, D], inserting at
                // 3 gives [A, C, D, B], and the loop saves C as 1, D as 2 and B as 3.
                for (int i = Math.min(startPosition, endPosition); i <= Math.max(startPosition, endPosition); i++) {
                    NotificationRecord.updateAndSave(((TemplateGroup) getItem(i)).getTitle(), i);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemDragStart(DraggableListView parent, View view, int position, long id) {
        }

    }

}
