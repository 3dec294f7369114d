package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The search host's `/_search`: runs the Elasticsearch 1.x query bodies the app builds
 * (filtered/bool/match/multi_match/prefix queries; term/exists/and/or filters; min_score, sort,
 * size, highlight; date_histogram, terms and top_hits aggregations) over the messages and files
 * the signed-in user may see, each indexed as a document of messageText, filename and ids.
 */
class Search {

    /**
     * The reply over the messages the user may see; without a user (the mentions host takes no
     * token) over every message, which the query's own term filters (team, emitUsers) narrow.
     */
    static JSONObject run(Store s, JSONObject user, JSONObject body, String urlQuery) throws JSONException {
        List<JSONObject> messages;
        synchronized (s) {
            messages = user != null ? ChatCalls.visibleMessages(s, user.getString("userID"), 0) : new ArrayList<>(s.messages.values());
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject message : messages) {
            JSONObject doc = document(s, message);
            JSONObject query = body.optJSONObject("query");
            double score = query == null ? 1 : score(doc, query);
            if (score > 0 && score >= body.optDouble("min_score", 0)) {
                hits.add(new JSONObject().put("_index", "messages").put("_type", doc.has("filename") ? "media" : "chatmessages")
                        .put("_id", message.getString("messageID")).put("_score", score).put("_source", doc));
            }
        }
        sort(hits, body.opt("sort"));
        int size = body.optInt("size", urlQuery != null && urlQuery.matches(".*size=\\d+.*")
                ? Integer.parseInt(urlQuery.replaceAll(".*size=(\\d+).*", "$1")) : 10);
        JSONObject reply = new JSONObject().put("took", 1).put("timed_out", false)
                .put("hits", hits(hits, size, body.optJSONObject("highlight")));
        if (body.has("aggs")) {
            reply.put("aggregations", aggregate(hits, body.getJSONObject("aggs")));
        }
        return reply;
    }

    /** A message as the index holds it. */
    private static JSONObject document(Store s, JSONObject m) throws JSONException {
        JSONObject doc = new JSONObject().put("contentType", m.optInt("contentType")).put("messageID", m.getString("messageID"))
                .put("targetID", m.optString("targetID")).put("targetType", m.optInt("targetType"))
                .put("senderUserID", m.optString("senderUserID")).put("organizationID", m.optString("organizationID"))
                .put("createdBy", m.optString("senderUserID")).put("messageText", m.optString("message"))
                .put("createdDate", m.optString("createdDate")).put("isDelete", m.optBoolean("isDelete"))
                .put("emitUsers", recipients(ChatCalls.participants(s, m), m.optString("senderUserID")));
        FileHost.StoredFile file = s.files.get(m.optString("mediaID"));
        if (file != null) {
            doc.put("filename", file.name).put("mediaMetaData", new JSONObject().put("isFlaged", false).put("mediaID", file.mediaId)
                    .put("filename", file.name).put("uploadDate", file.uploadDate).put("thumbnail", file.mediaId)
                    .put("mediaType", m.optInt("contentType")).put("size", file.bytes.length));
        }
        return doc;
    }

