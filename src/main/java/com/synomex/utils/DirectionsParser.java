package com.synomex.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses Google Directions routes in JSON format
 */
public class DirectionsParser {
    /**
     * Decodes an encoded polyline. Latitude and longitude arrive as alternating deltas from the
     * previous point, so lat and lng accumulate across the whole string. Dividing by 1e5 turns,
     * e.g., 3850000 into 38.5 degrees. A string cut off mid-value throws
     * StringIndexOutOfBoundsException from charAt.
     */
    private List decodePolyline(String encoded) {

        List poly = new ArrayList();
        int index = 0;
        int len = encoded.length();
        int lat = 0,lng = 0;

        while (index < len){

            int b;
            int shift = 0;
            int result = 0;

            do {

                // Each character minus 63 gives a 5-bit chunk; chunks are ORed in,
                // least significant first, until one lacks the 0x20 continuation bit
                b =  encoded.charAt(index++) -63;
                result |= (b & 0x1f)<< shift;

                shift += 5;

            } while (b >= 0x20);

            // Example: raw 3 has the low bit set and gives ~(1) = -2, while raw 4 gives 2.
            if ((result & 1) != 0) {
                // the lowest bit marks a negative value, which is stored inverted
                result = ~(result >> 1);
            }

            else {
                result = result >> 1;
            }

            lat += result;

            shift = 0;
            result = 0;

            do {

                b =  encoded.charAt(index++) -63;
                result |= (b & 0x1f) << shift;

                shift += 5;

            } while (b >= 0x20);

            if ((result & 1) != 0) {

                result = ~(result >> 1);
            }
            else {

                result = result >> 1;
            }

            lng += result;

            poly.add(new LatLng(lat / 100000d, lng / 100000d));
        }

        //return a list of LatLng
        return poly;
    }

    /** Receives a JSONObject and returns a list of lists containing latitude and longitude */
    public List<List<HashMap<String,String>>> parseRoutes(JSONObject jObject){

        // Each entry is a list of maps with "lat" and "lng" as decimal strings, with the points of
        // consecutive steps appended in order.
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        // A JSONException stops parsing and returns what was collected so far. Any other
        // exception, such as a ClassCastException or a truncated polyline, ends parsing the same
        // way, silently.
        try {

            jRoutes = jObject.getJSONArray("routes");

            /** Traversing all routes */
            for(int i=0;i<jRoutes.length();i++){

                jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");
                List path = new ArrayList<HashMap<String, String>>();

                /** Traversing all legs */
                for(int j=0;j<jLegs.length();j++){

                    jSteps = ( (JSONObject)jLegs.get(j)).getJSONArray("steps");

                    /** Traversing all steps */
                    for(int k=0;k<jSteps.length();k++){
                        String polyline = "";
                        polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                        List list = decodePolyline(polyline);

                        /** Traversing all points */
                        for(int l=0;l<list.size();l++){

                            HashMap<String, String> hmPoint = new HashMap<String, String>();
                            hmPoint.put("lat", Double.toString(((LatLng)list.get(l)).latitude));
                            hmPoint.put("lng", Double.toString(((LatLng)list.get(l)).longitude));

                            path.add(hmPoint);
                        }
                    }
                }
                routes.add(path);
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }catch (Exception e){

        }


        return routes;
    }
}
