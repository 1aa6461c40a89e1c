/*
 * Runs a video call screen that can shrink into picture-in-picture. onCreate inflates the layout
 * and hands the video container to a VideoLobbyManager, which sets up the lobby and starts the
 * call. All control buttons share one listener, which reads and then flips a Boolean tag on each
 * button. A local broadcast receiver starts or stops the elapsed-time Chronometer, and onDestroy
 * unregisters it and cleans up the manager. Ending the call goes through a confirmation dialog
 * whose positive callback hangs up, stops the timer and finishes the activity.
 */
package com.selbevan.videolobby.video_lobby.pip;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.selbevan.videolobby.video_lobby.PluginData;
import com.selbevan.videolobby.video_lobby.R;
import com.selbevan.videolobby.video_lobby.dialog.CustomAlertDialog;
import com.selbevan.videolobby.video_lobby.ui.main.BroadcastUtils;
import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyManager;

public class LobbyPipActivity extends AppCompatActivity implements CustomAlertDialog.CallEndDialogListener {
    private static final String TAG = "LobbyPipActivity";
    /**
     * Owns the call. It is created in setUpVideoLobby and used by the call controls and by
     * cleanup, so none of them may run before onCreate.
     */
    VideoLobbyManager manager;
    /**
     * Stays null until initViews runs, which is why setUpCountUpCounter checks it before starting
     * or stopping.
     */
    private Chronometer counterUp;
    /**
     * Created at the end of setup and reused on each minimise, so each minimise overwrites the
     * aspect ratio set the time before.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby_pip);
        setUpVideoLobby();
    }

    private void setUpVideoLobby() {
        manager = new VideoLobbyManager();
        // The manager must be bound to the activity and its video container before setupVideoLobby
        // and startCall use it.
        manager.init(this, findViewById(R.id.video_container_new));
        manager.setupVideoLobby();
        // The receiver and the views are in place before startCall, so a timer broadcast that
        // arrives after the call begins finds counterUp set.
        BroadcastUtils.registerCountUpReceiverBroadcastReceiver(this, counterUpBroadcastReceiver);
        initViews();
        manager.startCall();
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
    }

    /**
     * initViews sets each tag to true. The tag is read as the current state, the matching action
     * runs, and the tag is then flipped, so the next click passes the opposite value. A view
     * without a tag would fail at the final flip, where the value is unboxed.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Boolean flag = (Boolean) v.getTag();
            if (v.getId() == R.id.iv_minimise) {
                doMinimise(flag);
            } else if (v.getId() == R.id.iv_camera_on) {
                showVideo(flag);
            } else if (v.getId() == R.id.iv_mic_on) {
                micOnOff(flag);
            } else if (v.getId() == R.id.iv_call_end) {
                showCallEndAlertDialog();
            } else if (v.getId() == R.id.iv_switch_camera) {
                toggleLocalCamera(true);
            } else if (v.getId() == R.id.iv_back) {
                finish();
            }
            v.setTag(!flag);
        }
    };

    /**
     * Every tag starts true, so the first camera click turns local video off and the first mic
     * click passes true to muteUnMute.
     */
    private void initViews() {
        counterUp = findViewById(R.id.countUpTimer);
        // Shows a zero reading until a start broadcast arrives.
        counterUp.setText("00:00:00");
        ((TextView) findViewById(R.id.txt_title)).setText(PluginData.fullName);

        findViewById(R.id.iv_switch_camera).setTag(true);
        findViewById(R.id.iv_back).setTag(true);
        ImageButton ivShare = findViewById(R.id.iv_share);
        ivShare.setTag(true);
        ImageButton ivMinimise = findViewById(R.id.iv_minimise);
        ivMinimise.setTag(true);
        ImageView ivCameraOn = findViewById(R.id.iv_camera_on);
        ivCameraOn.setTag(true);
        ImageView ivMicOn = findViewById(R.id.iv_mic_on);
        ivMicOn.setTag(true);
        ImageButton ivCallEnd = findViewById(R.id.iv_call_end);
        ivCallEnd.setTag(true);

        ivShare.setOnClickListener(onClick);
        ivMinimise.setOnClickListener(onClick);
        ivCameraOn.setOnClickListener(onClick);
        ivMicOn.setOnClickListener(onClick);
        ivCallEnd.setOnClickListener(onClick);
        findViewById(R.id.iv_back).setOnClickListener(onClick);
        findViewById(R.id.iv_switch_camera).setOnClickListener(onClick);
    }

