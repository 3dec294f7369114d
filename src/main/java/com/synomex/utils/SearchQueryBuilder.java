/*
 * Builds the JSON text of a filtered search query from a SearchService request's filters. Each
 * filter value is either turned into an id term, grouped by whether its key contains "from:",
 * "to:", "in:" or "has:", or turned into a text match on messageText.bigram. These groups are
 * ANDed with an organization term, and optionally with an exists check on the search field. The
 * result is wrapped into a fixed template with paging, sorting and highlighting. The static
 * searchField is shared state: it is reset to "messageText" at each build, and becomes "filename"
 * when a "has:" value is "filename". That change affects the exists filter and the highlight
 * field.
 */
package com.synomex.utils;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.KeyValue;
import com.synomex.service.SearchService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchQueryBuilder {

    /**
     * Mutable and static, so concurrent builds would share it. buildSearchRequest resets it before
     * reading filters.
     */
    public static String searchField = "messageText";

    public static String buildSearchRequest(SearchService.SearchRequest request) {
        searchField = "messageText";
        request.getSearchString();
        Map<String, ArrayList<Object>> filters = request.getFilters();
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        try {
            // Each group starts with a term on the current user, either emitUsers or senderUserID
            // for sentClause. A missing user throws here, and the method returns null.
            JSONArray receivedClause = new JSONArray("[{\"term\":{\"emitUsers\":\"" + user.getUserId() + "\"}}]");
            JSONArray sentClause = new JSONArray("[{\"term\":{\"senderUserID\":\"" + user.getUserId() + "\"}}]");
            JSONArray privateClause = new JSONArray("[{\"term\":{\"emitUsers\":\"" + user.getUserId() + "\"}}]");
            JSONArray multiClause = new JSONArray("[{\"term\":{\"emitUsers\":\"" + user.getUserId() + "\"}}]");
            JSONArray fromArray = new JSONArray();
            JSONArray toArray = new JSONArray();
            JSONArray inArray = new JSONArray();
            JSONArray hasArray = new JSONArray();
            JSONArray searchQueries = new JSONArray();
            if (filters != null && !filters.isEmpty()) {
                // A key matches case-insensitively by substring, so a key like "From:" counts as a
                // from filter. Contact and String values have no id here, so they become text
                // queries whatever their key.
                for (Map.Entry<String, ArrayList<Object>> pair : filters.entrySet()) {
                    for (Object obj : pair.getValue()) {
                        String id = null;
                        if ((id = toSearchText(obj)) != null) {
                            if (pair.getKey().toLowerCase().contains("from:")) {
                                fromArray.put(senderFilter(id));
                            } else if (pair.getKey().toLowerCase().contains("to:")) {
                                toArray.put(targetIdFilter(id));
                            } else if (pair.getKey().toLowerCase().contains("in:")) {
                                inArray.put(channelFilter(id));
                            } else if (pair.getKey().toLowerCase().contains("has:")) {
                                hasArray.put(contentTypeFilter(id));
                            }
                        } else if(obj instanceof Contact || obj instanceof String) {
                            searchQueries.put(messageMatch(SearchService.getDisplayName(obj)));
                        }
                    }
                }
            }
            JSONArray andArr = new JSONArray();
            JSONObject andQuery;
            // Both branches use the organization term. The exists filter on searchField is added
            // unless there is exactly one text query and no id filters. For example, one text
            // query alone gives [org]; two text queries give [exists messageText, org].
            if (searchQueries.length() == 1 && fromArray.length() <= 0 && toArray.length() <= 0
                    && inArray.length() <= 0 && hasArray.length() <= 0) {
                andQuery = organizationFilter();
            } else {
                    andArr.put(existsFilter(searchField));
                    andQuery = organizationFilter();
            }
            andArr.put(andQuery);
            boolean isfilters = false;
            if (fromArray.length() > 0) {
                isfilters = true;
                // Values within a group are ORed, then ANDed with that group's user term. For
                // example, two from: contacts give and[emitUsers=me, or[sender=A, sender=B]].
                privateClause.put(putClause("or", fromArray));
                andArr.put(putClause("and", privateClause));
            }
            if (toArray.length() > 0) {
                isfilters = true;
                sentClause.put(putClause("or", toArray));
                andArr.put(putClause("and", sentClause));
            }
            if (inArray.length() > 0) {
                isfilters = true;
                multiClause.put(putClause("or", inArray));
                andArr.put(putClause("and", multiClause));
            }
            if (hasArray.length() > 0) {
                isfilters = true;
                receivedClause.put(putClause("or", hasArray));
                andArr.put(putClause("and", receivedClause));
            }
            // andObject holds andArr by reference, so clauses put into andArr later, as in the
            // single-query branch, still appear in the output.
            JSONObject andObject = andFilter(andArr);
            if (searchQueries.length() > 0) {
                if (searchQueries.length() == 1 && !isfilters) {
                    andObject.put("query", searchQueries.getJSONObject(0));
                    // a single text query without filters: limit results to messages
                    // sent by the current user or emitted to them
                    fromArray.put(senderFilter(user.getUserId()));
                    // fromArray is empty here because isfilters is false, so it holds only these
                    // two terms.
                    fromArray.put(new JSONObject("{\"term\":{\"emitUsers\":\"" + user.getUserId() + "\"}}"));
                    andArr.put(putClause("or", fromArray));

                }
                else {
                     // Several text queries, or any id filter, use a bool query over all text
                     // queries.
                     andObject.put("query", boolQuery(searchQueries));
                }
            }
            // The template is built after all filters are read, so a "has:" value of "filename"
            // has already switched the highlight field.
            JSONObject queryTemplate = new JSONObject(queryTemplate(searchField));
            queryTemplate.put("query", putClause("filtered", andObject));
            return queryTemplate.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception during building, including invalid JSON from inserted values, gives null.
        return null;
    }

    /**
     * Only Contact2, Group and KeyValue give an id; a KeyValue's value is stringified. Contact,
     * String and null give null.
     */
    public static String toSearchText(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Contact2) {
            return ((Contact2) o).getUserId();
        }
        else if (o instanceof Group) {
            return ((Group) o).groupId;
        }
        else if (o instanceof KeyValue) {
            return String.valueOf(((KeyValue) o).getValue());
        }
        return null;
    }

    private static JSONObject organizationFilter() throws JSONException{
        return new JSONObject("{\"term\":{\"organizationID\":\"" + AuthenticatedUser.getInstance().getOrgId() + "\"}}");
    }

    private static JSONObject existsFilter(String field) throws JSONException{
        return new JSONObject("{\"exists\":{\"field\":\"" + field + "\"}}");
    }

    private static JSONObject putClause(String key, Object value) throws JSONException {
        JSONObject clause = new JSONObject();
        clause.put(key, value);
        return clause;
    }

    /**
     * Text queries go under bool.should, so a hit needs to match any of them.
     */
    private static JSONObject boolQuery(JSONArray arr) throws JSONException {
        JSONObject query = new JSONObject();
        JSONObject bool = new JSONObject();
        JSONArray must = new JSONArray();
        must.put(arr);
        bool.put("should",arr);
        query.put("bool", bool);
        return query;
    }

    private static JSONObject channelFilter(String id) throws JSONException {
        // An "in:" value produces the same targetID term as a "to:" value.
        return targetIdFilter(id);
    }

    private static JSONObject andFilter(JSONArray jsonArray) throws JSONException {
        // Produces {"filter":{"and":[...]}}.
        return new JSONObject().put("filter", putClause("and", jsonArray));
    }

    private static JSONObject senderFilter(String id) throws JSONException {
        return new JSONObject("{\"term\":{\"senderUserID\":\"" + id + "\"}}");
    }

    private static JSONObject targetIdFilter(String id) throws JSONException {
        return new JSONObject("{\"term\":{\"targetID\":\"" + id + "\"}}");
    }

    private static JSONObject contentTypeFilter(String contentType) throws JSONException {
        // "filename" both switches the shared searchField and returns an exists filter instead of
        // a term.
        if (contentType.equals("filename")) {
            searchField = "filename";
            return new JSONObject("{\"exists\":{\"field\":\"" + contentType + "\"}}");
        }

        // The value is inserted without quotes, so it must be a JSON literal such as a number. For
        // example, "3" gives {"term":{"contentType":3}}, while a bare word fails to parse.
        return new JSONObject("{\"term\":{\"contentType\":" + contentType + "}}");
    }

    private static String queryTemplate(String searchField) {
        // Keeps hits scoring at least 0.5 and returns up to 50 of them. Results sort by score,
        // then by createdDate, both descending. Highlighting uses the "<searchField>.bigram"
        // field.
        return "{\"min_score\": 0.5," +
                "\"size\": 50," +
                "\"sort\": [" +
                "{\"_score\": {\"order\": \"desc\"}}," +
                "{\"createdDate\": {\"order\": \"desc\"}}" +
                "]," +
                "\"highlight\": {" +
                    "\"fields\": {" +
                    "\n\"" + searchField + ".bigram\": {}" +
                    "}" +
                "}" +
            "}";
    }

    private static JSONObject messageMatch(String match) throws JSONException {
        // The match always targets messageText.bigram, even when searchField is "filename". A null
        // display name becomes the text "null".
        return new JSONObject().put("match", new JSONObject().put("messageText.bigram", String.valueOf(match)));
    }
}
