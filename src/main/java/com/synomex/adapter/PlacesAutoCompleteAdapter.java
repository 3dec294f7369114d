/*
 * Suggests places as the user types by querying the Google Places autocomplete web service and
 * showing each prediction's main and secondary text. The filter's performFiltering runs
 * fetchPredictions off the UI thread for each query. fetchPredictions builds the request URL,
 * reads the whole response and parses its predictions array into PlacePrediction objects.
 * publishResults stores the list in predictions, which getCount, getItem and getView read instead
 * of the ArrayAdapter's own storage.
 */
package com.synomex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.model.PlacePrediction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter implements
		Filterable {

	private static final String LOG_TAG = "l";
	private Context context = null;
	/**
	 * Null until the first result is published, which makes getCount return 0.
	 */
	private ArrayList<PlacePrediction> predictions;
	/**
	 * Holds the structured_formatting object of the prediction being parsed and is overwritten for
	 * each one.
	 */
	private JSONObject structuredFormatting;
	private int layoutResource;

	private TextView locationTextView;

	private TextView locationTitleTextView;

	public PlacesAutoCompleteAdapter(Context context,
			int resourceTextViewId) {
		super(context, resourceTextViewId);
		this.context = context;
		this.layoutResource = resourceTextViewId;
	}

	/**
	 * Needs predictions to be non-null and position to be in range.
	 */
	public PlacePrediction getPlace(int position) {
		return predictions.get(position);
	}

	public ArrayList<PlacePrediction> fetchPredictions(String input) {
		HttpURLConnection connection = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			// The query is the key, then the country restriction, then the encoded input. For
			// example, input "orchard rd" becomes "&input=orchard+rd", because URLEncoder encodes
			// a space as plus.
			String reference = "?key="
					+ context.getResources().getString(R.string.map_api_key);

			StringBuilder googlePlacesUrl = new StringBuilder(
					Constants.host("https://maps.googleapis.com/maps/api/place/autocomplete/json"));
			// Results are limited to the country codes sg and my, joined by a pipe (percent-encoded,
			// as a URL must carry it) in one components parameter.
			reference += "&components=country:sg%7Ccountry:my";

			reference += "&input=" + URLEncoder.encode(input, "utf8");

			googlePlacesUrl.append(reference);

			URL url = new URL(googlePlacesUrl.toString());
			connection = (HttpURLConnection) url.openConnection();
			// The body is read in chunks of up to 1024 chars until read returns -1. The finally
			// block disconnects on success and on failure alike.
			InputStreamReader inputStreamReader = new InputStreamReader(
					connection.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = inputStreamReader.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Error processing Places API URL", e);
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// On a JSON error the predictions parsed so far are still returned
		ArrayList<PlacePrediction> resultList = null;
		try {

			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			// If the body is not JSON or has no predictions array, resultList stays null and null
			// is returned.
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

			// Extract the Place descriptions from the results
			resultList = new ArrayList<PlacePrediction>(
					predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				// structured_formatting is read as a string and parsed again as an object. Each
				// prediction needs secondary_text, place_id and main_text, passed to
				// PlacePrediction in that order.
				structuredFormatting = new JSONObject(predsJsonArray
						.getJSONObject(i).getString("structured_formatting"));
				resultList.add(new PlacePrediction(structuredFormatting
						.getString("secondary_text"), predsJsonArray
						.getJSONObject(i).getString("place_id"),
						structuredFormatting.getString("main_text")));

			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		}

		return resultList;
	}

	@Override
	public int getCount() {
		if (predictions != null)
			return predictions.size();
		else
			return 0;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on every call.
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null query yields results with null values and count 0.
				if (constraint != null) {
					ArrayList<PlacePrediction> fetched = fetchPredictions(constraint.toString());
					// Assign the data to the FilterResults
					filterResults.values = fetched;
					filterResults.count = fetched.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// When results carry no values, the previous predictions are kept while the list
				// is invalidated.
				if (results != null && results.values != null) {
					predictions = (ArrayList<PlacePrediction>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return getPlace(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and only its two text views are looked up and refilled.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.layout_google_places_autocomplete_text, parent,
					false);
		}
		locationTextView = (TextView) convertView
				.findViewById(R.id.locationTextView);
		locationTitleTextView = (TextView) convertView
				.findViewById(R.id.locationTextViewTitle);

		locationTextView.setText(getPlace(position).getSecondaryText());
		locationTitleTextView.setText(getPlace(position).getMainText());
		return convertView;
	}

}
