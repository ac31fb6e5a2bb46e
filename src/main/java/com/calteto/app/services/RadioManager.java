/*
 * Keeps one shared manager that binds RadioService through the application context and stores the
 * bound service in a static field, so every caller sees the same service. The callback passed to
 * bind fires only once that field is set, and playOrPause calls the service directly, so it needs
 * a completed bind first. isPlaying and stopServices accept a missing service. unbind releases
 * every connection made so far and forgets the service.
 */
package com.calteto.app.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the Radio Service and hands the player's controls on to it
 */
public class RadioManager {

    /**
     * Created on the first call to with and then reused by every later call.
     */
    private static RadioManager instance;
    private static RadioService service;
    /**
     * Every connection handed to bindService, kept so unbind can release each one.
     */
    private final List<ServiceConnection> connections = new ArrayList<>();

    public static RadioManager with() {
        if (instance == null)
            instance = new RadioManager();
        return instance;
    }

    public static RadioService getService() {
        return service;
    }

    /**
     * Bind the Radio Service to the application, so that it outlives the activity, then call back
     */
    public void bind(Context context, final ServiceConnectionCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Set before the callback runs, so onConnected can already use getService.
                service = ((RadioService.LocalBinder) binder).getService();
                callback.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the service's process goes away; Android calls onServiceConnected
                // again, setting it anew, if the service comes back.
                service = null;
            }
        };
        connections.add(connection);
        // Binding on the application context keeps the binding alive after the calling activity is
        // destroyed; BIND_AUTO_CREATE creates the service if it is not running.
        context.getApplicationContext().bindService(new Intent(context, RadioService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        for (ServiceConnection connection : connections)
            context.getApplicationContext().unbindService(connection);
        connections.clear();
        // Cleared here as well, because unbindService does not call onServiceDisconnected.
        service = null;
    }

    public boolean isPlaying() {
        // Gives false rather than failing when nothing is bound.
        return service != null && service.isPlaying();
    }

    public void playOrPause(String streamUrl) {
        service.playOrPause(streamUrl);
    }

    public void stopServices() {
        if (service != null)
            service.stop();
    }
}