    /**
     * This hangs up, stops the timer and closes the call screen.
     */
    private void callEndNative() {
        // Hang up first, then stop the timer so the shown duration stops at the call's end, then
        // close the screen. onDestroy follows and releases the receiver and the manager.
        manager.hangUp();
        setUpCountUpCounter(false);
        finish();
    }


    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode,newConfig);
        // Only leaving picture-in-picture needs work here, because doMinimise hides the controls
        // itself when entering.
        if (!isInPictureInPictureMode) {
            hidePip();
        }
    }

    private void hidePip() {
        findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
        findViewById(R.id.local_main_camera_container).setVisibility(View.VISIBLE);
        findViewById(R.id.header_cont).setVisibility(View.VISIBLE);
    }

    void doMinimise(boolean flag) {
        // The window takes the remote video's current shape. For example, a 1080 by 1920 container
        // gives a 1080/1920 ratio, a tall portrait window.
        Rational aspectRatio = new Rational(getPipWidth(), getHeight());
        mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();

        //Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The expanded window uses the same ratio as the normal one.
            mPictureInPictureParamsBuilder.setExpandedAspectRatio(aspectRatio);
        }
        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
        // Hides the header, bottom bar and local preview so only the remote video fills the small
        // window. hidePip restores them when the mode ends.
        showPip();
    }

    private void micOnOff(Boolean flag) {
        manager.muteUnMute(flag);
        // With flag true, the manager is passed true and the mic-off icon is shown. The listener
        // then flips the tag, so the next click passes false and restores the mic-on icon.
        toggleAudioView(flag);
    }

    private void toggleAudioView(Boolean flag) {
        ImageView ivMicOn = findViewById(R.id.iv_mic_on);
        if (flag)
            ivMicOn.setImageResource(R.drawable.ic_vl_mic_off);
        else
            ivMicOn.setImageResource(R.drawable.ic_vl_mic_on);
    }

    public void showPip() {
        findViewById(R.id.bottom_view).setVisibility(View.GONE);
        findViewById(R.id.local_main_camera_container).setVisibility(View.GONE);
        findViewById(R.id.header_cont).setVisibility(View.GONE);
    }

    public int getPipWidth() {
        return findViewById(R.id.remotevideocontainer).getWidth();
    }

    public int getHeight() {
        return findViewById(R.id.remotevideocontainer).getHeight();
    }

    public void toggleLocalCamera(Boolean flag) {
        manager.switchSource();
    }

    private void setUpCountUpCounter(boolean flag) {
        // True starts the timer and false stops it. While counterUp is still null, neither
        // happens.
        if (counterUp != null && flag) {
            counterUp.start();
        } else if (counterUp != null) {
            counterUp.stop();
        }
    }

    private void showVideo(Boolean flag) {
        Log.d("VIDEO_LOBBY", "Camera tag " + flag);
        if (flag)
            manager.turnOffLocalVideo();
        else manager.turnOnLocalVideo();
        toggleVideoView(flag);
    }

    private void toggleVideoView(Boolean flag) {
        ImageView ivCameraOn = findViewById(R.id.iv_camera_on);
        // True turns local video off and shows the camera-off icon. This method writes the new
        // tag, and the listener's own flip then writes the same value.
        if (flag) {
            ivCameraOn.setImageResource(R.drawable.ic_vl_camera_off);
            ivCameraOn.setTag(false);
        } else {
            ivCameraOn.setImageResource(R.drawable.ic_vl_camera_on);
            ivCameraOn.setTag(true);
        }
    }

    private final BroadcastReceiver counterUpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                // The action is compared ignoring case. A missing START_TIMER extra reads as
                // false, which stops the timer.
                if ((BroadcastUtils.UPDATE_COUNT_DOWN_TIMER.equalsIgnoreCase(action))) {
                    boolean startTimerFlag = intent.getBooleanExtra(BroadcastUtils.START_TIMER, false);
                    setUpCountUpCounter(startTimerFlag);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanCallingResource();
    }

    private void cleanCallingResource() {
        // An exception during cleanup is logged instead of leaving onDestroy.
        try {
            Log.i(TAG, "cleanCallingResource: ");
            BroadcastUtils.unRegisterLocalBroadcastReceiver(this, counterUpBroadcastReceiver);
            manager.cleanUp();
        } catch (Exception e) {
            Log.e(TAG, "cleanCallingResource: " + e.getLocalizedMessage());
        }
    }

    /**
     * Ending the call is confirmed first: the positive callback below ends the call, and the
     * negative one only closes the dialog.
     */
    public void showCallEndAlertDialog() {
        DialogFragment dialog = new CustomAlertDialog();
        dialog.show(getSupportFragmentManager(), "CustomAlertDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The call is ended and finish requested before the dialog is dismissed.
        callEndNative();
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }
}
