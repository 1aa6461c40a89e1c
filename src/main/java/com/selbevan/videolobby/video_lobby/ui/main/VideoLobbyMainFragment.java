/*
 * Runs a video call inside a fragment. onCreateView inflates the layout, creates a
 * VideoLobbyManager, binds it to the activity and root view, and requests permissions.
 * onViewCreated then sets up the lobby and starts the call, and onDestroyView cleans the manager
 * up. The call is controlled either by buttons whose Boolean tags flip on each click or by string
 * commands passed to sendCommand. showPip and hidePip hide or restore the bottom bar and local
 * camera preview.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selbevan.videolobby.video_lobby.R;

public class VideoLobbyMainFragment extends Fragment {
    private static final String TAG = "VideoLobbyMainFragment";
    private View root;
    private VideoLobbyManager videoManager;

    /**
     * Each button's tag starts true in initViews. It is read as the current state, passed to the
     * matching action, then flipped, so the next click passes the opposite value. An untagged view
     * would fail when the value is unboxed.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Boolean flag = (Boolean) v.getTag();
            if (v.getId() == R.id.iv_share) {

            } else if (v.getId() == R.id.iv_minimise) {

            } else if (v.getId() == R.id.iv_camera_on) {
                showVideo(flag);
            } else if (v.getId() == R.id.iv_mic_on) {
                micOnOff(flag);
            } else if (v.getId() == R.id.iv_call_end) {
                callEndNative();
            }
            v.setTag(!flag);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_video_lobby_main, container, false);
        // The manager is created here because init, called from initViews, needs the inflated
        // root.
        videoManager = new VideoLobbyManager();
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs once the view exists, after initViews has bound the manager and requested
        // permissions.
        setupVideoLobbyLocal();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The call and camera of this view's manager end with the view.
        videoManager.cleanUp();
        super.onDestroyView();
    }

    private void initViews(View root) {
        videoManager.init(requireActivity(), root);
        videoManager.getAllPermissions();

        ImageButton ivShare = root.findViewById(R.id.iv_share);
        ivShare.setTag(true);
        ImageView ivMinimise = root.findViewById(R.id.iv_minimise);
        ivMinimise.setTag(true);
        ImageView ivCameraOn = root.findViewById(R.id.iv_camera_on);
        ivCameraOn.setTag(true);
        ImageView ivMicOn = root.findViewById(R.id.iv_mic_on);
        ivMicOn.setTag(true);
        ImageView ivCallEnd = root.findViewById(R.id.iv_call_end);
        ivCallEnd.setTag(true);

        ivShare.setOnClickListener(onClick);
        ivMinimise.setOnClickListener(onClick);
        ivCameraOn.setOnClickListener(onClick);
        ivMicOn.setOnClickListener(onClick);
        ivCallEnd.setOnClickListener(onClick);
    }

    public void hidePip() {
        root.findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
        root.findViewById(R.id.local_main_camera_container).setVisibility(View.VISIBLE);
    }

    public void showPip() {
        root.findViewById(R.id.bottom_view).setVisibility(View.GONE);
        root.findViewById(R.id.local_main_camera_container).setVisibility(View.GONE);
    }

    /**
     * Commands come from outside the buttons. The command must be non-null, since switching on a
     * null string throws, and a command that matches no case does nothing. No tag is flipped on
     * this path, so the caller supplies the state each time.
     */
    public void sendCommand(String command, Boolean flag) {
        Log.d(TAG, "reveived commands :: " + command);

        switch (command) {
            case "camera_on":
                showVideo(flag);
                break;
            case "change_camera_source":
                toggleLocalCamera(flag);
                break;
            case "mic":
                micOnOff(flag);
                break;
            case "end_call":
                // Ends the call but, unlike the end-call button, leaves the host activity open.
                callEnd();
                break;
        }
    }

    public void toggleLocalCamera(Boolean flag) {
        Toast.makeText(getContext(), "Changing camera view", Toast.LENGTH_SHORT).show();
        videoManager.switchSource();
    }

    private void callEnd() {
        // Local video is switched off before hanging up, and any exception is logged rather than
        // thrown.
        try {
            videoManager.turnOffLocalVideoBeforeStart();
            videoManager.hangUp();
        } catch (Exception e) {
            Log.e(TAG, "callEnd() ::  " + e.getLocalizedMessage());
        }
    }

    private void callEndNative() {
        try {
            videoManager.turnOffLocalVideoBeforeStart();
            videoManager.hangUp();
            // The activity is finished only while the fragment is still attached.
            if (getActivity() != null) getActivity().finish();
        } catch (Exception e) {
            Log.e(TAG, "callEnd() ::  " + e.getLocalizedMessage());
        }
    }

    private void micOnOff(Boolean flag) {
        // True is passed to the manager and the mic-off icon is shown. The next button click then
        // passes false and shows the mic-on icon.
        videoManager.muteUnMute(flag);
        toggleAudioView(flag);
    }

    private void showVideo(Boolean flag) {
        // True turns local video off and false turns it on.
        if (flag)
            videoManager.turnOffLocalVideo();
        else videoManager.turnOnLocalVideo();

        toggleVideoView(flag);
    }

    private void toggleVideoView(Boolean flag) {
        // Only the icon changes here; on the button path, the click listener flips the tag.
        ImageView ivCameraOn = root.findViewById(R.id.iv_camera_on);
        if (flag) {
            ivCameraOn.setImageResource(R.drawable.ic_vl_camera_off);
        } else {
            ivCameraOn.setImageResource(R.drawable.ic_vl_camera_on);
        }
    }

    private void toggleAudioView(Boolean flag) {
        ImageView ivMicOn = root.findViewById(R.id.iv_mic_on);
        if (flag)
            ivMicOn.setImageResource(R.drawable.ic_vl_mic_off);
        else
            ivMicOn.setImageResource(R.drawable.ic_vl_mic_on);
    }

    private void startVideoCall() {
        try {
            // A failure to start is logged, so setup does not receive it.
            videoManager.startCall();
        } catch (Exception e) {
            Log.e(TAG, "startCall() " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs the same steps as setupVideoLobbyLocal with an extra log line. Each call runs setup and
     * startCall again on the same manager.
     */
    public void setupVideoLobby() {
        Log.d(TAG, "Going to connect video lobby called from videolobbyfragment instance");
        try {
            videoManager.setupVideoLobby();
            startVideoCall();
        } catch (Exception e) {
            Log.e(TAG, "setupVideoLobby() :: " + e.getLocalizedMessage());
        }
    }

    public void setupVideoLobbyLocal() {
        try {
            videoManager.setupVideoLobby();
            startVideoCall();
        } catch (Exception e) {
            Log.e(TAG, "setupVideoLobby() :: " + e.getLocalizedMessage());
        }
    }

    public int getHeight() {
        // Reports the remote video container's laid-out height, which is 0 before layout.
        return root.findViewById(R.id.remotevideocontainer).getHeight();
    }

    public void turnOffLocalVideo() {
        // Only the call's video changes; the camera button's icon and tag stay as they were.
        Log.e(TAG, "turnOffLocalVideo() :: " + "turnOffLocalVideo");
        videoManager.turnOffLocalVideo();
    }
}
