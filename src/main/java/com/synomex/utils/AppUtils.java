package com.synomex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alphabiov3.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.synomex.App;
import com.synomex.TermsAndConditionAppCompactActivity;
import com.synomex.config.Constants;
import com.synomex.config.DefaultSettings;
import com.synomex.database.DatabaseContract;
import com.synomex.database.SynomexContentProvider;
import com.synomex.integration.OrgSettingsDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.integration.UserProfile;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.SyncOsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.SettingsManager;
import com.synomex.widgets.share.ShareAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: reading JSON replies, strings and dimensions, toasts and dialogs, the
 * keyboard, network state, the app's storage folders, dates and ids, the login data the server
 * sends back, calls into a page's JavaScript, and the intents that hand work to other apps.
 */
public class AppUtils {

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String TAG = "AppUtils";

    private static final SecureRandom random = new SecureRandom();

    private static boolean mapsInitialized;
    private static boolean atacStarted;

    private AppUtils() {
    }

    private static Context context() {
        return App.getInstance().getApplicationContext();
    }

    // ---------------------------------------------------------------------------------------
    // JSON

    /**
     * The value under the key, or null when the object is null, the key is missing or the value
     * is JSON null.
     */
    public static Object getJsonValue(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The value as text (numbers and booleans as their text), or null when it is missing.
     */
    public static String getJsonString(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        return value == null ? null : value.toString();
    }

    /**
     * Numbers and numeric text as an int; 0 when missing or not a number.
     */
    public static int getJsonInt(JSONObject json, String key) {
        return (int) getJsonDouble(json, key);
    }

    public static double getJsonDouble(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * true for a JSON true, a non-zero number or the text "true" or "1"; false otherwise.
     */
    public static boolean getJsonBoolean(JSONObject json, String key) {
        Object value = getJsonValue(json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value != null) {
            String text = value.toString().trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    /**
     * The parsed object, or null when the text is empty or not a JSON object.
     */
    public static JSONObject toJsonObject(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies every key of source into target, replacing what target held, and returns target.
     */
    public static JSONObject mergeJson(JSONObject source, JSONObject target) {
        if (target == null) {
            target = new JSONObject();
        }
        if (source == null) {
            return target;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return target;
    }

    /**
     * The ids of the array as an SQL list of quoted values, e.g. 'a','b'.
     */
    public static String formatUserIds(JSONArray ids) {
        List<String> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(ids.optString(i));
        }
        return joinQuoted(list);
    }

    /**
     * Like formatUserIds, each id once, in first-seen order.
     */
    public static String formatUserIdsDistinct(JSONArray ids) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            set.add(ids.optString(i));
        }
        return joinQuoted(new ArrayList<>(set));
    }

    private static String joinQuoted(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(id.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

    /**
     * The address lines, locality, country and position of a geocoder result, as sent to pages.
     */
    public static JSONObject addressToJson(Address address) {
        JSONObject json = new JSONObject();
        if (address == null) {
            return json;
        }
        try {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (lines.length() > 0) {
                    lines.append(", ");
                }
                lines.append(address.getAddressLine(i));
            }
            json.put("address", lines.toString());
            json.put("street", emptyIfNull(address.getThoroughfare()));
            json.put("city", emptyIfNull(address.getLocality()));
            json.put("state", emptyIfNull(address.getAdminArea()));
            json.put("country", emptyIfNull(address.getCountryName()));
            json.put("countryCode", emptyIfNull(address.getCountryCode()));
            json.put("postalCode", emptyIfNull(address.getPostalCode()));
            if (address.hasLatitude() && address.hasLongitude()) {
                json.put("lat", address.getLatitude());
                json.put("long", address.getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------
    // Text

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Empty or only white space.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    public static boolean isValidEmail(CharSequence email) {
        return !isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    /**
     * Text received as HTML (entities, tags, line breaks) turned into displayable text; "" for null.
     */
    public static CharSequence fromHtml(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        String text = html.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return trimTrailing(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
        return trimTrailing(Html.fromHtml(text));
    }

    private static CharSequence trimTrailing(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * The text cut to at most max characters, with "..." when it was longer.
     */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "...";
    }

    /**
     * First letter of each word upper case, the rest as given.
     */
    public static String capitalizeWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /**
     * First letter upper case, the rest as given.
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Sets HTML text with web, mail and phone links made clickable.
     */
    public static void setLinkifiedText(Context context, TextView textView, String text) {
        textView.setText(linkify(text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * HTML text with web, mail and phone links as clickable spans.
     */
    public static CharSequence linkify(String text) {
        SpannableString spannable = new SpannableString(fromHtml(text));
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }

    /**
     * Sets the text with every occurrence of query (case ignored) in bold and the accent color.
     */
    public static void highlightMatch(String query, String text, TextView textView) {
        CharSequence display = fromHtml(text);
        SpannableString spannable = new SpannableString(display);
        if (!TextUtils.isEmpty(query)) {
            String lower = display.toString().toLowerCase(Locale.getDefault());
            String needle = query.toLowerCase(Locale.getDefault());
            int color = ContextCompat.getColor(textView.getContext(), R.color.color_primary);
            int from = lower.indexOf(needle);
            while (from >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), from, from + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), from, from + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = lower.indexOf(needle, from + needle.length());
            }
        }
        textView.setText(spannable);
    }

    /**
     * A menu selection for the action log, e.g. "item=Search(action_search)"; with withTitle
     * false only the id name.
     */
    public static String describeMenuItem(MenuItem item, boolean withTitle) {
        if (item == null) {
            return "item=null";
        }
        String idName;
        try {
            idName = context().getResources().getResourceEntryName(item.getItemId());
        } catch (Exception e) {
            idName = String.valueOf(item.getItemId());
        }
        return withTitle ? "item=" + item.getTitle() + "(" + idName + ")" : "item=" + idName;
    }

    /**
     * "others" sections (and "#", names that start with no letter, and "", people without the
     * tag that groups them) show a localized label.
     */
    public static boolean isOtherSection(String key) {
        return TextUtils.isEmpty(key) || "#".equals(key) || "others".equalsIgnoreCase(key);
    }

    /**
     * The last path segment of the URL without its query, with everything from the given
     * extension marker on removed, e.g. ("file:///x/chat_1.html?a=1", "htm") gives "chat_1".
     */
    public static String extractPageName(String url, String extension) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null) {
            return "";
        }
        int dot = TextUtils.isEmpty(extension) ? -1 : path.lastIndexOf("." + extension);
        return dot >= 0 ? path.substring(0, dot) : path;
    }

    public static String encodeValue(String value) {
        return Uri.encode(emptyIfNull(value));
    }

    // ---------------------------------------------------------------------------------------
    // Resources and dimensions

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static float getDimension(int resId) {
        return context().getResources().getDimension(resId);
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getScreenHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Color text such as "#3c3c3c"; black when it cannot be parsed.
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * A copy of the drawable tinted with the given color text; untinted when the color is empty.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, String color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null || TextUtils.isEmpty(color)) {
            return drawable;
        }
        return tintIcon(context, drawable, color);
    }

    /**
     * A copy of the drawable tinted with the given color resource.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    public static Drawable tintIcon(Context context, Drawable drawable, String color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, parseColor(color));
        return tinted;
    }

    public static void tintCheckBox(CompoundButton checkBox, int color) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
    }

    /**
     * A drawable named by a page: a file in the app folder, or else a drawable resource of that
     * name; null when neither exists.
     */
    public static Drawable loadDrawable(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        File file = new File(getAppDirectory(), name);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        String resName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }

    /**
     * Like loadDrawable, scaled to the given size in dp.
     */
    public static Drawable loadIcon(Context context, String name, int widthDp, int heightDp) {
        Drawable drawable = loadDrawable(context, name);
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap scaled = resizeBitmap(context, ((BitmapDrawable) drawable).getBitmap(), widthDp, heightDp);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    public static Bitmap resizeBitmap(Context context, Bitmap bitmap, int widthDp, int heightDp) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) dpToPx(widthDp, context), (int) dpToPx(heightDp, context), true);
    }

    // ---------------------------------------------------------------------------------------
    // Toasts and dialogs

    public static void showToast(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, int messageId) {
        showAlert(context, context.getString(messageId), true, null);
    }

    public static void showAlert(Context context, CharSequence message) {
        showAlert(context, message, true, null);
    }

    public static void showAlert(Context context, int messageId, DialogInterface.OnClickListener listener) {
        showAlert(context, context.getString(messageId), true, listener);
    }

    public static void showAlert(Context context, CharSequence message, DialogInterface.OnClickListener listener) {
        showAlert(context, message, true, listener);
    }

    public static void showAlert(Context context, int messageId, boolean cancelable, DialogInterface.OnClickListener listener) {
        showAlert(context, context.getString(messageId), cancelable, listener);
    }

    /**
     * A message with one OK button; listener (may be null) gets the click.
     */
    public static void showAlert(Context context, CharSequence message, boolean cancelable, DialogInterface.OnClickListener listener) {
        if (context instanceof Activity && !isActivityAlive((Activity) context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, context.getString(messageId), listener);
    }

    public static void showConfirmDialog(Context context, CharSequence message, DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, null, message, listener);
    }

    public static void showConfirmDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, context.getString(titleId), context.getString(messageId), listener);
    }

    /**
     * Yes/No question; listener gets the Yes click, No only closes.
     */
    public static void showConfirmDialog(Context context, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        if (context instanceof Activity && !isActivityAlive((Activity) context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * A message that cannot be dismissed except through its one button (e.g. Retry).
     */
    public static void showRetryDialog(Activity activity, int messageId, int buttonId, DialogInterface.OnClickListener listener) {
        if (!isActivityAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(buttonId, listener)
                .show();
    }

    /**
     * The given view as the dialog's content with OK (to listener) and Cancel.
     */
    public static void showInputDialog(Activity activity, View view, DialogInterface.OnClickListener listener) {
        if (!isActivityAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A date picker opened on today.
     */
    public static void showDatePicker(Activity activity, DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(activity, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Asks whether to go on with a page whose certificate failed; the answer goes to the handler.
     */
    public static void handleSslError(Activity activity, final SslErrorHandler handler) {
        if (!isActivityAlive(activity)) {
            handler.cancel();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.ssl_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_text_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .show();
    }

    public static void showProgress(ProgressDialog dialog, boolean show) {
        if (dialog == null) {
            return;
        }
        try {
            if (show && !dialog.isShowing()) {
                dialog.show();
            } else if (!show && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A notification that opens the given activity with the push's message id; the id given
     * replaces an earlier one with the same id.
     */
    public static void showNotification(Context context, int iconId, String title, String message, long when,
                                        Class<? extends Activity> target, int notificationId, String messageId, boolean sendAck) {
        Intent intent = new Intent(context, target);
        intent.putExtra("messageId", messageId);
        intent.putExtra("sendAck", sendAck);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(context.getPackageName()) == null) {
            manager.createNotificationChannel(new android.app.NotificationChannel(context.getPackageName(),
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(when > 0 ? when : System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
    }

    /**
     * The app-wide receivers' dialogs need the app in front and the right to draw over it.
     */
    public static boolean canShowDialog(Context context) {
        return isAppInForeground(context)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
    }


    // ---------------------------------------------------------------------------------------
    // Keyboard and views

    public static void hideKeyboard(Context context, IBinder windowToken) {
        if (context == null || windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Shows the keyboard for the focused view of the activity, or the given view.
     */
    public static void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        showKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggleSoftKeyboard(Context context, int showFlags, int hideFlags) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(showFlags, hideFlags);
        }
    }

    /**
     * Keeps names to plain single-line text of at most 50 characters.
     */
    public static void applyDefaultFilters(EditText editText) {
        editText.setSingleLine();
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    }

    /**
     * The app's look on a search field: no underline and readable text.
     */
    public static void styleSearchView(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        searchView.setIconifiedByDefault(true);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        View plate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }
        TextView text = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setHintTextColor(Color.LTGRAY);
        }
    }

    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phones are screens narrower than 600dp.
     */
    public static boolean isPhone() {
        return context().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isTablet() {
        return !isPhone();
    }

    public static boolean isDarkMode() {
        int mode = context().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Theme 2 (gray) has a light toolbar: black icons and title, dark gray status bar.
     */
    public static boolean usesLightToolbar() {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        return user != null && user.getThemeId() == 2;
    }

    // ---------------------------------------------------------------------------------------
    // JavaScript of a page

    public static void callJsFunction(Activity activity, WebView webView, String function) {
        callJsFunction(activity, webView, function, null);
    }

    /**
     * Runs function(data) in the page on the UI thread; data (a JSON object or JSON text) is put
     * in as it is, none gives function().
     */
    public static void callJsFunction(Activity activity, final WebView webView, String function, Object data) {
        if (webView == null || TextUtils.isEmpty(function) || (activity != null && !isActivityAlive(activity))) {
            return;
        }
        final String script = "javascript:" + function + "(" + (data == null ? "" : data.toString()) + ")";
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl(script);
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(call);
        } else {
            webView.post(call);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Network

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            context = context();
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isNetworkAvailable(context());
    }

    public static String getWifiIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || wifi.getConnectionInfo() == null) {
            return getMobileIpAddress();
        }
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return getMobileIpAddress();
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * The first IPv4 address of the device that is not the loopback; "" when there is none.
     */
    public static String getMobileIpAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection;
    }

    // ---------------------------------------------------------------------------------------
    // Device and app

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * The device as pages and the tracking server see it.
     */
    public static JSONObject getUserDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", getDeviceId(context()));
            json.put("deviceName", getDeviceName());
            json.put("deviceType", 2);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("appVersion", getAppVersion(context()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getCountryName() {
        return Locale.getDefault().getDisplayCountry();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isDebugBuild() {
        return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * White-label builds are told apart by their package name.
     */
    private static boolean isFlavour(String name) {
        return context().getPackageName().toLowerCase(Locale.US).contains(name);
    }

    public static boolean isHokuCms() {
        return isFlavour("hokucms");
    }

    public static boolean isCampusAlive() {
        return isFlavour("campusalive");
    }

    public static boolean isStargate() {
        return isFlavour("stargate");
    }

    /**
     * The web-first builds that sign in with a default user.
     */
    public static boolean isBrandedBuild() {
        return isHokuCms() || isCampusAlive() || isStargate();
    }

    /**
     * A server whose login host is a dev host.
     */
    public static boolean isDevServer() {
        return Constants.ApiEndpoints.loginUrl != null && Constants.ApiEndpoints.loginUrl.contains("://dev");
    }

    /**
     * A team set by the server settings (DO) fixes the domain: sign-in skips the team list.
     */
    public static boolean hasFixedDomain() {
        return !TextUtils.isEmpty(SettingsManager.getSettings().getSharedKey());
    }

    /**
     * The Apps tab is hidden by the server settings (SAT 0).
     */
    public static boolean isAppsScreenHidden() {
        return !SettingsManager.getSettings().isFeatureF();
    }

    /**
     * Google Play services are there to find places and positions.
     */
    public static boolean isStatusAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context()) == ConnectionResult.SUCCESS;
    }

    /**
     * Offers the fix for missing or outdated Google Play services.
     */
    public static void showStatus(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS && availability.isUserResolvableError(status)) {
            availability.getErrorDialog(activity, status, 0).show();
        }
    }

    public static boolean isInitialized() {
        return mapsInitialized;
    }

    public static void initialize(Context context) {
        try {
            MapsInitializer.initialize(context);
            mapsInitialized = true;
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Storage

    /**
     * The app's own storage on the device (external when mounted, else internal).
     */
    public static File getStorageRoot() {
        File root = context().getExternalFilesDir(null);
        if (root == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context().getFilesDir();
        }
        return root;
    }

    /**
     * The app folder: web pages, downloads, media and drawings, named after the app.
     */
    public static File getAppDirectory() {
        File dir = new File(getStorageRoot(), Constants.appTitle);
        ensureDirectory(dir);
        return dir;
    }

    public static boolean ensureDirectory(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * The downloaded thumbnail of a user, group or organization logo, by its name or key.
     */
    public static File getThumbFile(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        File dir = new File(getAppDirectory(), "thumbs");
        ensureDirectory(dir);
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * The queued log entries that PutLogsRequest uploads.
     */
    public static File getLogFile() {
        return new File(getAppDirectory(), "kinsis_log.txt");
    }

    /**
     * The action records that SaveClickAnalysis uploads.
     */
    public static File getClickAnalysisFile() {
        return new File(getAppDirectory(), "click_analysis.txt");
    }

    /**
     * The SQL stream of the bulk sync (smV8) that SynomexContentProvider loads.
     */
    public static File getDatabaseFile() {
        return new File(getAppDirectory(), "sync_data.sql");
    }

    /**
     * A new file in the given folder for a downloaded chat medium of the given type.
     */
    public static File createMediaFile(String directory, int mediaType) {
        File dir = TextUtils.isEmpty(directory) ? getAppDirectory() : new File(directory);
        if (!ensureDirectory(dir)) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        switch (mediaType) {
            case 1:
                return new File(dir, "IMG_" + stamp + ".jpg");
            case 2:
                return new File(dir, "VID_" + stamp + ".mp4");
            case 5:
                return new File(dir, "AUD_" + stamp + ".aac");
            default:
                return new File(dir, "FILE_" + stamp);
        }
    }

    /**
     * Writes text to the file (appending or replacing); 1 when written, 0 on failure.
     */
    public static int writeToFile(File file, String text, boolean append) {
        FileWriter writer = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                ensureDirectory(parent);
            }
            writer = new FileWriter(file, append);
            writer.write(text == null ? "" : text);
            if (append) {
                writer.write("\n");
            }
            return 1;
        } catch (IOException e) {
            LogUtils.logThrowable(TAG, e);
            return 0;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A file of the app folder, or else the app's bundled asset of that name; null when neither.
     */
    public static String readFile(Context context, String name) {
        InputStream in = null;
        try {
            File file = new File(getAppDirectory(), name);
            in = file.exists() ? new FileInputStream(file) : context.getAssets().open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Runs the operations against the app's content provider.
     */
    public static void applyBatch(ArrayList<ContentProviderOperation> operations) {
        if (operations == null || operations.isEmpty()) {
            return;
        }
        try {
            context().getContentResolver().applyBatch("com.alphabiov3.database", operations);
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Bitmaps

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String encodeBitmap(Bitmap bitmap) {
        byte[] bytes = bitmapToBytes(bitmap);
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * A JPEG at 50% quality, for the stored profile thumbnail.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The bitmap turned upright as the photo file's EXIF orientation says.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, File file) {
        if (bitmap == null || file == null || !file.exists()) {
            return bitmap;
        }
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            return bitmap;
        }
    }

    /**
     * SHA-256 of the first chunkKb KB of the file (or all of it when chunkKb is 0), read in
     * blocks of blockKb KB; identifies an uploaded photo.
     */
    public static byte[] hashFile(String path, int blockKb, int chunkKb) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[Math.max(1, blockKb) * 1024];
            long limit = chunkKb > 0 ? chunkKb * 1024L : Long.MAX_VALUE;
            long total = 0;
            int read;
            while (total < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) > 0) {
                digest.update(buffer, 0, read);
                total += read;
            }
        } finally {
            in.close();
        }
        return digest.digest();
    }

    public static String encodeHash(byte[] hash) {
        return hash == null ? "" : Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------------------------------
    // Dates and ids

    /**
     * The time in the given pattern; the server pattern (or an empty one) in UTC, others local.
     */
    public static String formatDate(long millis, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = SERVER_DATE_FORMAT;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (pattern.endsWith("'Z'")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(millis));
    }

    public static String formatDate(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A server date (ISO text in UTC, or milliseconds as text), or null when it cannot be read.
     */
    public static Date parseDate(String text) {
        long millis = parseDateToMillis(text);
        return millis > 0 ? new Date(millis) : null;
    }

    /**
     * Like parseDate, in milliseconds; 0 when it cannot be read.
     */
    public static long parseDateToMillis(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        String[] patterns = {SERVER_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            long millis = parseDate(text, pattern);
            if (millis > 0) {
                return millis;
            }
        }
        return 0;
    }

    /**
     * The text read with the given pattern (UTC); 0 when it does not match.
     */
    public static long parseDate(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on, of a duration in milliseconds.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A new 24-hex-digit id in the server's form: 8 digits of the time in seconds, 16 random.
     */
    public static String generateId() {
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%08x", System.currentTimeMillis() / 1000));
        for (int i = 0; i < 16; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Session and login

    /**
     * A stored user id of the server's form (24 hex digits).
     */
    public static boolean isValidUserId(String userId) {
        return !TextUtils.isEmpty(userId) && userId.matches("[0-9a-fA-F]{24}");
    }

    /**
     * The team from the sign-in reply becomes the current one of the signed-in user.
     */
    public static void saveOrganization(Context context, UserProfile organization) {
        if (organization == null) {
            return;
        }
        if (AuthenticatedUser.getInstance() == null) {
            AuthenticatedUser.activate();
        }
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (user != null) {
            user.setOrgId(organization.getEmail());
            user.saveToDatabase(context);
        }
    }

    /**
     * The user of a sign-in reply becomes the signed-in user of the given team.
     */
    public static void saveUser(JSONObject userJson, String orgId, long serverDate) throws JSONException {
        Context context = context();
        if (AuthenticatedUser.getInstance() == null) {
            AuthenticatedUser.activate();
        }
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        user.parseFromServer(userJson);
        if (!TextUtils.isEmpty(orgId)) {
            user.setOrgId(orgId);
        }
        user.setAuthenticationDate(serverDate > 0 ? serverDate : ChatUtils.now());
        user.saveToDatabase(context);
        PreferenceStore store = new PreferenceStore(context);
        store.setUserId(user.getUserId());
        store.setLastLoggedInUserId(user.getUserId());
    }

    /**
     * Keeps the session token and secret of a sign-in or token reply (top level or in "user").
     */
    public static void saveLoginData(JSONObject response) {
        if (response == null) {
            return;
        }
        JSONObject user = (JSONObject) (getJsonValue(response, "user") instanceof JSONObject ? getJsonValue(response, "user") : null);
        String token = firstNonEmpty(getJsonString(response, "token"), getJsonString(response, "accessToken"),
                getJsonString(user, "token"), getJsonString(user, "accessToken"));
        String secret = firstNonEmpty(getJsonString(response, "secretKey"), getJsonString(response, "secret"),
                getJsonString(user, "secretKey"));
        PreferenceStore store = new PreferenceStore(context());
        if (!TextUtils.isEmpty(token)) {
            store.setUserToken(token);
        }
        if (!TextUtils.isEmpty(secret)) {
            store.setSecret(secret);
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * After the session is cleared: drops the user's chats, people and groups and the cached
     * pictures and logs, keeping the server settings.
     */
    public static void clearUserData(Context context) {
        SynomexContentProvider provider = SynomexContentProvider.getInstance();
        if (provider != null) {
            String[] tables = {"User", "ChatMessage", "ChatMessageText", "ChatMessageFile", "RecentChatMessage",
                    "Groups", "GroupMember", "GroupActivity", "Reaction", "ReactionDetails", "PostComment",
                    "UserFieldTag", "OrgFieldTag", "SearchHistory", "NotificationSettings", "AppOfflineData"};
            for (String table : tables) {
                try {
                    provider.executeSql("DELETE FROM " + table);
                } catch (Exception e) {
                    LogUtils.logThrowable(TAG, e);
                }
            }
        }
        File thumbs = new File(getAppDirectory(), "thumbs");
        File[] files = thumbs.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        getLogFile().delete();
        getClickAnalysisFile().delete();
    }

    /**
     * Loads the server settings of the signed-in user's team (syncOS) and stores them before the
     * listener hears of it.
     */
    public static void fetchConfig(final ResponseListener listener) {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        String email = user != null && !TextUtils.isEmpty(user.getEmail()) ? user.getEmail() : DefaultSettings.DefaultValues.defaultEmail;
        SyncOsRequest request = new SyncOsRequest(context(), email, DefaultSettings.DefaultValues.siteName);
        request.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object response, ClientEvent event) {
                if (error == null && response instanceof JSONObject) {
                    OrgSettingsDao.importSettings((JSONObject) response);
                }
                listener.onResponse(error, response, event);
            }
        });
        request.fire();
    }

    /**
     * Splits an acknowledged reply (a JSON object or its text) into success (statusCode 0 or
     * none) and failure.
     */
    @SuppressWarnings("unchecked")
    public static void handleResponse(Object reply, ChatManager.ResponseCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject json;
        try {
            json = reply instanceof JSONObject ? (JSONObject) reply : new JSONObject(String.valueOf(reply));
        } catch (JSONException e) {
            callback.onFailure(new ApiError(-1, getString(R.string.err_occurred_msg)).toJson());
            return;
        }
        if (getJsonInt(json, "statusCode") == 0) {
            callback.onSuccess(json);
        } else {
            callback.onFailure(json);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Handing work to other apps

    private static void startExternal(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, R.string.no_app_to_open);
        }
    }

    public static void openInBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialNumber(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        startExternal(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void sendSms(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startExternal(context, intent);
    }

    /**
     * Opens a file of the device in an app that shows its type.
     */
    public static void openFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        Uri uri = android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startExternal(context, intent);
    }

    /**
     * The system picker for documents of the given MIME type(s), comma separated; the result
     * comes back as request 5002.
     */
    public static void openFilePicker(Activity activity, String mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = TextUtils.isEmpty(mimeTypes) ? new String[]{"*/*"} : mimeTypes.split(",");
        intent.setType(types.length == 1 ? types[0].trim() : "*/*");
        if (types.length > 1) {
            for (int i = 0; i < types.length; i++) {
                types[i] = types[i].trim();
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), 5002);
        } catch (ActivityNotFoundException e) {
            showToast(activity, R.string.no_app_to_open);
        }
    }

    /**
     * A calendar entry from page data: {title, description, location, startDate, endDate} (dates
     * as server dates or milliseconds).
     */
    public static void addCalendarEvent(Context context, String data) {
        JSONObject json = toJsonObject(data);
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        if (json != null) {
            intent.putExtra(CalendarContract.Events.TITLE, getJsonString(json, "title"));
            intent.putExtra(CalendarContract.Events.DESCRIPTION, getJsonString(json, "description"));
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getJsonString(json, "location"));
            long start = parseDateToMillis(getJsonString(json, "startDate"));
            long end = parseDateToMillis(getJsonString(json, "endDate"));
            if (start > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
            }
            if (end > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            }
        } else {
            intent.putExtra(CalendarContract.Events.TITLE, data);
        }
        startExternal(context, intent);
    }

    /**
     * A map app at the position.
     */
    public static void openMap(Context context, double latitude, double longitude) {
        startExternal(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude))));
    }

    public static void openMapForAddress(Context context, String address) {
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(emptyIfNull(address)))));
    }

    /**
     * Directions from the first position to the second in a map app.
     */
    public static void openDirections(Context context, double fromLat, double fromLng, double toLat, double toLng) {
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", fromLat, fromLng, toLat, toLng))));
    }

    /**
     * Directions in the navigation app picked from the share list (its subject is the app's
     * package; Waze gets its own link).
     */
    public static void launchNavigationApp(ShareAdapter.ShareItem item, Context context, double fromLat, double fromLng, double toLat, double toLng) {
        if (item != null && item.title != null && item.title.toLowerCase(Locale.US).contains("waze")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                    "https://waze.com/ul?ll=%f,%f&navigate=yes", toLat, toLng)));
            startExternal(context, intent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", fromLat, fromLng, toLat, toLng)));
        if (item != null && !TextUtils.isEmpty(item.subject) && isAppInstalled(context, item.subject)) {
            intent.setPackage(item.subject);
        }
        startExternal(context, intent);
    }

    /**
     * The position written "lat,lng" or an address looked up with the geocoder; null when
     * neither gives one.
     */
    public static LatLng parseLatLng(String text, Context context) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher m = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*,\\s*(-?\\d+(\\.\\d+)?)\\s*$").matcher(text);
        if (m.matches()) {
            return new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(3)));
        }
        try {
            List<Address> addresses = new android.location.Geocoder(context).getFromLocationName(text, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (IOException e) {
            LogUtils.logThrowable(TAG, e);
        }
        return null;
    }

    /**
     * Fills the spinner with the texts, in the app's spinner rows.
     */
    public static void populateSpinner(Context context, Spinner spinner, ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    // ---------------------------------------------------------------------------------------
    // Build and settings flags

    private static boolean flag(int boolRes) {
        return context().getResources().getBoolean(boolRes);
    }

    /**
     * The web pages keep offline data and decide what back does.
     */
    public static boolean isOfflineMode() {
        return flag(R.bool.offline_mode);
    }

    public static boolean isWebBackNavigation() {
        return flag(R.bool.web_back_navigation);
    }

    public static boolean isAllUsersMode() {
        return flag(R.bool.all_users_mode);
    }

    public static boolean isWakeupRequired() {
        return flag(R.bool.wakeup_on_resume);
    }

    public static boolean useDesktopUserAgent() {
        return flag(R.bool.desktop_user_agent);
    }

    public static boolean usePlayUrlArray() {
        return flag(R.bool.play_url_array);
    }

    public static boolean isHeaderFixed() {
        return flag(R.bool.map_header_fixed);
    }

    public static boolean isSignupMode() {
        return flag(R.bool.signup_mode);
    }

    public static boolean isUrlParamsEnabled() {
        return flag(R.bool.url_locale_params);
    }

    public static boolean isLocationCallbackEnabled() {
        return flag(R.bool.location_callback);
    }

    public static boolean isBackgroundTrackingSupported() {
        return flag(R.bool.background_tracking);
    }

    public static boolean isMapListMode() {
        return flag(R.bool.map_list_mode);
    }

    public static boolean isPhotoPreviewDisabled() {
        return flag(R.bool.photo_preview_disabled);
    }

    public static boolean isShareEnabled() {
        return flag(R.bool.share_enabled);
    }

    public static boolean isCloudEnabled() {
        return flag(R.bool.cloud_share_enabled);
    }

    public static boolean isLinkedImEnabled() {
        return flag(R.bool.linked_im);
    }

    public static boolean isFilteringEnabled() {
        return flag(R.bool.preset_tag_filtering);
    }

    public static boolean shouldHideBlocked() {
        return flag(R.bool.hide_blocked);
    }

    public static boolean isPdfDownload() {
        return flag(R.bool.pdf_download);
    }

    public static boolean isDirectPlaybackEnabled() {
        return flag(R.bool.direct_playback);
    }

    public static boolean isSslEnabled() {
        return flag(R.bool.ssl_enabled);
    }

    public static boolean isFlagEnabledByDefault() {
        return flag(R.bool.config_flags_default);
    }

    public static boolean needsRecentViewRebuild() {
        return flag(R.bool.rebuild_recent_view);
    }

    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The default tab of the server settings (DT) is Recent.
     */
    public static boolean isRecentScreenDefault() {
        return SettingsManager.getSettings().getMinVersion() == 2;
    }

    /**
     * A stored pass key locks the pages.
     */
    public static boolean isPasscodeRequired() {
        return !TextUtils.isEmpty(new PreferenceStore(context()).getString("passKey"));
    }

    /**
     * A user is signed in with a session token.
     */
    public static boolean isAuthenticated() {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        return user != null && !TextUtils.isEmpty(user.getUserId())
                && !TextUtils.isEmpty(new PreferenceStore(context()).getUserToken());
    }

    /**
     * Roles below 20 manage the team; their group notices are hidden.
     */
    public static boolean isAdminUser() {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        return user != null && user.getRoleId() > 0 && user.getRoleId() < 20;
    }

    /**
     * The id is one of the known people.
     */
    public static boolean isContactId(String id) {
        return !TextUtils.isEmpty(id) && com.synomex.model.UserContact.userExists(id);
    }

    // ---------------------------------------------------------------------------------------
    // Sync

    /**
     * Keeps the bulk sync stream (a JSON line, then SQL) in the database file and tells whether
     * it starts with a JSON object.
     */
    public static boolean isValidStream(InputStream in) {
        File file = getDatabaseFile();
        try {
            copyToFile(in, file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String first = reader.readLine();
            reader.close();
            return first != null && toJsonObject(first.trim()) != null;
        } catch (IOException e) {
            LogUtils.logThrowable(TAG, e);
            return false;
        }
    }

    private static void copyToFile(InputStream in, File file) throws IOException {
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A completed bulk sync ends the upgrade sync.
     */
    public static void resetSyncState() {
        new PreferenceStore(context()).setUpgrade(false);
    }

    /**
     * The terms mode is on: the accept screen was started in this process and the terms the server
     * asked for are not accepted yet (accepting clears PreferenceStore.isAtac and ends the mode).
     */
    public static boolean isAtacActive() {
        return atacStarted && new PreferenceStore(context()).isAtac();
    }

    /**
     * The server asks the user to accept the terms again: the terms screen with its accept button
     * opens over whichever of the app's screens is open.
     */
    public static void startAtacMode(Context context) {
        atacStarted = true;
        TermsAndConditionAppCompactActivity.start(context);
    }

    /**
     * The terms are accepted: the next time the server asks for them the accept screen opens again.
     */
    public static void endAtacMode() {
        atacStarted = false;
    }

    /**
     * Runs a plain HTTP request (network.Request) in the background.
     */
    public static void executeRequest(com.synomex.network.Request request) {
        new com.synomex.network.RequestTask().execute(request);
    }

    /**
     * Looks up the device's public address (sent in the "ip" header) before the listener goes on.
     */
    public static void executeWithListener(ResponseListener listener) {
        com.synomex.request.PublicIpRequest request = new com.synomex.request.PublicIpRequest();
        request.setListener(listener);
        request.fire();
    }

    /**
     * Downloads a team logo thumbnail into its thumb file in the background.
     */
    public static void prefetchImage(final String name) {
        final File file = getThumbFile(name);
        if (file == null || file.exists()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection(new URL(Constants.imagesPath + name));
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    copyToFile(in, file);
                    in.close();
                } catch (IOException e) {
                    file.delete();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The group's avatar is drawn again and the lists reload the group's name.
     */
    public static void updateCachedGroupName(String groupId, String name) {
        App.getInstance().removeCachedBitmap(groupId);
        context().sendBroadcast(new Intent("${applicationId}.ACTION_REFRESH_LIST"));
    }

    /**
     * Drops a downloaded picture from memory and disk so it is loaded again.
     */
    public static void deleteCachedImage(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        App.getInstance().removeCachedBitmap(key);
        File file = getThumbFile(key);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * The last seen of the stored contact with this e-mail, as the contact list shows it
     * (Contact2.getLastSeenText); "" when there is none or the contact hides it.
     */
    public static String getFormattedLastSeen(String email) {
        try (Cursor cursor = context().getContentResolver().query(DatabaseContract.UserTables.userUri, null,
                "emailAddress =?", new String[]{String.valueOf(email)}, null)) {
            return cursor != null && cursor.moveToFirst() ? Contact2.fromCursor(cursor).getLastSeenText(context()) : "";
        }
    }

    /**
     * The string resource named key, or key itself when there is none.
     */
    public static String getDisplayTitle(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }

    /**
     * A value a page stored for later pages (e.g. queryMode).
     */
    public static String getQueryValue(String key) {
        return new PreferenceStore(context()).getString(key);
    }

    /**
     * The server base URL of the given kind: 11 the team's base URL (BU), others the login host.
     */
    public static String getServerUrl(int type) {
        if (type == 11 && !TextUtils.isEmpty(SettingsManager.getSettings().getIconUrl())) {
            return SettingsManager.getSettings().getIconUrl();
        }
        return Constants.ApiEndpoints.loginUrl;
    }

    public static String getAuthToken() {
        return new PreferenceStore(context()).getUserToken();
    }

    /**
     * A page (a local one by its name in the app folder) with its query mode as the query, to
     * which the web app's credentials are then joined with "&".
     */
    public static String resolveUrl(String pageName, String queryMode, boolean local) {
        String page = local ? Uri.fromFile(new File(getAppDirectory(), pageName)).toString() : pageName;
        return page + "?" + emptyIfNull(queryMode);
    }

    /**
     * Pages of the app folder and of the app's own servers stay in the app.
     */
    public static boolean isInternalUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme())) {
            return true;
        }
        String host = uri.getHost();
        return host != null && (host.equals(Uri.parse(Constants.ServerUrls.socketUrl).getHost())
                || host.equals(Uri.parse(Constants.ApiEndpoints.loginUrl).getHost()));
    }

    /**
     * The landing page (or index) of the app folder is showing.
     */
    public static boolean isMainPageUrl(String url) {
        String page = extractPageName(url, "htm");
        return "index".equalsIgnoreCase(page)
                || extractPageName(DefaultSettings.DefaultValues.landingPage, "htm").equalsIgnoreCase(page);
    }

    /**
     * The web pages' sign-in state and storage are cleared.
     */
    public static void clearSession(Context context) {
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        android.webkit.WebStorage.getInstance().deleteAllData();
        PreferenceStore store = new PreferenceStore(context);
        store.putString("authToken", "");
        store.putString("authSecretKey", "");
        store.putLong("expiredTime", 0L);
    }

    /**
     * The web apps' session keys leave the stored data and the page's request.
     */
    public static void clearUserSession(JSONObject request) {
        if (request != null) {
            request.remove("tokenKey");
            request.remove("secretKey");
        }
        clearSession(context());
    }

    /**
     * Closes the screen with the given enter and exit animations (0 for none).
     */
    public static void closeScreen(Activity activity, int enterAnim, int exitAnim) {
        activity.finish();
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Coming back to a page re-checks the connection and sync of the signed-in user.
     */
    public static void refreshAppState(Context context) {
        if (context != null && isAuthenticated()) {
            com.synomex.service.SessionManager.getInstance().startSync(context);
        }
    }

    /**
     * A copied picture is turned upright and stored as a JPEG no wider than 1280 pixels.
     */
    public static void processImageFile(File file) {
        Bitmap bitmap = BitmapUtils.decodeFileSampled(file.getAbsolutePath(), 1280, 1280);
        if (bitmap == null) {
            return;
        }
        bitmap = fixOrientation(bitmap, file);
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            LogUtils.logThrowable(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Text of an action message (a command reply) with its links clickable.
     */
    public static CharSequence buildActionText(Context context, com.synomex.model.ChatMessage message) {
        return linkify(message.getContent() != null ? message.getContent().getText() : null);
    }

    /**
     * Opens the composer of a new post (1) or note (2) to the person or group.
     */
    public static void openComposer(Activity activity, com.synomex.model.Contact2 target, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_type", type);
        bundle.putParcelable("extra_user_details", target);
        com.synomex.UpdatePostOrNoteMessageCompActivity.launch(activity, bundle);
    }

    /**
     * A button label in the app's form: the text in capitals.
     */
    public static CharSequence formatButtonText(String text) {
        return text == null ? "" : text.toUpperCase(Locale.getDefault());
    }

    /**
     * The separator between the parts of a file's details ("3 pages \u2022 1.2 MB \u2022 PDF").
     */
    public static String getSeparator() {
        return "\u2022";
    }

    /**
     * A file of the given folder, which is made when missing; null when it cannot be made.
     */
    public static File getFile(String directory, String name) {
        File dir = new File(directory);
        return ensureDirectory(dir) ? new File(dir, name) : null;
    }

    /**
     * A person of the compact sync (c id, a name, d status, b email, l last seen, e role, q user
     * type, s last-seen privacy, f thumb) updates the signed-in user or that person's row; the
     * update joins the batch when one is given.
     */
    public static void applyMembers(JSONObject person, ArrayList<ContentProviderOperation> batch) throws JSONException {
        String userId = getJsonString(person, "c");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (user != null && userId.equals(user.getUserId())) {
            user.parseFromCompactJson(person);
            user.saveToDatabase(context());
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        String[][] columns = {{"a", "name"}, {"d", "status"}, {"b", "emailAddress"}, {"l", "lastSeen"}, {"f", "profileThumbURL"}};
        for (String[] column : columns) {
            if (person.has(column[0])) {
                values.put(column[1], getJsonString(person, column[0]));
            }
        }
        String[][] numbers = {{"e", "roleId"}, {"q", "userType"}, {"s", "lSPrivacy"}};
        for (String[] column : numbers) {
            if (person.has(column[0])) {
                values.put(column[1], getJsonInt(person, column[0]));
            }
        }
        if (values.size() == 0) {
            return;
        }
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(com.synomex.database.DatabaseContract.UserTables.userUri)
                .withSelection("userId=?", new String[]{userId})
                .withValues(values)
                .build();
        if (batch != null) {
            batch.add(operation);
        } else {
            ArrayList<ContentProviderOperation> single = new ArrayList<>();
            single.add(operation);
            applyBatch(single);
        }
    }

    /**
     * The tweet composer's result broadcasts, which WebAppActivity's tweet receiver handles.
     */
    public static IntentFilter createAppIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
        filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
        filter.addAction("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
        return filter;
    }
}
