package com.synomex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.alphabiov3.R;
import com.synomex.image.FileDownloadTask;
import com.synomex.utils.FileUtils;
import com.synomex.utils.PrefsUtil;

import java.io.File;
import java.util.HashMap;
import com.synomex.utils.AppUtils;

/**
 * One manager per result code, held in a static map until its download completes. The context is
 * static and shared by all managers.
 */
public class DownloadManager implements FileDownloadTask.DownloadListener {

    private static DownloadManager instance;
    private FileDownloadTask task;
    private static HashMap<Integer, DownloadManager> managers = new HashMap<>();
    private static Context context;

    private ProgressDialog progressDialog;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private DownloadManager() {
    }

    public static DownloadManager getManager(int resultCode) {
        return managers.get(resultCode);
    }

    /**
     * Reuses the manager registered for this code. The context is overwritten on every call, so
     * every manager uses the most recent one.
     */
    public static DownloadManager getOrCreate(Context context, int resultCode) {
        instance = getManager(resultCode);
        if (instance == null) {
            instance = new DownloadManager();
            managers.put(resultCode, instance);
        }

        DownloadManager.context = context;

        return instance;
    }

    private void removeManager(int resultCode) {
        managers.remove(resultCode);
    }

    /**
     * Clearing the task lets the same manager start a new download.
     */
    public void cancelDownload() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
            if (task.getOpenOnFinish() && notificationManager != null) {
                notificationManager.cancel(task.getResultCode());
            }
            task = null;
        }
    }

    public void startDownload(int resultCode, String url, String fileName, boolean allowOverwrite, boolean silent, String mimeType, boolean openOnFinish, boolean renameIfExists, String overrideFileName) {
        startDownloadTask(resultCode, url, fileName, allowOverwrite, silent, mimeType, openOnFinish, renameIfExists, overrideFileName, true);
    }

    public void startDownloadTask(int resultCode, String url, String fileName, boolean allowOverwrite, boolean silent, String mimeType, boolean openOnFinish, boolean renameIfExists, String overrideFileName, boolean reportErrors) {

        try {
            // A call made while a download is running is ignored, even when its parameters differ.
            if (isDownloading()) {
                return;
            }

            if (task == null) {
                // fileName is passed to setDirectory, and overrideFileName is passed to
                // setFileName.
                task = new FileDownloadTask();
                task.setDirectory(fileName);
                task.setUrl(url);
                task.setResultCode(resultCode);
                task.setAllowOverwrite(allowOverwrite);
                task.setSilent(silent);
                task.setMimeType(mimeType);
                task.setOpenOnFinish(openOnFinish);
                task.setRenameIfExists(renameIfExists);
                task.setReportErrors(reportErrors);
                task.setFileName(overrideFileName);
                task.setListener(this);
                // From SDK 11 plain execute() runs tasks serially, so the thread pool lets
                // downloads run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(String progress) {
        try {
            if (task != null) {
                // allowOverwrite drives the progress dialog and openOnFinish drives the
                // notification. Progress is a percentage string, and a non-numeric value throws
                // NumberFormatException, which is caught.
                if (task.getAllowOverwrite()) {
                    progressDialog.setProgress(Integer.parseInt(progress));
                }

                if (task.getOpenOnFinish()) {
                    notificationBuilder.setProgress(100, Integer.parseInt(progress), false);
                    notificationManager.notify(task.getResultCode(), notificationBuilder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete(boolean success, String filename) {
        try {

            if (task != null) {
                // The dialog can be null here if onStart failed before creating it.
                if (task.getAllowOverwrite() && progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (task.getOpenOnFinish() && !success) {
                    notificationManager.cancel(task.getResultCode());
                } else if (task.getOpenOnFinish()) {
                    notificationBuilder.setContentText(AppUtils.getString(R.string.lbl_download_complete));

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".provider" and must match the
                    // FileProvider declared for the app.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filename));

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, task.getMimeType());
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pIntent);
                    // Zero max and zero progress remove the progress bar from the notification.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(task.getResultCode(), notificationBuilder.build());
                }

                // The silent flag triggers a media scan of the finished file.
                if (success && task.getSilent()) {
                    PrefsUtil.scanMedia(context, filename);
                }

                task.getReportErrors();

                // Leaving the map means the next getOrCreate for this code builds a fresh manager.
                removeManager(task.getResultCode());

                task = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(String filename) {
        try {
            if (task != null) {
                if (task.getAllowOverwrite()) {
                    // Needs an Activity context to show. Dismissing the dialog cancels the
                    // download.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(AppUtils.getString(R.string.lbl_donwloading_file));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                cancelDownload();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    progressDialog.show();
                }


                if (task.getOpenOnFinish()) {
                    // One channel per result code. It is created only on Android O and later,
                    // where channels are required, and creating an existing channel again changes
                    // nothing.
                    notificationBuilder = new NotificationCompat.Builder(context, "channel_" + task.getResultCode());
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("channel_" + task.getResultCode(), "ChannelName" + task.getResultCode(), NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                    }

                    notificationBuilder.setContentTitle(FileUtils.getFileName(filename))
                            .setContentText(AppUtils.getString(R.string.lbl_donwloading_file))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true);

                    Notification notification = notificationBuilder.build();
                    // The ongoing flag applies only to this first notification. Later builds from
                    // the builder do not carry it.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    // Set after the build, so the first posted notification has no bar. The bar
                    // appears with the first progress update.
                    notificationBuilder.setProgress(100, 0, false);
                    notificationManager.notify(task.getResultCode(), notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isDownloading() {
        return (task != null && !task.isCancelled());
    }
}
