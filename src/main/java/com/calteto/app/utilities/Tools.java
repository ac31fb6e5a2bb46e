/*
 * Holds a static list of EventListeners and fans each player event out to all of them, and has
 * helpers that start activities for the drawer's entries: links, email, phone, sharing, rating and
 * the home screen. RadioService calls onEvent, onMetaDataReceived and onAudioSessionId, while
 * screens register and unregister themselves. Because the list is static, a listener stays
 * registered until it is explicitly removed.
 */
package com.calteto.app.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calteto.app.R;
import com.calteto.app.activities.WebViewActivity;
import com.calteto.app.services.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Player events for the screens, and the drawer's actions
 */
public class Tools {

    /**
     * Album art shown when the stream gives none
     */
    public static final int BACKGROUND_IMAGE_ID = R.drawable.album_art;

    /**
     * The app's package name is appended to form its store page, used by shareApp and rateApp.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * An ArrayList allows duplicates: a listener registered twice is called twice, and one remove
     * drops only one entry.
     */
    private static final List<EventListener> listeners = new ArrayList<>();

    public Tools(Activity activity) {
    }

    /**
     * Player events, received on the main thread
     */
    public interface EventListener {
        void onEvent(String value);

        void onMetaDataReceived(Metadata metadata, Bitmap bitmap);

        void onAudioSessionId(Integer integer);
    }

    public static void registerAsListener(EventListener listener) {
        listeners.add(listener);
    }

    public static void unregisterAsListener(EventListener listener) {
        listeners.remove(listener);
    }

    public static void onEvent(String value) {
        // Iterating over a copy lets a listener unregister itself or another listener during the
        // call without a ConcurrentModificationException.
        for (EventListener listener : new ArrayList<>(listeners))
            listener.onEvent(value);
    }

    public static void onMetaDataReceived(Metadata metadata, Bitmap bitmap) {
        for (EventListener listener : new ArrayList<>(listeners))
            listener.onMetaDataReceived(metadata, bitmap);
    }

    public static void onAudioSessionId(Integer audioSessionId) {
        for (EventListener listener : new ArrayList<>(listeners))
            listener.onAudioSessionId(audioSessionId);
    }

    /**
     * Open the link inside the app, in a WebView
     */
    public static void openLinkInternal(Activity activity, String url) {
        // WebViewActivity loads its Intent's data string, so the URL is passed as the Intent's
        // data.
        activity.startActivity(new Intent(activity, WebViewActivity.class).setData(Uri.parse(url)));
    }

    /**
     * Open the link in another app
     */
    public static void openLinkExternal(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void emailIntent(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.email_address))));
    }

    public static void callIntent(Activity activity) {
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.getString(R.string.phone_number))));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + STORE_URL + activity.getPackageName());
        // A null title leaves the chooser's title to the system; the share Intent travels inside
        // the chooser Intent under EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void rateApp(Activity activity) {
        openLinkExternal(activity, STORE_URL + activity.getPackageName());
    }

    /**
     * Show the home screen, leaving the radio playing
     */
    public static void minimizeApp(Activity activity) {
        // NEW_TASK lets the home screen start as its own task; the service is left alone, so
        // playback goes on.
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
