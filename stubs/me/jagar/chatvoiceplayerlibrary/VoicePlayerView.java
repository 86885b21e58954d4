package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * STAND-IN for the VoicePlayerView of the chat-voice-player library (served on JitPack only): a
 * row with a play/pause button and the file name, playing the audio file through MediaPlayer.
 * Only the members the app calls.
 */
public class VoicePlayerView extends LinearLayout {

    private static final String TAG = "VoicePlayerView";
    private final Button playButton;
    private final TextView label;
    private MediaPlayer player;
    private String path = "none";
    private boolean shareButtonVisible = true;

    public VoicePlayerView(Context context) {
        this(context, null);
    }

    /**
     * Builds only a play button and a name label; the real view also has a seek bar and a
     * duration.
     */
    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        playButton = new Button(context);
        playButton.setText("\u25B6");
        playButton.setOnClickListener(v -> toggle());
        addView(playButton);
        label = new TextView(context);
        addView(label);
    }

    public void setShareButtonVisibility(boolean visible) {
        // Only stored here; this row has no share button, which the real view shows when this is
        // true.
        shareButtonVisible = visible;
    }

    /** The file to play; "none" (or a missing file) leaves the player empty. */
    public void setAudio(String audioPath) {
        release();
        path = audioPath == null ? "none" : audioPath;
        boolean playable = new File(path).exists();
        label.setText(playable ? new File(path).getName() : "");
        playButton.setEnabled(playable);
        if (playable) {
            try {
                player = new MediaPlayer();
                player.setDataSource(path);
                player.setOnCompletionListener(mp -> playButton.setText("\u25B6"));
                player.prepare();
            } catch (Exception e) {
                Log.e(TAG, "cannot prepare " + path + ": " + e.getMessage());
                release();
            }
        }
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void refreshPlayer(String audioPath) {
        setAudio(audioPath);
    }

    public void onPause() {
        if (isPlaying()) {
            player.pause();
            playButton.setText("\u25B6");
        }
    }

    public void onStop() {
        release();
    }

    private void toggle() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            playButton.setText("\u25B6");
        } else {
            player.start();
            playButton.setText("\u23F8");
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
