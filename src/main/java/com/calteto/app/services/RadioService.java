/*
 * Runs one MediaPlayer for the current stream URL and reports its state to Tools as string events:
 * LOADING while preparing, then PLAYING, PAUSED, STOPPED or ERROR. Clients reach it through
 * LocalBinder, which returns the running instance. playOrPause pauses only the URL that is already
 * playing. Any other call releases the player and prepares a new one asynchronously, and
 * onPrepared then starts it and publishes its audio session id. getMetaData opens a separate HTTP
 * connection to the stream on a background thread, parses one ICY metadata block and posts the
 * result to the main thread.
 */
package com.calteto.app.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calteto.app.services.metadata.Metadata;
import com.calteto.app.utilities.Tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the radio stream and reads the song from its ICY metadata
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Non-greedy, so the match ends at the first quote-semicolon; group 1 is the title text.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private String streamUrl;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Pause the stream if it is playing, else start it
     */
    public void playOrPause(String streamUrl) {
        // A different URL, or a player that is paused or gone, falls through: a paused stream is
        // not resumed but prepared again from scratch.
        if (isPlaying() && streamUrl.equals(this.streamUrl)) {
            mediaPlayer.pause();
            sendStatus("PAUSED");
            return;
        }
        // Drops any earlier player first, so the field holds at most one live player.
        release();
        this.streamUrl = streamUrl;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(streamUrl);
            // Returns at once, and onPrepared or onError follows later, so the status sent now is
            // LOADING.
            mediaPlayer.prepareAsync();
            sendStatus("LOADING");
        } catch (Exception e) {
            // If setDataSource or prepareAsync throws, the new player is freed and ERROR sent
            // instead of LOADING.
            release();
            sendStatus("ERROR");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        sendStatus("PLAYING");
        // Listeners get the session id only after playback has started.
        Tools.onAudioSessionId(mp.getAudioSessionId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        sendStatus("ERROR");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    /**
     * Stop playback and the service
     */
    public void stop() {
        release();
        sendStatus("STOPPED");
        // Android keeps a service alive while clients are bound to it, so stopSelf here does not
        // destroy it before they unbind.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public int getAudioSessionId() {
        // 0 when there is no player.
        return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
    }

    /**
     * Read the current song from the stream on a background thread and hand it to the listeners
     */
    public void getMetaData() {
        // Copied so that a later playOrPause with another URL cannot change the stream this thread
        // reads.
        final String url = streamUrl;
        new Thread(() -> {
            Metadata metadata = null;
            try {
                // An IOException leaves metadata null, and that null is still delivered to the
                // listeners.
                metadata = readMetadata(url);
            } catch (IOException e) {
                // no song info
            }
            final Metadata received = metadata;
            // Listeners are called on the main thread, and the bitmap passed from here is always
            // null.
            new Handler(Looper.getMainLooper()).post(() -> Tools.onMetaDataReceived(received, null));
        }).start();
    }

    /**
     * Skip icy-metaint audio bytes, then read the metadata block: its length in 16 bytes, then
     * StreamTitle='Artist - Song';
     */
    private static Metadata readMetadata(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A server that honours this request interleaves metadata into the audio and announces the
        // spacing in the icy-metaint header.
        connection.setRequestProperty("Icy-MetaData", "1");
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            // 0 when the header is missing or not a number, which leads to the null return below.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0)
                return null;
            // Example: with icy-metaint 8, eight audio bytes are read and dropped; a following
            // length byte of 4 then gives a 64-byte block.
            in.readFully(new byte[metaInt]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
            if (!matcher.find())
                return null;
            String title = matcher.group(1);
            int dash = title.indexOf(" - ");
            // Splits at the first " - ": "Other - Tune" gives artist "Other" and song "Tune",
            // while "Just a title" gives a null artist and the whole title as the song.
            return dash < 0 ? new Metadata(null, title) : new Metadata(title.substring(0, dash), title.substring(dash + 3));
        } finally {
            // Only one block is read; disconnecting drops the rest of the stream.
            connection.disconnect();
        }
    }

    private void release() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        // Null means no player, which isPlaying and getAudioSessionId check.
        mediaPlayer = null;
    }

    private void sendStatus(String status) {
        // For example "PLAYING" becomes the event "PlaybackStatus_PLAYING".
        Tools.onEvent("PlaybackStatus_" + status);
    }
}
