/*
 * Keeps one dispatcher per named sync event in a static map, each wrapping a ClientEvent and
 * blocking overlapping runs of it. getInstance fills the map on first use with seven known events
 * and creates other names on demand through createEvent, which returns null for names it does not
 * know. startSync records the mode, calls notifyStart and fires the client; the listener installed
 * just before firing clears the running flag and calls notifyStop. setPriority starts a sync only
 * when none is running.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.ApiError;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class EventDispatcher extends BaseRequest {

    public static final String TAG = "j";
    /**
     * Null until the first getInstance call, which creates and preloads it.
     */
    static Map<String, EventDispatcher> instances;
    ClientEvent client;
    Priority mode;
    /**
     * True from just before client.fire until the client's response listener runs.
     */
    boolean running;

    private EventDispatcher(ClientEvent client, Priority mode) {
        this.client = client;
        this.mode = mode;
    }

    /**
     * For example, the first getInstance("getTags") builds all seven entries and returns the
     * preloaded one, while getInstance with an unknown name finds no entry, createEvent returns
     * null, nothing is stored and null is returned.
     */
    public static EventDispatcher getInstance(String eventName) {
        //no instances
        if(instances == null){
            instances = new HashMap<>();
            Context context = App.getInstance().getApplicationContext();
            preloadEvents(context);
        }

        EventDispatcher dispatcher = instances.get(eventName);
        //we have instance
        if(dispatcher != null){
            // A push dispatcher that is mid-run is returned as is, so its running flag still
            // blocks a second fire.
            if("UpdatePushIdentifier".equals(eventName) && !dispatcher.isRunning()){
                preloadEvent(App.getInstance().getApplicationContext(), eventName);
                return instances.get(eventName);
            }
            return dispatcher;
        }

        //create it on demand
        Context context = App.getInstance().getApplicationContext();
        preloadEvent(context, eventName);
        return instances.get(eventName);
    }

    /**
     * A name whose event constructor throws is simply left out; getInstance will try to create it
     * again on the next request for that name.
     */
    private static void preloadEvents(Context context) {
        //org event
        EventDispatcher dispatcher = createEvent(context, "ORG");
        if(dispatcher!=null){
            instances.put("ORG", dispatcher);
        }

        //push event
        dispatcher = createEvent(context, "UpdatePushIdentifier");
        if(dispatcher!=null){
            instances.put("UpdatePushIdentifier", dispatcher);
        }

        //user integrations
        dispatcher = createEvent(context, "UserIntegrations");
        if(dispatcher!=null){
            instances.put("UserIntegrations", dispatcher);
        }

        //user commands
        dispatcher = createEvent(context, "UserIntegrationCommands");
        if(dispatcher!=null){
            instances.put("UserIntegrationCommands", dispatcher);
        }

        //syncMobile
        dispatcher = createEvent(context, "syncMobileV4");
        if(dispatcher!=null){
            instances.put("syncMobileV4", dispatcher);
        }

        //getTags
        dispatcher = createEvent(context, "getTags");
        if(dispatcher!=null){
            instances.put("getTags", dispatcher);
        }

        //saveClickAnalysis
        dispatcher = createEvent(context, "SaveClickAnalysis");
        if(dispatcher!=null){
            instances.put("SaveClickAnalysis", dispatcher);
        }
    }


    private static void preloadEvent(Context context, String eventName) {
        EventDispatcher dispatcher = createEvent(context, eventName);
        if(dispatcher!=null){
            instances.put(eventName, dispatcher);
        }
    }

    /**
     * Every recognised name gets HEAVY priority; constructor exceptions are logged and end as a
     * null return.
     */
    private static EventDispatcher createEvent(Context context, String eventName) {
        try {
            //org event
            if("ORG".equals(eventName)){
                ClientEvent event = new OrgSyncClientEvent(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }
            //push event
            if("UpdatePushIdentifier".equals(eventName)){
                // The push id is read here. getInstance recreates this dispatcher while it is idle,
                // so a later registration id is picked up.
                String pushId = PushRegistrar.getRegistrationId(context);
                ClientEvent event = new PushIdentifierEvent(context, pushId);
                return new EventDispatcher(event, Priority.HEAVY);
            }

            if("UserIntegrations".equals(eventName)){
                ClientEvent event = new UserIntegrationClientEvent(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }

            if("UserIntegrationCommands".equals(eventName)){
                ClientEvent event = new SyncUserIntegrationCommandsRequest(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }

            if("syncMobileV4".equals(eventName)){
                ClientEvent event = new SyncMobileV8Request(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }

            if("getTags".equals(eventName)){
                ClientEvent event = new GetTagsEvent(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }

            if("SaveClickAnalysis".equals(eventName)){
                ClientEvent event = new SaveClickAnalysisEvent(context);
                return new EventDispatcher(event, Priority.HEAVY);
            }
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        }
        return null;
    }

    /**
     * The client's listener is replaced on each fire; running is set after the listener but before
     * fire, so a listener called from inside fire still resets it to false.
     */
    private void fireEvent() {
        if (running || client == null) {
            LogUtils.debug(TAG + ":fireEvent = sync is running or client event is null");
            return;
        }

        client.listener = new ResponseListener() {
            @Override
            public void onResponse(ApiError e, Object result, ClientEvent source) {
                running = false;
                notifyStop();
            }
        };
        running = true;
        client.fire();
    }

    @Override
    public void setPriority(Priority priority) {
        // While a run is active the new priority is ignored entirely rather than stored.
        if (isRunning()) {
            return;
        }
        startSync(priority);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The mode is stored and notifyStart called even when fireEvent then returns early because a
     * run is active or the client is null.
     */
    public void startSync(Priority mode) {
        this.mode = mode;
        notifyStart();
        fireEvent();
    }
}
