package com.calteto.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calteto.app.R;
import com.calteto.app.services.RadioManager;
import com.calteto.app.services.ServiceConnectionCallback;
import com.calteto.app.services.metadata.Metadata;
import com.calteto.app.utilities.PermissionsFragment;
import com.calteto.app.utilities.Tools;

import es.claucookie.miniequalizerlibrary.EqualizerView;

/**
 * Main Activity class
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, PermissionsFragment, Tools.EventListener {

    /**
     * The mere presence of this key in the launching Intent selects the resume path in onCreate.
     * Its value is never read.
     */
    public static final String ACTION_RESUME = "com.calteto.app.ACTION_RESUME";

    public static final String WEBVIEW_URL = "https://stream-host.example/androidapp/station/index-nuova.html";
    ProgressBar progressBar;
    FloatingActionButton buttonPlayPause;
    EqualizerView equalizerView;
    RoundedImageView albumArtView;
    RadioManager radioManager;

    Tools tools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //create
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //get toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        //back menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        
        //get navigation view
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        //static webview content
        WebView webview = findViewById(R.id.webview);
        webview.loadUrl(WEBVIEW_URL);

        //get tools and initialize ui elements
        tools = new Tools(this);
        initializeUIElements();

        //start Radio Service Immediately with handler workarounds
        if (getIntent() != null && getIntent().hasExtra(ACTION_RESUME)) {
            // On the resume path the service is bound twice: once after 250 ms, then again 10 ms
            // later. Both binds ask to toggle playback once connected.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //bind the Radio Service
                    bindRadioService(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindRadioService(true);
                        }
                    }, 10);
                }
            }, 250);
        } else {
            //start Radio Service automatically
            new Handler().postDelayed(() -> buttonPlayPause.performClick(), 1000);
        }

        //show default image
        albumArtView.setImageResource(Tools.BACKGROUND_IMAGE_ID);

        //get instance of the RadioManager to handle buttons
        radioManager = RadioManager.with();
        //post an empty task to the UI thread from a background thread
        AsyncTask.execute(() -> runOnUiThread(() -> {
        }));

        //if already playing, sync the audio session
        if (isPlaying()) {
            // Passes the running session id straight on when playback is already active at
            // creation time.
            onAudioSessionId(RadioManager.getService().getAudioSessionId());
        }

        //bind radio service automatically to the UI
        bindRadioService();
    }

    /**
     * Create click handlers for Navigation Menu items
     *
     * @param item is being clicked
     * @return true
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.chisiamo) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.chisiamo_url));
        }
        if (id == R.id.programmi) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.programmi_url));
        }
        if (id == R.id.frequenze) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.frequenze_url));
        }
        if (id == R.id.ultimecanzoni) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.ultimecanzoni_url));
        }
        if (id == R.id.richiedi) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.richiedi_url));
        }
        if (id == R.id.contatti) {
            Tools.openLinkInternal(MainActivity.this, getString(R.string.contatti_url));
        }
        if (id == R.id.email) {
            Tools.emailIntent(MainActivity.this);
        }
        if (id == R.id.call) {
            Tools.callIntent(MainActivity.this);
        }
        if (id == R.id.share) {
            Tools.shareApp(MainActivity.this);
        }
        if (id == R.id.rate) {
            Tools.rateApp(MainActivity.this);
        }
        if (id == R.id.exit) {
            exitDialog();
        }
        if (id == R.id.facebook) {
            Tools.openLinkExternal(MainActivity.this, getString(R.string.facebook_url));
        }
        if (id == R.id.facebook2) {
            Tools.openLinkExternal(MainActivity.this, getString(R.string.facebook2_url));
        }
        if (id == R.id.instagram) {
            Tools.openLinkExternal(MainActivity.this, getString(R.string.instagram_url));
        }
        if (id == R.id.telegram) {
            Tools.openLinkExternal(MainActivity.this, getString(R.string.telegram_url));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request for required permission
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 121 is the same request code that bindRadioService passes to requestPermissions. Only
        // that request is handled here.
        if (requestCode == 121) {
            // An empty grantResults array counts as a refusal and leads to the settings dialog.
            // Only the first entry is checked, because just one permission is ever requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //bind Radio Service and events for UI
                bindRadioService(true);
            } else {
                //if permissions were not accepted then show the settings dialog
                showSettingsDialog();
            }
        }
        // The super call runs for every request code, after the 121 branch has been handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Native events of the button back, including drawer handling
     */
    @Override
    public void onBackPressed() {
        //close menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            exitDialog();
    }

    /**
     * Handling playback status events
     * {@link Tools.EventListener}
     */
    @Override
    public void onEvent(String value) {
        //get Reference to UI elements
        switch (value) {
            // Event names arrive as plain strings. A value matching neither case still hides the
            // progress bar and refreshes the buttons below.
            case "PlaybackStatus_ERROR":
                makeSnackBar(R.string.error_retry);
                break;
            case "PlaybackStatus_LOADING":
                // LOADING is the only event that leaves the progress bar visible, because the
                // check right after this switch hides it for every other value.
                progressBar.setVisibility(View.VISIBLE);
                break;
        }

        //update button state
        if (!value.equals("PlaybackStatus_LOADING"))
            progressBar.setVisibility(View.INVISIBLE);

        //update buttons
        updateButtons();
    }

    /**
     * Register as listener for player events
     */
    @Override
    public void onStart() {
        // Listener registration follows the started state. It is undone in onStop, so events
        // arrive only while the activity is visible.
        super.onStart();
        //register observer for player ui events
        Tools.registerAsListener(this);
    }

    /**
     * Unregister as listener for player events
     */
    @Override
    public void onStop() {
        //unregister observer for player ui events
        Tools.unregisterAsListener(this);
        super.onStop();
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        //unbind service
        if (!radioManager.isPlaying())
            radioManager.unbind(this);
        //cal super and destroy
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may have changed state while the activity was paused, so the buttons are
        // redrawn on every resume.
        updateButtons();
    }

    /**
     * Fuction to initialize ui elements for the first use
     */
    private void initializeUIElements() {
        //initialize variables with ui elements
        progressBar = findViewById(R.id.progressBar);
        // The bar is shown from the first draw. updateButtons therefore treats the screen as
        // loading until an event hides the bar.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        equalizerView = findViewById(R.id.equalizer_view);

        albumArtView = findViewById(R.id.radio_album);
        albumArtView.setOval(false);

        buttonPlayPause = findViewById(R.id.playBtn);
        buttonPlayPause.setOnClickListener(this);

        //stop equalizer and update views
        equalizerView.stopBars();
        updateButtons();
    }

    /**
     * Function for visualization of the Play/Pause buttons and Equalizer visualization
     */
    private void updateButtons() {

        // A visible progress bar counts as playing here. This keeps the pause icon up while a
        // stream is still loading.
        if (isPlaying() || progressBar.getVisibility() == View.VISIBLE) {
            // If the service is streaming some URL other than radio_link, the button still shows
            // play. Pressing it then switches to this station's stream.
            if (RadioManager.getService() != null && getString(R.string.radio_link) != null && !getString(R.string.radio_link).equals(RadioManager.getService().getStreamUrl())) {
                buttonPlayPause.setImageResource(R.drawable.ic_play_white);
            } else {
                // A metadata request is made on each refresh while this station is playing or
                // loading.
                if (RadioManager.getService() != null)
                    RadioManager.getService().getMetaData();
                buttonPlayPause.setImageResource(R.drawable.ic_pause_white);
            }
        } else {
            buttonPlayPause.setImageResource(R.drawable.ic_play_white);
            // Null text and a null image reset the labels and the album art to their defaults.
            updateMediaInfoFromBackground(null, null);
        }

        //change equalizer bars state
        if (isPlaying())
            equalizerView.animateBars();
        else
            equalizerView.stopBars();
    }

    /**
     * {@link View.OnClickListener#onClick(View)}
     */
    @Override
    public void onClick(View v) {
        //check for phone state permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            //bind the Radio Service
            bindRadioService(true);
        }
    }

    /**
     * Start or stop the service if already playing
     */
    private void startStopPlaying() {
        radioManager.playOrPause(getString(R.string.radio_link));
        updateButtons();
    }

    /**
     * {@link #stopService()} Stop and unset Radio Service.
     */
    private void stopService() {
        radioManager.stopServices();
        Tools.unregisterAsListener(this);
    }

    /**
     * Updating Media infos received from background thread
     *
     * @param value Text to show for the current played Radio module
     * @param img   Image to show as Album Artwork
     */
    @SuppressLint("SetTextI18n")
    public void updateMediaInfoFromBackground(String value, Bitmap img) {
        TextView now_playing = findViewById(R.id.now_playing);
        TextView radio_desc = findViewById(R.id.radio_description);

        //check if data is available before showing
        if (value != null) {
            radio_desc.setText(value);
        }

        //check if text visibility is equal to gone, then show now playing and description
        if (value != null && now_playing.getVisibility() == View.GONE) {
            now_playing.setVisibility(View.VISIBLE);
            radio_desc.setVisibility(View.VISIBLE);
        } else if (value == null) {
            now_playing.setVisibility(View.VISIBLE);
            now_playing.setText(R.string.now_playing);
            radio_desc.setVisibility(View.VISIBLE);
            radio_desc.setText(R.string.app_name);
        }

        //ok now lets fill our album art imageView
        if (img != null) {
            albumArtView.setImageBitmap(img);
        } else {
            //set default image
            albumArtView.setImageResource(Tools.BACKGROUND_IMAGE_ID);
        }
    }

    /**
     * Needed for incoming song changed events
     * Triggered when new song metadata are available
     */
    @Override
    public void onMetaDataReceived(Metadata metadata, Bitmap bitmap) {
        String info;

        // When the artist is missing, the song title is dropped as well. A present artist with a
        // null song appears as "Artist - null".
        if (metadata == null || metadata.getArtist() == null) {
            // no song info available
            info = null;
        } else {
            info = metadata.getArtist() + " - " + metadata.getSong();
        }

        updateMediaInfoFromBackground(info, bitmap);
    }


    /**
     * Function for checking if MediaPlayer service is playing
     * {@link RadioManager#getService()}
     *
     * @return Service Status
     */
    private boolean isPlaying() {
        // getService may still be null before the first bind completes. In that case the method
        // reports not playing.
        return radioManager != null && RadioManager.getService() != null && RadioManager.getService().isPlaying();
    }

    /**
     * Function for SnackBar initialization and view
     *
     * @param messageId messageId
     */
    private void makeSnackBar(int messageId) {
        // The snackbar is anchored to the play button, which is assigned in initializeUIElements.
        // It must not be called before onCreate runs.
        Snackbar snackBar = Snackbar.make(buttonPlayPause, messageId, Snackbar.LENGTH_SHORT);
        snackBar.show();
        // The text is recoloured after show() by looking up the library's internal snackbar_text
        // view.
        TextView snackBarText = snackBar.getView().findViewById(R.id.snackbar_text);
        snackBarText.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    /**
     * Function for the Exit Dialog
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getResources().getString(R.string.message));
        //quit
        builder.setPositiveButton(getResources().getString(R.string.quit), (dialog, which) -> {
            // Quitting stops the service and drops the listener before finishing. Minimizing
            // leaves playback running.
            stopService();
            finish();
        });
        //minimize
        builder.setNegativeButton(getResources().getString(R.string.minimize), (dialog, which) -> Tools.minimizeApp(MainActivity.this));
        //cancel
        builder.setNeutralButton(getResources().getString(R.string.cancel), (dialog, which) -> {
        });

        //show dialog
        builder.show();
    }

    /**
     * Function for bind Radio Service to UI elements
     */
    private void bindRadioService() {
        bindRadioService(false);
    }

    /**
     * Function for bind Radio Service to UI elements
     *
     * @param togglePlay Toggle service after connection
     */
    private void bindRadioService(final Boolean togglePlay) {
        // Binding is gated on READ_PHONE_STATE. Without it the permission is requested, and the
        // result callback binds with togglePlay set to true.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            radioManager.bind(MainActivity.this, new ServiceConnectionCallback() {
                @Override
                public void onConnected() {
                    // togglePlay is a boxed Boolean. Passing null here would throw when it is
                    // unboxed.
                    if (togglePlay)
                        togglePlay();
                }
            });
        } else {
            //check for phone state permission
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    121);
        }
    }

    /**
     * Function toggle Play on Radio Service
     */
    private void togglePlay() {
        // Not playing starts this station. Playing calls playOrPause, which pauses it.
        if (!isPlaying()) {
            if (getString(R.string.radio_link) != null) {
                startStopPlaying();
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume is read in raw stream steps, not as a percentage. A value of 0 or 1 shows
                // the low-volume hint.
                if (volume < 2) {
                    makeSnackBar(R.string.volume_low);
                }
            } else {
                makeSnackBar(R.string.error_retry_later);
            }
        } else {
            startStopPlaying();
        }
    }

    /**
     * Request for required permission
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    // navigating user to app settings
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Request code 101 is not handled in onActivityResult. The permission is checked again on
        // the next bind instead.
        startActivityForResult(intent, 101);
    }

    @Override
    public String[] requiredPermissions() {
        // Lists the same single permission that bindRadioService and onClick check.
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }

    @Override
    public void onAudioSessionId(Integer integer) {

    }
}
