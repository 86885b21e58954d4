/*
 * Shows the call controls and forwards each tap to the hosting activity through OnCallEvents.
 * onAttach casts the activity to that interface, so the host must implement it. onCreateView
 * inflates the layout, sets the starting icons and wires the three buttons. The camera icon
 * follows a flag this fragment flips on each switch tap, while the mic icon follows the value that
 * onToggleMic returns. The icon setters look up views in controlView, so they work only after
 * onCreateView.
 */
package com.elbetec.praxis_app.videochat.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.utils.Icons;

/**
 * Fragment for running the call controls: hangup, mic,switch camera etc.
 */
public class CallFragment extends Fragment {

  /**
   * Call control interface. Implemented in Activity
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCameraSwitch();
    /**
     * Returns the mic state after the toggle; true selects the enabled icon.
     */
    boolean onToggleMic();
    void onCaptureFormatChange(int width, int height, int framerate);
  }

  private OnCallEvents callEvents;
  /**
   * Starts as front, matches the first camera icon, and is changed only by this fragment's switch
   * button.
   */
  private boolean isCameraFront = true;
  private View controlView;

  /**
   * Reference to parent activity
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the activity does not implement OnCallEvents.
    callEvents = (OnCallEvents) activity;
  }

  /**
   * Inflates the call controls and wires up their click handlers.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    controlView = inflater.inflate(R.layout.fragment_call, container, false);

    // Create UI controls.
    View disconnectButton = controlView.findViewById(R.id.button_call_disconnect);
    View cameraSwitchButton = controlView.findViewById(R.id.button_call_switch_camera);
    View toggleMic = controlView.findViewById(R.id.button_toggle_mic);
    ImageView userImage = controlView.findViewById(R.id.user_image);

    // Every icon here is drawn at size 216 in the call_icon colour.
    userImage.setImageDrawable( Icons.getIcon("\uE0CD", 216, R.color.call_icon) );

    // The starting icons assume the mic is on and the front camera is active.
    setSpeakerIcon("\ue050");
    setCameraIcon("\ue3b1");

    // Add buttons click events.
    disconnectButton.setOnClickListener((View view) -> {
      callEvents.onCallHangUp();
    });

    cameraSwitchButton.setOnClickListener((View view) -> {
      callEvents.onCameraSwitch();
      // onCameraSwitch returns nothing, so the flag flips on every tap regardless of outcome.
      // Example: the first tap sets it to false and shows the second camera icon.
      isCameraFront = !isCameraFront;
      if (isCameraFront) {
        setCameraIcon("\ue3b1");
      } else {
        setCameraIcon("\ue3b2");
      }
    });

    toggleMic.setOnClickListener( (View view) -> {
      boolean enabled = callEvents.onToggleMic();
      if (enabled) {
        setSpeakerIcon("\ue050");
      } else {
        setSpeakerIcon("\ue04d");
      }
    });

    return controlView;
  }

  /**
   * Requires controlView, which is null until onCreateView has run.
   */
  public void setCameraIcon(String iconName) {
    ImageView icon = controlView.findViewById(R.id.camera_icon);
    icon.setImageDrawable( Icons.getIcon(iconName, 216, R.color.call_icon) );
  }

  public void setSpeakerIcon(String iconName) {
    ImageView icon = controlView.findViewById(R.id.speaker_icon);
    icon.setImageDrawable( Icons.getIcon(iconName, 216, R.color.call_icon) );
  }

}
