package com.calteto.app.services;

/**
 * Called once {@link RadioManager#bind} has connected to the Radio Service
 */
public interface ServiceConnectionCallback {
    /**
     * Called from onServiceConnected, so again on each reconnect.
     */
    void onConnected();
}
