/*
 * Runs a search screen with two kinds of search. Text typed into a token field looks up matching
 * contacts and groups on the device and shows them in a collapsible list. The search key, or a tap
 * on a contact, sends a server search whose hits are parsed into listings and shown in chat and
 * file tabs. A mode passed in the launching intent can start a mentions, messages or files search
 * at once and lock the field. Suggestion sections are loaded on a database queue and installed on
 * the main thread, and history is refreshed from a sync request and a broadcast. Results live in
 * one static list that the activity fills and sorts and the tab fragments read and filter.
 */
package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.SearchResultsAdapter;
import com.synomex.adapter.SectionedListAdapter;
import com.synomex.fragments.MessageActionDialog;
import com.synomex.integration.SearchKeyStore;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.KeyValue;
import com.synomex.model.Listing;
import com.synomex.network.Response;
import com.synomex.request.ClientEvent;
import com.synomex.request.SaveSearchKeysEvent;
import com.synomex.request.SearchKeysRequest;
import com.synomex.request.SocketEventRequest;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.SearchService;
import com.synomex.service.SearchService.SearchRequest;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.SearchQueryBuilder;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.ContactItemView;
import com.synomex.widgets.GroupItemView;
import com.synomex.widgets.InflatableLayout;
import com.synomex.widgets.SearchSuggetionCompletionView;
import com.synomex.widgets.SlidingTabLayout;
import com.synomex.widgets.TokenCompletionView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the search-key sync request (onResponse), for the search service
 * (onSuccess, onFailure) and for token changes in the field.
 */
