/*
 * Uploads a video from the device with the YouTube Data API client, whose root URL comes from
 * Constants.host, and hands the new video id to a listener. requestUpload asks for account and
 * storage permissions. startUpload then checks in turn for Play Services, a chosen Google account,
 * a network and a picked video, and opens a dialog, chooser or picker for whichever is missing.
 * The host activity must forward onActivityResult here, because each opened screen returns through
 * a request code that re-enters startUpload or starts the upload. UploadTask runs uploadVideo off
 * the main thread behind a progress dialog; the credential, the selected URI and the listener
 * carry state between these steps.
 */
package com.synomex.youtube;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alphabiov3.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.prefs.PreferenceStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class VideoUploader {
    /**
     * OAuth scopes the credential requests: read access plus upload.
     */
    private static final String[] scopes = {"https://www.googleapis.com/auth/youtube.readonly",
            "https://www.googleapis.com/auth/youtube.upload"};
    private Activity activity;
    /**
     * Holds the selected Google account; startUpload checks its account name, and chooseAccount
     * and the account chooser's result set it.
     */
    GoogleAccountCredential credential;
    /**
     * The video to upload. It is cleared only when an upload returns an id and a listener is set;
     * otherwise the next startUpload uploads the same video again.
     */
    private Uri selectedVideoUri = null;
    private VideoUploadListener listener;
    private PreferenceStore prefs;
    private JSONObject pendingRequest = null;

    public VideoUploader(Activity activity) {
        this.activity = activity;
        // The credential uses the application context from FacebookSdk and an exponential backoff
        // policy.
        credential = GoogleAccountCredential.usingOAuth2(
                FacebookSdk.getApplicationContext(), Arrays.asList(scopes))
                .setBackOff(new ExponentialBackOff());
        prefs = new PreferenceStore(App.getInstance()
                .getApplicationContext());
    }


    private AbstractInputStreamContent createMediaContent(File file) throws FileNotFoundException {
        // A null file, which getFileFromUri returns on any failure, becomes a
        // FileNotFoundException that uploadVideo's IOException handler catches.
        if (file == null) {
            throw new FileNotFoundException("No file for the selected video");
        }
        InputStreamContent mediaContent =
                new InputStreamContent("video/*", new BufferedInputStream(
                          new FileInputStream(file)));
        // The length is taken from the file, so the content reports its full size to the uploader.
        mediaContent.setLength(file.length());
        return mediaContent;
    }

    private static File getFileFromUri(Uri contentUri, Activity context) {
        try {
            // Resolves a content URI to a file path through the _data column. With no row, the
            // path is null and new File(null) throws a NullPointerException; that, a null cursor
            // or any other failure is caught and yields null.
            final String[] proj = {"_data"};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
            cursor.close();
            File dest = new File(path);
            cursor.close();
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String uploadVideo(Uri videoUri) {
        String videoId = null;
        AbstractInputStreamContent mediaContent = null;
        try {
            // A new transport, JSON factory and client are built for each upload.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            // Each API request gets the OAuth credential, and an error status makes execute throw
            // instead of returning the response.
            HttpRequestInitializer initializer = request -> {
                credential.initialize(request);
                request.setThrowExceptionOnExecuteError(true);
            };
            YouTube.Builder builder =
                    new YouTube.Builder(transport, jsonFactory, initializer);
            builder.setApplicationName(activity.getString(R.string.app_name));
            // YouTube is not reached from here: the setting of the server address points it at
            // this machine.
            builder.setRootUrl(Constants.host(YouTube.DEFAULT_ROOT_URL));
            YouTube youtube = builder.build();
            // Add extra information to the video before uploading.
            Video videoObjectDefiningMetadata = new Video();
            // Set the video to be publicly visible.
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(status);
            // Most of the video's metadata is set on the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle("YOUTUBE API VIDEO FOR TEST");
            snippet.setDescription("MyDescription");
            // Set the keyword tags that you want to associate with the video.
            List<String> tags = new ArrayList<>();
            // The list holds one element, the whole string with its comma, not two separate tags.
            tags.add("TaG1,TaG2");
            snippet.setTags(tags);
            // Add the completed snippet object to the video resource.
            videoObjectDefiningMetadata.setSnippet(snippet);

            mediaContent = createMediaContent(getFileFromUri(videoUri, activity));
            // Insert the video. The first argument specifies which information
            // the request sets and the response returns, the second is the
            // video resource with its metadata, the third the video content.
            YouTube.Videos.Insert videoInsert =
                    youtube.videos().insert("snippet,statistics,status,contentDetails", videoObjectDefiningMetadata, mediaContent);
            // Get the uploader and add an event listener.
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Disable direct media upload so the upload is not sent in a single request.
            uploader.setDirectUploadEnabled(false);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader mediaUploader) throws IOException {
                    // The listener only logs the state; nothing reaches the progress dialog or the
                    // caller.
                    Log.d("MainActivity", "progressChanged: " + mediaUploader.getUploadState());

                    switch (mediaUploader.getUploadState()) {
                        case INITIATION_STARTED:
                        case INITIATION_COMPLETE:
                        case MEDIA_IN_PROGRESS:
                            break;
                        case MEDIA_COMPLETE:
                        case NOT_STARTED:
                            Log.d("MainActivity", "progressChanged: upload_not_started");
                            break;
                        default:
                            return;
                    }
                }
            });
            // Call the API and upload the video.
            Log.d("MainActivity", "Uploading..");
            // execute blocks until the upload finishes and returns the video resource, whose id
            // becomes the result.
            Video returnedVideo = videoInsert.execute();
            Log.d("MainActivity", "Video upload completed");
            videoId = returnedVideo.getId();
            Log.d("MainActivity", String.format("videoId = [%s]", videoId));

        } catch (GooglePlayServicesAvailabilityIOException e) {
            // This exception is a subclass of UserRecoverableAuthIOException, so it must be caught
            // first; here it is only logged, and no recovery screen opens.
            Log.e("MainActivity", "GooglePlayServicesAvailabilityIOException", e);
        } catch (UserRecoverableAuthIOException e) {
            Log.i("MainActivity", String.format("UserRecoverableAuthIOException: %s", e.getMessage()));
            // Opens the consent screen that the auth error carries; its result comes back as
            // request code 1001, where startUpload runs again. This upload still returns null.
            activity.startActivityForResult(e.getIntent(), 1001);
        } catch (IOException e) {
            Log.e("MainActivity", "IOException", e);
        } finally {
            // The stream is closed whether the upload succeeded or failed.
            if (mediaContent != null) {
                try {
                    mediaContent.getInputStream().close();
                } catch (IOException e) {
                    Log.e("MainActivity", "IOException", e);
                }
            }
        }
        return videoId;
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute cast their values and forward to the typed
     * helpers below.
     */
    public class UploadTask extends AsyncTask {

        Uri videoUri;
        ProgressDialog progressDialog;

        public UploadTask(Uri videoUri) {
            this.videoUri = videoUri;
        }

        protected String doUploadInBackground(Void... params) {
            return uploadVideo(videoUri);
        }

        protected void onUploadFinished(String videoId) {
            super.onPostExecute(videoId);
            // A non-empty id shows the toast; an empty id still reaches the listener, whose check
            // is only for null.
            if (videoId != null && !TextUtils.isEmpty(videoId)) {
                Toast.makeText(activity, "Upload successful", Toast.LENGTH_SHORT).show();
            }
            Log.i("VideoId", "" + videoId);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Both a listener and an id are needed to clear selectedVideoUri; otherwise it stays
            // set and the next startUpload reuses it.
            if (listener != null && videoId != null) {
                selectedVideoUri = null;
                listener.onVideoUploaded(videoId);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because callers execute with new Void[0], so the varargs array is a
            // Void[].
            return doUploadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUploadFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the dialog is shown before the background
            // upload starts.
            if (activity != null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Uploading Video to youtube");
                progressDialog.show();
            }
        }
    }

    /**
     * Each pass stops at the first unmet check, in this order: Play Services, account, network,
     * video. The screens those checks open report back through onActivityResult, which calls
     * startUpload again, so the chain resumes until the upload task starts.
     */
    private void startUpload() {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isNetworkAvailable()) {
            Toast.makeText(activity, "No network connection available.", Toast.LENGTH_SHORT).show();
        } else {
            // Uri.EMPTY counts as no selection, so the picker opens.
            if (selectedVideoUri != null && !Uri.EMPTY.equals(selectedVideoUri)) {
                new UploadTask(selectedVideoUri).execute(new Void[0]);
            } else {
                pickVideo();
            }
        }
    }

    private void chooseAccount() {
        String accountName = prefs.getString("accountName");
        // When the stored name is null, the account chooser opens under code 1000; otherwise the
        // name is applied and startUpload runs again with no screen shown.
        if (accountName == null) {
            activity.startActivityForResult(credential.newChooseAccountIntent(), 1000);
        } else {
            credential.setSelectedAccountName(accountName);
            startUpload();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private boolean isPlayServicesAvailable() {
        int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Only resolvable errors get a dialog; for any other error nothing is shown and the upload
        // does not go ahead.
        if (apiAvailability.isUserResolvableError(statusCode)) {
            showPlayServicesErrorDialog(statusCode);
        }
    }

    private void pickVideo() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("video/*");
        // Verify the intent will resolve to at least one activity
        if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            // Request code 2 sends the chosen video back through onActivityResult.
            activity.startActivityForResult(intent, 2);
        } else {
            Log.d("MainActivity", "no video picker intent on this hardware");
            Toast.makeText(activity, "No video picker found on device", Toast.LENGTH_SHORT).show();
        }
    }

    void showPlayServicesErrorDialog(int statusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's outcome returns as code 1002.
        Dialog errorDialog = apiAvailability.getErrorDialog(activity, statusCode, 1002);
        errorDialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Codes 1 and 2 both mean a video was picked: it is stored and uploaded directly,
            // skipping the startUpload checks.
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    selectedVideoUri = data.getData();
                    new UploadTask(data.getData()).execute(new Void[0]);
                }
                break;
            case 1001:
                if (resultCode != Activity.RESULT_OK)
                    break;
                // After the user approves access, the whole chain of checks runs again; the failed
                // upload is not resumed.
                startUpload();
                break;
            case 1000:
                // The chosen account is applied to the credential and saved under accountName, so
                // later chooseAccount calls skip the chooser.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        prefs.putString("accountName", accountName);
                        startUpload();
                    }
                }
                break;
            case 1002:
                // Cancelling the Play Services dialog only shows a toast.
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(activity, "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.", Toast.LENGTH_SHORT).show();
                } else {
                    // Once Play Services is fixed, the chain of checks starts again.
                    startUpload();
                }
                break;
            default:
                break;
        }
    }

    public void setListener(VideoUploadListener listener) {
        this.listener = listener;
    }

    public void requestUpload(JSONObject pendingRequest) {
        this.pendingRequest = pendingRequest;
        // GET_ACCOUNTS and READ_EXTERNAL_STORAGE must be granted before startUpload runs; on
        // denial the callback does nothing and no upload starts.
        TedPermission builder = new TedPermission(activity);
        builder.setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                startUpload();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        }).setPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE).check();
    }

    public interface VideoUploadListener {
        /**
         * Called on the main thread with the id of a video that finished uploading.
         */
        void onVideoUploaded(String videoId);
    }
}
