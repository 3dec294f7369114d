/*
 * Creates the notification channel used for background location results on Android O and later,
 * and reads back the last stored update message for logging.
 */
package com.synomex.locationProvider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.alphabiov3.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

class LocationNotifier {
    private NotificationManager notificationManager;
    private Context context;
    private List<Location> locations;
    LocationNotifier(Context context, List<Location> locations) {
        this.context = context;
        this.locations = locations;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id is "default". Creating a channel whose id already exists only updates
            // its name, so building a notifier for each broadcast repeats harmlessly.
            NotificationChannel channel = new NotificationChannel("default", context.getString(R.string.default_channel), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(channel);
        }

    }

    /**
     * Returns the string stored under location-update-result. If that key is absent, it returns a
     * message stamped with the current local date and time. Nothing in this class writes that key.
     */
    static String getLastUpdateMessage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("location-update-result", "LOCATION TAGGED IN BACKGROUND : "+
                        DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
    }

    /**
     * Looked up lazily and cached for the lifetime of this object; the constructor is its first
     * caller.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    void start() {
    }

    void stop() {
    }

}
