package com.fenreto.opa.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenreto.opa.response.PushEvent;

import java.util.List;

/**
 * The push service that RemoteClient starts and binds: its IRemoteService binder hands each call
 * to RemoteSystem, which keeps the pushes, their counters and the pull cycle.
 */
public class RemoteService extends Service {

    private final IRemoteService.Stub binder = new IRemoteService.Stub() {
        @Override
        public void registerCallback(IRemoteListener listener) {
            RemoteSystem.getInstance().setClient(listener);
            RemoteSystem.getInstance().setContext(RemoteService.this);
        }

        /** Called right after registerCallback: starts the system (pull cycle, config store). */
        @Override
        public void startPolling() {
            RemoteSystem.getInstance().init(RemoteService.this);
        }

        /** Called next: reloads the stored pushes and counters. */
        @Override
        public void stopPolling() {
            RemoteSystem.getInstance().refreshCache();
        }

        /** Called last on connect: listens for network/unlock changes and tries a pull. */
        @Override
        public void flushEvents() {
            RemoteSystem.getInstance().registerReceiver();
            RemoteSystem.getInstance().tryUpdatePullData();
        }

        @Override
        public List<PushEvent> getPushEvents() {
            return RemoteSystem.getInstance().getPushEvents();
        }

        @Override
        public void subscribeEvent(String eventName, String eventTags, EventCallback callback) {
            RemoteSystem.getInstance().onEffectiveDisplay(eventName, eventTags, callback);
        }

        @Override
        public void cancelEvent(String eventName) {
            RemoteSystem.getInstance().sendCache(eventName);
        }

        @Override
        public void removeEvent(String eventName) {
            RemoteSystem.getInstance().onPush(eventName);
        }

        @Override
        public void unsubscribeEvent(String eventName) {
            RemoteSystem.getInstance().onDismiss(eventName);
        }

        @Override
        public void putEvent(String eventName, String callback) {
            RemoteSystem.getInstance().onShown(eventName, callback);
        }

        @Override
        public void refreshConfig() {
            RemoteSystem.getInstance().tryUpdatePullData();
        }

        @Override
        public void resetState() {
            RemoteSystem.getInstance().refreshCache();
        }

        @Override
        public void reportEvent(String eventName) {
            RemoteSystem.getInstance().processThirdPartyData(eventName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
