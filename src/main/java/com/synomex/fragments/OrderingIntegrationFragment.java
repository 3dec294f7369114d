/*
 * Lets the user reorder and hide the commands (MessageTemplate rows) of one integration.
 * onCreateView loads the templates through IntegrationCommandDAO into integrations, and onResume
 * hands them to OrderingAdapter with rowCount renumbered 1..n. Dragging a handle starts an
 * ItemTouchHelper drag; each move swaps neighbours and writes both row counts as one
 * content-provider batch. The delete button or a dismiss sets the template visible, saves it and
 * drops it from the list. onPause copies the adapter's list back into integrations and passes it
 * to updateDeletedAndOrder; a static instance field backs getInstance and is cleared in onDestroy.
 */
package com.synomex.fragments;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.model.MessageTemplate;
import com.synomex.scroll.DragListener;
import com.synomex.scroll.ItemStateHolder;
import com.synomex.scroll.SwipeTouchCallback;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderingIntegrationFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Used as the prefix of the menu log line.
     */
    public static final String TAG = "al";
    private OrderingAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ArrayList<MessageTemplate> integrations = new ArrayList<>();
    private String integrationId;
    private String integrationTitle;
    private static OrderingIntegrationFragment instance;
    /**
     * Forwards a drag start from a row's handle to itemTouchHelper, which setupRecycler assigns.
     */
    DragListener dragListener = new DragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder holder) {
            itemTouchHelper.startDrag(holder);
        }
    };


    public interface OrderingListener {
    }

    /**
     * An implementation with no methods, handed to the adapter in setupRecycler.
     */
    private OrderingListener listener = new OrderingListener() {
    };

    /**
     * Implemented by OrderingAdapter, and the adapter is what setupRecycler passes to
     * SwipeTouchCallback.
     */
    public interface ItemTouchCallback {

        /**
         * Called when an item is moved from one position to another.
         *
         * @param fromPosition The start position of the moved item.
         * @param toPosition The new position of the moved item.
         */
        void onItemMove(int fromPosition, int toPosition);

        /**
         * Called when the item at the given position is dismissed.
         *
         * @param position The position of the item dismissed.
         */
        void onItemDismiss(int position);

    }


    /**
     * Creates the shared instance on first use and returns the same object until onDestroy clears
     * it.
     */
    public static OrderingIntegrationFragment getInstance() {
        if (instance == null) {
            instance = new OrderingIntegrationFragment();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        // Clears the field only when it still refers to this object, so destroying some other
        // instance leaves the stored one alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps its own list, filled by setItems; moves, dismissals and deletes change only this list
     * and the saved templates until onPause copies it back.
     */
    public class OrderingAdapter extends RecyclerView.Adapter implements ItemTouchCallback {
        private Context context;
        private ArrayList<MessageTemplate> integrationItems;
        private OrderingListener listener;
        private final DragListener dragStarter;

        public OrderingAdapter(Context context, DragListener dragStarter) {
            this.context = context;
            this.dragStarter = dragStarter;
            integrationItems = new ArrayList<>();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((OrderingViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            if (integrationItems != null) {
                return integrationItems.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            if (integrationItems != null) {
                return integrationItems.get(position);
            }
            return null;
        }

        /**
         * Returns the adapter's own list, not a copy, so onPause reads the live order.
         */
        public ArrayList<MessageTemplate> getItems() {
            return this.integrationItems;
        }

        /**
         * Position 0 and below are ignored, so the first row cannot be dismissed. Other rows are
         * set visible, saved and removed, with no renumbering afterwards.
         */
        @Override
        public void onItemDismiss(int position) {
            if (position <= 0) return;
            MessageTemplate messageTemplate = integrationItems.get(position);
            messageTemplate.setVisible(true);
            messageTemplate.save(context);
            integrationItems.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Bubbles the item one step at a time so that every step is a neighbour swap. For example,
         * moving from 1 to 3 runs swapItems(1,2) then swapItems(2,3): the item lands at index 3
         * and the old rows 2 and 3 shift up. A single move notification covers all the steps.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < 0 || toPosition < 0) return;

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    swapItems(i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    swapItems(i, i - 1);
                }

            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Exchanges the two row counts, saves both templates as one batch, then swaps their places
         * in the list. For example, with row counts 2 and 3 at indices 1 and 2, the first template
         * gets 3 and moves to index 2, so list order and rowCount stay in step.
         */
        private void swapItems(int from, int to) {

            MessageTemplate messageTemplate1 = integrationItems.get(from);
            MessageTemplate messageTemplate2 = integrationItems.get(to);

            int order1 = messageTemplate1.getRowCount();
            messageTemplate1.setRowCount(messageTemplate2.getRowCount());
            messageTemplate2.setRowCount(order1);

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(messageTemplate1.toOperation());
            operations.add(messageTemplate2.toOperation());
            AppUtils.applyBatch(operations);
            integrationItems.set(to, messageTemplate1);
            integrationItems.set(from, messageTemplate2);
        }

        private void populateItem(final OrderingViewHolder holder, final int position) {
            MessageTemplate messageTemplate = (MessageTemplate) getItem(position);
            holder.titleText.setText(AppUtils.fromHtml(messageTemplate.getName()));
            // The delete button is hidden when only one command remains, so the button cannot
            // empty the list.
            holder.deleteButton.setVisibility(integrationItems.size() == 1 ? View.GONE : View.VISIBLE);
        }

        public OrderingViewHolder createItemView(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout parameters on the item layout's root are
            // not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ordering_list_item_view, null, false);
            return new OrderingViewHolder(view);
        }

        public void bindItem(final OrderingViewHolder holder, int position) {
            populateItem(holder, position);
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts the drag; returning false lets the handle still
                    // receive the event.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStarter.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }

        public void setListener(OrderingListener listener) {
            this.listener = listener;
        }

        /**
         * Copies into the adapter's own list and does not notify; refreshAdapter does that after
         * renumbering.
         */
        public void setItems(ArrayList<MessageTemplate> messageTemplates) {
            integrationItems.clear();
            integrationItems.addAll(messageTemplates);

        }

        public class OrderingViewHolder extends RecyclerView.ViewHolder implements ItemStateHolder {

            ImageButton dragHandle;
            TextView titleText;
            ImageButton deleteButton;

            OrderingViewHolder(View itemView) {
                super(itemView);
                // Reuses the command row layout with its checkbox hidden and the drag handle
                // shown.
                itemView.findViewById(R.id.checkboxCommand).setVisibility(View.GONE);
                titleText = (TextView) itemView.findViewById(R.id.commandText);
                deleteButton = (ImageButton) itemView.findViewById(R.id.buttonDeleteCommand);
                dragHandle = (ImageButton) itemView.findViewById(R.id.touchHandler);
                dragHandle.setVisibility(View.VISIBLE);
                titleText.setTextSize(14);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position at click time, because rows may have moved since
                        // binding. After removal the rows from that index are renumbered; for
                        // example, deleting index 1 of 4 gives the next two rows rowCount 2 and 3.
                        // renumberFrom only changes the fields in memory.
                        int currentPosition = getLayoutPosition();
                        MessageTemplate message = integrationItems.get(currentPosition);
                        message.setVisible(true);
                        message.save(view.getContext());
                        integrationItems.remove(currentPosition);
                        notifyItemRemoved(currentPosition);
                        notifyDataSetChanged();
                        renumberFrom(currentPosition);
                    }
                });
            }


            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    /**
     * Sets rowCount to index plus one from startFrom to the end, so a full pass yields 1..n; it
     * does nothing before the adapter exists.
     */
    private void renumberFrom(int startFrom) {
        if (adapter == null) {
            return;
        }
        for (int counter = startFrom; counter < adapter.getItemCount(); counter++) {
            MessageTemplate messageTemplate = (MessageTemplate) adapter.getItem(counter);
            if (messageTemplate != null) {
                messageTemplate.setRowCount(counter + 1);
            }
        }
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new OrderingAdapter(getActivity(), dragListener);
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);
        // The touch callback wraps the adapter, and itemTouchHelper must be attached before any
        // drag, since dragListener uses it.
        SwipeTouchCallback touchCallback = new SwipeTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both keys are optional and become null when absent.
            integrationId = bundle.containsKey("integrationId") ? bundle.getString("integrationId") : null;
            integrationTitle = bundle.containsKey("integrationTitle") ? bundle.getString("integrationTitle") : null;
        }

    }

    /**
     * Replaces integrations with the stored commands; a null result hides the list. The data
     * reaches the adapter only later, through refreshAdapter in onResume.
     */
    private void loadIntegrations() {
        List<MessageTemplate> templates = IntegrationCommandDAO.getCommandsByIntegration(getActivity(), integrationId, false);
        integrations.clear();
        if (templates == null) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        integrations.addAll(templates);
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setItems(integrations);
            // Renumbering from 0 gives the templates row counts 1, 2, 3 and so on in list order.
            renumberFrom(0);
            adapter.notifyDataSetChanged();
        }
    }

    public void bindViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.ordering_integration_recycler_view);
    }

    public void setTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(integrationTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordering_integration_layout, container, false);
        // Arguments are read first because loadIntegrations needs integrationId, and setupRecycler
        // needs the view bound by bindViews.
        readArguments();
        bindViews(view);
        setupRecycler();
        loadIntegrations();
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favouriate_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Reuses the favourites menu with its search action hidden.
        item.setVisible(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG + ", onOptionsItemSelected(), "  + AppUtils.describeMenuItem(item,true));
        int id = item.getItemId();

        if (id == R.id.action_add) {
           Bundle bundle = getArguments();
           // Opens the second ordering screen with the same arguments, then still returns the
           // result of the superclass call.
           OrderingIntegrationFragment2.newInstance(getActivity(), bundle, true);
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        if (adapter != null) {
            // Syncs integrations from the adapter so the next onResume shows the edited order
            // instead of the order loaded at creation.
            integrations.clear();
            integrations.addAll(adapter.getItems());
        }
        if (adapter != null && adapter.getItemCount() != 0) {
            // Order and visibility are saved only when at least one item remains.
            IntegrationCommandDAO.updateDeletedAndOrder(adapter.getItems(), false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes integrations into the adapter on every resume, which renumbers the row counts
        // before the action bar is set up.
        refreshAdapter();
        CommonActivity activity = (CommonActivity) getActivity();
        activity.setupActionBar();
    }

}
