/*
 * Launches the app once under Robolectric with native graphics and reports what the main screen
 * shows. It registers the station with the fake player and the service with bindService, then
 * launches from the launcher Intent. It grants the phone state permission and delivers the result
 * by hand, then lets 3 s of fake time pass. Finally it prints the labels, the button icon, the
 * loaded web page and the progress bar state, and draws the whole window into a PNG file under
 * target.
 */
package com.calteto.app;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: Android's part, with Robolectric as the host. It launches MainActivity from the
 * launcher, lets the autostart pass, allows the phone state prompt as a user would, and shows
 * the screen. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.stream(app.getString(R.string.radio_link));
        Host.bindRadioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // 1100 ms of fake time pass before the permission answer, as if the prompt were on screen.
        ShadowLooper.idleMainLooper(1100, MILLISECONDS);

        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(121, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        // Lets posted work, such as the player's preparation and its status events, run before the
        // screen is read.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);

        View screen = activity.getWindow().getDecorView();
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        TextView description = activity.findViewById(R.id.radio_description);
        int icon = shadowOf(((ImageView) activity.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId();
        System.out.println("now playing label: " + nowPlaying.getText());
        System.out.println("description label: " + description.getText());
        // Prints "?" when the icon was created from neither known resource.
        System.out.println("button: " + (icon == R.drawable.ic_pause_white ? "pause" : icon == R.drawable.ic_play_white ? "play" : "?"));
        System.out.println("web page: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("progress bar: " + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        // Under NATIVE graphics mode, draw renders real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
