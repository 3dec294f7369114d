/*
 * Builds destination files in the app's media subfolders and launches camera, gallery, file-picker
 * and crop intents from either a fragment or an activity. getInstance hands out one shared
 * instance and points it at the latest fragment; the Activity constructor gives a separate
 * instance whose capture paths use that activity. Capture methods store the destination content
 * URI in photoUri before the camera starts, and cropImage later resolves that same photoUri, so a
 * capture or setPhotoUri must come first. Permission-gated pickers go through TedPermission and
 * start their intent only in the granted callback; results come back to onActivityResult under
 * fixed request codes.
 */
package com.synomex.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.config.Constants;
import com.synomex.fragments.BaseFragment;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.fragments.UserProfileFragment;
import com.synomex.imagecrop.CropImage;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserContact;
import com.synomex.prefs.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Only one of host or activity is set by each constructor. Several methods choose between them
 * with null checks, but captureImage, pickAnyFile, captureVideo, pickImageOrVideo and pickAudio
 * use only host, while captureImageWithFacing and captureImageDirect use only activity, so the
 * matching constructor is required.
 */
public class CameraManager {

    private static final String TAG = "a";
    /**
     * Shared instance returned by getInstance; it is created or rebound only while the class lock
     * is held.
     */
    private static CameraManager instance;
    BaseFragment host;
    Activity activity;
    /**
     * Content URI of the latest capture destination, or the value given to setPhotoUri; cropImage
     * turns it into a path, so it must be set before cropping.
     */
    private Uri photoUri;
    /**
     * Set through setUserName; cropImage uses it as the temp file's base name when cropping a
     * camera photo.
     */
    private String userName;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }


    public CameraManager(BaseFragment host) {
        this.host = host;
    }

    /**
     * The first call creates the instance from the given fragment. Later calls keep the same
     * object, including its photoUri and userName, and only swap the host. Instances built with
     * the Activity constructor are never stored here.
     */
    public static CameraManager getInstance(BaseFragment fragment) {

        synchronized (CameraManager.class) {
            if (instance == null) {
                instance = new CameraManager(fragment);
            } else {
                instance.setHost(fragment);
            }
        }

        return instance;
    }

    /**
     * Builds a path in the app directory without creating the file. Type 1 gives
     * IMG_<yyyyMMdd_HHmmss>.jpg in the images folder, 2 gives VID_...mp4 in the videos folder and
     * 5 gives PTT-...aac in the audio folder. Any other type, or a directory that cannot be
     * ensured, returns null. Names only have one-second resolution, so two calls in the same
     * second give the same path.
     */
    public static File createMediaFile(int type) {
        File mediaFile = null;

        File storage = AppUtils.getAppDirectory();
        {
            if (!AppUtils.ensureDirectory(storage))
                return null;
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        if (type == 1) {
            File folder = new File(storage, Constants.imagesFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        } else if (type == 2) {

            File folder = new File(storage, Constants.videosFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "VID_" + timeStamp + ".mp4");

        } else if (type == 5) {
            File folder = new File(storage, Constants.audioFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "PTT-" + timeStamp + ".aac");
        }


        return mediaFile;
    }


    /**
     * Uses the same folders as createMediaFile and adds type 7 for the files folder. Audio files
     * get the AUD_ prefix instead of PTT-. The extension is appended as given, with no dot added,
     * so callers pass values like ".pdf". A null or empty extension becomes the literal text
     * unknown, which gives FILE_<timestamp>unknown.
     */
    public static File createMediaFileNamed(int type, String extension) {
        File mediaFile = null;

        File storage = AppUtils.getAppDirectory();
        {
            if (!AppUtils.ensureDirectory(storage))
                return null;
        }

        if (TextUtils.isEmpty(extension))
            extension = "unknown";

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        if (type == 1) {
            File folder = new File(storage, Constants.imagesFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "IMG_" + timeStamp + extension);

        } else if (type == 2) {

            File folder = new File(storage, Constants.videosFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "VID_" + timeStamp + extension);

        } else if (type == 5) {
            File folder = new File(storage, Constants.audioFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "AUD_" + timeStamp + extension);
        } else if (type == 7) {
            File folder = new File(storage, Constants.filesFolderName);
            if (!AppUtils.ensureDirectory(folder)) {
                return null;
            }
            mediaFile = new File(folder.getPath() + File.separator + "FILE_" + timeStamp + extension);
        }


        return mediaFile;
    }

    /**
     * Resolves a media file that keeps the given file name, in the media subfolder
     * for the message type.
     * If the file already exists, a variant with a timestamp is used.
     *
     * @param messageType media type (1 image, 2 video, 5 audio, 7 file)
     * @param extension   extension used only when fileName is empty
     * @param fileName    file name to keep
     * @return File at the resolved path, or null on error
     */
    public static File resolveMediaFile(int messageType, String extension, String fileName) {
        // A null or empty name takes the timestamp path, and that is the only case where extension
        // is used.
        if (TextUtils.isEmpty(fileName)) {
            // Fall back to timestamp-based naming
            return createMediaFileNamed(messageType, extension);
        }

        File storage = AppUtils.getAppDirectory();
        if (!AppUtils.ensureDirectory(storage)) return null;

        String folderName;
        if (messageType == 1) {
            folderName = Constants.imagesFolderName;
        } else if (messageType == 2) {
            folderName = Constants.videosFolderName;
        } else if (messageType == 5) {
            folderName = Constants.audioFolderName;
        } else if (messageType == 7) {
            folderName = Constants.filesFolderName;
        } else {
            // An unsupported type is rejected here, before any subfolder is created.
            return null;
        }

        return uniqueFileIn(storage, folderName, fileName);
    }

    /**
     * Returns a File for the given name in the given folder.
     * If the name is taken, a timestamp is appended to the base name.
     */
    private static File uniqueFileIn(File storage, String folderName, String fileName) {
        File folder = new File(storage, folderName);
        if (!AppUtils.ensureDirectory(folder)) return null;

        File target = new File(folder.getPath() + File.separator + fileName);
        // Only one renamed candidate is made, and it is not checked for existence again. For
        // example, a taken report.pdf becomes report_<timestamp>.pdf, and a name with no dot, such
        // as notes, becomes notes_<timestamp>.
        if (target.exists()) {
            String extension = FileUtils.getExtension(fileName);
            String uniqueName = fileName.lastIndexOf('.') != -1
                    ? fileName.substring(0, fileName.lastIndexOf('.')) + "_"
                    + ChatUtils.formatFileTimestamp(System.currentTimeMillis()) + "." + extension
                    : fileName + "_" + ChatUtils.formatFileTimestamp(System.currentTimeMillis());
            target = new File(folder.getPath() + File.separator + uniqueName);
        }

        // A name such as ../x resolves outside the folder, so the caller gets null for it.
        if (!isInsideFolder(folder, target)) return null;

        return target;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling folder such as Images2 from passing as a
            // plain string prefix of Images. If canonicalisation fails with an IOException, the
            // file counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a file with the given name in the audio folder.
     */
    public static File createAudioFile(String fileName) {
        // Keeps the caller's file name in the audio folder, using uniqueFileIn's collision suffix
        // and containment check.
        File storage = AppUtils.getAppDirectory();
        if (!AppUtils.ensureDirectory(storage)) return null;

        if (!AppUtils.ensureDirectory(new File(storage, Constants.audioFolderName))) return null;

        return uniqueFileIn(storage, Constants.audioFolderName, fileName);
    }

    /**
     * The base is the storage root plus Constants.imagesPath, not the app directory. mkdir creates
     * only the last level, so the parent path must already exist. Each userId always maps to the
     * same file, so a later write replaces the earlier one.
     */
    public static File getTempImageFile(String userId) {
        String path = AppUtils.getStorageRoot() + File.separator + Constants.imagesPath;

        File dir = new File(path, "Media");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, userId + ".jpg");
    }

    private void setHost(BaseFragment host) {
        this.host = host;
    }

    /**
     * Gives the fixed per-user path Profile Pictures/<userId>.jpg. getProfilePhotoUri writes its
     * timestamped captures to this same folder.
     */
    public static File getProfileImageFile(String userId) {
        File mediaDir = new File(AppUtils.getAppDirectory(), "Profile Pictures");
        if (!mediaDir.exists()) {
            mediaDir.mkdir();
        }
        return new File(mediaDir, userId + ".jpg");
    }

    /**
     * Returns a FileProvider content URI for a new timestamped profile photo. The authority is the
     * package name plus .provider and must match a provider declared by the app; otherwise
     * getUriForFile throws IllegalArgumentException.
     */
    public static Uri getProfilePhotoUri() {
        File storage = AppUtils.getAppDirectory();
        File folder = new File(storage, "Profile Pictures");
        if (!AppUtils.ensureDirectory(folder)) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile = new File(folder.getPath() + File.separator + "Profile_photo_" + timeStamp + ".jpg");
        return FileProvider.getUriForFile(App.getInstance().getApplicationContext(),
                App.getInstance().getApplicationContext().getPackageName() + ".provider", mediaFile);
    }

    /**
     * Type 4 goes to the profile photo folder; every other type uses createMediaFile's folders and
     * naming.
     */
    private static Uri getMediaUri(int mediaType) {
        if (mediaType == 4) {
            return getProfilePhotoUri();
        } else {
            return FileProvider.getUriForFile(App.getInstance().getApplicationContext(),
                    App.getInstance().getApplicationContext().getPackageName() + ".provider", createMediaFile(mediaType));
        }

    }

    /**
     * Returns the file that getMediaUri would name for the given type, or null.
     */
    private static File getMediaFile(int mediaType) {
        // Follows getMediaUri's naming but returns the File itself, so captureImage can use both
        // its content URI and its absolute path.
        if (mediaType != 4) {
            return createMediaFile(mediaType);
        }
        File folder = new File(AppUtils.getAppDirectory(), "Profile Pictures");
        if (!AppUtils.ensureDirectory(folder)) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder.getPath() + File.separator + "Profile_photo_" + timeStamp + ".jpg");
    }

    /**
     * Requests the camera and storage permissions, then captures a profile photo.
     */
    private void requestCameraCapture() {
        // The permission dialog uses the activity field if it is set; a fragment-based instance
        // uses its host's activity instead.
        Activity activityToUse = activity != null ? activity : host.getActivity();
        new TedPermission(activityToUse)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            // The branch matches the constructor: captureImageDirect launches from
                            // activity and captureImage from host. Type 4 saves to the profile
                            // photo folder, and the result arrives under request code 100.
                            if (activity != null) {
                                captureImageDirect(4, 100);
                            } else {
                                captureImage(4, 100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        // Permission denied — no action needed
                    }
                })
                .setPermissions("android.permission.CAMERA",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE")
                .check();
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /**
     * Computes the file first, so the same path feeds both the content URI given to the camera and
     * the absolute path stored on UserCommunicationActivity when the host belongs to one.
     */
    public void captureImage(int mediaType, int cameraRequestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mediaFile = getMediaFile(mediaType);
        photoUri = mediaFile != null ? FileProvider.getUriForFile(App.getInstance().getApplicationContext(),
                App.getInstance().getApplicationContext().getPackageName() + ".provider", mediaFile) : null;

        if (this.host.getActivity() != null && this.host.getActivity() instanceof UserCommunicationActivity) {
            UserCommunicationActivity activity1 = (UserCommunicationActivity) this.host.getActivity();
            activity1.setCapturedImageUri(photoUri);
            activity1.setCurrentPhotoPath(mediaFile.getAbsolutePath());
        }

        // EXTRA_OUTPUT makes the camera app write the full image to photoUri instead of returning
        // only a thumbnail in the result.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(App.getInstance().getPackageManager()) != null) {
            // If no camera app resolves, nothing is launched, but photoUri and the activity's
            // fields have already been updated.
            host.startActivityForResult(takePictureIntent, cameraRequestCode);
        }
    }


    /**
     * Uses only the activity field. The facing extra is not a MediaStore constant, so camera apps
     * may ignore the front-camera request.
     */
    public void captureImageWithFacing(int mediaType, int cameraRequestCode, boolean useFrontCamera) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ask for the front camera if requested (selfie)
        if (useFrontCamera) {
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // CAMERA_FACING_FRONT
        }
        photoUri = getMediaUri(mediaType);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureIntent.putExtra("return-data", true);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(takePictureIntent, cameraRequestCode);
        }
    }

    /**
     * Shows two choices, or a third Remove option when the fragment is a profile screen and
     * hasPhotoUri on a new UserContact returns true. The clicked position maps to camera, gallery
     * or remove. The activity passed in supplies the strings and the dialog, while capture and
     * picking use this instance's own host or activity.
     */
    public void showImageSourceDialog(final Activity activity, final Fragment fragment) {
        String list[] = new String[]{activity.getString(R.string.take_from_camera),
                activity.getString(R.string.select_from_gallery)};
        UserContact self=new UserContact();
        if (fragment != null && (fragment instanceof UserProfileFragment || fragment instanceof ProfilePhotoFragment) &&
                self.hasPhotoUri(activity.getApplicationContext())) {
            list = new String[]{activity.getString(R.string.take_from_camera),
                    activity.getString(R.string.select_from_gallery),
                    activity.getString(R.string.remove_photo)};
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, list);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                switch (which) {
                    case 0:
                        requestCameraCapture();
                        LogUtils.trackAction("CameraManager " + ",onClick(), " + activity.getString(R.string.take_from_camera));
                        break;
                    case 1:
                        pickImageFromGallery();
                        LogUtils.trackAction("CameraManager " + ",onClick(), " + activity.getString(R.string.select_from_gallery));
                        break;
                    case 2:
                        LogUtils.trackAction("CameraManager " + ",onClick(), " + activity.getString(R.string.remove_photo));
                        if (fragment instanceof UserProfileFragment || fragment instanceof ProfilePhotoFragment) {
                            PreferenceStore user = new PreferenceStore(activity);
                            // Clears the photo by writing an empty value and a null date for the
                            // stored user id. The fragment's image is refreshed only if that local
                            // update reports success.
                            boolean isUpdatedLocally = AuthenticatedUser.updatePhotoAndDownloadDate(activity.getApplicationContext(), user.getUserId(), "", null);
                            if (isUpdatedLocally) {
                                if (fragment instanceof UserProfileFragment) {
                                    ((UserProfileFragment) fragment).refreshProfileImage();
                                } else if (fragment instanceof ProfilePhotoFragment) {
                                    ((ProfilePhotoFragment) fragment).showDefaultPhoto();
                                }
                            }
                        }
                        break;
                }

            }
        });
        final AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Supplies the URI that cropImage will resolve, for example for an image that was not captured
     * by this class.
     */
    public void setPhotoUri(Uri capturePhotoUri) {
        photoUri = capturePhotoUri;
    }

    /**
     * Resolves photoUri to a file path through PathResolver and starts CropImage for a scaled 1:1
     * crop at 200x200, returning under request code 106. Camera crops are written to
     * <userName>.jpg and other crops to me.jpg in getTempImageFile's Media folder, so a later crop
     * of the same kind overwrites the earlier file.
     */
    public void cropImage(boolean fromCamera) {
        PreferenceStore prefs = new PreferenceStore(host != null ? host.getAppContext() : activity);
        File croppedFile;
        if (fromCamera)
            croppedFile = getTempImageFile(getUserName());
        else
            croppedFile = getTempImageFile("me");
        String path = PathResolver.getPath(App.getInstance().getApplicationContext(), photoUri);
        Intent intent;
        // Launching from the fragment sends the result to the fragment's onActivityResult instead
        // of the activity's.
        if (host != null)
            intent = new Intent(host.getActivity(), CropImage.class);
        else
            intent = new Intent(activity, CropImage.class);

        intent.putExtra("image-path", path);
        intent.putExtra("cropped-image-path", croppedFile.getAbsolutePath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        if (host != null)
            host.startActivityForResult(intent, 106);
        else
            activity.startActivityForResult(intent, 106);
    }

    /**
     * Needs a host fragment. Launch failures are caught and printed. The result returns under
     * request code 107, the same code pickAudio uses.
     */
    public void pickAnyFile() {
        try {
            // Implicit intent for picking files from devices.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            host.startActivityForResult(intent, 107);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire Implicit intent to open camera application.
     *
     * @param media_type         sent by enclosing UI controller to know what kind of file want capture
     * @param CAMERA_REQUEST_CODE to identify request when pick the result from onActivity result
     */
    public void captureVideo(int media_type, int CAMERA_REQUEST_CODE) {

        // The video destination is stored in photoUri too, so after a video capture getPhotoUri
        // and cropImage see the video's URI. EXTRA_VIDEO_QUALITY 1 is MediaStore's high-quality
        // setting; 0 would be low.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        photoUri = getMediaUri(media_type);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(App.getInstance().getPackageManager()) != null) {
            // Start the video capture intent
            host.startActivityForResult(takeVideoIntent, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Needs storage permission first. The result uses request code 103, which pickImageOrVideo
     * also uses, so the result handler cannot tell the two apart by code alone.
     */
    public void pickImageFromGallery() {

        try {
            // Implicit intent for picking files from phone's gallery.
            new TedPermission(host != null ? host.getActivity() : activity)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            try {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                if (host != null)
                                    host.startActivityForResult(intent, 103);
                                else
                                    activity.startActivityForResult(intent, 103);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> arrayList) {

                        }
                    })
                    .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                    .check();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity-only version of captureImage: it does not update UserCommunicationActivity, and the
     * result goes to the activity.
     */
    public void captureImageDirect(int mediaType, int cameraRequestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = getMediaUri(mediaType);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureIntent.putExtra("return-data", true);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(takePictureIntent, cameraRequestCode);
        }
    }

    /**
     * Launches from activity in preference to host, the reverse of pickImageFromGallery's order,
     * and uses request code 109.
     */
    public void pickProfileImage() {
        new TedPermission(host != null ? host.getActivity() : activity)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            if (activity != null)
                                activity.startActivityForResult(intent, 109);
                            else if (host != null)
                                host.startActivityForResult(intent, 109);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> arrayList) {

                    }
                })
                .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .check();
    }


    public void setUserName(String name) {
        userName = name;
    }

    public void pickImageOrVideo() {
        // Implicit intent for picking files from phone's gallery.

        new TedPermission(host.getActivity())
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                            host.startActivityForResult(intent, 103);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> arrayList) {

                    }
                })
                .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .check();
    }

    /**
     * Uses only the host fragment and returns under request code 107, the same code pickAnyFile
     * uses.
     */
    public void pickAudio() {
        new TedPermission(host.getActivity())
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("audio/*");
                            host.startActivityForResult(intent, 107);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> arrayList) {

                    }
                })
                .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .check();
    }

    public String getUserName() {
        return userName;
    }
}
