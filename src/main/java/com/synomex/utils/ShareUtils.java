/*
 * Static helpers that build Android share, send and email intents and show them through a system
 * chooser. Text shares ask installed apps for a text/plain send target and build one package-bound
 * intent per app, skipping this app. The first of these becomes the chooser target and the rest
 * become initial intents. File shares turn local paths into content URIs through a FileProvider
 * whose authority is the package name plus ".provider". emailChatHistory writes the chat
 * transcript to a text file, puts it ahead of any media paths, and sends all of them as
 * attachments.
 */
package com.synomex.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.Contact2;
import com.synomex.model.MessageFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareUtils {

    public static final String TAG = "i";

    public static Intent createSendIntent(Context context) {
        return new Intent(Intent.ACTION_SEND);
    }

    public static Intent createSendMultipleIntent(Context context) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE);
    }

    /**
     * Uses the raw name when serverName is set, and otherwise the display name for -1.
     */
    private static String chatTitle(Contact2 c) {
        if (!TextUtils.isEmpty(c.serverName))
            return c.name;
        return c.getDisplayName(-1);
    }

    /**
     * type only sets the type of shareToIntent, which serves just to check that some activity can
     * handle it. The chooser is built from buildSharingIntents, whose intents are always
     * text/plain. With no candidate apps, nothing is shown.
     */
    public static void shareWithType(Context context, String message, boolean avoidCurrentApp, String type) {

        Intent shareToIntent = ShareUtils.createSendIntent(context);
        shareToIntent.setType(type);

        ArrayList<Intent> intents = ShareUtils.buildSharingIntents(context, message, avoidCurrentApp);
        if (intents.isEmpty()) {
            return;
        }

        // The first intent is removed to become the chooser target, so it is not listed a second
        // time among EXTRA_INITIAL_INTENTS.
        Intent chooserIntent = Intent.createChooser(intents.remove(0), context.getResources().getString(R.string.share_text_to_dialog_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));

        if (shareToIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);

        }

    }

    public static void shareToComponent(Activity activity, String title, String message, String packageName, String className, String subject) {

        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(message)); // Plain
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.fromHtml(subject)); // Plain
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, AppUtils.emptyIfNull(message));
            shareIntent.setComponent(new ComponentName(packageName, className));
            // 7003 is the request code the calling activity gets back in onActivityResult.
            activity.startActivityForResult(shareIntent, 7003);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On N and later, a FileProvider content URI is attached, and the intent is granted read
     * permission for it; setFlags replaces any flags already on the intent. Below N, the canonical
     * path gives a file URI.
     */
    private static void attachFile(Context context, Intent intent, String filePath) {

        Uri uri = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match the provider declared for this package. getUriForFile
                // throws IllegalArgumentException for a file outside the provider's configured
                // paths.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setData(uri);
            } else {
                uri = Uri.fromFile(new File(filePath).getCanonicalFile());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // uri is null here only after an IOException from getCanonicalFile, and then the intent
        // goes out with no attachment.
        if (uri == null) return;

        intent.putExtra(Intent.EXTRA_STREAM, uri);


    }

    /**
     * With a non-empty intents list, the chooser is rebuilt around its first element under the
     * share-text title. title is therefore used only when intents is null or empty, and the first
     * element is removed from the caller's list. The activity starts only if the plain intent
     * resolves.
     */
    private static void showChooser(Context context, Intent intent, ArrayList<Intent> intents, String title) {

        Intent chooserIntent = Intent.createChooser(intent, title);
        if (intents != null && !intents.isEmpty()) {
            chooserIntent = Intent.createChooser(intents.remove(0), context.getResources().getString(R.string.share_text_to_dialog_title));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));

        }

        // Verify the original intent will resolve to at least one activity
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);

        }
    }

    public static void emailChat(Context context, Contact2 contact, boolean shareMedia) throws IOException {
        // -1 is passed through unchanged as messageCount.
        emailChatHistory(context, contact, shareMedia, -1);
    }

    /**
     * For an appName of X and a contact Ann, the subject is "X with Ann" and the transcript is "X
     * with Ann.txt" in the app's storage folder. Throws IOException when the transcript could not
     * be written.
     */
    public static void emailChatHistory(Context context, Contact2 contact, boolean shareMedia, int messageCount) throws IOException {

        Intent chatIntent = createSendMultipleIntent(context);
        chatIntent.setType("message/rfc822");

        String contactName = chatTitle(contact);

        String subjectLine = String.format("%s with %s", Constants.appName, contactName);
        String fileName = String.format("%s.txt", subjectLine);

        chatIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);

        String text = String.format(context.getResources().getString(R.string.email_chat_history_subject), fileName);

        chatIntent.putExtra(Intent.EXTRA_TEXT, text);

        HashMap<String, ArrayList<String>> summary = ChatUtils.getMessageSummaries(context, contact, messageCount);

        ArrayList<String> mediaPaths = new ArrayList<>();
        // Without shareMedia the list stays empty, so only the transcript is attached.
        if (shareMedia) {
            mediaPaths = summary.get("mediaMapKey");
        }

        ArrayList<String> messageList = summary.get("messageContentMapKey");

        File file = AppUtils.getFile(AppUtils.getStorageRoot() + File.separator + Constants.appTitle, fileName);

        if (messageList != null && messageList.size() > 0) {

            // writeLines replaces any earlier export with the same file name.
            writeLines(messageList, file);
            // writeLines deletes the file when writing fails, so a missing file here means the
            // write failed.
            if (!file.exists()) {
                throw new IOException("Could not write " + fileName);
            }

            // Inserting at index 0 makes the transcript the first attachment.
            mediaPaths.add(0, file.getAbsolutePath());
        }

        if (mediaPaths != null && mediaPaths.size() > 0) {

            attachPaths(chatIntent, mediaPaths);
        }

        // Passing null for intents keeps this multiple-send intent as the chooser target, under
        // the email chooser title.
        showChooser(context, chatIntent, null, context.getResources().getString(R.string.email_chat_chooser_dialog_title));
    }

    public static void shareImage(Context context, String imagePath) {

        Intent shareImageIntent = ShareUtils.createSendIntent(context);
        shareImageIntent.setType("image/*");
        attachFile(context, shareImageIntent, imagePath);

        showChooser(context, shareImageIntent, null, "Select an action");

    }

    public static void sendEmail(Context context, String contactName, String email) {
        // The address is passed as a one-element EXTRA_EMAIL array, and contactName becomes the
        // body text; the subject is empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, contactName);

        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.share_text_to_dialog_title)));
    }

    public static void shareText(Context context, String title, String message, String subject) {

        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(message)); // Plain
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.fromHtml(subject)); // Plain
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, AppUtils.emptyIfNull(message));
            // title becomes the chooser heading, and any failure to start is printed and ignored.
            context.startActivity(Intent.createChooser(shareIntent, title));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareTextToApps(Context context, String message, boolean avoidCurrentApp) {

        shareWithType(context, message, avoidCurrentApp, "text/plain");

    }

    public static void shareFiles(Context context, ArrayList<Uri> files) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.lbl_share_reports)));

    }

    /**
     * Null paths are skipped, and every other path becomes a FileProvider URI built from the
     * application context. An IllegalArgumentException from getUriForFile reaches the caller. The
     * list is put as EXTRA_STREAM even when it is empty.
     */
    private static void attachPaths(Intent intent, ArrayList<String> paths) throws IOException {

        ArrayList<Uri> files = new ArrayList<Uri>();
        Uri u;

        for (String localPath : paths) {

            if (localPath == null) {
                continue;
            }

            u = FileProvider.getUriForFile(App.getInstance().getApplicationContext(), App.getInstance().getApplicationContext()
                    .getPackageName() + ".provider", new File(localPath));

            if (u != null) {
                files.add(u);
            }
        }

        if (files != null) {

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);


        }

    }

    /**
     * Each line is converted with toHtml and ended with "\n", then the whole block replaces the
     * file's contents. On an IO failure the file is deleted.
     */
    private static void writeLines(ArrayList<String> messageList, File file) {

        StringBuilder sb = new StringBuilder();

        for (String line : messageList) {
            // htmlEncode escapes markup characters, so a line a<b is written as a&lt;b.
            sb.append(TextUtils.htmlEncode(AppUtils.emptyIfNull(line)));
            sb.append("\n");

        }

        FileWriter writer = null;
        try {

            writer = new FileWriter(file);
            BufferedWriter bwriter = new BufferedWriter(writer);
            bwriter.append(sb.toString());
            bwriter.flush();
            bwriter.close();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
            // The writer may still be open after the failure, so it is closed here, and a second
            // close error is ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            file.delete();
        }

    }

    /**
     * Asks for every activity that accepts a text/plain send intent and builds one package-bound
     * intent per result. avoidCurrentApp only switches both the query and the built intents to
     * ACTION_SEND_MULTIPLE; this app is skipped either way.
     */
    private static ArrayList<Intent> buildSharingIntents(Context context, String message, boolean avoidCurrentApp) {

        ArrayList<Intent> shareTextIntents = new ArrayList<Intent>();

        Intent shareIntent;
        if (avoidCurrentApp) {
            shareIntent = ShareUtils.createSendMultipleIntent(context);
        } else {
            shareIntent = ShareUtils.createSendIntent(context);
        }
        shareIntent.setType("text/plain");

        String packageName = "";
        String activityName = "";

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {

                packageName = resolveInfo.activityInfo.packageName;
                activityName = resolveInfo.activityInfo.applicationInfo.loadLabel(pm).toString();

                Intent intent = new Intent();
                intent.setAction(avoidCurrentApp ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType("text/plain");

                // A package name containing this app's package, or a label equal to the
                // application info name, marks this app's own target.
                if (packageName.contains(context.getPackageName()) || activityName.equals(context.getApplicationInfo().name)) {

                    continue;
                }

                String sentFrom = "Sent via the " + Constants.appName;

                // For the message Hi, the text is Hi, then a blank line, then "Sent via the"
                // followed by appName.
                intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + sentFrom);
                shareTextIntents.add(intent);
            }

        }

        return shareTextIntents;
    }

    /**
     * Uses the same per-package scan as buildSharingIntents, with ACTION_SEND only and a wider
     * skip list. It skips bluetooth, wifi and file-share-client packages, labels containing
     * Android system, Translate or Drive, and this app.
     */
    private static ArrayList<Intent> buildInvitationIntents(Context context) {

        ArrayList<Intent> shareTextIntents = new ArrayList<Intent>();

        Intent shareIntent = ShareUtils.createSendIntent(context);
        shareIntent.setType("text/plain");

        String packageName = "";
        String activityName = "";

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {

                packageName = resolveInfo.activityInfo.packageName;
                activityName = resolveInfo.activityInfo.applicationInfo.loadLabel(pm).toString();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType("text/plain");

                if (packageName.contains("android.bluetooth") || packageName.contains("wifi") || packageName.contains("com.sec.android.app.FileShareClient") || activityName.contains("Android system") || activityName.contains("Translate") || activityName.contains("Drive") || packageName
                        .contains(context.getPackageName()) || activityName.equals(context.getApplicationInfo().name)) {

                    continue;
                }

                // Packages whose name contains mms get only the short messaging text; every other
                // target gets the mail subject and body.
                if (packageName.contains("mms")) {

                    intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.invitation_messaging_text));

                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.invitation_mail_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.invitation_mail_body));

                }

                shareTextIntents.add(intent);
            }

        }

        return shareTextIntents;
    }

    /**
     * The mail-typed intent is the fallback chooser target. When any per-app invitation intents
     * exist, showChooser uses them instead, under the share-text title rather than the invite
     * title. The chooser opens only if this base intent resolves.
     */
    public static void inviteFriends(Context context) {

        Intent invitationIntent = ShareUtils.createSendIntent(context);
        invitationIntent.setType("message/rfc822");

        invitationIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.invitation_mail_subject));
        invitationIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.invitation_mail_body));

        ArrayList<Intent> intents = ShareUtils.buildInvitationIntents(context);

        showChooser(context, invitationIntent, intents, context.getResources().getString(R.string.invite_chooser_dialog_title));
    }

    public static void shareImageFromPath(Context context, String imagePath) {

        Intent shareImageIntent = ShareUtils.createSendIntent(context);
        shareImageIntent.setType("image/*");

        // imagePath is looked up as a media id. When no path is found, the chooser still opens,
        // with no attachment.
        String path = MessageFile.getPathByMediaId(context, imagePath);

        if (path != null)
            attachFile(context, shareImageIntent, path);

        showChooser(context, shareImageIntent, null, "Select an action");

    }

    public static void composeEmail(Context context, String eMailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // eMailTo is put into the body text and no EXTRA_EMAIL is set, so no recipient is filled
        // in.
        emailIntent.putExtra(Intent.EXTRA_TEXT, eMailTo);

        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.share_text_to_dialog_title)));
    }

}
