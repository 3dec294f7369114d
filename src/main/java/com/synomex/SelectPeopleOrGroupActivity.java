/*
 * Lets the user pick either a contact or a group and hands the choice back to the calling screen
 * as an activity result. onCreate reads the extras, builds the indexed list, fills it with
 * sections grouped by initial, and only then sets up the toolbar, because populateList is what
 * sets the title. A header row sits above the items, so list positions are one ahead of adapter
 * positions. Typing in the search view filters the adapter, and every selection ends in
 * returnResult, which finishes the activity.
 */
package com.synomex;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.avatar.drawable.LetterAvatar;
import com.synomex.adapter.FavouriteAdapter;
import com.synomex.fragments.BaseSearchFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPeopleOrGroupActivity
		extends BaseActivity2
		implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, Filter.FilterListener
{
	private static final String TAG = "SelectPeopleOrGroupActivity";

	/**
	 * Values of the "type" extra; any other value hits the default case, which leaves the list
	 * empty and the title and header label unset.
	 */
	private static final int POSTS = 0;
	private static final int MESSAGES = 1;


	Toolbar       toolbar;
	IndexableListView listView;
	String        senderId;            // sender id

	int type;    // POSTS shows people, MESSAGES shows groups
	FavouriteAdapter adapter;
	String headerLabel;        // it'd be Everyone or Me depending upon type
	/**
	 * Passed to IndexableListView so it can lay out its index for the current orientation.
	 */
	int orientation;

	String title;


	private void setupToolbar()
	{//setup toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		getSupportActionBar().setTitle(title);
		applyToolbarColor(toolbar);
	}


