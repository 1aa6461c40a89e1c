/*
 * Shows the first camera the device lists as a live preview inside this fragment's layout, using
 * the Azure Communication Calling SDK. Once the view exists, initViews requests any missing
 * permissions and gets a DeviceManager by blocking on its future. It then wraps the first camera
 * in a LocalVideoStream and renders it into the localvideocontainer layout. The renderer and its
 * view are kept in fields, and the view is tagged 0, so turnOffLocalVideoBeforeStart can find and
 * remove it and dispose the renderer, which onDestroyView does.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.azure.android.communication.calling.CallClient;
import com.azure.android.communication.calling.CallingCommunicationException;
import com.azure.android.communication.calling.CreateViewOptions;
import com.azure.android.communication.calling.DeviceManager;
import com.azure.android.communication.calling.LocalVideoStream;
import com.azure.android.communication.calling.ScalingMode;
import com.azure.android.communication.calling.VideoDeviceInfo;
import com.azure.android.communication.calling.VideoStreamRenderer;
import com.azure.android.communication.calling.VideoStreamRendererView;
import com.selbevan.videolobby.video_lobby.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class VideoLobbyMainFragmentLocalCamera extends Fragment   {

    /**
     * Keys under which newInstance stores its two strings in the fragment's argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Prefix for the Log.e messages written when turning the preview on or off fails.
     */
    private String TAG = "VideoLobbyMainFragmentLocalCamera";

    /**
     * Set by setDeviceManager and stays null if fetching it throws; turnOnLocalVideo checks for
     * that null before using it.
     */
    private DeviceManager deviceManager;
    /**
     * The inflated layout, kept so showPreview and turnOffLocalVideoBeforeStart can look up
     * localvideocontainer after onCreateView returns.
     */
    private View root;

    /**
     * View created by previewRenderer and tagged 0, which is the tag turnOffLocalVideoBeforeStart
     * looks for when removing it.
     */
    VideoStreamRendererView preview;
    /**
     * Owns the rendering of the local stream; turnOffLocalVideoBeforeStart disposes it and sets it
     * back to null.
     */
    VideoStreamRenderer previewRenderer;


    public VideoLobbyMainFragmentLocalCamera() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment through the empty constructor and attaches both strings as arguments, so
     * they are restored if the fragment is recreated.
     */
    public static VideoLobbyMainFragmentLocalCamera newInstance(String param1, String param2) {
        VideoLobbyMainFragmentLocalCamera fragment = new VideoLobbyMainFragmentLocalCamera();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to container itself.
        root = inflater.inflate(R.layout.fragment_video_lobby_main_local, container, false);
        return root;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        setupTimer();
    }


    @Override
    public void onResume() {
       super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The preview lets go of the camera with its view.
        turnOffLocalVideoBeforeStart();
        super.onDestroyView();
    }

    /**
     * The Handler is bound to the calling thread's looper, here the main thread, and gets message
     * 0 after 15000 ms; because the callback only returns false, nothing else happens when the
     * message arrives.
     */
    private void setupTimer() {
        // Callback returns false, so the message is not consumed here
        Handler handler = new Handler(msg -> {
            return false;
        });
        handler.sendEmptyMessageDelayed(0, 15000); // delay in milliseconds
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Order matters: setDeviceManager must run before turnOnLocalVideo, which reads the camera
     * list from deviceManager.
     */
    private void initViews() {
        // The permission request is asynchronous, so the two steps below run without waiting for
        // the user's answer.
        getAllPermissions();
        setDeviceManager();
        turnOnLocalVideo();
    } // End initview

    /**
     * Checks four permissions and asks only for those not yet granted, under request code 1; for
     * example, if only CAMERA is missing, the request array holds that one entry, and if all are
     * granted no request is made.
     */
    private void getAllPermissions() {
        //----------------Call permissions start
    // Declare required permissions
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };

// Create a list to store permissions not yet granted
        ArrayList<String> permissionList = new ArrayList<String>();

// Iterate through each permission and check if it has been granted
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // If not granted, add the permission to the list
                permissionList.add(permission);
            }
        }