public class GlobalSearchActivity extends BaseActivity2 implements CreateTeamListener, ResponseListener,
		TokenCompletionView.TokenListener {
	/**
	 * Implemented by the tab fragments; the activity holds one at a time and calls onLoading(true)
	 * when a search starts, onLoading(false) when it ends, and onResults with the sorted list.
	 */
	public static interface SearchResultListener {
		public void onResults(ArrayList<Object> results);

		public void onLoading(boolean loading);
	}

	/**
	 * IDLE is free typing. The other values come from the launch intent or, for FILES and
	 * MESSAGES, from a has: token on submit, and they decide which tabs the pager builds.
	 */
	public enum SearchMode {
		IDLE, MENTIONS, FILES, MESSAGES
	}

	public static final String TAG = "GlobalSearchActivity";
	private LinearLayout contactLayout, contactParentLayout;
	private RelativeLayout cancelWrapper, returnWrapper;
	/**
	 * Static, so every instance and the static fragment classes share it: parseSearchResponse
	 * fills it, onSuccess sorts it and the fragments read it on resume, while onDestroy and the
	 * cancel button clear it.
	 */
	private static ArrayList<Object> searchResults = new ArrayList<>();
	private ArrayList<Object> contacts = new ArrayList<>(), recentResults = new ArrayList<>();
	private String searchQuery = "";
	/**
	 * Number of contacts shown before the rest are hidden behind the show-more button.
	 */
	private final int maxVisibleItems = 2;
	private TextView showMoreContact;
	/**
	 * suppressTextChange is set just before a programmatic setText so the text watcher skips its
	 * normal handling once and then resets it; contactsExpanded tracks whether all contacts are
	 * listed.
	 */
	private boolean contactsExpanded, suppressTextChange;
	private Handler handler;
	private SearchResultsAdapter contactAdapter;
	private ProgressWheel loadingWheel;
	private ViewPager pager;
	private SlidingTabLayout tabLayout;
	private SearchPagerAdapter pagerAdapter;
	private Contact2 chatObject;
	private SearchMode searchMode = SearchMode.IDLE;
	SearchSuggetionCompletionView searchView;
	SectionedListAdapter sectionAdapter;

	ArrayList<Object> searchHistory;
	SuggestionAdapter suggestionAdapter;
	/**
	 * Search history keyed by the stored text, so a repeated key replaces the older entry instead
	 * of adding another.
	 */
	Map<String, Object> searchHistoryMap = new HashMap<String, Object>();
	/**
	 * Linked so the suggestion sections keep insertion order: history, members, groups, has.
	 */
	Map<String, ArrayList<Object>> sectionMap = new LinkedHashMap<String, ArrayList<Object>>();
	/**
	 * Filter tokens grouped by span tag, with free-text segments under the empty key; rebuilt on
	 * each submit and sent as the request filters.
	 */
	Map<String, ArrayList<Object>> tokenMap = new LinkedHashMap<String, ArrayList<Object>>();
	private SearchResultListener resultListener;

	/**
	 * A query needs at least two characters: "a" gives false, "ab" gives true.
	 */
	private boolean hasQuery() {
		return searchQuery != null && searchQuery.length() > 1;
	}

	// Request types: 1 free text, 2 messages of a chat, 3 mentions, 4 and 5 files, 6 text with token filters
	private SearchRequest buildBaseRequest() {
		// Fills organisation, sender and emitter from the signed-in user and searches the typed
		// query; every other builder starts from this one and overwrites fields.
		SearchRequest request = new SearchRequest();
		request.responseCode = 1;
		request.setOrganizationId(AuthenticatedUser.getInstance().getOrgId());
		request.setSenderId(AuthenticatedUser.getInstance().getUserId());
		request.setEmitUser(AuthenticatedUser.getInstance().getUserId());
		request.setSearchString(searchQuery);
		request.setAllowEmpty(false);
		return request;
	}

	private SearchRequest buildMentionRequest() {
		SearchRequest request = buildBaseRequest();
		request.responseCode = 3;
		// An empty sender widens the mention search beyond the current user, and the user's own
		// name becomes the search text.
		request.setSenderId("");
		request.setSearchString(AuthenticatedUser.getInstance().getName());
		return request;
	}

	private SearchRequest buildFileRequest(String senderId) {
		SearchRequest request = buildBaseRequest();
		request.responseCode = 4;
		request.setSenderId(senderId);
		request.setSearchString(AuthenticatedUser.getInstance().getName());
		return request;
	}

	private SearchRequest buildChatRequest(String senderId) {
		SearchRequest request = buildBaseRequest();
		request.responseCode = 5;
		request.setSenderId(senderId);
		// Unlike the file request, the chat request also clears the emitting user.
		request.setEmitUser("");
		request.setSearchString(AuthenticatedUser.getInstance().getName());
		return request;
	}

	private SearchRequest buildMessageRequest(String senderId) {
		SearchRequest request = buildBaseRequest();
		request.responseCode = 2;
		request.setSenderId(senderId);
		// The only builder that sets allowEmpty, so the empty search string is sent scoped just to
		// the given sender or group.
		request.setSearchString("");
		request.setAllowEmpty(true);
		return request;
	}

	/**
	 * Starts the screen in the given mode; the contact is attached only when non-null, and
	 * readIntentExtras reads both keys back.
	 */
	public static void start(Context context, SearchMode mode, Contact2 contact2) {
		Intent intent = new Intent(context, GlobalSearchActivity.class);
		intent.putExtra("search_mode", mode);
		if (contact2 != null) {
			intent.putExtra("chat_object", contact2);
		}
		context.startActivity(intent);
	}

	private SearchRequest buildRequestFor(Object object) {
		// For anything other than Contact2 or Group the sender id stays null and is passed on as
		// is.
		String senderId = null;
		if (object instanceof Contact2) {
			senderId = ((Contact2) object).getUserId();
		} else if (object instanceof Group) {
			senderId = ((Group) object).groupId;
		}
		return buildMessageRequest(senderId);
	}

	private void updateShowMoreButton() {
		// The label counts the hidden contacts: with 5 contacts and maxVisibleItems 2 it shows the
		// "more" text with 3, and the arrow flips with contactsExpanded.
		showMoreContact.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(
				contactsExpanded ? R.drawable.ic_arrow_drop_up_blue : R.drawable.ic_arrow_drop_down_blue);
		showMoreContact.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		showMoreContact.setText(contactsExpanded ? getString(R.string.label_show_less_contact) : String.format(
				getString(R.string.label_show_more_contact), contacts.size() - maxVisibleItems));
	}

	private void cancelSearchRequests() {
		SearchService.getInstance().cancelSearch();
	}

	private void applySearchMode() {
		if (searchMode == null) {
			return;
		}
		// IDLE reaches the default branch and starts no search.
		switch (searchMode) {
		case MENTIONS:
			applyMentionsMode();
			break;
		case MESSAGES:
			applyMessagesMode();
			break;
		case FILES:
			applyFilesMode();
			break;
		default:
			break;
		}
		// In any preset mode the field is disabled and the cancel button hidden, so the shown
		// label can't be edited into a new query.
		if (searchMode != SearchMode.IDLE) {
			searchView.setEnabled(false);
			cancelWrapper.setVisibility(View.GONE);
		}
	}

	private void applyMentionsMode() {
		try {
			// Set before setText so the watcher treats the label as programmatic: it neither
			// overwrites searchQuery nor starts a contact lookup.
			suppressTextChange = true;
			searchView.setText("Messages: @me");
			searchView.setSelection(searchView.getText().length());
			performSearch(buildMentionRequest());
			hideKeyboard();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyMessagesMode() {
		// MESSAGES and FILES need the chat object from the intent; without it nothing is searched
		// and the field keeps its text.
		if (chatObject == null) {
			return;
		}
		try {
			suppressTextChange = true;
			searchView.setText(getResources().getString(R.string.label_message_at) + chatObject.getName());
			searchView.setSelection(searchView.getText().length());
			hideKeyboard();
			performSearch(buildMessageRequest(chatObject.getUserId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyFilesMode() {
		if (chatObject == null) {
			return;
		}
		try {
			suppressTextChange = true;
			searchView.setText("Files: @" + chatObject.getName());
			searchView.setSelection(searchView.getText().length());
			hideKeyboard();
			// A chat object with a server name is searched as a chat (type 5, by server name);
			// otherwise as a user's files (type 4, by user id).
			performSearch(chatObject.hasServerName() ? buildChatRequest(chatObject.getServerName())
					: buildFileRequest(chatObject.getUserId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showFirstPage() {
		pager.setCurrentItem(0);
	}

	private void addToToken(String key, Object object) {
		if (tokenMap.containsKey(key)) {
			tokenMap.get(key).add(object);
		} else {
			ArrayList<Object> tokens = new ArrayList<>();
			tokens.add(object);
			tokenMap.put(key, tokens);
		}
	}

	/**
	 * The container is emptied first; a null or empty list hides the list, its parent and the
	 * button.
	 */
	private void showContacts(ArrayList<Object> contacts, boolean viewAll) {
		InflatableLayout contactView = null;
		contactLayout.removeAllViews();
		if (contacts == null || contacts.isEmpty()) {
			contactLayout.setVisibility(View.GONE);
			showMoreContact.setVisibility(View.GONE);
			contactParentLayout.setVisibility(View.GONE);
			return;
		}
		if (contacts.size() <= maxVisibleItems) {
			showMoreContact.setVisibility(View.GONE);
		}
		contactLayout.setVisibility(View.VISIBLE);
		contactParentLayout.setVisibility(View.VISIBLE);
		// count is the next visible slot. A view is built for each item, but only Contact2 and
		// Group produce one, and only those advance count. With 5 contacts and viewAll false,
		// items 1 and 2 are added, then on the third count is 3, the button is updated and the
		// loop returns.
		int count = 1;
		for (int i = 0; i < contacts.size(); i++) {
			contactView = createContactView(contacts.get(i));
			if (count > maxVisibleItems && !viewAll) {
				updateShowMoreButton();
				return;
			}
			if (contactView != null) {
				contactLayout.addView(contactView);
				contactLayout.requestLayout();
				count++;
			}
		}
	}

	private InflatableLayout createContactView(final Object object) {
		InflatableLayout contactLayout = null;
		String name = "";
		if (object instanceof Contact2) {
			name = ((Contact2) object).getName();
			contactLayout = new ContactItemView(this);
			contactLayout.bindData(object);
		} else if (object instanceof Group) {
			name = ((Group) object).groupName;
			contactLayout = new GroupItemView(this);
			contactLayout.bindData(object);
		}
		if (contactLayout != null) {
			final String label = name;
			contactLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap cancels any pending delayed search, labels the field "from" that name
					// without triggering the watcher, and runs a message search scoped to the
					// contact or group.
					handler.removeCallbacks(delayedSearch);
					suppressTextChange = true;
					searchView.setText(getResources().getString(R.string.label_from_at) + label);
					searchView.setSelection(searchView.getText().length());
					performSearch(buildRequestFor(object));
					hideKeyboard();
				}
			});
		}
		return contactLayout;
	}

	private void dismissSuggestions() {
		if (searchView != null && searchView.isPopupShowing()) {
			searchView.dismissDropDown();
		}
	}

	/**
	 * Empty input clears the shown contacts without a lookup.
	 */
	private void scheduleSearch(String query) {
		if (AppUtils.isEmpty(query)) {
			contactLayout.removeAllViews();
			return;
		}
		// Pending lookups are dropped so only the newest query is handled; a zero delay still
		// queues it behind the current text callback.
		handler.removeMessages(10);
		handler.sendMessageDelayed(handler.obtainMessage(10, query), 0);
	}

	private void performSearch(SearchRequest request) {
		// Without a network a toast is shown and nothing else changes, so earlier results stay
		// visible.
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, R.string.network_connection_not_available);
			return;
		}
		dismissPopup();
		saveSearchKey(searchQuery);
		setResultsVisible(false);
		setLoading(true);
		// The previous search is cancelled before the new one starts, and the listener is told a
		// load is in progress so it hides its list.
		cancelSearchRequests();
		if (resultListener != null) {
			resultListener.onLoading(true);
		}
		final SearchService searchService = SearchService.getInstance();
		searchService.setFilter(this);
		searchService.executeSearch(this, request);
	}

	private boolean resolveChatOrItem(Listing.ListingDetail holder) {
		// Resolves the hit's display name first as a contact user id, then as a group id. It
		// returns false when the name is empty or neither matches, and parseSearchResponse drops
		// those hits. The owner is set even when it is null.
		String name = holder.resolveDisplayName();
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		Contact2 contact2 = Contact2.findByUserId(name);
		holder.setOwner(contact2);
		if (contact2 == null) {
			Group group = Group.findByGroupId(name);
			holder.setBadge(group);
			return group != null;
		}
		return true;
	}

	private Listing.ListingFilter parseMediaMetaData(JSONObject object) throws JSONException {
		// A missing mediaMetaData block yields null, which the caller reads as "not a file".
		JSONObject mediaJson = (JSONObject) AppUtils.getJsonValue(object, "mediaMetaData");
		if (mediaJson == null) {
			return null;
		}
		Listing.ListingFilter data = new Listing.ListingFilter();
		// Boolean.valueOf gives true only for "true" in any letter case; a missing value gives
		// false.
		data.setEnabled(Boolean.valueOf(AppUtils.getJsonString(mediaJson, "isFlaged")));
		data.setQuery((String) AppUtils.getJsonValue(mediaJson, "mediaID"));
		data.setCategory((String) AppUtils.getJsonValue(mediaJson, "filename"));
		data.setRegion((String) AppUtils.getJsonValue(mediaJson, "uploadDate"));
		data.setLabel((String) AppUtils.getJsonValue(mediaJson, "thumbnail"));
		// A missing mediaType or size becomes -1.
		data.setSortOrder(mediaJson.has("mediaType") ? mediaJson.getInt("mediaType") : -1);
		data.setLimit(mediaJson.has("size") ? mediaJson.getInt("size") : -1);
		return data;
	}

	/**
	 * Walks the array at hits.hits. Each hit's top-level _index, _type, _id and _score and its
	 * _source fields are copied into a Listing and its ListingDetail, which is then appended to
	 * searchResults. Any exception ends the loop, and hits added before it stay.
	 */
	private void parseSearchResponse(String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			jsonObject = (JSONObject) AppUtils.getJsonValue(jsonObject, "hits");
			if (jsonObject != null) {
				JSONArray jsonArray = (JSONArray) AppUtils.getJsonValue(jsonObject, "hits");
				if (jsonArray != null) {
					for (int ix = 0; ix < jsonArray.length(); ix++) {
						JSONObject resultJson = jsonArray.getJSONObject(ix);
						Listing data = new Listing();
						data.setTitle((String) AppUtils.getJsonValue(resultJson, "_index"));
						data.setAddress((String) AppUtils.getJsonValue(resultJson, "_type"));
						data.setDescription((String) AppUtils.getJsonValue(resultJson, "_id"));
						// getDouble throws when _score is missing, which stops the parse at this
						// hit.
						data.setRating(resultJson.getDouble("_score"));
						JSONObject sourceJson = (JSONObject) AppUtils.getJsonValue(resultJson, "_source");
						Listing.ListingDetail holder = new Listing.ListingDetail();
						holder.setScore(AppUtils.getJsonInt(sourceJson, "contentType"));
						holder.setPhotoUrl((String) AppUtils.getJsonValue(sourceJson, "messageID"));
						holder.setOwnerName((String) AppUtils.getJsonValue(sourceJson, "targetID"));
						holder.setPhone((String) AppUtils.getJsonValue(sourceJson, "senderUserID"));
						holder.setEmail((String) AppUtils.getJsonValue(sourceJson, "organizationID"));
						holder.setHours((String) AppUtils.getJsonValue(sourceJson, "createdBy"));
						String part = (String) AppUtils.getJsonValue(sourceJson, "messageText");
						// Message text is HTML and is rendered to plain text; an empty value gives
						// "".
						holder.setWebsite(TextUtils.isEmpty(part) ? "" : AppUtils.fromHtml(part).toString());
						holder.setCreatedAt(AppUtils.parseDate((String) AppUtils.getJsonValue(sourceJson, "createdDate"),
								"yyyy-MM-dd'T'HH:mm:ss"));
						holder.setVerified(Boolean.valueOf(AppUtils.getJsonString(sourceJson, "isDelete")));
						JSONArray array = (JSONArray) AppUtils.getJsonValue(sourceJson, "emitUsers");
						if (array != null) {
							ArrayList<String> tags = new ArrayList<String>();
							for (int iy = 0; iy < array.length(); iy++) {
								// Null entries in emitUsers are skipped.
								if (!array.isNull(iy)) {
									tags.add(array.getString(iy));
								}
							}
							holder.setTags(tags);
						}
						if (!resolveChatOrItem(holder)) {
							continue;
						}
						// A media block marks the listing's address as "files", the same string
						// the files tab filters by.
						Listing.ListingFilter filter = parseMediaMetaData(sourceJson);
						if (filter != null) {
							data.setAddress("files");
							holder.setFilter(filter);
						}
						data.setDetail(holder);
						searchResults.add(data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides only the cancel button.
	 */
	private void setContactsVisible(boolean visible) {
		if (cancelWrapper != null) {
			cancelWrapper.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * In a preset mode the tab strip stays hidden, since the pager then holds a single tab.
	 */
	private void setResultsVisible(boolean visible) {
		pager.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (searchMode != SearchMode.IDLE) {
			tabLayout.setVisibility(View.GONE);
		} else {
			tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must run before any content is set, so it comes before super.onCreate and
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_searchable);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The handler is created on the main thread before anything posts to it; handlerCallback
		// runs the contact lookups.
		handler = new Handler(handlerCallback);
		// Extras are read before setupPager because the pager adapter builds its tabs from
		// searchMode, and before applySearchMode at the end.
		readIntentExtras();
		bindViews();
		setupSuggestionView();
		setupPager();
		setupTextListeners();
		setupContactAdapter();
		setupBackButton();
		setupCancelButton();
		setupShowMore();
		clearResults();
		ChatManager.dbQueue.setPriority(10);
		// Loads off the main thread. The sections are filled back on the main thread in this order:
		// history, members, groups, has, followed by setupAdapters, which touches views.
		ChatManager.dbQueue.post(new Runnable() {
			@Override
			public void run() {
				searchHistory = new ArrayList<>();
				final ArrayList<Object> history = SearchKeyStore.loadSearchKeys(GlobalSearchActivity.this);
				final ArrayList<Object> members = memberOptions();
				final ArrayList<Object> groups = groupOptions();
				final ArrayList<Object> hasOptions = buildHasOptions();
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchHistory = history;
						loadHistory();
						sectionMap.put("Search History", searchHistory);
						sectionMap.put("Members", members);
						sectionMap.put("Groups", groups);
						sectionMap.put("Has", hasOptions);
						// setupAdapters runs last because it needs sectionMap complete and
						// searchHistory assigned.
						setupAdapters();
					}
				});
			}
		});
		// The history sync asks for its callbacks on the main looper; onResponse hands the body to
		// handleHistoryResponse.
		startSync();
		// Runs after the views and pager exist, because a preset mode starts a search at once.
		applySearchMode();
		registerSearchReceiver();
	}

	private void setupSuggestionView() {
		// Suggestions appear from the first character, duplicate tokens are refused, and tokens
		// are comma-separated.
		searchView.setThreshold(1);
		searchView.setAllowDuplicates(false);
		searchView.setTokenListener(this);
		searchView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		// Without extras the screen stays IDLE with no chat object.
		if (extras == null)
			return;
		if (extras.containsKey("search_mode")) {
			searchMode = (SearchMode) extras.getSerializable("search_mode");
		}
		if (extras.containsKey("chat_object")) {
			chatObject = extras.getParcelable("chat_object");
		}
	}

	private void bindViews() {
		loadingWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
		cancelWrapper = (RelativeLayout) findViewById(R.id.custombar_cancel_wrapper);
		returnWrapper = (RelativeLayout) findViewById(R.id.custombar_return_wrapper);
		contactLayout = (LinearLayout) findViewById(R.id.contact_layout);
		contactParentLayout = (LinearLayout) findViewById(R.id.contact_parent_lyt);
		showMoreContact = (TextView) findViewById(R.id.show_more_contact);
		searchView = (SearchSuggetionCompletionView) findViewById(R.id.custombar_text);
		showMoreContact.setVisibility(View.GONE);
		contactParentLayout.setVisibility(View.GONE);
		showMoreContact.setTextColor(ContextCompat.getColor(this, ThemeUtils.getSecondaryAccentColorRes(currentUser)));
		tintReturnIcon();
	}

	private void tintReturnIcon() {
		ImageView returnImg = (ImageView) findViewById(R.id.custombar_return);
		if (returnImg != null) {
			returnImg.setColorFilter(Color.BLACK);
		}
	}

	/**
	 * The field's dropdown is driven by the sectioned adapter, and refreshSuggestions filters it
	 * right away by the last token.
	 */
	private void setupAdapters() {
		suggestionAdapter = new SuggestionAdapter(this, R.layout.custom_searchable, R.id.rd_header_text,
				new ArrayList<Object>());
		suggestionAdapter.replaceItems(searchHistory);
		sectionAdapter = new SectionedListAdapter(this);
		sectionAdapter.setSections(sectionMap);
		searchView.setAdapter(sectionAdapter);
		refreshSuggestions();
	}

	private void startSync() {
		try {
			SearchKeysRequest request = new SearchKeysRequest(this);
			request.setListener(this);
			request.setLooper(Looper.getMainLooper());
			request.fire();
		} catch (Exception e) {
			LogUtils.logThrowable(GlobalSearchActivity.class.getSimpleName(), e);
			AppUtils.showToast(this, e.getMessage());
		}
	}

	private void setupPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(ThemeUtils.getSecondaryColorRes(currentUser));
			}
		});
		pager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(pager);
		// A limit of 3 keeps every built tab's fragment alive, since buildTabs makes at most two.
		pager.setOffscreenPageLimit(3);
		setResultsVisible(false);
		// Converts 4dp to pixels for the device density.
		int pageMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
	}

	private void setupContactAdapter() {
		contactAdapter = new SearchResultsAdapter(this);
	}

	private void setupBackButton() {
		returnWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.trackAction(TAG + ",onClick(), back navigation");
				finish();
			}
		});
	}

	private void setupCancelButton() {
		cancelWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.trackAction(TAG + ",onClick(), cancelButtonImage");
				// Clearing the text normally reaches the watcher's empty branch, which hides the
				// cancel button; the rest resets the query, the shared results, any running search
				// and the contact list.
				searchView.setText("");
				searchQuery = "";
				searchResults.clear();
				SearchService.getInstance().cancelSearch();
				setResultsVisible(false);
				showContacts(null, false);
				setLoading(false);
				AppUtils.showKeyboard(GlobalSearchActivity.this);
			}
		});
	}

	private void setupShowMore() {
		showMoreContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contacts == null || contacts.isEmpty())
					return;
				// Toggles and redraws; the button is refreshed only when there are more than
				// maxVisibleItems contacts.
				contactsExpanded = !contactsExpanded;
				showContacts(contacts, contactsExpanded);
				if (contacts.size() > maxVisibleItems) {
					updateShowMoreButton();
				}
			}
		});
	}

	public void setLoading(boolean loading) {
		if (loadingWheel != null) {
			loadingWheel.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	private void hideKeyboard() {
		AppUtils.hideKeyboard(this, searchView.getWindowToken());
	}

	private void applyHasFilter() {
		// Only has: tokens are checked, and the first one that matches decides: a token whose
		// search text is "filename" sets FILES.
		if (tokenMap == null || !tokenMap.containsKey("has:")) {
			return;
		}
		for (Object item : tokenMap.get("has:")) {
			String sort = SearchQueryBuilder.toSearchText(item);
			if (!TextUtils.isEmpty(sort) && sort.equalsIgnoreCase("filename")) {
				searchMode = SearchMode.FILES;
				break;
			} else if (!TextUtils.isEmpty(sort)
					&& (sort.equalsIgnoreCase(String.valueOf(9)) || sort.equalsIgnoreCase(String.valueOf(8)))) {
				// 9 and 8 are the values of the "Notes" and "Post" options from buildHasOptions()
				searchMode = SearchMode.MESSAGES;
				break;
			}
		}
	}

	private void refreshSuggestions() {
		// Filters the sectioned suggestions by the last typed token.
		Filter filter = sectionAdapter.getFilter();
		String token = currentToken();
		filter.filter(token);
	}

	private String currentToken() {
		// Splits on ",," and keeps the last segment that isn't blank: "alice,,bob,, " gives "bob",
		// and empty text gives "".
		List<String> tokens = Arrays.asList(searchView.getText().toString().split(",,"));
		String current = "";
		for (String str : tokens) {
			if (str == null || str.trim().toString().isEmpty()) {
				continue;
			}
			current = str;
		}
		return current;
	}

	private void setupTextListeners() {
		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Acts only on the search key with at least two characters, and always returns
				// true so the editor action is consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && hasQuery()) {
					rebuildTokenMap(searchView.getSpans());
					List<String> tokens = Arrays.asList(searchView.getText().toString().split(",,"));
					// Each non-blank segment of the raw text is also added under the empty key, so
					// free text is sent along with the span tokens.
					for (String str : tokens) {
						if (str != null && !str.trim().toString().isEmpty()) {
							addToToken("", str);
						}
					}
					// May switch searchMode, which onSuccess uses when it rebuilds the pager's
					// tabs.
					applyHasFilter();
					performSearch(buildSearchRequest(tokenMap));
					hideKeyboard();
				}
				return true;
			}
		};
		searchView.setOnEditorActionListener(onEditorActionListener);
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Consumes the flag set before a programmatic setText, so only that one change is
				// skipped.
				if (suppressTextChange) {
					handler.removeCallbacks(delayedSearch);
					setContactsVisible(!TextUtils.isEmpty(s));
					suppressTextChange = false;
					return;
				}
				// A cleared field hides the cancel button and starts no lookup, and searchQuery
				// keeps its previous value.
				if ("".equals(searchView.getText().toString())) {
					setContactsVisible(false);
					return;
				}
				searchQuery = searchView.getText().toString();
				// Any typed edit returns the screen to IDLE, so the next result pager shows both
				// tabs.
				searchMode = SearchMode.IDLE;
				setContactsVisible(true);
				scheduleSearch(searchQuery);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setResultListener(SearchResultListener listener) {
		resultListener = listener;
	}

	private Runnable delayedSearch = new Runnable() {
		public void run() {
			// Runs a free-text search only when the query has at least two characters.
			if (hasQuery()) {
				performSearch(buildBaseRequest());
			}
		}
	};

	/**
	 * The values are what applyHasFilter compares: "filename" leads to FILES, and the two numeric
	 * ones lead to MESSAGES.
	 */
	public ArrayList<Object> buildHasOptions() {
		ArrayList<Object> list = new ArrayList<>();
		KeyValue note = new KeyValue();
		note.setLabel("Notes");
		note.setValue(String.valueOf(9));
		list.add(note);
		KeyValue post = new KeyValue();
		post.setLabel("Post");
		post.setValue(String.valueOf(8));
		list.add(post);
		KeyValue attachment = new KeyValue();
		attachment.setLabel("Attachment");
		attachment.setValue("filename");
		list.add(attachment);
		return list;
	}

	public void saveSearchKey(String a) {
		// Fire and forget: the listener is empty, so the outcome of saving the key is ignored.
		SocketEventRequest request = new SaveSearchKeysEvent(this, a);
		request.setListener(new ResponseListener() {
			@Override
			public void onResponse(ApiError error, Object response, ClientEvent request) {
			}
		});
		request.fire();
	}

	public ArrayList<Object> memberOptions() {
		return new ArrayList<>(Contact2.loadAllContacts());
	}

	public ArrayList<Object> groupOptions() {
		ArrayList<Object> options = new ArrayList<Object>();
		try {
			// A failure while loading groups leaves the option list empty.
			ArrayList<?> groups = new ArrayList<>(Group.loadAllGroups(getApplicationContext()));
			if (groups != null) {
				options.addAll(groups);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return options;
	}

	public void rebuildTokenMap(TokenCompletionView.TokenSpan[] spans) {
		tokenMap.clear();
		for (TokenCompletionView.TokenSpan span : spans) {
			// Each span's view tag text becomes the key, for example "has:", so tokens sharing a
			// tag are grouped together.
			addToToken(span.tokenView.getTag().toString(), span.getToken());
		}
	}

	/**
	 * Shared logic for a list tab; subclasses differ in which filter string they apply to their
	 * adapter.
	 */
	public abstract static class BaseSearchFragment extends Fragment implements SearchResultListener {
		private ListView listView;
		private ProgressWheel loadingWheel;
		private TextView emptyView;
		private SearchResultsAdapter adapter;

		private void bindViews(View rootView) {
			listView = (ListView) rootView.findViewById(R.id.searchListView);
			loadingWheel = (ProgressWheel) rootView.findViewById(R.id.loading_wheel);
			emptyView = (TextView) rootView.findViewById(R.id.txtEmpty);
			adapter = new SearchResultsAdapter(getActivity());
			listView.setAdapter(adapter);
		}

		public void updateEmptyState() {
			// A missing adapter counts as not empty, so the empty view is hidden.
			boolean empty = adapter != null && adapter.isEmpty();
			if (empty) {
				getEmptyView().setVisibility(View.VISIBLE);
			} else {
				getEmptyView().setVisibility(View.GONE);
			}
		}

		@Override
		public void onResults(ArrayList<Object> results) {
			// A null list is ignored. An empty list hides the list and shows the empty view.
			// Otherwise the adapter gets the whole list, and the chat and file tabs narrow it with
			// their filter string.
			if (results == null) {
				return;
			}
			if (results.isEmpty()) {
				getListView().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.VISIBLE);
				return;
			}
			getListView().setVisibility(View.VISIBLE);
			if (this instanceof ChatSearchFragment) {
				getAdapter().setItems(results);
				getAdapter().getFilter().filter("chatmessages");
				return;
			}
			if (this instanceof FilesSearchFragment) {
				getAdapter().setItems(results);
				getAdapter().getFilter().filter("files");
				return;
			}
			if (this instanceof GeneralSearchFragment) {
				getAdapter().setItems(results);
			}
		}

		@Override
		public void onLoading(boolean loading) {
			// Only the start of a load changes views; the end is handled by onResults.
			if (loading) {
				getListView().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.GONE);
			}
		}

		public ListView getListView() {
			return listView;
		}

		public TextView getEmptyView() {
			return emptyView;
		}

		public SearchResultsAdapter getAdapter() {
			return adapter;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_search, container, false);
			bindViews(rootView);
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			updateEmptyState();
		}
	}

	public static class GeneralSearchFragment extends BaseSearchFragment {
		@Override
		public void onCreate(Bundle paramBundle) {
			super.onCreate(paramBundle);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// The activity holds a single listener, so each fragment that reaches this point
			// replaces the one registered before it.
			super.onActivityCreated(savedInstanceState);
			((GlobalSearchActivity) getActivity()).setResultListener(this);
			getAdapter().setItemsSilently(searchResults);
		}
	}

	public static class ChatSearchFragment extends BaseSearchFragment {
		public static ChatSearchFragment newInstance() {
			ChatSearchFragment fragment = new ChatSearchFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle paramBundle) {
			super.onCreate(paramBundle);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onResume() {
			// Reloads the shared list and reapplies the "chatmessages" filter on every resume, so
			// a rebuilt pager shows the latest results.
			getAdapter().setItemsSilently(searchResults);
			getAdapter().getFilter().filter("chatmessages");
			super.onResume();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			((GlobalSearchActivity) getActivity()).setResultListener(this);
		}
	}

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	private void registerSearchReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("${applicationId}.SEARCH_KEY_ADDED");
		registerReceiver(searchKeyReceiver, intentFilter);
	}

	public BroadcastReceiver searchKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String searchInput = intent.getExtras().getString("searchText");
			final String searchScore = intent.getExtras().getString("searchKeyScore");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A history entry is a Contact holding the text as user id and the score
						// as display name; the suggestion adapter shows and matches it by user id.
						Contact searchKey = new Contact();
						searchKey.setUserId(searchInput);
						searchKey.setDisplayName(searchScore);
						if (searchInput != null && (!searchInput.contains("from:") || !searchInput.contains("in:")
								|| !searchInput.contains("to:") || !searchInput.contains("has:"))) {
							searchHistoryMap.put(searchInput.trim(), searchKey);
						} else {
							return;
						}
						// The section is rebuilt from the map's values, and a HashMap keeps no
						// defined order, so entries may not appear in arrival order.
						sectionMap.put("Search History", new ArrayList<Object>(searchHistoryMap.values()));
						// The dropdown is refreshed only while it is showing and the adapter
						// exists.
						if (sectionAdapter != null && searchView.isPopupShowing()) {
							sectionAdapter.setSections(sectionMap);
							refreshSuggestions();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	public static class FilesSearchFragment extends BaseSearchFragment {
		public static FilesSearchFragment newInstance() {
			FilesSearchFragment fragment = new FilesSearchFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle paramBundle) {
			super.onCreate(paramBundle);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onResume() {
			// Reloads the shared list and reapplies the "files" filter on every resume, then
			// updates the empty view.
			getAdapter().setItemsSilently(searchResults);
			getAdapter().getFilter().filter("files");
			super.onResume();
			updateEmptyState();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			((GlobalSearchActivity) getActivity()).setResultListener(this);
		}
	}

	/**
	 * An inner class, so buildTabs reads the activity's current searchMode at construction;
	 * onSuccess builds a new one after each search.
	 */
	public class SearchPagerAdapter extends FragmentStatePagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();
		private final ArrayList<String> tabLabels = new ArrayList<>();

		public SearchPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			buildTabs();
		}

		private void buildTabs() {
			// MENTIONS and MESSAGES get one chat tab, FILES gets one files tab, and IDLE gets
			// both, with chats first.
			switch (searchMode) {
			case MENTIONS:
			case MESSAGES:
				titles.add(getString(R.string.label_chats));
				fragments.add(ChatSearchFragment.newInstance());
				break;
			case FILES:
				titles.add(getString(R.string.label_files));
				fragments.add(GlobalSearchActivity.FilesSearchFragment.newInstance());
				break;
			case IDLE:
				titles.add(getString(R.string.label_chats));
				fragments.add(ChatSearchFragment.newInstance());
				titles.add(getString(R.string.label_files));
				fragments.add(GlobalSearchActivity.FilesSearchFragment.newInstance());
				break;
			default:
				return;
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

	public class SuggestionAdapter extends ArrayAdapter<Object> {
		ArrayList<Object> items;
		ArrayList<Object> allItems;
		ArrayList<Object> filteredItems;
		int layoutRes;
		Context context;
		int textViewRes;

		public SuggestionAdapter(Context context, int textViewResourceId, int resId, ArrayList<Object> items) {
			super(context, textViewResourceId, resId, items);
			this.context = context;
			this.layoutRes = textViewResourceId;
			this.items = items;
			this.textViewRes = resId;
			this.allItems = new ArrayList<Object>(items);
			this.filteredItems = new ArrayList<Object>();
		}

		/**
		 * Clears all three lists and copies the given list into items and allItems; filtering
		 * always starts from allItems.
		 */
		public void replaceItems(ArrayList<Object> all) {
			items.clear();
			allItems.clear();
			filteredItems.clear();
			items.addAll(all);
			allItems.addAll(all);
			notifyDataSetChanged();
		}

		public void setItems(ArrayList<Object> all) {
			items.clear();
			allItems.clear();
			filteredItems.clear();
			items.addAll(all);
			allItems.addAll(all);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A Contact2 row shows its name, a Contact history entry shows its user id, and
			// anything else shows empty text.
			Object item = getItem(position);
			String text = "";
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.history_search_item_layout, parent, false);
			}
			TextView tvSection = (TextView) convertView.findViewById(R.id.rd_header_text);
			if (item instanceof Contact2) {
				text = ((Contact2) item).getName();
			} else if (item instanceof Contact) {
				text = ((Contact) item).getUserId();
			}
			tvSection.setText(text);
			return convertView;
		}

		@Override
		public android.widget.Filter getFilter() {
			return nameFilter;
		}

		Filter nameFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence query) {
				// A null query returns empty results, which publishResults treats as no matches.
				if (query != null) {
					filteredItems.clear();
					// at most five suggestions
					for (int i = 0; i < allItems.size(); i++) {
						if (filteredItems.size() >= 5)
							break;
						Object object = allItems.get(i);
						if (object instanceof Contact) {
							Contact contact = (Contact) object;
							// Case-insensitive substring match: the query "Bo" matches the user id
							// "bob".
							if (contact.getUserId().toLowerCase().contains(query.toString().toLowerCase())) {
								filteredItems.add(allItems.get(i));
							}
						} else if (object instanceof Contact2) {
							// An empty query matches every Contact2, still capped at five.
							if (query == null || query.length() == 0
									|| ((Contact2) object).getName().toLowerCase().contains(query.toString().toLowerCase())) {
								filteredItems.add(allItems.get(i));
							}
						}
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = filteredItems;
					filterResults.count = filteredItems.size();
					return filterResults;
				} else
					return new FilterResults();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				ArrayList<Object> filterList = (ArrayList<Object>) results.values;
				// With zero matches the old rows are kept and the view invalidated; otherwise the
				// rows are replaced by the matches.
				if (results != null && results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					clear();
					addAll(filterList);
				}
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Adds the history's Contact entries to the map keyed by user id without clearing it, so
	 * entries from the broadcast stay.
	 */
	public void loadHistory() {
		for (Object object : searchHistory) {
			if (object instanceof Contact) {
				searchHistoryMap.put(((Contact) object).getUserId(), object);
			}
		}
	}

	@Override
	public void onResponse(ApiError apiError, Object response, ClientEvent request) {
		JSONObject responseBody = (JSONObject) response;
		handleHistoryResponse(responseBody);
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detaches the search service listener while the screen is paused.
		SearchService.getInstance().setListener(null);
		super.onPause();
	}

	@Override
	public void onSuccess(final Response response) {
		try {
			// A callback arriving after the activity has finished is ignored.
			if (!AppUtils.isActivityAlive(this)) {
				return;
			}
			dismissSuggestions();
			// The response passes through chatMsgQueue and is parsed back on the UI thread.
			// searchResults is cleared only when the body is non-empty, so an empty or missing
			// body leaves the previous results in place.
			ChatManager.chatMsgQueue.post(new Runnable() {
				@Override
				public void run() {
					// Parsing, the sort, the listener and the views are touched only on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (response != null && !TextUtils.isEmpty(response.getResponseBody())) {
								searchResults.clear();
								parseSearchResponse(response.getResponseBody());
							}
							setResultsVisible(true);
							setLoading(false);
							hideKeyboard();
							if (resultListener != null) {
								resultListener.onLoading(false);
							}
							// newest results first
							Collections.sort(searchResults, new Comparator<Object>() {
								// Equal times compare as 0, and with createdAt 100 and 200 the 200
								// result comes first; the casts need every element to be a
								// Listing, which is all that parseSearchResponse adds.
								public int compare(Object a, Object b) {
									long firstTime = ((Listing) a).getDetail().getCreatedAt();
									long secondTime = ((Listing) b).getDetail().getCreatedAt();
									if (firstTime < secondTime) {
										return 1;
									} else if (firstTime > secondTime) {
										return -1;
									}
									return 0;
								}
							});
							if (resultListener != null) {
								resultListener.onResults(searchResults);
							}
							// A fresh adapter makes the tabs follow searchMode, which the has
							// filter may have changed; the view then returns to the first tab.
							pager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
							showFirstPage();
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Response response) {
		// Resets the loading UI only and leaves earlier results in place.
		if (!AppUtils.isActivityAlive(this)) {
			return;
		}
		setResultsVisible(true);
		setLoading(false);
		hideKeyboard();
		if (resultListener != null) {
			resultListener.onLoading(false);
		}
	}

	/**
	 * Same fields as the base request, but type 6, with the activity's own token map passed as the
	 * filters.
	 */
	private SearchRequest buildSearchRequest(Map<String, ArrayList<Object>> tokenMap) {
		SearchRequest request = new SearchRequest();
		request.responseCode = 6;
		request.setOrganizationId(AuthenticatedUser.getInstance().getOrgId());
		request.setSenderId(AuthenticatedUser.getInstance().getUserId());
		request.setEmitUser(AuthenticatedUser.getInstance().getUserId());
		request.setSearchString(searchQuery);
		request.setFilters(tokenMap);
		request.setAllowEmpty(false);
		return request;
	}

	public void showMessageDialog(Object object) {
		FragmentManager fm = getSupportFragmentManager();
		MessageActionDialog messageActionDialog = MessageActionDialog.newInstance();
		Bundle bundle = new Bundle();
		// The object must be a Listing; anything else throws ClassCastException here.
		bundle.putParcelable("message_result", (Listing) object);
		messageActionDialog.setArguments(bundle);
		messageActionDialog.show(fm, "dialog");
	}

	public void clearResults() {
		searchResults.clear();
		contacts.clear();
	}

	public void dismissPopup() {
		if (searchView != null && searchView.isPopupShowing()) {
			searchView.dismissDropDown();
		}
	}

	private void handleHistoryResponse(JSONObject responseBody) {
		try {
			// Stores the synced keys and reloads them on the calling thread; views are touched
			// only inside the posted runnable.
			new SearchKeyStore(this).sync(responseBody);
			searchHistory = SearchKeyStore.loadSearchKeys(this);
			runOnUiThread(new Runnable() {
				public void run() {
					// The history section is refreshed only while the dropdown is showing and the
					// adapter exists.
					if (sectionAdapter != null && searchView.isPopupShowing()) {
						loadHistory();
						sectionMap.put("Search History", searchHistory);
						sectionAdapter.setSections(sectionMap);
						refreshSuggestions();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The static list is cleared so the next instance starts empty, and the receiver is
		// unregistered after super.onDestroy.
		SearchService.getInstance().cancelSearch();
		searchResults.clear();
		super.onDestroy();
		if (searchKeyReceiver != null) {
			unregisterReceiver(searchKeyReceiver);
		}
	}

	@Override
	public void onTokenAdded(Object o) {
		searchView.getEditableText().toString();
	}

	@Override
	public void onTokenRemoved(Object o) {
		searchView.getEditableText().toString();
	}

	Handler.Callback handlerCallback = new Handler.Callback() {
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 10:
				contactsExpanded = false;
				// Message 10 carries the query in obj; the contact search runs synchronously on
				// the main thread and the list starts collapsed.
				contacts = SearchService.getInstance().search((String) message.obj);
				showContacts(contacts, false);
				break;
			case 20:
				if (recentResults != null) {
					suggestionAdapter.setItems(recentResults);
					searchView.invalidate();
				}
				break;
			default:
				break;
			}
			// Returning true marks every message as handled.
			return true;
		}
	};
}