	/**
	 * With no extras, type keeps its default of 0 (POSTS) and senderId stays null.
	 */
	public void readExtras()
	{
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			type = b.getInt("type");
			senderId = b.getString("senderId");

		}
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Puts the chosen Contact2 under "extra_user_details" and echoes type, so the caller can tell
	 * whether a contact or a group came back; finish() then closes the screen.
	 */
	public void returnResult(Contact2 userInfo)
	{
		Intent returnIntent = new Intent();
		Bundle b = new Bundle();
		b.putParcelable("extra_user_details", userInfo);

		returnIntent.putExtras(b);
		returnIntent.putExtra("type", type);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Must run before populateList, which adds the header view to listView.
	 */
	public void setupListView()
	{
		listView = (IndexableListView) findViewById(R.id.lvSelectPeopleOrGroup);
		listView.setFastScrollEnabled(true);
		listView.setOrientation(orientation);

		listView.setOnItemClickListener(this);
	}

	public void populateList()
	{
		// LinkedHashMap keeps the sections in the order groupByInitial returns them, so the
		// initials appear in that order in the list.
		Map favouriteMap = new LinkedHashMap<>();

		switch (type)
		{
			case POSTS:// add contacts
				title = getResources().getString(R.string.select_people);
				headerLabel = getResources().getString(R.string.everyone);
				Map<?, ?> userContactsMap = Contact2.groupByInitial();

				// copy each section into the adapter's map
				for (Map.Entry<?, ?> entry : userContactsMap.entrySet())
				{
					// Each section is copied into a new ArrayList, so the adapter's lists are
					// separate from the ones groupByInitial returned.
					favouriteMap.put(entry.getKey(), new ArrayList<Object>((Collection<?>) entry.getValue()));
				}
				break;
			case MESSAGES: // add groups to the list
				title = getResources().getString(R.string.select_group);
				headerLabel = getResources().getString(R.string.label_me);

				// With no senderId, the groups are those of the signed-in user.
				android.database.Cursor groups = Group.queryMemberGroups(this, senderId == null ? AuthenticatedUser.getInstance().getUserId() : senderId);
				Map<?, ?> categorizedGroups = Group.groupByInitial(groups);
				for (Map.Entry<?, ?> entry : categorizedGroups.entrySet())
				{
					favouriteMap.put(entry.getKey(), new ArrayList<Object>((Collection<?>) entry.getValue()));
				}
				break;
			default:
				break;
		}
		adapter = new FavouriteAdapter(this);
		adapter.setItems(favouriteMap);
		adapter.setFilterListener(this);

		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(createHeaderView());// add header item
		if (adapter != null)
		{
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Reuses the normal item layout but hides the status line and centres the name vertically. In
	 * MESSAGES mode the label matches label_me, so a click returns the signed-in user's id. In
	 * POSTS mode only the name is set.
	 */
	public View createHeaderView()
	{
		View items = getLayoutInflater().inflate(R.layout.favourite_item_layout, listView, false);
		TextView name = (TextView) items.findViewById(R.id.profile_name_text_view);
		TextView status = (TextView) items.findViewById(R.id.profile_status_text_view);
		ImageView image = (ImageView) items.findViewById(R.id.profile_pic_img_view);

		status.setVisibility(View.GONE);

		RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) name.getLayoutParams());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		name.setLayoutParams(layoutParams);

		name.setText(headerLabel);
		status.setText("");

		image.setImageDrawable(LetterAvatar.toDrawable(LetterAvatar.forText(headerLabel)));

		items.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Contact2 item = new Contact2();
				item.name = headerLabel;

				if (headerLabel.equalsIgnoreCase(getResources().getString(
						R.string.label_me)))
				{
					item.userId = AuthenticatedUser.getInstance().getUserId();

				}
				LogUtils.trackAction(TAG + " , header onClick(), " + headerLabel);
				returnResult(item);
			}
		});

		return items;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Keeps the stored orientation in step with the device and redraws the list so the index
		// matches the new layout.
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		listView.setOrientation(orientation);
		listView.invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_people_or_group);
		readExtras();
		setupListView();
		populateList();
		// Runs after populateList because the title is only known once the type has been handled.
		setupToolbar();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.post_or_note_menu, menu);

		// The menu is shared with other screens, so only its search item is left visible here.
		menu.findItem(R.id.menu_next).setVisible(false);//hide next
		menu.findItem(R.id.menu_send).setVisible(false);// hide send
		setMenuIconTint(menu, R.id.action_search, R.drawable.ic_search_white_24dp);

		MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
		if (searchView != null)
		{
			AppUtils.styleSearchView(searchView);
			// The hint follows the mode: contacts for POSTS, groups for anything else.
			searchView.setQueryHint(getString(type == POSTS ? R.string.hint_search_contact :
					R.string.hint_search_groups));
			// search view theme
			BaseSearchFragment.applySearchViewTheme(searchView);
			searchView.setOnQueryTextListener(this);

			MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					LogUtils.trackAction(TAG + ", onMenuItemActionCollapse(), " + item.getTitle());
					// Returning true in both callbacks lets the search item expand and collapse
					// normally; they only log the action.
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					LogUtils.trackAction(TAG + ", onMenuItemActionExpand(), " + item.getTitle());
					return true;
				}
			});

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onFilterComplete(int count)
	{

	}

	/**
	 * Position 0 is the header, which handles its own clicks, so list position 1 maps to adapter
	 * item 0. A contact is returned as it is. A group is turned into a new Contact2 with its name,
	 * and with its groupId in serverName.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position 0 is the header view
		Object object = adapter.getItem(position - 1);
		Contact2 item = new Contact2();

		if (object instanceof Contact2)
		{
			item = (Contact2) object; // contact
		}

		if (object instanceof Group)
		{
			// group
			Group group = (Group) object;
			item.name = group.groupName;
			item.serverName = group.groupId;
		}

		LogUtils.trackAction(TAG + " , onItemClick(), " + (item == null ? "userInfo object null" : ""));
		returnResult(item);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		if (newText != null && adapter != null)
		{
			// The letter index is shown only while the query is empty, since filtered results no
			// longer cover every section.
			listView.setIndexVisible(TextUtils.isEmpty(newText));
			adapter.getFilter().filter(newText);
			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens as the user types.
		return false;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The toolbar theme is reapplied on every resume, so a theme changed on another screen
		// shows here when the user comes back.
		ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
	}

	public void setSearchViewHintAndTextColor(View searchContainer)
	{
		// theme type 2 uses dark text on the search field
		AuthenticatedUser currentUser = AuthenticatedUser.getInstance();
		boolean useDarkText = currentUser.getThemeId() == 2;

		// The text field is looked up inside the given container, and nothing changes if it is not
		// found. Theme 2 gets black text with a gray hint; every other theme gets white for both.
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchContainer.findViewById(R.id.search_src_text);
		if (searchAutoComplete != null)
		{
			searchAutoComplete.setTextColor(useDarkText ? Color.BLACK : Color.WHITE);
			searchAutoComplete.setHintTextColor(useDarkText ? Color.GRAY : Color.WHITE);
		}
	}
}
