/*
 * Runs a set list of sync requests one after another for the stored user, as a singleton
 * BaseRequest. setPriority or startSync marks the manager running, builds the list, signals start
 * and takes the first task. The list holds two tasks when no contacts sync date is recorded and
 * the longer list otherwise. Each task starts when setPriority is called on its target with a
 * listener attached, and the queue moves on from that listener's onFailure. Once the list is empty
 * the manager clears its state, signals stop and, after onboarding, posts a "jarvisText" group
 * message on the main thread.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of tasks to be executed in sequential manner.
 * */
public class SyncTaskManager extends BaseRequest {

    private static SyncTaskManager instance = new SyncTaskManager();
    /**
     * Gets the static instance
     * */
    public static BaseRequest getInstance() {
        // The return type is BaseRequest, so callers must cast to reach startSync or isRunning.
        if (instance == null) {
            instance = new SyncTaskManager();
        }
        return instance;
    }
    /**
     * Work list whose head is removed as each task starts; null when idle or when there is no
     * stored user.
     */
    private List<SyncTask> tasks;

    /**
     * Set by startSync and cleared when the list drains; setPriority checks it to avoid restarting
     * a sync already in progress.
     */
    private boolean running;
    /**
     * A sync task holds the reference of event and its priority treated as object weight
     * */
    private static class SyncTask {

        private BaseRequest target;

        private Priority weight;

        public BaseRequest getTarget() {
            return target;
        }

        public void setTarget(BaseRequest target) {
            this.target = target;
        }
        public void setWeight(Priority weight) {
            this.weight = weight;
        }

        public Priority getWeight() {
            return weight;
        }
    }

    /**
     * A null target is skipped by moving straight to the next task.
     */
    private void runTask(final SyncTask info) {
        if (info.getTarget() != null) {
            info.getTarget().addListener(new ResultCallback() {
                @Override
                public void onSuccess(BaseRequest caller) {}
                @Override
                public void onFailure(BaseRequest caller) {
                    // The listener removes itself first, so a later failure of the same shared
                    // target cannot advance this queue a second time.
                    info.getTarget().removeListener(this);
                    runNextTask();
                }
                @Override
                public void onComplete(BaseRequest caller) {}
            });
            // Calling setPriority on the target is what starts it, in the same way this class's
            // own setPriority starts a sync.
            info.getTarget().setPriority(info.getWeight());
        } else {
            runNextTask();
        }
    }

    // Prepare all tasks for the logged in user
    private void prepareTasks() {
        // With no stored user id, tasks stays null, so runNextTask ends the sync at once and
        // notifyStop follows notifyStart immediately.
        tasks = null;
        Context appContext = App.getInstance().getApplicationContext();
        PreferenceStore preferenceStore = new PreferenceStore(appContext);
        String userId = preferenceStore.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            long syncDate = AuthenticatedUser.getInstance().getSyncContactsDate();
            // A positive contacts sync date selects the full list; zero or less selects the basic
            // list.
            if (syncDate > 0) {
                buildFullTasks();
            } else {
                buildBasicTasks();
            }
        }
    }

    private void buildBasicTasks() {
        List<SyncTask> syncTasks = new ArrayList<>();

        SyncTask pushTask = new SyncTask();
        pushTask.setTarget(EventDispatcher.getInstance("UpdatePushIdentifier"));
        pushTask.setWeight(Priority.HEAVY);
        syncTasks.add(pushTask);

        SyncTask orgSyncMobTask = new SyncTask();
        orgSyncMobTask.setTarget(EventDispatcher.getInstance("syncMobileV4"));
        orgSyncMobTask.setWeight(Priority.HEAVY);
        syncTasks.add(orgSyncMobTask);

        tasks = syncTasks;
    }

    private void buildFullTasks() {
        List<SyncTask> syncTasks = new ArrayList<>();

        SyncTask syncTeamTask = new SyncTask();

        SyncTask pushTask = new SyncTask();
        pushTask.setTarget(EventDispatcher.getInstance("UpdatePushIdentifier"));
        pushTask.setWeight(Priority.HEAVY);
        syncTasks.add(pushTask);


        SyncTask syncMobTask = new SyncTask();
        syncMobTask.setTarget(MessageSyncClientEvent.getInstance());
        syncMobTask.setWeight(Priority.HEAVY);
        syncTasks.add(syncMobTask);

        SyncTask orgTask = new SyncTask();
        orgTask.setTarget(EventDispatcher.getInstance("ORG"));
        orgTask.setWeight(Priority.HEAVY);
        syncTasks.add(orgTask);

        SyncTask syncTagsTask = new SyncTask();
        syncTagsTask.setTarget(EventDispatcher.getInstance("getTags"));
        syncTagsTask.setWeight(Priority.HEAVY);
        syncTasks.add(syncTagsTask);

        SyncTask integrationsTask = new SyncTask();
        integrationsTask.setTarget(EventDispatcher.getInstance("UserIntegrations"));
        integrationsTask.setWeight(Priority.HEAVY);
        syncTasks.add(integrationsTask);

        SyncTask integrationCommandTask = new SyncTask();
        integrationCommandTask.setTarget(EventDispatcher.getInstance("UserIntegrationCommands"));
        integrationCommandTask.setWeight(Priority.HEAVY);
        syncTasks.add(integrationCommandTask);

        // The click-analysis upload is only queued when the network is available and the file
        // exists at the moment the list is built.
        if (AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext()) && FileUtils.exists(AppUtils.getClickAnalysisFile())) {
            SyncTask clickAnalysisTask = new SyncTask();
            clickAnalysisTask.setTarget(EventDispatcher.getInstance("SaveClickAnalysis"));
            clickAnalysisTask.setWeight(Priority.HEAVY);
            syncTasks.add(clickAnalysisTask);
        }
        tasks = syncTasks;
    }

    private void runNextTask() {
        if ((tasks != null) && (tasks.size() > 0)) {
            SyncTask info = tasks.get(0);
            // The head is removed before runTask so that a failure reported synchronously, which
            // re-enters runNextTask, takes the following task.
            tasks.remove(0);
            runTask(info);
        } else {
            this.tasks = null;
            running = false;
            // send finish message to receiver
            this.notifyStop();
            Context appContext = App.getInstance().getApplicationContext();
            PreferenceStore preferenceStore = new PreferenceStore(appContext);
            // The welcome message depends on the onboarding flag at the moment the list drains,
            // and it is posted to the main thread because ChatManager is called there.
            if (preferenceStore.isOnboardingCompleted()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ChatManager service = ChatManager.getInstance(App.getInstance().getApplicationContext());
                        Context appContext = App.getInstance().getApplicationContext();
                        PreferenceStore preferenceStore = new PreferenceStore(appContext);
                        service.addIncomingChat(service.createGroupMessage("jarvisText", preferenceStore.getJarvisUserId(), false), 1);
                    }
                });
            }
        }
    }
    /*
     * Starts the sync when it is not already running.
     */
    @Override
    public void setPriority(Priority priority) {
        // The priority argument is ignored and every sync starts as HEAVY; a call made while a
        // sync is running does nothing.
        if (!isRunning()) {
            startSync(Priority.HEAVY);
        }
    }

    public void startSync(Priority priority) {
        // startSync does not check running, so calling it directly during a sync replaces the
        // remaining list with a fresh one.
        this.running = true;
        this.prepareTasks();
        this.notifyStart();
        this.runNextTask();
    }

    /**
     * Checks the sync process running state
     * @return true if running, false otherwise
     * */
    public boolean isRunning() {
        return this.running;
    }
}
