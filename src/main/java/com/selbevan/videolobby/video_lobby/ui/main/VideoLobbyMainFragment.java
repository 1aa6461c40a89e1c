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

/**
 * Fragment form of the video lobby. It builds its own manager and controls from its inflated view.
 */
public class VideoLobbyMainFragment extends Fragment {
    private static final String TAG = "VideoLobbyMainFragment";
    private View root;
    private VideoLobbyManager videomanager;

    /**
     * Same tag scheme as the activity: each view's Boolean tag is the state before the click and
     * is flipped afterwards.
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
        // A new manager is made each time the view is inflated, before initViews hands it the
        // root.
        videomanager = new VideoLobbyManager();
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupVideoLobbyLocal();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The call and camera of this view's manager end with the view.
        videomanager.cleanUp();
        super.onDestroyView();
    }

    private void initViews(View root) {
        // requireActivity throws if the fragment is not attached.
        videomanager.init(requireActivity(), root);
        videomanager.getAllPermissions();

        ImageButton IvShare = root.findViewById(R.id.iv_share);
        IvShare.setTag(true);
        ImageView IvMinimise = root.findViewById(R.id.iv_minimise);
        IvMinimise.setTag(true);
        ImageView IvCameraOn = root.findViewById(R.id.iv_camera_on);
        IvCameraOn.setTag(true);
        ImageView IvMicOn = root.findViewById(R.id.iv_mic_on);
        IvMicOn.setTag(true);
        ImageView IvCallEnd = root.findViewById(R.id.iv_call_end);
        IvCallEnd.setTag(true);

        IvShare.setOnClickListener(onClick);
        IvMinimise.setOnClickListener(onClick);
        IvCameraOn.setOnClickListener(onClick);
        IvMicOn.setOnClickListener(onClick);
        IvCallEnd.setOnClickListener(onClick);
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
     * Matching is exact and case-sensitive, and unknown commands do nothing. A null command throws
     * from the string switch. end_call hangs up but, unlike the end-call button, leaves the
     * activity open.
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
                callEnd();
                break;
        }
    }

    public void toggleLocalCamera(Boolean flag) {
        Toast.makeText(getContext(), "Changing camera view", Toast.LENGTH_SHORT).show();
        videomanager.switchSource();
    }

    private void callEnd() {
        try {
            // Local video is turned off before hanging up.
            videomanager.turnOffLocalVideoBeforeStart();
            videomanager.hangUp();
        } catch (Exception e) {
            Log.e(TAG, "callEnd() ::  " + e.getLocalizedMessage());
        }
    }

    private void callEndNative() {
        try {
            videomanager.turnOffLocalVideoBeforeStart();
            videomanager.hangUp();
            // The host activity is finished only while the fragment is still attached.
            if (getActivity() != null) getActivity().finish();
        } catch (Exception e) {
            Log.e(TAG, "callEnd() ::  " + e.getLocalizedMessage());
        }
    }

    private void micOnOff(Boolean flag) {
        videomanager.muteUnMute(flag);
        toggleAudioView(flag);
    }

    /**
     * True, the tag before the click, turns local video off; false turns it on.
     */
    private void showVideo(Boolean flag) {
        if (flag)
            videomanager.turnOffLocalVideo();
        else videomanager.turnOnLocalVideo();

        toggleViedoView(flag);
    }

    /**
     * Only the icon changes here; onClick flips the tag.
     */
    private void toggleViedoView(Boolean flag) {
        ImageView IvCameraOn = (ImageView) root.findViewById(R.id.iv_camera_on);
        if (flag) {
            IvCameraOn.setImageResource(R.drawable.ic_vl_camera_off);
        } else {
            IvCameraOn.setImageResource(R.drawable.ic_vl_camera_on);
        }
    }

    private void toggleAudioView(Boolean flag) {
        ImageView IvMicOn = (ImageView) root.findViewById(R.id.iv_mic_on);
        if (flag)
            IvMicOn.setImageResource(R.drawable.ic_vl_mic_off);
        else
            IvMicOn.setImageResource(R.drawable.ic_vl_mic_on);
    }

    private void startVideoCall() {
        try {
            videomanager.startCall();
        } catch (Exception e) {
            Log.e(TAG, "startCall() " + e.getLocalizedMessage());
        }
    }

    public void setupVideoLobby() {
        Log.d(TAG, "Going to connect video lobby called from videolobbyfragment instance");
        try {
            videomanager.setupVideoLobby();
            startVideoCall();
        } catch (Exception e) {
            Log.e(TAG, "setupVideoLobby() :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs the same steps as setupVideoLobby and is called once the view exists.
     */
    public void setupVideoLobbyLocal() {
        try {
            videomanager.setupVideoLobby();
            startVideoCall();
        } catch (Exception e) {
            Log.e(TAG, "setupVideoLobby() :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns 0 until the container has been laid out.
     */
    public int getHeight() {
        return root.findViewById(R.id.remotevideocontainer).getHeight();
    }

    public void turnOffLocalVideo() {
        Log.e(TAG, "turnOffLocalVideo() :: " + "turnOffLocalVideo");
        videomanager.turnOffLocalVideo();
    }
}
