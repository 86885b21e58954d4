/*
 * Plays one voice message from the file path passed in the "voice_file_uri" intent extra, using a
 * VoicePlayerView. onCreate inflates the layout, reads the path and calls initPlayers. initPlayers
 * loads the file into the player only if the path is non-null and the file exists. Otherwise it
 * logs the problem and reports an "init_players_error" event through the FirebaseService obtained
 * from ServiceLocator. onPause and onStop pass the activity lifecycle on to the player, and the
 * button finishes the activity.
 */
package com.elbetec.praxis_app.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.io.File;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class ChatVoiceActivity extends AppCompatActivity {

    private static final String TAG = "ChatVoiceActivity";
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 100;
    private String voiceFilePath;

    private VoicePlayerView voicePlayerView;
    private Button btn_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would return null
        // and the player setup would throw.
        setContentView(R.layout.layout_chat_voice);

        voicePlayerView = findViewById(R.id.voicePlayerView);
        voicePlayerView.setShareButtonVisibility(false);// To hide share button
        btn_refresh = findViewById(R.id.btn_refresh);

        // Null when the caller sent no such extra; initPlayers checks for that before touching the
        // file system.
        voiceFilePath = getIntent().getStringExtra("voice_file_uri");
        Log.d(TAG, "filepath: " + voiceFilePath);

        // init
        initPlayers();

        // close
        btn_refresh.setOnClickListener(view -> {
            this.finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes the pause on to the player so its playback follows the activity leaving the
        // foreground.
        voicePlayerView.onPause();
    }

    @Override
    protected void onStop() {
        // The player is stopped before the superclass finishes stopping the activity.
        voicePlayerView.onStop();
        super.onStop();
    }

    private void checkPermissions() {
        // Check if we have read permission
        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Nothing further to do once granted
                }
                break;
        }
    }

    private void initPlayers(){
        long startTime = System.currentTimeMillis();
        // The placeholder "none" is set first, so the player holds that value whenever the
        // existence check below fails.
        voicePlayerView.setAudio("none");
        // The null check must come first, because new File(null) throws a NullPointerException.
        if(voiceFilePath != null && new File(voiceFilePath).exists()) {
            voicePlayerView.setAudio(voiceFilePath);
        } else {
            Log.e(TAG, "voiceFilePath DOESNT EXIST");
            // The service is looked up only on this error path, so a playable file never touches
            // it.
            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("init_players_error", "error", "voiceFilePath DOESNT EXIST");
        }
    }

    private void refreshPlayers(){
        long startTime = System.currentTimeMillis();
        voicePlayerView.refreshPlayer("none");
        if(new File(voiceFilePath).exists()) {
            Log.e("EXIST", "SONG EXISTS");
            voicePlayerView.refreshPlayer(voiceFilePath);
        } else {
            Log.e("DOESNT EXIST", voiceFilePath);
        }
        long estimatedTime = System.currentTimeMillis() - startTime;
        Log.e("Time", String.valueOf(estimatedTime));
    }


}
