/*
 * Replaces a profile photo for the signed-in user or for a group in two stages: a raw file upload,
 * then an update request that carries the file's hash. Callers get a manager from getInstance for
 * the user or from forGroup, which keeps one manager per group id. They set the file path and
 * profile key, then call submit. submit starts a ProfileUploadTask, which reports back through
 * onSessionUpdate; on success that records the result and fires the matching update request, whose
 * reply arrives in onRequestComplete and is passed on to the UploadListener2. Selection listeners
 * added with addListener are notified once when the file upload ends and then dropped.
 */
package com.synomex.image;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.fragments.BaseFragment;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.UpdateGroupRequest;
import com.synomex.request.UpdateProfileClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.scroll.UploadListener2;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileUploadManager implements ResponseListener, BaseFragment.OnSelectionListener {

    private static ProfileUploadManager instance;
    /**
     * Keyed by group id; forGroup adds an entry and a successful group file upload removes it, so
     * the next forGroup for that group builds a fresh manager.
     */
    private static HashMap<String, ProfileUploadManager> instances = new HashMap<String, ProfileUploadManager>();
    /**
     * Held weakly so a registered fragment is not kept alive by the manager; collected referents
     * are skipped, and the list is emptied after each file upload ends.
     */
    private ArrayList<WeakReference<BaseFragment.OnSelectionListener>> listeners = new ArrayList<WeakReference<BaseFragment.OnSelectionListener>>();
    private UploadListener2 listener;
    private String       filePath;
    private String       profileKey;
    private ProfileUploadTask uploadTask;
    private Group group;

    private ProfileUploadManager() {
    }

    /**
     * Lazily creates the manager for the signed-in user; it has no group, so startUpload tags its
     * request with the user id instead of a storage id.
     */
    public static ProfileUploadManager getInstance() {

        try {
            if (instance == null) {
                instance = new ProfileUploadManager();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Reuses the manager registered under group.groupId and points it at the passed group object,
     * or creates and registers a new one. A null group throws inside the try, the trace is printed
     * and null is returned.
     */
    public static ProfileUploadManager forGroup(Group group) {
        ProfileUploadManager mgr = null;
        try {
            if (group == null) {
                throw new NullPointerException("Group object is null");
            }
            mgr = ProfileUploadManager.findByGroup(group);

            if (mgr == null) {
                mgr = new ProfileUploadManager(group);
                instances.put(group.groupId, mgr);
            }

            else {
                mgr.group = group;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgr;
    }

    private ProfileUploadManager(Group group) {

        this.group = group;
    }

    /**
     * Takes the profile key from the request's media id and the file path from its title, stamps
     * the current time and fills profileKey only if it is still empty, then saves the group.
     */
    private void applyGroupResponse(Request request) {

        group.updateProfileKey       = request.getMediaId();
        group.lastProfileUpdate      = System.currentTimeMillis();
        group.updateProfileThumbnail = request.getTitle();

        if (TextUtils.isEmpty(group.profileKey))
            group.profileKey = request.getMediaId();

        group.updateInDb(App.getInstance().getApplicationContext());
    }

    public static ProfileUploadManager findByGroup(Group group) {

        return instances.get(group.groupId);
    }

    private void removeInstance(String key) {

        instances.remove(key);
    }

    /**
     * Does nothing while a task is in flight. onSessionUpdate resets uploadTask, which allows the
     * next submit.
     */
    private void startUpload() {

        if (uploadTask == null) {

            PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
            Request request = new Request();
            request.setUrl(Constants.ApiEndpoints.uploadFilesUrl + File.separator + Constants.ApiEndpoints.uploadPath);
            request.setTitle(filePath);
            request.setMediaId(profileKey);

            // Which field is set decides the branch onSessionUpdate takes: storage id for groups,
            // user id otherwise.
            if (group == null)
                request.setUserId(AuthenticatedUser.getInstance().getUserId());

            else
                request.setStorageId(group.groupId);

            // Both values travel as HTTP headers; ProfileUploadTask copies every header in the
            // table onto the POST.
            request.addHeader("token".toLowerCase(), store.getUserToken());
            request.addHeader("key", profileKey);

            // The manager is the task's callback; the task holds it weakly and calls
            // onSessionUpdate when it finishes, whether it succeeded or failed.
            uploadTask = new ProfileUploadTask(300000, this);
            
            // From Honeycomb on, plain execute runs AsyncTasks one after another, so the thread
            // pool executor is named explicitly; older releases only offer execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Request[]{request});

            else
                uploadTask.execute(new Request[]{request});
        }
    }

    private void uploadProfile() {

        try {
            // The file is hashed with the arguments 1 and 64 as they stand, and the encoded hash
            // is sent with the profile key. Any exception, hashing included, reports
            // onUploadFailed.
            String b64Hash = AppUtils.encodeHash(AppUtils.hashFile(filePath, 1, 64));
            UpdateProfileClientEvent requestBaean = new UpdateProfileClientEvent(App.getInstance().getApplicationContext(), getProfileKey(), b64Hash);
            requestBaean.setLooper(Looper.getMainLooper());
            requestBaean.setListener(this);
            requestBaean.fire();

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onUploadFailed();
        }
    }

    private void uploadGroupProfile() {

        try {
            String b64Hash = AppUtils.encodeHash(AppUtils.hashFile(filePath, 1, 64));
            // Sends the same hash and key as the user path, plus the group id, which
            // onRequestComplete later uses to reload the group.
            UpdateGroupRequest requestBaean = new UpdateGroupRequest(App.getInstance().getApplicationContext(), getProfileKey(), b64Hash, group.groupId);
            requestBaean.setLooper(Looper.getMainLooper());
            requestBaean.setListener(this);
            requestBaean.fire();

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onUploadFailed();
        }
    }

    public void setListener(UploadListener2 listener) {
        this.listener = listener;
    }

    public void addListener(BaseFragment.OnSelectionListener listener) {

        listeners.add(new WeakReference<BaseFragment.OnSelectionListener>(listener));
    }

    @Override
    public void onRequestComplete(ApiError error, Object response, ClientEvent clientEventObject) {

        if (error != null) {
            if (listener != null)
                listener.onUploadFailed();
        } else if (response != null) {

            if (clientEventObject instanceof UpdateProfileClientEvent) {

                UpdateProfileClientEvent event = (UpdateProfileClientEvent)clientEventObject;
                AuthenticatedUser user = AuthenticatedUser.getInstance();
                user.setProfileKey(event.getPhotoId());
                user.setProfileThumbUrl(user.getUserId());
                user.setProfilePhotoUpdateDateLocal(AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                user.saveToDatabase(App.getInstance().getApplicationContext());

                ChatManager.getInstance(App.getInstance().getApplicationContext()).handleContactUpdate((JSONObject) response);
            }

            else if (clientEventObject instanceof UpdateGroupRequest) {

                UpdateGroupRequest event = (UpdateGroupRequest) clientEventObject;

                Group group = Group.findByGroupId(event.getGroupId());

                if (group != null) {

                    group.profilePic = CameraManager.getProfileImageFile(group.groupName).getAbsolutePath();
                    group.profileThumbUrl = group.groupId;
                    group.imageUpdateDate = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    group.profileKey      = event.getPhotoId();
                    group.updateInDb(App.getInstance().getApplicationContext());
                }

            }

            if (listener != null)
                listener.onUploadComplete();
        }
    }

    @Override
    public void onSessionUpdate(Request request, ApiError error) {

        for (WeakReference<BaseFragment.OnSelectionListener> ref : listeners) {

            if (ref.get() != null)
                ref.get().onSessionUpdate(request, error);
        }

        if (error == null && request != null) {

            if (request.getStorageId() != null) {

                // Unregisters this group's manager before the group update is sent, so a later
                // forGroup call creates a new manager.
                removeInstance(request.getStorageId());
                applyGroupResponse(request);
                uploadGroupProfile();
            }

            else if (request.getUserId() != null) {

                // Passes the profile key and the file path to saveAuthToken as they stand, before
                // the profile update is fired.
                AuthenticatedUser.getInstance().saveAuthToken(request.getMediaId(), request.getTitle());
                uploadProfile();
            }
        }

        uploadTask = null;
        listeners.clear();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * An empty string fails the same checks as null and throws NullPointerException. While an
     * upload is already in flight, the call does nothing.
     */
    public void submit() {

        if (TextUtils.isEmpty(filePath))
            throw new NullPointerException("File path is null");

        if (TextUtils.isEmpty(profileKey))
            throw new NullPointerException("Profile key is null");

        startUpload();
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public boolean isUploading() {

        // True from submit until onSessionUpdate clears the task; a cancelled task counts as not
        // uploading.
        return uploadTask != null && !uploadTask.isCancelled();
    }

    public String getProfileKey() {

        return profileKey;
    }
}
