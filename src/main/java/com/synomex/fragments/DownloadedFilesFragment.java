/*
 * Shows the files of one folder, newest first, in a swipeable list where files can be deleted from
 * disk or multi-selected and shared. The folder path comes from the fragment arguments in
 * onCreate; onCreateView then binds the views and builds the adapter from loadFiles. The selection
 * callback keeps its own count and list of selected files, which drive the contextual action mode
 * and the share intent. The empty-state label is recomputed after setup and after each deletion.
 */
package com.synomex.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.FileListAdapter;
import com.synomex.utils.ShareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on onCreate running readArguments before onCreateView, because loadFiles needs folderPath
 * already set when the adapter is built.
 */
public class DownloadedFilesFragment extends BaseSearchFragment {
	
	public static final String TAG = "p";
	
	private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FileListAdapter adapter;
    /**
     * Stays null when the arguments carry no "folderPath" key, and then loadFiles returns an empty
     * list.
     */
    private String folderPath = null;
    private String folderColor;
    private boolean inActionMode;

    private TextView emptyView;
    private ActionMode actionMode;

    public static DownloadedFilesFragment newInstance(Bundle arguments) {
        DownloadedFilesFragment fragment = new DownloadedFilesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Must run after bindViews, since it writes to recyclerView and updateEmptyView reads
     * emptyView.
     */
    private void setupList() {
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new FileListAdapter(getActivity(), loadFiles());
        adapter.setSwipeEnabled(true);
        adapter.setSelectionListener(multiChoiceListener);
        recyclerView.setAdapter(adapter);

        updateEmptyView();
    }

    /**
     * Selection state lives here rather than in the fragment; onCreateActionMode resets it, so
     * every action mode starts with nothing selected.
     */
    private FileListAdapter.SelectionCallback multiChoiceListener = new FileListAdapter.SelectionCallback() {
        // Rises and falls with each check and uncheck; when it gets back to 0, onItemClicked ends
        // the action mode.
        int selectedCount = 0;
        FileListAdapter adapter;
        ArrayList<File> selectedFiles = new ArrayList<>();

        @Override
        public void onItemClicked(@Nullable final ActionMode actionMode, View v, int position, boolean isChecked) {
            // Taps outside an action mode are not tracked as selections.
            if (actionMode == null) {
                return;
            }

            // The file is looked up by its adapter position, so the adapter rows must not change
            // between the tap and this call.
            File file = (File) DownloadedFilesFragment.this.adapter.getFile(position);

            if (isChecked) {
                selectedCount++;
                selectedFiles.add(file);
            } else {
                selectedCount--;
                selectedFiles.remove(file);
            }

            // Invalidating the mode makes it call onPrepareActionMode again, which puts the share
            // icon back.
            actionMode.invalidate();

            // Unchecking the last item closes the mode and leaves selection mode, so no empty
            // action bar is left on screen.
            if (selectedCount == 0) {
                actionMode.finish();
                DownloadedFilesFragment.this.adapter.setSelectionMode(false);
                DownloadedFilesFragment.this.adapter.clearSelection();
            }
        }

        @Override
        public void onItemClickedWithDelete(ActionMode mode, View swipedView, int position, boolean isActive,
                boolean deleteItem) {
            // The file is read before removeItem below, because removing the row shifts every
            // later position by one.
            File file = (File) DownloadedFilesFragment.this.adapter.getFile(position);
            // Deletes the file from disk first; the boolean result is ignored, so the row is
            // removed even if the delete fails.
            file.delete();

            // When set, this also passes through onItemClicked so that selectedCount and
            // selectedFiles stay in step with the removed row.
            if (deleteItem) {
                onItemClicked(mode, swipedView, position, isActive);
            }

            // Updates the list first and then the empty label; for example, deleting the only file
            // makes the adapter empty, so txtEmpty becomes visible.
            DownloadedFilesFragment.this.adapter.removeItem(position);
            updateEmptyView();
        }

        private void addShareItem(Menu menu) {
            DownloadedFilesFragment.this.setMenuItemIcon(menu, R.id.menu_item_share, R.drawable.ic_share_white_24dp);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_item_share) {
                ArrayList<Uri> filesUri = new ArrayList<>();

                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    for (java.io.File file : selectedFiles) {
                        // FileProvider needs the authority "<package>.provider" to match a
                        // provider declared for the app, and it throws IllegalArgumentException
                        // for files outside that provider's configured paths.
                        filesUri.add(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
                    }

                    if (filesUri != null && !filesUri.isEmpty()) {
                        ShareUtils.shareFiles(getActivity(), filesUri);
                    }
                }

                // finish() leads to onDestroyActionMode, which also clears the selection; this
                // clears it and redraws the list straight away as well.
                mode.finish();
                DownloadedFilesFragment.this.adapter.clearSelection();
                DownloadedFilesFragment.this.adapter.notifyDataSetChanged();

                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reset on each new mode so counts from an earlier mode can't carry over.
            selectedCount = 0;
            actionMode = mode;

            adapter = DownloadedFilesFragment.this.adapter;
            selectedFiles = new ArrayList<>();

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);

            // The shared context menu is reused, and every action except share is hidden for
            // files.
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_forward).setVisible(false);
            menu.findItem(R.id.action_reaction).setVisible(false);
            menu.findItem(R.id.menu_item_send_via_email).setVisible(false);
            menu.findItem(R.id.action_reply).setVisible(false);

            addShareItem(menu);


            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Any end of the mode, whether by back, by the last item unchecked or after sharing,
            // goes through here and clears the checked rows.
            inActionMode = false;
            DownloadedFilesFragment.this.adapter.setSelectionMode(false);
            DownloadedFilesFragment.this.adapter.clearSelection();
            DownloadedFilesFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            addShareItem(menu);

            // Re-applies the share icon each time the mode is invalidated, then returns false.
            return false;
        }
    };

    private void updateEmptyView() {
        // Reads the adapter state, so it needs setupList to have created the adapter first.
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private List<File> loadFiles() {
        ArrayList<File> fileList = new ArrayList<>();

        // A path that isn't a readable directory makes listFiles return null, which is handled
        // below.
        if (folderPath != null) {
            java.io.File directory = new java.io.File(folderPath);
            java.io.File[] files = directory.listFiles();
            // listFiles() returns null when the folder does not exist
            fileList = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();

            // newest files first
            Collections.sort(fileList, new Comparator<java.io.File>() {
                public int compare(java.io.File f1, java.io.File f2) {
                    // Sorts in descending order of modification time: a file changed at 2000 ms
                    // gets -1 against one at 1000 ms, so it comes first. Equal times return 0 and
                    // keep their order, because Collections.sort is stable.
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    } else{
                        return 0;
                    }
                }
            });
        }

        return fileList;
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }

        // The color is read only when a path is present, so folderColor stays null without one.
        if (getArguments().containsKey("folderPath")) {
            folderPath = getArguments().getString("folderPath");
            folderColor = getArguments().getString("color");
        }
    }

    public void bindViews(@NonNull final View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.downloadedFilesRecycleView);

        emptyView = (TextView) view.findViewById(R.id.txtEmpty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        inActionMode = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance, fields such as folderPath and inActionMode survive a
        // configuration change, and onCreate doesn't run again for the retained fragment.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        readArguments();
        inActionMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.downloaded_files_fragment, container, false);

        bindViews(view);

        setupList();

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            // The adapter is null before onCreateView has run, so saving is skipped then.
            adapter.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (adapter != null) {
            // This runs after onCreateView, so a freshly built adapter receives whatever saveState
            // stored.
            adapter.restoreState(savedInstanceState);
        }
    }
}
