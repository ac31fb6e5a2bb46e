/*
 * Drives MainActivity under Robolectric against the real RadioService, with Host giving the fake
 * MediaPlayer a playable stream and wiring bindService to the service. Helpers read the screen
 * back: the play button's drawable resource, the two labels joined by "|", the snackbar text and
 * the drawer state. idle advances the main looper's fake clock so that delayed posts run. Tests
 * cover the permission request and its outcomes, playback, pausing and errors, stream titles
 * served from a local socket, the drawer entries, the exit dialog and the lifecycle. tearDown
 * stops and unbinds the shared RadioManager, whose static state outlives each test.
 */
package com.calteto.app;

import static android.Manifest.permission.READ_PHONE_STATE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calteto.app.activities.MainActivity;
import com.calteto.app.activities.WebViewActivity;
import com.calteto.app.services.RadioManager;
import com.calteto.app.services.RadioService;
import com.calteto.app.utilities.Tools;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The station URL from resources; Host.stream must register it before launch, or the fake
     * player cannot play it.
     */
    private final String station = app.getString(R.string.radio_link);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen is live when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    private void idle(long ms) {
        // Runs everything due on the main looper within the next ms of fake time; idle(0) runs
        // only what is already due.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int icon() {
        // The resource id the drawable was created from, compared with ic_play_white or
        // ic_pause_white.
        return shadowOf(((ImageView) view(R.id.playBtn)).getDrawable()).getCreatedFromResId();
    }

    private String label() {
        // Joining with "|" lets one string check both labels, for example "Now playing|" followed
        // by the app name.
        return ((TextView) view(R.id.now_playing)).getText() + "|" + ((TextView) view(R.id.radio_description)).getText();
    }

    private String snackbar() {
        // Lets a pending snackbar appear before it is looked up; null means none is shown.
        idle(0);
        TextView text = view(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Picks a drawer entry; returns the Intent it started. */
    private Intent choose(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Null when the entry started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted, such as the dialog's dismissal.
        idle(0);
    }

    /** The drawer settles as it is drawn. */
    private boolean drawerClosed() {
        // Ten frames 100 ms apart give about a second of fake time for the closing animation to
        // finish before the drawer state is read.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 10; frame++) {
            idle(100);
            activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
        return !((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** Launched with the permission granted: the autostart plays the station. */
    private void playing() {
        Host.stream(station);
        // Registered before launch, so the activity's bind receives the service.
        Host.bindRadioService();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        launch(null);
        // Enough fake time for the activity's autostart and for the player's preparation.
        idle(1200);
        assertTrue(RadioManager.with().isPlaying());
    }

    @After
    public void tearDown() {
        // Stops playback, closes the activity, then releases every connection and clears the
        // static service, so the next test starts unbound.
        RadioManager.with().stopServices();
        controller.close();
        RadioManager.with().unbind(app);
    }

    @Test
    public void mainScreenComesUpAndAsksForThePermission() {
        // The launcher's Intent, as a user tap would send it.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(MainActivity.WEBVIEW_URL, shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
        assertEquals("Now playing|" + app.getString(R.string.app_name), label());
        assertNotNull(((ImageView) view(R.id.radio_album)).getDrawable());
        assertEquals(R.drawable.ic_pause_white, icon());
        assertNull(view(R.id.equalizer_view).getAnimation());
        // Without the permission, the activity is expected to ask for it with request code 121,
        // the code the other tests answer with.
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionPlaysTheStation() {
        // A 5 s preparation keeps the player loading long enough to check the progress bar and the
        // snackbar.
        Host.stream(station).setPreparationDelay(5000);
        Host.bindRadioService();
        launch(null);
        idle(1100);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // The permission result is delivered by hand, as the system would deliver it after the
        // prompt.
        activity.onRequestPermissionsResult(121, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        // With the emulated music volume left at its default, a low-volume snackbar is expected.
        assertEquals(app.getString(R.string.volume_low), snackbar());
        // Preparation completes once the 5 s delay has passed.
        idle(5000);
        assertTrue(RadioManager.with().isPlaying());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_pause_white, icon());
        // A running equalizer animation marks that playback has started.
        assertNotNull(view(R.id.equalizer_view).getAnimation());
    }

    @Test
    public void refusedOrEmptyPermissionShowsTheSettingsDialog() {
        launch(null);
        // A denial and an empty result, as when the prompt is interrupted, must each bring up the
        // dialog; its negative button only dismisses it.
        for (int[] result : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            activity.onRequestPermissionsResult(121, new String[]{READ_PHONE_STATE}, result);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertFalse(dialog.isShowing());
        }
        activity.onRequestPermissionsResult(121, new String[]{READ_PHONE_STATE}, new int[0]);
        // The positive button is expected to open this app's details page in the system settings.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Without Host.bindRadioService, no service is handed over, so RadioManager stays empty.
        assertNull(RadioManager.getService());
    }

    @Test
    public void clickWhilePlayingPauses() {
        playing();
        // A click while playing is expected to pause, switch to the play icon, stop the equalizer
        // and fall back to the default labels.
        view(R.id.playBtn).performClick();
        idle(0);
        assertFalse(RadioManager.with().isPlaying());
        assertEquals(R.drawable.ic_play_white, icon());
        assertNull(view(R.id.equalizer_view).getAnimation());
        assertEquals("Now playing|" + app.getString(R.string.app_name), label());
    }

    @Test
    public void failingStreamShowsTheError() {
        // The fake player reports an error 10 ms into playback; onError releases the player and
        // sends ERROR.
        Host.stream(station).scheduleErrorAtOffset(10, 1, 0);
        Host.bindRadioService();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // The music volume is raised before launch, so the snackbar checked is the error message.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        launch(null);
        idle(1500);
        assertEquals(app.getString(R.string.error_retry), snackbar());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_play_white, icon());
    }

    @Test
    public void resumeIntentBindsAndToggles() {
        Host.stream(station);
        Host.bindRadioService();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // Launched with the ACTION_RESUME extra set, the station is expected to play within 600
        // ms.
        launch(new Intent(app, MainActivity.class).putExtra(MainActivity.ACTION_RESUME, true));
        idle(600);
        assertTrue(RadioManager.with().isPlaying());
    }

    @Test
    public void nowPlayingShowsTheStreamTitle() throws Exception {
        // Pairs of served title and expected description: a title with " - " shows in full, while
        // a title without it, or no metadata at all, gives the station name; the repeated title
        // checks the label changes back after a fallback.
        String[] titles = {"Artist - Song", "Other - Tune", "Just a title", "Artist - Song", null};
        String[] labels = {"Artist - Song", "Other - Tune", "Calteto Radio", "Artist - Song", "Calteto Radio"};
        // Port 0 picks a free port; the socket listens only on loopback.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/stream";
            Host.stream(url);
            RadioService service = Host.bindRadioService();
            launch(null);
            // Plays the local URL so the service's streamUrl is the one getMetaData connects to.
            service.playOrPause(url);
            for (int i = 0; i < titles.length; i++) {
                service.getMetaData();
                // getMetaData connects from its own thread, so accepting here on the test thread
                // answers that request.
                serveIcy(server, titles[i]);
                // Up to 100 waits of 20 ms, about two seconds, each followed by running the
                // callback posted to the main thread.
                for (int wait = 0; wait < 100 && !label().endsWith(labels[i]); wait++) {
                    Thread.sleep(20);
                    idle(0);
                }
                assertEquals(labels[i], ((TextView) view(R.id.radio_description)).getText().toString());
            }
        }
    }

    /** Answers one request as an ICY stream: metadata only when asked for and when there is a title. */
    private static void serveIcy(ServerSocket server, String title) throws Exception {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            StringBuilder request = new StringBuilder();
            // Reads one character at a time until the blank line that ends the headers.
            while (!request.toString().endsWith("\r\n\r\n"))
                request.append((char) in.read());
            OutputStream out = socket.getOutputStream();
            // Without a title, or when the request did not ask for metadata, the reply has no
            // icy-metaint, so readMetadata returns null.
            if (title == null || !request.toString().toLowerCase().contains("icy-metadata: 1")) {
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            byte[] block = new byte[64];
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            // Zero-padded to 64 bytes; longer text is cut off.
            System.arraycopy(text, 0, block, 0, Math.min(text.length, 64));
            out.write("HTTP/1.0 200 OK\r\nicy-metaint: 8\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[8]);
            // The length byte 4 means 4 × 16 = 64 metadata bytes, matching the block size, after
            // the 8 audio bytes announced by icy-metaint.
            out.write(4);
            out.write(block);
            out.flush();
        }
    }

    @Test
    public void drawerEntriesOpenTheirTargetsAndCloseTheDrawer() {
        launch(null);
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle(100);
        // Each row holds the menu id, the expected action and the expected data string.
        Object[][] entries = {
                {R.id.facebook, Intent.ACTION_VIEW, app.getString(R.string.facebook_url)},
                {R.id.email, Intent.ACTION_SENDTO, "mailto:" + app.getString(R.string.email_address)},
                {R.id.call, Intent.ACTION_DIAL, "tel:" + app.getString(R.string.phone_number)},
                {R.id.rate, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=" + app.getPackageName()},
        };
        for (Object[] entry : entries) {
            Intent intent = choose((int) entry[0]);
            assertEquals(entry[1], intent.getAction());
            assertEquals(entry[2], intent.getDataString());
        }
        assertTrue(drawerClosed());

        // The chooser carries the share Intent under EXTRA_INTENT.
        Intent share = choose(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + app.getPackageName()));

        Intent internal = choose(R.id.chisiamo);
        assertEquals(WebViewActivity.class.getName(), internal.getComponent().getClassName());
        // Launches the page from the captured Intent to check that its WebView loaded the URL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, internal).setup().get();
        assertEquals(app.getString(R.string.chisiamo_url), shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadedUrl());
    }

    @Test
    public void exitDialogQuitsMinimizesOrCancels() {
        playing();
        DrawerLayout drawer = view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle(100);
        // With the drawer open, the first back press only closes it and shows no dialog.
        activity.onBackPressed();
        assertTrue(drawerClosed());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        // The negative answer minimizes: the home Intent starts and the radio keeps playing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(RadioManager.with().isPlaying());

        choose(R.id.exit);
        // The neutral answer cancels: nothing starts and the activity stays.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive answer quits: playback stops and the activity finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(RadioManager.with().isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventsReachTheScreenOnlyWhileStarted() {
        launch(null);
        // Events are raised directly through Tools, with no service involved.
        Tools.onEvent("PlaybackStatus_PLAYING");
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        // Once stopped, the activity is expected to ignore events, so LOADING leaves the bar
        // hidden.
        controller.pause().stop();
        Tools.onEvent("PlaybackStatus_LOADING");
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        controller.restart().resume();
        Tools.onEvent("PlaybackStatus_LOADING");
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void destroyUnbindsUnlessPlaying() {
        playing();
        // Destroyed while playing, the activity is expected to keep the binding, so the service
        // stays set.
        controller.pause().stop().destroy();
        assertNotNull(RadioManager.getService());
        RadioManager.with().stopServices();
        // With playback stopped, destroying a finishing activity is expected to unbind and clear
        // the service.
        launch(null).finish();
        controller.pause().stop().destroy();
        assertNull(RadioManager.getService());
    }
}