    /** The members a message went to: its chat's, less its sender. */
    private static JSONArray recipients(JSONArray members, String sender) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            if (!members.getString(i).equals(sender)) {
                list.put(members.getString(i));
            }
        }
        return list;
    }

    /** A query's score for the document (0: no match), or 1/0 for a filter. */
    private static double score(JSONObject doc, Object clause) throws JSONException {
        if (clause instanceof JSONArray) {
            // A list stands for all of its clauses.
            double total = 0;
            for (int i = 0; i < ((JSONArray) clause).length(); i++) {
                double one = score(doc, ((JSONArray) clause).get(i));
                if (one == 0) {
                    return 0;
                }
                total += one;
            }
            return Math.max(total, 1e-9);
        }
        JSONObject json = (JSONObject) clause;
        String type = json.keys().next();
        Object arg = json.get(type);
        JSONObject obj = arg instanceof JSONObject ? (JSONObject) arg : null;
        switch (type) {
            case "filtered":
                double filter = obj.has("filter") ? score(doc, obj.get("filter")) : 1;
                return filter == 0 ? 0 : obj.has("query") ? score(doc, obj.get("query")) : 1;
            case "filter":
            case "and":
                return score(doc, obj != null && obj.has("filters") ? obj.get("filters") : arg);
            case "or": {
                JSONArray list = obj != null ? obj.getJSONArray("filters") : (JSONArray) arg;
                return any(doc, list) > 0 ? 1 : 0;
            }
            case "bool": {
                double total = 0;
                if (obj.has("must")) {
                    total = score(doc, obj.get("must"));
                    if (total == 0) {
                        return 0;
                    }
                }
                if (obj.has("must_not") && any(doc, list(obj.get("must_not"))) > 0) {
                    return 0;
                }
                if (obj.has("should")) {
                    double should = any(doc, list(obj.get("should")));
                    if (should == 0 && !obj.has("must")) {
                        return 0;
                    }
                    total += should;
                }
                return Math.max(total, 1e-9);
            }
            case "term": {
                String field = obj.keys().next();
                Object value = obj.get(field) instanceof JSONObject ? obj.getJSONObject(field).get("value") : obj.get(field);
                Object have = doc.opt(field);
                return have instanceof JSONArray ? (Store.contains((JSONArray) have, String.valueOf(value)) ? 1 : 0)
                        : String.valueOf(value).equals(String.valueOf(have)) ? 1 : 0;
            }
            case "exists":
                return doc.optString(obj.getString("field")).isEmpty() ? 0 : 1;
            case "match_all":
                return 1;
            case "match": {
                String field = obj.keys().next();
                Object value = obj.get(field);
                return words(doc, field, value instanceof JSONObject ? ((JSONObject) value).optString("query") : String.valueOf(value), false);
            }
            case "multi_match": {
                double best = 0;
                JSONArray fields = obj.optJSONArray("fields");
                for (int i = 0; fields != null && i < fields.length(); i++) {
                    best = Math.max(best, words(doc, fields.getString(i), obj.optString("query"), false));
                }
                return best;
            }
            case "prefix": {
                String field = obj.keys().next();
                Object value = obj.get(field);
                boolean isObject = value instanceof JSONObject;
                double found = words(doc, field, isObject ? ((JSONObject) value).optString("value") : String.valueOf(value), true);
                return found * (isObject ? ((JSONObject) value).optDouble("boost", 1) : 1);
            }
            default:
                return 0;
        }
    }

    private static JSONArray list(Object clause) {
        return clause instanceof JSONArray ? (JSONArray) clause : new JSONArray().put(clause);
    }

    /** The sum of the matching clauses' scores; nested lists are taken as any of theirs. */
    private static double any(JSONObject doc, JSONArray clauses) throws JSONException {
        double total = 0;
        for (int i = 0; i < clauses.length(); i++) {
            Object clause = clauses.get(i);
            total += clause instanceof JSONArray ? any(doc, (JSONArray) clause) : score(doc, clause);
        }
        return total;
    }

    /** The share of the text's words found in the field (".bigram" reads the field itself). */
    private static double words(JSONObject doc, String field, String text, boolean prefix) {
        String have = " " + doc.optString(field.replace(".bigram", "")).toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}@._-]+", " ") + " ";
        String[] wanted = text.toLowerCase(Locale.US).trim().split("\\s+");
        int found = 0;
        for (String word : wanted) {
            if (!word.isEmpty() && have.contains(" " + word + (prefix ? "" : " "))) {
                found++;
            }
        }
        return wanted.length == 0 ? 0 : (double) found / wanted.length;
    }

    private static void sort(List<JSONObject> hits, Object sort) throws JSONException {
        JSONArray keys = sort instanceof JSONArray ? (JSONArray) sort : sort == null ? new JSONArray() : new JSONArray().put(sort);
        // From the last key to the first: the sort is stable, so the earlier keys decide.
        for (int i = keys.length() - 1; i >= 0; i--) {
            JSONObject key = keys.getJSONObject(i);
            String field = key.keys().next();
            boolean desc = "desc".equals(key.optJSONObject(field) == null ? key.optString(field) : key.getJSONObject(field).optString("order"));
            Collections.sort(hits, (a, b) -> {
                int order = field.equals("_score") ? Double.compare(a.optDouble("_score"), b.optDouble("_score"))
                        : a.optJSONObject("_source").optString(field).compareTo(b.optJSONObject("_source").optString(field));
                return desc ? -order : order;
            });
        }
    }

    private static JSONObject hits(List<JSONObject> hits, int size, JSONObject highlight) throws JSONException {
        JSONArray list = new JSONArray();
        double max = 0;
        for (JSONObject hit : hits.subList(0, Math.min(size, hits.size()))) {
            JSONObject copy = new JSONObject(hit.toString());
            JSONObject fields = highlight == null ? null : highlight.optJSONObject("fields");
            if (fields != null) {
                JSONObject marked = new JSONObject();
                for (String field : Store.keys(fields)) {
                    String text = copy.getJSONObject("_source").optString(field.replace(".bigram", ""));
                    if (!text.isEmpty()) {
                        marked.put(field, new JSONArray().put(text));
                    }
                }
                copy.put("highlight", marked);
            }
            max = Math.max(max, hit.optDouble("_score"));
            list.put(copy);
        }
        return new JSONObject().put("total", hits.size()).put("max_score", max).put("hits", list);
    }

    /** date_histogram (by day), terms and top_hits aggregations, nested as asked. */
    private static JSONObject aggregate(List<JSONObject> hits, JSONObject aggs) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : Store.keys(aggs)) {
            JSONObject agg = aggs.getJSONObject(name);
            JSONObject sub = agg.optJSONObject("aggs");
            if (agg.has("top_hits")) {
                JSONObject top = agg.getJSONObject("top_hits");
                List<JSONObject> sorted = new ArrayList<>(hits);
                sort(sorted, top.opt("sort"));
                result.put(name, new JSONObject().put("hits", hits(sorted, top.optInt("size", 3), top.optJSONObject("highlight"))));
                continue;
            }
            boolean byDay = agg.has("date_histogram");
            JSONObject spec = agg.getJSONObject(byDay ? "date_histogram" : "terms");
            Map<String, List<JSONObject>> buckets = new LinkedHashMap<>();
            for (JSONObject hit : hits) {
                String value = hit.getJSONObject("_source").optString(spec.getString("field"));
                String key = byDay ? value.substring(0, Math.min(10, value.length())) : value;
                buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(hit);
            }
            List<String> keys = new ArrayList<>(buckets.keySet());
            Collections.sort(keys, Collections.reverseOrder());
            JSONArray list = new JSONArray();
            for (String key : keys.subList(0, Math.min(keys.size(), spec.optInt("size", keys.size())))) {
                JSONObject bucket = new JSONObject().put("key", key).put("doc_count", buckets.get(key).size());
                if (byDay) {
                    bucket.put("key_as_string", key).put("key", Store.millis(key + "T00:00:00.000Z"));
                }
                if (sub != null) {
                    JSONObject inner = aggregate(buckets.get(key), sub);
                    for (String innerName : Store.keys(inner)) {
                        bucket.put(innerName, inner.get(innerName));
                    }
                }
                list.put(bucket);
            }
            result.put(name, new JSONObject().put("buckets", list));
        }
        return result;
    }
}
