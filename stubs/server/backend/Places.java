package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The map web services the app asks for places and routes (GET /maps/api/...): place
 * autocomplete, place details and nearby search over the places of the seed, and directions: a
 * driving route between two points, one straight step, its length measured on the globe.
 */
class Places {

    private static final double EARTH_RADIUS_M = 6371000;
    /** Metres per second the route's duration assumes (36 km/h in town). */
    private static final double SPEED = 10;

    /** Serves the request when its path is one of the map services'; false otherwise. */
    static boolean serve(Backend backend, HttpExchange ex, String path) throws IOException, JSONException {
        if (!path.startsWith("/maps/api/")) {
            return false;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONArray places = backend.store.places;
        JSONObject reply;
        if (path.startsWith("/maps/api/place/autocomplete/")) {
            reply = autocomplete(places, q.getOrDefault("input", ""), q.getOrDefault("components", ""));
        } else if (path.startsWith("/maps/api/place/details/")) {
            JSONObject place = byId(places, q.get("placeid") != null ? q.get("placeid") : q.get("place_id"));
            reply = place == null ? status("NOT_FOUND") : status("OK").put("result", result(place));
        } else if (path.startsWith("/maps/api/place/nearbysearch/")) {
            reply = nearby(places, q);
        } else if (path.startsWith("/maps/api/directions/")) {
            reply = directions(places, q.get("origin"), q.get("destination"));
        } else {
            reply = status("INVALID_REQUEST");
        }
        Backend.send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** Places whose name or address holds the input, in the countries that components names. */
    private static JSONObject autocomplete(JSONArray places, String input, String components) throws JSONException {
        JSONArray predictions = new JSONArray();
        String wanted = input.trim().toLowerCase(Locale.US);
        for (int i = 0; i < places.length() && !wanted.isEmpty(); i++) {
            JSONObject place = places.getJSONObject(i);
            boolean country = components.isEmpty() || components.contains("country:" + place.optString("country"));
            String text = (place.getString("name") + " " + place.getString("address")).toLowerCase(Locale.US);
            if (country && text.contains(wanted)) {
                predictions.put(new JSONObject().put("place_id", place.getString("place_id"))
                        .put("description", place.getString("name") + ", " + place.getString("address"))
                        .put("structured_formatting", new JSONObject().put("main_text", place.getString("name"))
                                .put("secondary_text", place.getString("address"))));
            }
        }
        return status(predictions.length() == 0 ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
    }

    /** Places within radius metres of location, of the type and with the name asked for. */
    private static JSONObject nearby(JSONArray places, Map<String, String> q) throws JSONException {
        double[] from = point(q.get("location"));
        String within = q.getOrDefault("radius", "");
        double radius = within.isEmpty() ? 1000 : Double.parseDouble(within);
        String name = q.getOrDefault("name", q.getOrDefault("keyword", "")).toLowerCase(Locale.US);
        String type = q.getOrDefault("type", q.getOrDefault("types", ""));
        JSONArray results = new JSONArray();
        for (int i = 0; i < places.length() && from != null; i++) {
            JSONObject place = places.getJSONObject(i);
            boolean typed = type.isEmpty() || place.optJSONArray("types") != null && place.getJSONArray("types").toString().contains("\"" + type + "\"");
            if (typed && place.getString("name").toLowerCase(Locale.US).contains(name)
                    && distance(from, new double[] {place.getDouble("lat"), place.getDouble("lng")}) <= radius) {
                results.put(result(place));
            }
        }
        return status(results.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    /** One leg of one step from origin to destination ("lat,lng" or "place_id:..."). */
    private static JSONObject directions(JSONArray places, String origin, String destination) throws JSONException {
        double[] from = endpoint(places, origin);
        double[] to = endpoint(places, destination);
        if (from == null || to == null) {
            return status("NOT_FOUND").put("routes", new JSONArray());
        }
        long metres = Math.round(distance(from, to));
        long seconds = Math.round(metres / SPEED);
        String line = encode(new double[][] {from, to});
        JSONObject distance = new JSONObject().put("value", metres).put("text", String.format(Locale.US, "%.1f km", metres / 1000.0));
        JSONObject duration = new JSONObject().put("value", seconds).put("text", Math.max(1, seconds / 60) + " mins");
        JSONObject step = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", latLng(from)).put("end_location", latLng(to)).put("travel_mode", "DRIVING")
                .put("polyline", new JSONObject().put("points", line))
                .put("html_instructions", "Head to <b>" + address(places, to) + "</b>");
        JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", latLng(from)).put("end_location", latLng(to))
                .put("start_address", address(places, from)).put("end_address", address(places, to))
                .put("steps", new JSONArray().put(step));
        JSONObject bounds = new JSONObject()
                .put("northeast", latLng(new double[] {Math.max(from[0], to[0]), Math.max(from[1], to[1])}))
                .put("southwest", latLng(new double[] {Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        JSONObject route = new JSONObject().put("summary", address(places, to)).put("bounds", bounds)
                .put("legs", new JSONArray().put(leg)).put("overview_polyline", new JSONObject().put("points", line))
                .put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
        return status("OK").put("routes", new JSONArray().put(route)).put("geocoded_waypoints", new JSONArray());
    }

    private static JSONObject result(JSONObject place) throws JSONException {
        return new JSONObject().put("place_id", place.getString("place_id")).put("name", place.getString("name"))
                .put("formatted_address", place.getString("address")).put("vicinity", place.getString("address"))
                .put("types", place.optJSONArray("types") == null ? new JSONArray() : place.getJSONArray("types"))
                .put("icon", "").put("geometry", new JSONObject().put("location",
                        latLng(new double[] {place.getDouble("lat"), place.getDouble("lng")})));
    }

    private static JSONObject byId(JSONArray places, String id) throws JSONException {
        for (int i = 0; i < places.length() && id != null; i++) {
            if (id.equals(places.getJSONObject(i).getString("place_id"))) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    private static double[] endpoint(JSONArray places, String text) throws JSONException {
        if (text != null && text.startsWith("place_id:")) {
            JSONObject place = byId(places, text.substring("place_id:".length()));
            return place == null ? null : new double[] {place.getDouble("lat"), place.getDouble("lng")};
        }
        return point(text);
    }

    /** The address of the stored place at that point, else the point itself. */
    private static String address(JSONArray places, double[] at) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (distance(at, new double[] {place.getDouble("lat"), place.getDouble("lng")}) < 50) {
                return place.getString("address");
            }
        }
        return at[0] + "," + at[1];
    }

    private static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each coordinate's difference from the last, in 1e-5 degrees. */
    static String encode(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }
}
