/*
 * Runs message searches against the server and name searches over locally cached contacts and
 * groups. executeSearch fills a SearchRequest with URL, token header, listener and a query body,
 * then runs it on a RequestTask that cancelSearch can stop. The query body is picked by
 * responseCode from a set of JSON templates whose placeholders are then replaced. Results of the
 * remote search go to the listener set with setFilter, not to the SearchCallback. Static helpers
 * read the filter operators "from:", "to:", "in:" and "has:" out of typed query text.
 */
package com.synomex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.KeyValue;
import com.synomex.network.Request;
import com.synomex.network.RequestTask;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.SearchQueryBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SearchService extends ApiService {

	private static SearchService instance;

	public static SearchService getInstance() {
		if (instance == null) {
			instance = new SearchService();
		}
		return instance;
	}

	/**
	 * Contacts and groups are loaded once here, and no other method of this class reloads them.
	 * currentUser is set here because executeSearch rejects a null user.
	 */
	public SearchService() {
		super();
		init();

		this.currentUser = AuthenticatedUser.getInstance();
		localItems = Contact2.loadAllContacts();
		loadLocalEntries();
	}

	private String adapterLastQuery;

	private ArrayList <Contact2> localItems;

	/**
	 * Stays null if loading groups fails, which makes searchLocalEntries return null.
	 */
	private Set<Group> localEntries;

	private CreateTeamListener filter;

	private SearchCallback listener;

	/**
	 * Kept so that cancelSearch can stop the task in flight.
	 */
	private RequestTask searchTask;

	private boolean searching;

	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			searching = false;
			if (listener != null) {
				listener.onComplete(null, null);
			}
			AppUtils.showToast(App.getInstance().getApplicationContext(), "Connection timeout, please try again later.");
		}

	};

	private AuthenticatedUser currentUser;

	/**
	 * Preconditions: currentUser must be set, and the search string must be non-empty unless
	 * allowEmpty is set. Otherwise a NullPointerException is thrown, while a null request is
	 * silently ignored.
	 */
	public void executeSearch(Context context, SearchRequest searchRequest) {
		if (currentUser == null) {
			throw new NullPointerException("Authenticate user object is null");
		}

		if (searchRequest == null) {
			return;
		}

		if (TextUtils.isEmpty(searchRequest.getSearchString()) && (!searchRequest.isAllowEmpty())) {
			throw new NullPointerException("Search value is null or empty");
		}

		adapterLastQuery = searchRequest.getSearchString();

		Request request = buildRequest(context, searchRequest);

		searchTask = new RequestTask();
		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
		// this search run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		} else {
			searchTask.execute(request);
		}
	}

	/**
	 * Configures and returns the same SearchRequest object, so the caller's request is changed in
	 * place. setFilter should be called first, or the request carries a null listener.
	 */
	private Request buildRequest(Context context, SearchRequest searchRequest) {
		Request request = searchRequest;
		request.setUrl(buildSearchUrl(context));
		request.setMethod("POST");
		request.setContentType("application/json");
		request.setListener(filter);
		request.setBody(buildQueryBody(searchRequest));

		request.addHeader("token".toLowerCase(),
				new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());

		return request;
	}


	public void setFilter(CreateTeamListener listener) {
		this.filter = listener;
	}

	public void setListener(SearchCallback listener) {
		this.listener = listener;
	}

	private String buildSearchUrl(Context context) {
		// The query string asks the endpoint for at most 50 hits in indented JSON. The context
		// argument is not used.
		return Constants.ServerUrls.loginServerUrl + "/_search?size=50&pretty=true";
	}

	// Escapes a value so it can be placed inside a JSON string literal
	private static String escapeJson(String value) {
		// JSONObject.quote wraps the escaped text in quotes, and the substring drops them. For
		// example, a"b becomes a\"b, ready to be placed inside an existing literal.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Placeholders are plain text tokens in the template. Cases 1, 2 and 4 fill sender_Id and case
	 * 5 fills target_Id with the sender id. All cases but 6 then fill search_string, org_Id and
	 * emit_user, where only the search string is escaped. Templates without search_string, as in
	 * cases 2, 4 and 5, are unaffected by that replace. String.replace throws on a null
	 * replacement, so the ids used must be set.
	 */
	private String buildQueryBody(SearchRequest searchRequest) {
		String queryToSend = "{\"min_score\":0.5,\"query\":{\"filtered\":{\"query\":{\"multi_match\":{\"query\":\"search_string\",\"type\":\"best_fields\",\"fields\":[\"messageText.bigram\",\"filename\"]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"or\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{},\"filename\":{}}}}";
		switch (searchRequest.responseCode) {
			case 1: queryToSend = "{\"min_score\":0.5,\"query\":{\"filtered\":{\"query\":{\"multi_match\":{\"query\":\"search_string\",\"type\":\"best_fields\",\"fields\":[\"messageText.bigram\",\"filename\"]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"or\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{},\"filename\":{}}}}";
					queryToSend = queryToSend.replace("sender_Id", searchRequest.getSenderId());
					break;
			case 2:	queryToSend = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}]}";
					queryToSend = queryToSend.replace("sender_Id", searchRequest.getSenderId());
					break;
			case 3:	queryToSend = "{\"query\":{\"filtered\":{\"query\":{\"match\":{\"messageText\":\"search_string\"}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{}}}}";
					break;
			case 4:	queryToSend = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"and\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]},{\"exists\":{\"field\":\"filename\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}]}";
					queryToSend = queryToSend.replace("sender_Id", searchRequest.getSenderId());
					break;
			case 5:	queryToSend = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"targetID\":\"target_Id\"}},{\"exists\":{\"field\":\"filename\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}]}";
					queryToSend = queryToSend.replace("target_Id", searchRequest.getSenderId());
					break;
			case 6:
				// Returns early, so none of the placeholder replacements below apply to this body.
				return SearchQueryBuilder.buildSearchRequest(searchRequest);
			default: break;
		}
		queryToSend = queryToSend.replace("search_string", escapeJson(searchRequest.getSearchString()));
		queryToSend = queryToSend.replace("org_Id", searchRequest.getOrganizationId());
		queryToSend = queryToSend.replace("emit_user", searchRequest.getEmitUser());
		return queryToSend;
	}

	/**
	 * Contact matches come first in the result, then group matches. On an exception, whatever was
	 * collected so far is returned.
	 */
	public ArrayList<Object> search(String text) {
		ArrayList<Object> data = new ArrayList<>();
		try {
			adapterLastQuery = text;
			ArrayList<Contact2> localEntities = searchLocalItems(text);
			if (localEntities != null) {
				data.addAll(localEntities);
			}

			ArrayList<Group> localEntries = searchLocalEntries(text);
			if (localEntries != null) {
				data.addAll(localEntries);
			}
		} catch (Exception e) {
			LogUtils.logThrowable(logTag + " : searchDataFromLocalDB  EXCEPTION = " + e.getMessage(), e);
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * A Request that also carries the search parameters, so buildRequest can send the object
	 * itself.
	 */
	public static class SearchRequest extends Request {
		String organizationId;
		String emitUser;
		String senderId;
		String searchString;
		boolean allowEmpty;

		public Map<String, ArrayList<Object>> getFilters() {
			return filters;
		}

		public void setFilters(Map<String, ArrayList<Object>> filters) {
			this.filters = filters;
		}

		Map <String, ArrayList<Object>> filters;

		public void setOrganizationId(String organizationId) {
			this.organizationId = organizationId;
		}

		public void setAllowEmpty(boolean allowEmpty) {
			this.allowEmpty = allowEmpty;
		}

		public String getOrganizationId() {
			return organizationId;
		}

		public String getEmitUser() {
			return emitUser;
		}

		public String getSenderId() {
			return senderId;
		}

		public void setEmitUser(String emitUser) {
			this.emitUser = emitUser;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}

		public String getSearchString() {
			return searchString;
		}

		public boolean isAllowEmpty() {
			return allowEmpty;
		}
	}

	/**
	 * Returns the index just past the last occurrence of word, or -1 if absent. For example,
	 * "from:bob from:al" with "from:" finds 9 and returns 14.
	 */
	public static int indexAfterLast(String text, String word) {
		int i = text.toString().lastIndexOf(word);
		if (i != -1) {
			i += word.length();
		}
		return i;
	}

	/**
	 * Checks operators in the order from:, to:, in:, has: and keeps the text after the last
	 * occurrence of the first one present. For example, "in:general from:ann" gives "ann". Null
	 * gives an empty string, and blank text or text with no operator is returned unchanged.
	 */
	public static String stripFilterPrefix(CharSequence s) {
		if (s == null) {
			return "";
		}
		String query = s.toString();
		int index = 0;

		if (s != null && s.toString().trim().length() > 0) {

			if (s.toString().contains("from:")) {
				index = indexAfterLast(s.toString(), "from:");
			} else if (s.toString().contains("to:")) {
				index = indexAfterLast(s.toString(), "to:");
			} else if (s.toString().contains("in:")) {
				index = indexAfterLast(s.toString(), "in:");
			} else if (s.toString().contains("has:")) {
				index = indexAfterLast(s.toString(), "has:");
			} else {
				index = -1;
			}

			if (index != -1) {
				query = s.toString().substring(index, s.toString().length());
			}
		}

		return query;
	}

	/**
	 * Types are tested in order. Any other object is cast to String, which throws
	 * ClassCastException for other types, while null falls through and returns null.
	 */
	public static String getDisplayName(Object item) {
		if (item instanceof  Contact2) {
			return ((Contact2) item).getName();
		}
		if (item instanceof  Group) {
			return ((Group) item).groupName;
		}
		if (item instanceof KeyValue) {
			return ((KeyValue) item).getLabel();
		}
		if (item instanceof Contact) {
			return ((Contact) item).getUserId();
		}
		return (String) item;
	}

	/**
	 * Uses the same operator precedence as stripFilterPrefix, matching an operator anywhere in the
	 * string.
	 */
	public static String getFilterLabel(String s) {

		if (s.contains("from:") || s.contains("to:")) {
			return "Members";
		}
		if (s.contains("in:")) {
			return "Groups";
		}
		if (s.contains("has:")) {
			return "Has";
		}
		return "Search History";
	}

	public static String getFilterOperator(String s) {
		if (s.contains("from:")) {
			return "from:";
		}
		if (s.contains("to:")) {
			return "to:";
		}
		if (s.contains("in:")) {
			return "in:";
		}
		if (s.contains("has:")) {
			return "has:";
		}
		return "";
	}

	/**
	 * Returns null, not an empty list, when no contacts are cached. Only the contact name is
	 * lowercased, so text should be lowercase to match. For example, "Anna" matches "ann" but not
	 * "Ann".
	 */
	public ArrayList<Contact2> searchLocalItems(String text) {
		ArrayList<Contact2> data = null;

		try {
			if (localItems != null) {
				data = new ArrayList<>();
				for (Contact2 item : localItems) {
					if (item != null && item.name != null && item.getName().toLowerCase().contains(text)) {
						data.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * cancel(true) may interrupt the running task. Clearing the reference means a second call does
	 * nothing.
	 */
	public void cancelSearch() {

		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	/**
	 * Same matching rule as searchLocalItems, applied to group names.
	 */
	public ArrayList<Group> searchLocalEntries(String text) {
		ArrayList<Group> data = null;

		try {
			if (localEntries != null) {
				data = new ArrayList<>();
				for (Group item : localEntries) {
					if (item != null && item.groupName != null && item.groupName.toLowerCase().contains(text)) {
						data.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	private void loadLocalEntries() {
		try {
			localEntries = Group.loadAllGroups(App.getInstance().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onComplete(null, null) is how the timeout runnable reports a failed search.
	 */
	public interface SearchCallback {
		void onComplete(Object result, Object data);
	}

	@Override
	public boolean isConnected() {
		return false;
	}
}