// If there are permissions to request, send a request through the Permissions API
        if (!permissionList.isEmpty()) {
            // Request the permissions in the list
            ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(new String[0]), 1);
        }
        //----------------Call permissions stop
    }

    // Setup device - Local video start --------------------------
    private void setDeviceManager() {

        // The application context outlives this fragment's activity, which suits the device
        // manager.
        Context appContext = requireActivity().getApplicationContext(); // For use in initializing call client

        CallClient callClient = new CallClient();
        try {
            // get() blocks the calling thread until the DeviceManager is ready; if it throws,
            // deviceManager keeps its old value and a toast reports the failure.
            Future<DeviceManager> deviceManagerFuture = callClient.getDeviceManager(appContext);
            deviceManager = deviceManagerFuture.get();
        } catch (Exception ex) {
            Toast.makeText(appContext, "Failed to set device manager.", Toast.LENGTH_SHORT).show();
        }

    }
    public void turnOnLocalVideo() {
        // With no device manager or no camera the method returns without adding any preview.
        if (deviceManager == null || deviceManager.getCameras().isEmpty()) {
            return;
        }
        try {

            // A null source always selects the first camera in the list.
            VideoDeviceInfo camera = getNextAvailableCamera(null);
            LocalVideoStream localVideoStream = new LocalVideoStream(camera, getActivity());

            showPreview(localVideoStream );
        }
        catch (Exception e) {
            // Any failure here is only logged, and no preview is added to the layout.
            Log.e(TAG, "turnOnLocalVideo()" + e.getLocalizedMessage());
        }

    }

    /**
     * With a null source, returns the first camera, or null if there are none. Otherwise, finds
     * the source by id and returns the camera after it, wrapping around: with three cameras and
     * the source at index 2, (2+1)%3 gives index 0. If the id is not found, i ends at size, so
     * with three cameras (3+1)%3 picks index 1, and an empty list makes the modulo throw
     * ArithmeticException.
     */
    private VideoDeviceInfo getNextAvailableCamera(VideoDeviceInfo source) {
        List<VideoDeviceInfo> cameras = deviceManager.getCameras();
        if (source == null) {
            return cameras.isEmpty() ? null : cameras.get(0);
        }

        int i = 0;
        for (; i < cameras.size(); i++) {
            if (source.getId().equals(cameras.get(i).getId())) {
                break;
            }
        }
        i = (i + 1) % cameras.size();
        return cameras.get(i);
    }

    private void showPreview(LocalVideoStream stream) {
        previewRenderer = new VideoStreamRenderer(stream, getActivity());
        LinearLayout previewContainer = root.findViewById(R.id.localvideocontainer);
        // CROP scaling fills the container and cuts off whatever part of the frame does not fit.
        preview = previewRenderer.createView(
                new CreateViewOptions(ScalingMode.CROP)
        );

        //Set a tag on the new video item
        preview.setTag(0);
        // runOnUiThread runs the lambda at once when already on the main thread, and otherwise
        // posts it there.
        requireActivity().runOnUiThread(() -> {
            previewContainer.addView(preview);
        });
    }

    /**
     * Removes the child views tagged 0 from the container, then disposes the renderer. Errors are
     * logged, not thrown: a null renderer or a non-Integer tag ends up in the general catch.
     */
    public void turnOffLocalVideoBeforeStart() {
        try {
            LinearLayout previewContainer = root.findViewById(R.id.localvideocontainer);

            // Remove the preview views tagged 0 from the container
            for (int i = 0; i < previewContainer.getChildCount(); i++) {

                final Object tag = previewContainer.getChildAt(i).getTag();
                if (tag == null) {
                    continue;
                }
                // A tag set by setTag(0) is boxed as an Integer, so this cast unboxes it.
                final int previewTag = (Integer) tag;
                if (previewTag != 0) {
                    continue;
                }
                previewContainer.removeViewAt(i);
            }
            // Disposing releases the renderer's hold on the camera stream, and nulling the field
            // drops the reference to it.
            previewRenderer.dispose();
            previewRenderer = null;
        }
        catch (CallingCommunicationException e) {
            Log.e(TAG, "turnOffLocalVideoBeforeStart()" + e.getLocalizedMessage());
        }
        catch (Exception e) {
            Log.e(TAG, "turnOffLocalVideoBeforeStart()" + e.getLocalizedMessage());
        }

    }

    /**
     * Public entry point that performs the same teardown as turnOffLocalVideoBeforeStart.
     */
    public void turnOffLocalVideo() {
        turnOffLocalVideoBeforeStart();

    }
    // Setup device - Local video stop --------------------------

}
