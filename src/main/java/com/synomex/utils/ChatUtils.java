/*
 * Static helpers for chat screens: picking a message status icon, reading media durations, copying
 * cursor rows into ContentValues, building a text and media summary of one conversation from the
 * chat message content provider, swapping fragments, and formatting timestamps relative to the
 * current day. The relative formatters all build the same boundaries: midnight today, midnight
 * yesterday, midnight seven days ago and midnight on 1 January of this year. They get these from
 * startOfDay and startOfYear, which change the Calendar passed in, then test the timestamp against
 * each boundary in a fixed order. Shared state is limited to the static values set in the static
 * initializer and the user data read from PreferenceStore and the App singleton.
 */
package com.synomex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.fragments.BaseSearchFragment;
import com.synomex.fragments.ContactInfoFragment;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.model.integration.UserProfile;
import com.synomex.prefs.PreferenceStore;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ChatUtils {

    /**
     * These values are assigned in the static initializer at the end of the class, not here: sent
     * is 1 and received is 2.
     */
    public static int VIEW_TYPE_SENT, VIEW_TYPE_RECEIVED;
    private static final String LOG_TAG;
    public static int currentMode;

    /**
     * Checks the furthest state first: read, then delivered, then synced, else timeout. Only
     * values above zero count as set. Read receipts are ignored for groups. A group message with
     * both readDate and deliveryDate set falls through to the delivered branch and gets the single
     * delivered icon, while the same one-to-one message gets the read icon. With all three dates
     * at zero the timeout icon is returned.
     */
    public static int getTickIcon(long syncDate, long deliveryDate, long readDate, boolean isGroup) {
        if (readDate > 0 && !isGroup) {
            return R.drawable.ic_message_read;
        } else if (deliveryDate > 0) {
            if (isGroup) {
                return R.drawable.ic_message_delivered;
            } else {
                return R.drawable.ic_message_delivered_double_tick;
            }
        } else if (syncDate > 0) {
            return R.drawable.ic_message_delivered;
        } else {
            return R.drawable.ic_message_timeout;
        }
    }

    /**
     * Passes the message's three status dates and its group flag straight to getTickIcon.
     */
    public static int getTickIconFor(ChatMessage msg) {
        return getTickIcon(msg.getSyncDate(), msg.getDeliveryDate(), msg.getReadDate(), msg.isGroupChat());
    }

    /**
     * Current wall-clock time in milliseconds since the epoch; formatLastSeen uses it for its
     * online test.
     */
    public static long now() {
        return Calendar.getInstance().getTime().getTime();
    }

    /**
     * Returns the duration in milliseconds that MediaMetadataRetriever reports. It returns 0 for
     * any other message type and on any failure: an unreadable uri, or a missing duration, where
     * extractMetadata gives null and parseLong throws. The exception is printed and swallowed.
     */
    public static long extractMediaDuration(Context context, Uri uri, int messageType) {
        // only audio (2) and video (5) messages carry a duration
        if (messageType == 2 || messageType == 5) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            long mediaDuration = 0;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mediaDuration = Long.parseLong(duration);
                return mediaDuration;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the retriever is released on every path, including right
                // after the early return with the parsed duration.
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Wraps the path in a file Uri and goes through getMediaDuration, which only delegates to
     * extractMediaDuration. The same rules apply: 0 for non-media types or failures.
     */
    public static long getMediaDurationFromPath(Context context, String path, int messageType) {
        return getMediaDuration(context, Uri.fromFile(new File(path)), messageType);
    }

    /**
     * Group and one-to-one chats read separate keys from the default shared preferences. When
     * nothing is stored, the literal "DEFAULT_SOUND" is parsed into a Uri as it is.
     */
    public static Uri getNotificationTone(boolean isGroup, Context context) {
        String toneSet = PreferenceManager.getDefaultSharedPreferences(context).getString(
                isGroup ? "groupNotificationTonePref" : "messageNotificationTonePref", "DEFAULT_SOUND");
        return Uri.parse(toneSet);
    }

    /**
     * Clock time only, with no date part; 15:07 becomes "3:07 PM".
     */
    public static String formatTime(long milliSecs) {
        return formatClock12h(milliSecs);
    }

    /**
     * Uses the server name when it is non-empty and falls back to the user id. getMessageSummaries
     * also uses this value as its query argument.
     */
    private static String getDisplayName(Contact2 contact) {
        if (!TextUtils.isEmpty(contact.serverName))
            return contact.serverName;
        else
            return contact.getUserId();
    }

    /**
     * Formats with the default locale and time zone. A new SimpleDateFormat is built on every call
     * because instances are not thread-safe and none is shared.
     */
    @SuppressLint("SimpleDateFormat")
    private static String formatDate(final String format, long time) {
        Date date = new Date(time);
        DateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Returns an empty list for a null or empty cursor. If an exception or OutOfMemoryError occurs
     * partway, copying stops and the rows copied so far are returned. The cursor is closed only
     * when closeCursor is true; otherwise the caller still owns it.
     */
    public static ArrayList<ContentValues> cursorToValues(Cursor cursor, boolean closeCursor) {
        ArrayList<ContentValues> array = new ArrayList<ContentValues>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    array.add(values);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Changes the given Calendar in place and returns the same instance, set to 00:00:00.000 of
     * its day in the default zone.
     */
    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Queries the conversation newest first (sortDate DESC) and splits it into two lists.
     * "messageContentMapKey" holds formatted text lines and "mediaMapKey" holds attachment source
     * URLs. If anything before the lists are stored throws, such as loading the profile or running
     * the query, the map comes back with neither key, so callers must allow for missing keys.
     */
    public static HashMap<String, ArrayList<String>> getMessageSummaries(Context context, final Contact2 contact, int filterMessagesByType) {

        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        Cursor cursor = null;
        try {
            ArrayList<String> messageContentList = new ArrayList<String>();
            ArrayList<String> messageMediaList = new ArrayList<String>();

            PreferenceStore preferenceStore = new PreferenceStore(context);
            final UserProfile userProfile = UserProfile.loadCurrent(context);
            // A non-empty serverName switches to the simpler query that matches only the target
            // column against that name.
            boolean readyFromDB = TextUtils.isEmpty(contact.serverName) ? false : true;
            String userId = getDisplayName(contact);
            // The default selection matches messages in both directions between the stored user id
            // and the contact, limited to the orgID derived from the encoded profile email.
            String selection = "((sender =? AND target =?) OR (sender =? AND target =?)) AND ChatMessage.orgID =?";
            String[] selectionArgs = {preferenceStore.getUserId(), userId, userId, preferenceStore.getUserId(), AppUtils.encodeValue(userProfile.getEmail()).toString()};

            if (readyFromDB) {
                selection = "target =? AND ChatMessage.orgID =?";
                selectionArgs = new String[]{userId, AppUtils.encodeValue(userProfile.getEmail()).toString()};
            }

            // Zero or a negative value means no type filter. A positive value is an int, so it is
            // appended to the SQL as a plain number.
            boolean shouldFilter = filterMessagesByType > 0;
            if (shouldFilter) {
                selection = selection + " AND type = " + filterMessagesByType;
            }

            cursor = context.getContentResolver().query(DatabaseContract.ChatMessageTables.chatMessageRawQueryUri, null, selection,
                    selectionArgs, "sortDate DESC ");

            // Gives 1 January 00:00 of the current year. startOfYear moves the month and day, then
            // startOfDay clears the time, both on the same instance.
            Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    ChatMessage msg;
                    do {
                        // Rows without a messageId are skipped before ChatMessage.fromCursor is
                        // tried.
                        if (cursor.getString(cursor.getColumnIndex("messageId")) != null) {
                            //Process into chat item.
                            msg = ChatMessage.fromCursor(App.getInstance().getApplicationContext(), cursor);
                            if (msg != null) {
                                Integer messageType = msg.messageType;
                                String senderId = msg.senderId;

                                // Deleted messages and messages with no type go into neither list.
                                if (!msg.deleted && messageType != null) {
                                    // these types are summarised as text, all others count as media
                                    if (messageType == 0
                                            || messageType == 8
                                            || messageType == 9
                                            || messageType == 11
                                            || messageType == 6
                                            || messageType == 12) {
                                        // Each line reads time, date, sender, then text. A message
                                        // from this year gives "3:07 PM, <MMM d>, <sender> : text"
                                        // followed by a newline. Messages from before this year
                                        // also get the year in the date.
                                        StringBuilder builder = new StringBuilder(ChatUtils.formatTimeOfDay(msg.sortDate));
                                        if (msg.sortDate < startOfTheYear.getTimeInMillis()) {
                                            builder.append(", ").append(ChatUtils.formatDate("MMM d yyyy", msg.sortDate));
                                        } else
                                            builder.append(", ").append(ChatUtils.formatDate("MMM d", msg.sortDate));

                                        // Messages sent by the stored user show the signed-in
                                        // user's name. Otherwise the name comes from UserContact
                                        // when the server-name query was used, else from the
                                        // contact's display name.
                                        String senderName = senderId.equals(preferenceStore.getUserId()) ? AuthenticatedUser.getInstance().getName() : readyFromDB ? UserContact.getName(context, senderId) :
                                                contact.getDisplayName(-1);
                                        builder.append(", ").append(senderName).append(" : ")
                                                .append(msg.getContent() != null ? msg.getContent().getText() : "")
                                                .append("\n");

                                        messageContentList.add(builder.toString());

                                    } else {
                                        // Adds an empty string when there is no attachment, so
                                        // each media message still gets exactly one entry.
                                        messageMediaList.add(msg.getAttachment() != null ?
                                                msg.getAttachment().getMediaSourceUrl() : "");
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached even when the inner loop threw, so the lists may be partial but both keys
            // are present.
            map.put("messageContentMapKey", messageContentList);
            map.put("mediaMapKey", messageMediaList);

        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;

    }

    /**
     * Puts the contact into a bundle under "extra_user_details" and hands it to
     * ContactInfoFragment.newInstance with the showDelete flag. Nothing is returned.
     */
    public static void openUserDetails(Context context, Contact2 contact, boolean showDelete) {
        Bundle b = new Bundle();
        b.putParcelable("extra_user_details", contact);
        ContactInfoFragment.newInstance(context, b, showDelete);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. With an empty tag
     * the fragment is added untagged, so findFragmentByTag cannot locate it later. When backstack
     * is true, an unnamed entry is recorded so Back reverses the replace. commit schedules the
     * transaction; it does not run it immediately.
     */
    public static void replaceFragment(final String tag, final int frameId, final Fragment fragment, Context context, boolean backstack) {
        FragmentManager manager = ((Activity) context).getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (TextUtils.isEmpty(tag)) {
            transaction.replace(frameId, fragment);
        } else {
            transaction.replace(frameId, fragment, tag);
        }
        if (backstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Same flow as replaceFragment, but for the support library. The context must be a
     * FragmentActivity and the fragment a BaseSearchFragment.
     */
    public static void replaceSupportFragment(final String tag, final int frameId, final BaseSearchFragment fragment, Context context,
                                              boolean backstack) {
        android.support.v4.app.FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
        if (TextUtils.isEmpty(tag)) {
            transaction.replace(frameId, fragment);
        } else {
            transaction.replace(frameId, fragment, tag);
        }
        if (backstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Compares the sender to the last logged-in user id, ignoring case. A null or empty sender
     * gives false. A missing stored id becomes "" and can never match a non-empty sender. Any
     * exception while reading preferences also gives false.
     */
    public static boolean isCurrentUser(String sender) {
        if (TextUtils.isEmpty(sender)) {
            return false;
        }
        try {
            PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
            String userId = preferenceStore.getLastLoggedInUserId();
            userId = TextUtils.isEmpty(userId) ? "" : userId;
            if (sender.equalsIgnoreCase(userId)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long getMediaDuration(Context context, Uri uri, int messageType) {
        return extractMediaDuration(context, uri, messageType);
    }

    /**
     * Reads getUserId, which is a different preference accessor from the getLastLoggedInUserId
     * that isCurrentUser compares against.
     */
    public static String getCurrentUserId() {
        PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
        return preferenceStore.getUserId();
    }

    /**
     * Produces a 24-hour stamp of digits and one hyphen. It has no slashes or spaces, and stamps
     * in the same zone sort in time order.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatFileTimestamp(long time) {
        Date date = new Date(time);
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        return dateFormat.format(date);
    }

    /**
     * Sets only the month and day and leaves the time fields alone. Callers wrap it in startOfDay
     * to reach midnight on 1 January.
     */
    private static Calendar startOfYear(Calendar calendar) {
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    /**
     * All comparisons use a strict greater-than, so a timestamp exactly at midnight counts as the
     * earlier day. A future timestamp takes the today branch. Yesterday at 21:15 gives the
     * yesterday label plus "9:15 PM". Three days ago gives a short weekday plus time, such as "Mon
     * 9:15 PM". Older times this year give month, day and time, and earlier years add the year.
     * Zero gives "".
     */
    public static String formatChatListTime(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        // startOfDay changes now in place, so now and today are the same object, both holding
        // midnight.
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar lastWeekCal = Calendar.getInstance();
        lastWeekCal.add(Calendar.DAY_OF_YEAR, -7);
        Calendar lastWeek = startOfDay(lastWeekCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            return formatClock12h(milliSecs);
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return String.format("%s %s",
                    App.getInstance().getResources().getString(R.string.label_yesterday), formatClock12h(milliSecs));
        } else if (milliSecs > lastWeek.getTimeInMillis()) {
            // lastWeek is midnight seven days back, so any time after it but before yesterday
            // shows as a weekday with time instead of a date.
            return formatWeekdayTime(milliSecs);
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return formatDate("MMM d yyyy h:mm a", milliSecs);
        } else
            return formatDate("MMM d h:mm a", milliSecs);
    }

    /**
     * Same boundaries as formatChatListTime but with labels only and no clock time. It returns the
     * today label, the yesterday label, the full weekday name, or a month and day, with the year
     * added when it falls before this year.
     */
    public static String formatChatListDate(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar lastWeekCal = Calendar.getInstance();
        lastWeekCal.add(Calendar.DAY_OF_YEAR, -7);
        Calendar lastWeek = startOfDay(lastWeekCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            return App.getInstance().getResources().getString(R.string.label_today_1);
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return App.getInstance().getResources().getString(R.string.label_yesterday);
        } else if (milliSecs > lastWeek.getTimeInMillis()) {
            return formatWeekday(milliSecs);
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return formatDate("MMM d yyyy", milliSecs);
        } else
            return formatDate("MMM d", milliSecs);
    }

    /**
     * Has no weekly branch: anything before yesterday goes straight to a month-day date. Both
     * patterns end in a trailing space, and the older form puts a comma before the year.
     */
    public static String formatDateShort(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar lastWeekCal = Calendar.getInstance();
        lastWeekCal.add(Calendar.DAY_OF_YEAR, -7);
        Calendar lastWeek = startOfDay(lastWeekCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            return App.getInstance().getResources().getString(R.string.label_today_1);
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return App.getInstance().getResources().getString(R.string.label_yesterday);
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return formatDate("MMM d, yyyy ", milliSecs);
        } else
            return formatDate("MMM d ", milliSecs);
    }

    /**
     * Today and yesterday read as label, the "at" label, then the time, for example "<today> <at>
     * 9:15 PM". Older times match formatChatListTime.
     */
    public static String formatChatTimeDetailed(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar lastWeekCal = Calendar.getInstance();
        lastWeekCal.add(Calendar.DAY_OF_YEAR, -7);
        Calendar lastWeek = startOfDay(lastWeekCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            return String.format("%s %s %s", App.getInstance().getResources().getString(R.string.label_today_1),
                    App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs));
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return String.format("%s %s %s", App.getInstance().getResources().getString(R.string.label_yesterday),
                    App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs));
        } else if (milliSecs > lastWeek.getTimeInMillis()) {
            return formatWeekdayTime(milliSecs);
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return formatDate("MMM d yyyy h:mm a", milliSecs);
        } else
            return formatDate("MMM d h:mm a", milliSecs);
    }

    /**
     * Today shows only the clock time, yesterday only the label, the last week the full weekday
     * name, and older times the date without a time.
     */
    public static String formatRelativeDate(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar lastWeekCal = Calendar.getInstance();
        lastWeekCal.add(Calendar.DAY_OF_YEAR, -7);
        Calendar lastWeek = startOfDay(lastWeekCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            return formatClock12h(milliSecs);
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return App.getInstance().getResources().getString(R.string.label_yesterday);
        } else if (milliSecs > lastWeek.getTimeInMillis()) {
            return formatWeekday(milliSecs);
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return formatDate("MMM d yyyy", milliSecs);
        } else
            return formatDate("MMM d", milliSecs);
    }

    /**
     * Same output as formatTime; getMessageSummaries calls this one.
     */
    public static String formatTimeOfDay(long milliSecs) {
        return formatClock12h(milliSecs);
    }

    /**
     * Any timestamp within 60,000 ms of now, including any future one where the difference is
     * negative, returns the online string. This test runs before the zero check; zero is far in
     * the past, so it is not online and returns "" below. There is no weekly branch.
     */
    public static String formatLastSeen(long milliSecs) {
        if (now() - milliSecs <= 60 * 1000) {
            return AppUtils.getString(R.string.online);
        }
        String lastSeen = AppUtils.getString(R.string.label_last_seen);
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        } else if (milliSecs > today.getTimeInMillis()) {
            // The today and yesterday labels are lowercased with the default locale, because they
            // follow the last-seen prefix mid-sentence.
            return String.format("%s %s %s %s", lastSeen, App.getInstance().getResources().getString(R.string.label_today).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs));
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            return String.format("%s %s %s %s", lastSeen, App.getInstance().getResources().getString(R.string.label_yesterday).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs));
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            return String.format("%s %s %s %s", lastSeen, formatDate("MMM d, yyyy", milliSecs), App.getInstance().getResources().getString(R.string.label_at), formatDate("h:mm a", milliSecs));
        } else
            return String.format("%s %s %s %s", lastSeen, formatDate("MMM d", milliSecs), App.getInstance().getResources().getString(R.string.label_at), formatDate("h:mm a", milliSecs));
    }

    /**
     * Same branches as formatLastSeen, but with no last-seen prefix and no online test.
     */
    public static String formatLastSeenAt(long milliSecs) {
        final Calendar now = Calendar.getInstance();
        Calendar today = startOfDay(now);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterday = startOfDay(yesterdayCal);
        Calendar startOfTheYear = startOfDay(startOfYear(Calendar.getInstance()));
        if (milliSecs == 0) {
            return "";
        }
        Object[] arguments;

        if (milliSecs > today.getTimeInMillis()) {
            arguments = new Object[]{App.getInstance().getResources().getString(R.string.label_today).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs)};
        } else if (milliSecs > yesterday.getTimeInMillis()) {
            arguments = new Object[]{App.getInstance().getResources().getString(R.string.label_yesterday).toLowerCase(), App.getInstance().getResources().getString(R.string.label_at), formatClock12h(milliSecs)};
        } else if (milliSecs < startOfTheYear.getTimeInMillis()) {
            arguments = new Object[]{formatDate("MMM d, yyyy", milliSecs), App.getInstance().getResources().getString(R.string.label_at), formatDate("h:mm a", milliSecs)};
        } else {
            arguments = new Object[]{formatDate("MMM d", milliSecs), App.getInstance().getResources().getString(R.string.label_at), formatDate("h:mm a", milliSecs)};
        }
        // The Object array is passed as the varargs array itself, so its three entries fill the
        // three %s slots.
        return String.format("%s %s %s", arguments);
    }

    /**
     * hh is the zero-padded 12-hour hour, and the pattern has no AM/PM field, so 15:07 prints as
     * "03:07".
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatBracketTimestamp(long time) {
        Date date = new Date(time);
        DateFormat dateFormat = new SimpleDateFormat("[hh:mm, MM/dd/yyyy]");
        return dateFormat.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    private static String formatClock12h(final long time) {
        Date date = new Date(time);
        DateFormat dateFormat = new SimpleDateFormat("h:mm a");
        return dateFormat.format(date);
    }

    /**
     * Short weekday name plus clock time, for example "Thu 3:07 PM".
     */
    private static String formatWeekdayTime(final long time) {
        Date date = new Date(time);
        DateFormat dateFormat = new SimpleDateFormat("EEE h:mm a");
        return dateFormat.format(date);
    }

    /**
     * Full weekday name such as "Thursday". The Calendar round trip gives the same instant as
     * formatting the millis directly.
     */
    private static String formatWeekday(long milliSecs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSecs);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
        String weekday = formatter.format(cal.getTime());
        return weekday;
    }

    static {
        // Runs once when the class loads. It sets the tag used by LogUtils.logThrowable in
        // getMessageSummaries and the two view type values.
        LOG_TAG = "n";

        VIEW_TYPE_SENT = 1;
        VIEW_TYPE_RECEIVED = 2;
    }
}
