/*
 * Shows a grid of notification records from IntegrationGridAdapter, narrows it by the text typed
 * in the action-bar search field, and opens a web page for the tapped record. onCreateView
 * inflates the layout and wires the grid and the add button. onActivityCreated sets the title and
 * creates the adapter that the search listeners later filter. onCreateOptionsMenu inflates the
 * search menu, themes the SearchView and installs the query and collapse listeners. An item tap
 * builds a URL from the record and hands it with the record's image URL to WebActivity.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.WebActivity;
import com.synomex.adapter.IntegrationGridAdapter;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

public class AddIntegrationFragment extends BaseFragment implements SearchView.OnQueryTextListener {

	public static final String logTag = "c";
	/**
	 * Single shared instance handed out by getInstance; fragments made by newInstance are separate
	 * objects and are never stored here.
	 */
	private static AddIntegrationFragment instance;

	private GridView gridView;
	private IntegrationGridAdapter adapter;
	private Button addButton;
	private SearchView searchView;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AddIntegrationFragment getInstance() {
		if (instance == null) {
			instance = new AddIntegrationFragment();
		}

		return instance;
	}

	View.OnClickListener addAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Looks up the tapped record by grid position; the null check guards the URL building,
			// and the log line afterwards records either the record's image URL or that it was
			// missing.
			NotificationRecord object = (NotificationRecord) adapter.getItem(position);
			if (object != null) {
				String nonAuthUrl = NotificationRecord.buildNonAuthUrl(getAppContext(), object.getSubtitle());
				// Read records open the login URL built from the sender; unread ones open the
				// non-auth URL built from the subtitle, which is computed in both cases.
				String url = object.isRead() ? NotificationRecord.buildLoginUrl(getAppContext(), object.getSender()) : nonAuthUrl;
				WebActivity.start(url, object.getImageUrl(), getActivity());
			}
			LogUtils.trackAction(logTag + " , onItemClick(), " + (object == null ? "integration object is null" : object.getImageUrl()));
		}
	};

	/**
	 * Builds a new fragment and has ChatUtils place it in R.id.container under logTag, optionally
	 * on the back stack; the returned fragment has already been handed to that replacement.
	 */
	public static AddIntegrationFragment newInstance(Context context, boolean addToBackStack) {
		AddIntegrationFragment fragment = new AddIntegrationFragment();
		ChatUtils.replaceFragment(logTag, R.id.container, fragment, context, addToBackStack);
		return fragment;
	}

	private void setupSearchExpandListener(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.action_search);
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				LogUtils.trackAction(logTag + ",onMenuItemActionCollapse(), " + item.getTitle());
				// An empty filter string restores the full list once the search field closes,
				// undoing any query applied through onQueryTextChange.
				adapter.getFilter().filter("");
				return true; // Return true to collapse action view
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				LogUtils.trackAction(logTag + ",onMenuItemActionExpand(), " + item.getTitle());
				return true; // Return true to expand action view
			}
		});
	}

	private void initViews(View view) {
		gridView = (GridView) view.findViewById(R.id.integrationGrid);
		gridView.setOnItemClickListener(itemClickListener);
		// AUTO_FIT lets the grid derive its column count from the available width instead of a
		// fixed number.
		gridView.setNumColumns(GridView.AUTO_FIT);

		addButton = (Button) view.findViewById(R.id.btnAddAccopunt);
		addButton.setOnClickListener(addAccountListener);
	}

	private void setupAdapter() {
		adapter = new IntegrationGridAdapter(getActivity());
		gridView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	public void setActionBarTitle() {
		((CommonActivity) getActivity()).setTitle(getResources().getString(R.string.label_add_account));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle();
		setupAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((BaseActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.search_item_menu, menu);
		// The SearchView exists only after the menu is inflated; setupSearchView from BaseFragment
		// then colours its text and hint for the user's theme.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setQueryHint(getString(R.string.hint_search_integration));
		setupSearchView(searchView);
		searchView.setOnQueryTextListener(this);
		setupSearchExpandListener(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_integration_fragment, container, false);
		initViews(view);

		return view;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// A null query is reported as unhandled; any other text, including an empty one, goes to
		// the adapter's filter on every change.
		if (newText == null) return false;
		adapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView itself, since filtering already
		// happens as the text changes.
		return false;
	}
}
