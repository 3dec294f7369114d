/*
 * Lists the commands of one integration, loaded through IntegrationCommandDAO, with check boxes;
 * Done saves the checked ones and returns to the previous screen. onCreateView reads integrationId
 * from the arguments, prepares the views and the RecyclerView adapter, and fills the fragment's
 * items list. onResume then copies items into the adapter, which is how they reach the screen. The
 * adapter keeps checked commands in its own selectedItems list and gives each a row count of
 * Integer.MAX_VALUE. Done passes that list to updateDeletedAndOrder with false and pops the back
 * stack.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.model.MessageTemplate;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to select integration commands (actions) to add
 */
public class OrderingIntegrationFragment2 extends BaseFragment {

    /**
     * Tag under which newInstance places the fragment.
     */
    public static final String TAG = "d";


    /**
     * The fragment's copy of the loaded commands; the adapter holds a separate list filled from
     * this one.
     */
    private ArrayList<MessageTemplate> items = new ArrayList<>();
    private OrderingAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout layoutContainer;
    private String integrationId;
    private TextView emptyView;


    /**
     * The bundle is attached before the replacement so loadArguments can read integrationId from
     * it.
     */
    public static OrderingIntegrationFragment2 newInstance(Context context, Bundle bundle, boolean addToBackStack) {
        OrderingIntegrationFragment2 fragment = new OrderingIntegrationFragment2();
        fragment.setArguments(bundle);
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, addToBackStack);

        return fragment;
    }


    private void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key leaves integrationId null, which is passed as is to the DAO.
            integrationId = bundle.containsKey("integrationId") ? bundle.getString("integrationId") : null;
        }
    }

    /**
     * Load integration commands
     */
    private void loadIntegrations() {

        List<MessageTemplate> templateList = IntegrationCommandDAO.getCommandsByIntegration(getActivity(), integrationId, true);

        // Cleared first so a repeated load replaces rather than appends.
        items.clear();
        // A null result hides the list and shows the empty view; items stays empty, which also
        // hides Done.
        if (templateList == null) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        items.addAll(templateList);
    }

    private void refreshAdapter() {
        // Before setupRecyclerView runs there is no adapter, and the call does nothing.
        if (adapter != null)
            adapter.setItems(items);
    }


    private void setupRecyclerView(View view) {
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        adapter = new OrderingAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    public void showAddCommandTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(R.string.title_app_add_command);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);

        ((CommonActivity) getActivity()).setupActionBar();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_item_menu, menu);
        // Done is hidden when no commands are loaded.
        if (items.isEmpty()) {
            MenuItem item = menu.findItem(R.id.menu_done);
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordering_integration_layout, container, false);
        loadArguments();
        initViews(view);
        setupRecyclerView(view);
        loadIntegrations();
        showAddCommandTitle();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            // The checked commands are saved with false as the second argument and the screen is
            // popped; every item, Done included, then falls through to BaseFragment, which handles
            // the up button.
            ArrayList<MessageTemplate> selectedItems = adapter.getSelectedItems();
            IntegrationCommandDAO.updateDeletedAndOrder(selectedItems, false);
            getActivity().getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((CommonActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume copies items into the adapter, which is how loaded commands reach the list.
        refreshAdapter();
    }

    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.ordering_integration_recycler_view);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // The list is forced to fill its parent's height.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        recyclerView.setLayoutParams(params);

        layoutContainer = (LinearLayout) view.findViewById(R.id.order_button_layout);
        emptyView = (TextView) view.findViewById(R.id.emptyElement);


        View divider = view.findViewById(R.id.view2);
        // The divider and the order-button layout are hidden because this screen only selects
        // commands.
        divider.setVisibility(View.GONE);
        layoutContainer.setVisibility(View.GONE);
    }


    /**
     * Shows one row per command with a check box and keeps the checked commands in selectedItems,
     * apart from the displayed list.
     */
    public class OrderingAdapter extends RecyclerView.Adapter {

        private ArrayList<MessageTemplate> selectedItems = new ArrayList<>();
        ArrayList<MessageTemplate> items;
        private Context context;

        public OrderingAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
        }

        /**
         * position indexes the adapter's items and is read back from the check box tag.
         */
        private void updateSelection(boolean isChecked, int position) {
            MessageTemplate item = items.get(position);
            if (isChecked) {
                // Selected commands are placed last in the order
                item.setRowCount(Integer.MAX_VALUE);
                selectedItems.add(item);
            } else {
                // Removal finds the command with equals.
                selectedItems.remove(item);
            }
        }

        public OrderingViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated against the parent for its layout params but not attached; RecyclerView
            // adds the row itself.
            View view = LayoutInflater.from(context).inflate(R.layout.ordering_list_item_view, viewGroup, false);
            return new OrderingViewHolder(view);

        }

        public Object getItem(int position) {
            if (items != null) {
                return items.get(position);
            }
            return null;
        }

        public ArrayList<MessageTemplate> getSelectedItems() {
            return selectedItems;
        }


        public void bindViewHolder(final OrderingViewHolder holder, final int position) {
            final MessageTemplate item = (MessageTemplate) getItem(position);

            holder.titleView.setText(AppUtils.capitalize(item.getName()));
            // The position is stored on the check box because holders are reused; the click
            // handlers read it back from the tag.
            holder.checkBox.setTag(position);
            // Check state is recomputed on each bind so a reused row does not keep another
            // command's tick.
            holder.checkBox.setChecked(isSelected(item));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time the click listener runs, the check box has already toggled, so
                    // isChecked is the new state.
                    boolean isChecked = holder.checkBox.isChecked();
                    int pos = (Integer) holder.checkBox.getTag();
                    updateSelection(isChecked, pos);
                }
            });

        }

        public void setItems(ArrayList<MessageTemplate> items) {
            // Contents are copied into the adapter's own list, so later changes to the caller's
            // list do not show up here.
            this.items.clear();
            this.items.addAll(items);
        }

        public boolean isSelected(MessageTemplate object) {
            // The empty check short-circuits contains, which matches by equals.
            return !selectedItems.isEmpty() && selectedItems.contains(object);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            OrderingViewHolder holder = (OrderingViewHolder) viewHolder;
            bindViewHolder(holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemViewHolder(viewGroup, viewType);
        }


        public class OrderingViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private ImageButton deleteButton;
            private CheckBox checkBox;

            public OrderingViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.commandText);
                deleteButton = (ImageButton) itemView.findViewById(R.id.buttonDeleteCommand);
                // Rows here only select commands, so the delete button is hidden and the check box
                // shown.
                deleteButton.setVisibility(View.GONE);

                checkBox = (CheckBox) itemView.findViewById(R.id.checkboxCommand);
                checkBox.setVisibility(View.VISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping anywhere on the row toggles the box by hand, then updates the
                        // selection the same way as a direct tap on the box.
                        checkBox.toggle();
                        boolean isChecked = checkBox.isChecked();
                        int pos = (Integer) checkBox.getTag();
                        updateSelection(isChecked, pos);
                    }
                });

            }
        }
    }

}
