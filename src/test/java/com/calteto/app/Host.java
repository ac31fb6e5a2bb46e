package com.calteto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calteto.app.services.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part under Robolectric: its MediaPlayer plays only the streams it is told
 * about, and its bindService hands over a service only when it is given one.
 */
public class Host {

    public static ShadowMediaPlayer.MediaInfo stream(String url) {
        // One hour long, ready 100 ms after prepareAsync.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    public static RadioService bindRadioService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate.
        RadioService service = Robolectric.setupService(RadioService.class);
        Intent intent = new Intent(app, RadioService.class);
        // Hands this binder to the next bindService for RadioService, so call it before the
        // activity binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, RadioService.class), service.onBind(intent));
        return service;
    }
}
