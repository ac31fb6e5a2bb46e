package com.calteto.app;

/**
 * Class for quick modification of the application
 * {@link #SPLASH_SCREEN_DURATION} Set duration of the SplashScreen in milliseconds
 * {@link #OPEN_LINK_EXTERNAL_YOUTUBE} true = YouTube links are opened by an external browser, false = YouTube links are opened inside the app by default WebView
 * {@link #OPEN_LINK_EXTERNAL_FACEBOOK} true = Facebook links are opened by an external browser, false = Facebook links are opened inside the app by default WebView
 * {@link #OPEN_LINK_EXTERNAL_TWITTER} true = Twitter links are opened by an external browser, false = Twitter links are opened inside the app by default WebView
 * {@link #OPEN_LINK_EXTERNAL_INSTAGRAM} true = Instagram links are opened by an external browser, false = Instagram links are opened inside the app by default WebView
 * {@link #OPEN_LINK_EXTERNAL_PRIVACY} true = Privacy link is opened by an external browser, false = Privacy link is opened inside the app by default WebView
 */
public class Config {

    /**
    * Set duration of the SplashScreen
    */
    public static final int SPLASH_SCREEN_DURATION = 3000;

   /**
    * Menu item link modification
     */
    public static final boolean OPEN_LINK_EXTERNAL_YOUTUBE = false;
    /**
     * Each flag below covers one kind of menu link. When false, that link opens inside the app in
     * a WebView. When true, it is handed to an external browser instead.
     */
    public static final boolean OPEN_LINK_EXTERNAL_FACEBOOK = false;
    public static final boolean OPEN_LINK_EXTERNAL_TWITTER = false;
    public static final boolean OPEN_LINK_EXTERNAL_INSTAGRAM = false;
    /**
     * The privacy flag follows the same rule as the social links above it. It applies only to the
     * privacy link.
     */
    public static final boolean OPEN_LINK_EXTERNAL_PRIVACY = false;

   /**
    * Album art from disk
     */
    public static final boolean ALBUM_ART_DISK = false;

}
