/*
 * Receives the background location broadcasts registered by LocationClient.createPendingIntent,
 * checks their action and extracts the LocationResult. For each batch, only the first fix is kept.
 * That fix is added to PreferenceStore through the App instance, then appended to LocationLog.txt
 * in the app directory as a one-entry JSON object keyed by the local timestamp.
 */
package com.synomex.locationProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.synomex.App;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    private void logLocation(LatLng latLng) {
        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);
        // hh is the 12-hour clock, so the trailing a marker is what separates morning from
        // afternoon in each log key.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
        String formattedDate = df.format(currentTime);

        JSONObject locationTimeObject = null;
        String log_path = AppUtils.getAppDirectory().getPath();
        File log_folder = new File(log_path);
        File log_file = null;
        try {
            // The directory and the file are created before the append so writeToFile has a
            // target. An IOException or JSONException is only logged, and this entry is skipped.
            if (!log_folder.exists()) {
                log_folder.mkdirs();
            }

            log_path = log_path + File.separator + "LocationLog.txt";
            log_file = new File(log_path);
            if (!log_file.exists()) {
                log_file.createNewFile();
            }
            locationTimeObject = new JSONObject();
            locationTimeObject.put(formattedDate, "Lat: "+latLng.latitude+", Long: "+latLng.longitude);

            // Each call appends one JSON object, and no separator is added here, so the file holds
            // a run of objects rather than a single JSON array.
            AppUtils.writeToFile(log_file, String.valueOf(locationTimeObject), true);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("=================== LOCATION LOGGED IN FILE : "+log_file.getPath());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Must equal the action set in LocationClient.createPendingIntent; any other intent is
            // ignored.
            if ("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES".equals(action)) {
                // extractResult returns null when the intent carries no location result, and then
                // nothing is stored.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    LocationNotifier transitionNotifier = new LocationNotifier(context, locations);
                    transitionNotifier.start();
                    transitionNotifier.stop();
                    Log.i("LUBroadcastReceiver", LocationNotifier.getLastUpdateMessage(context));
                    // Only locations.get(0) is stored and logged; later fixes in the same batch
                    // are not kept.
                    if (locations.size() > 0) {
                        // The store is built from the application instance rather than from the
                        // receiver's context.
                        PreferenceStore store = new PreferenceStore(App.getInstance());
                        store.addBackgroundLocation(new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()), false);

                        logLocation(new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()));
                        System.out.println("=================== LOCATION LOGGED IN PREFERENCES = Lat: "+locations.get(0).getLatitude()+", Long: "+locations.get(0).getLongitude());
                    }
                }
            }
        }
    }
}
