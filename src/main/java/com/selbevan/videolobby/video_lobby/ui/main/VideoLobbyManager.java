/*
 * Drives an Azure Communication Services video call for a lobby screen. setupVideoLobby takes the
 * token and room id from PluginData, builds a CallAgent and answers incoming calls, while
 * startCall joins a room or group call; both paths then attach participant and state listeners.
 * Remote participants become tiles in a GridLayout tagged with their id, and remote streams get
 * renderers tracked in streamData by stream id; the local preview sits in preview_container,
 * tagged 0. init must run first, since most methods read activity, context or root, and SDK
 * callbacks post view changes through runOnUiThread; cleanUp releases the call, agent and device
 * manager.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.azure.android.communication.calling.AcceptCallOptions;
import com.azure.android.communication.calling.Call;
import com.azure.android.communication.calling.CallAgent;
import com.azure.android.communication.calling.CallClient;
import com.azure.android.communication.calling.CallState;
import com.azure.android.communication.calling.CallingCommunicationException;
import com.azure.android.communication.calling.CreateViewOptions;
import com.azure.android.communication.calling.DeviceManager;
import com.azure.android.communication.calling.GroupCallLocator;
import com.azure.android.communication.calling.IncomingAudioOptions;
import com.azure.android.communication.calling.IncomingCall;
import com.azure.android.communication.calling.IncomingVideoOptions;
import com.azure.android.communication.calling.JoinCallOptions;
import com.azure.android.communication.calling.LocalVideoStream;
import com.azure.android.communication.calling.OutgoingAudioOptions;
import com.azure.android.communication.calling.OutgoingVideoOptions;
import com.azure.android.communication.calling.OutgoingVideoStream;
import com.azure.android.communication.calling.ParticipantsUpdatedEvent;
import com.azure.android.communication.calling.ParticipantsUpdatedListener;
import com.azure.android.communication.calling.PropertyChangedEvent;
import com.azure.android.communication.calling.PropertyChangedListener;
import com.azure.android.communication.calling.RemoteParticipant;
import com.azure.android.communication.calling.RemoteVideoStream;
import com.azure.android.communication.calling.RemoteVideoStreamsEvent;
import com.azure.android.communication.calling.RendererListener;
import com.azure.android.communication.calling.RoomCallLocator;
import com.azure.android.communication.calling.ScalingMode;
import com.azure.android.communication.calling.StartCallOptions;
import com.azure.android.communication.calling.TeamsCall;
import com.azure.android.communication.calling.TeamsCallAgent;
import com.azure.android.communication.calling.VideoDeviceInfo;
import com.azure.android.communication.calling.VideoOptions;
import com.azure.android.communication.calling.VideoStreamRenderer;
import com.azure.android.communication.calling.VideoStreamRendererView;
import com.azure.android.communication.calling.VideoStreamSourceType;
import com.azure.android.communication.calling.VideoStreamState;
import com.azure.android.communication.calling.VideoStreamStateChangedEvent;
import com.azure.android.communication.calling.VideoStreamStateChangedListener;
import com.azure.android.communication.calling.VideoStreamType;
import com.azure.android.communication.common.CommunicationIdentifier;
import com.azure.android.communication.common.CommunicationTokenCredential;
import com.azure.android.communication.common.CommunicationUserIdentifier;
import com.azure.android.communication.common.MicrosoftTeamsUserIdentifier;
import com.azure.android.communication.common.PhoneNumberIdentifier;
import com.azure.android.communication.common.UnknownIdentifier;
import com.selbevan.videolobby.video_lobby.Contact;
import com.selbevan.videolobby.video_lobby.PluginData;
import com.selbevan.videolobby.video_lobby.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoLobbyManager {
    private final static String TAG = "VideoLobbyMainFragment";
    /**
     * Keyed by RemoteVideoStream id. An entry is stored before its renderer is created, so its
     * presence is what stops a second render of the same stream; stopRenderingVideo keeps the
     * entry and only clears its renderer and view.
     */
    final Map<Integer, StreamData> streamData = new HashMap<>();
    private final boolean isCte = false;
    /**
     * The local camera view, tagged 0 by showPreview so removePreviewViews can find it in
     * preview_container.
     */
    VideoStreamRendererView preview;
    /**
     * Renderer behind preview; showPreview replaces it, while hangUp, turnOffLocalVideo,
     * turnOffLocalVideoBeforeStart and the DISCONNECTED handler dispose it.
     */
    VideoStreamRenderer previewRenderer;
    /**
     * Gates creation of new remote renderers and tiles; only hangUp changes it, setting it to
     * false.
     */
    private boolean renderRemoteVideo = true;
    private Activity activity;
    private Context context;
    private String acsToken;
    private CallAgent callAgent;
    private DeviceManager deviceManager;
    private Call call;
    private PropertyChangedListener onStateChangedListener;
    /**
     * init sets this to true, so startCall takes the room branch; the group branch runs only if it
     * is false.
     */
    private boolean oneToOneCall;
    /**
     * Room id from PluginData; the room branch passes it to RoomCallLocator, the group branch
     * parses it as a UUID.
     */
    private String callId;
    private View root;
    /**
     * The local stream being sent or previewed; turnOffLocalVideo stops it and switchSource
     * switches its camera.
     */
    private LocalVideoStream currentVideoStream;
    /**
     * Camera behind currentVideoStream; getNextAvailableCamera steps through the device list from
     * it.
     */
    private VideoDeviceInfo currentCamera;
    private TeamsCallAgent teamsCallAgent;
    private TeamsCall teamsCall;
    private ParticipantsUpdatedListener remoteParticipantUpdatedListener;
    /**
     * Makes the CONNECTED handler start local video only on the first connect of this object.
     */
    private boolean isVideoCallFirstTime = true;
    private IncomingCall incomingCall;
    /**
     * getId strings of participants that already have a tile; its size also sets tile width in
     * setGridWidthHeight.
     */
    final HashSet<String> joinedParticipants = new HashSet<>();

    /**
     * Stores the activity, its application context and the root view that must contain
     * preview_container, local_main_container and remotevideocontainer. setVolumeControlStream
     * makes the hardware volume keys change call volume while this activity is in front.
     */
    public void init(Activity activity, View view) {
        context = activity.getApplicationContext();
        this.activity = activity;
        this.root = view;
        this.oneToOneCall = true;
        this.activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Requests, in one dialog with request code 1, only the permissions not granted yet; the
     * answer is delivered to the activity's onRequestPermissionsResult, not to this method.
     */
    void getAllPermissions() {
        String[] permissions = {
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE
        };

        ArrayList<String> permissionsToAskFor = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this.activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToAskFor.add(permission);
            }
        }

        if (!permissionsToAskFor.isEmpty()) {
            ActivityCompat.requestPermissions(this.activity, permissionsToAskFor.toArray(new String[0]), 1);
        }
    }

    /**
     * Builds a DeviceManager from a new CallClient once, blocking on the future. On failure it
     * logs and leaves deviceManager null, so later getCameras calls in startCall or
     * turnOnLocalVideo throw NullPointerException.
     */
    void setDeviceManager() {
        if (this.deviceManager != null) {
            return;
        }
        try {
            this.deviceManager = new CallClient().getDeviceManager(context).get();
        } catch (Exception e) {
            Log.e("VIDEO", "setDeviceManager() " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates a CallAgent from acsToken and a DeviceManager from the same CallClient, blocking on
     * both futures. Any failure, such as a token the credential cannot parse, is logged and leaves
     * callAgent null.
     */
    private void createAgent() {

        Context context = getAppContext();
        try {

            // Disposing the previous agent first means this object holds at most one agent at a
            // time.
            if (callAgent != null) {
                callAgent.dispose();
                callAgent = null;
            }

            CommunicationTokenCredential credential = new CommunicationTokenCredential(acsToken);
            CallClient callClient = new CallClient();

            callAgent = callClient.createCallAgent(context, credential).get();
            deviceManager = callClient.getDeviceManager(context).get();

        } catch (Exception e) {
            Log.e("VIDEO", "createAgent() " + e.getLocalizedMessage());
        }
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    /**
     * Called from setupVideoLobby. The order matters: handleIncomingCall registers its listener on
     * the agent that createAgent has just built.
     */
    private void setupAgent() {
        if (teamsCallAgent != null) {
            teamsCallAgent.dispose();
            teamsCallAgent = null;
        }

        createAgent();
        handleIncomingCall();
    }

    /**
     * If createAgent failed it is retried once; a second failure makes addOnIncomingCallListener
     * throw NullPointerException, which is printed and swallowed. Each incoming call overwrites
     * incomingCall and is answered on a background thread, so the SDK callback does not wait while
     * accept completes.
     */
    private void handleIncomingCall() {
        try {
            if (callAgent == null) {
                createAgent();
            }
            callAgent.addOnIncomingCallListener((IncomingCall inboundCall) -> {
                incomingCall = inboundCall;
                // A new cached pool is created for each incoming call.
                ExecutorService executorService = Executors.newCachedThreadPool();
                executorService.submit(this::answerIncomingCall);
            });
        } catch (Exception error) {
            System.err.println(error);
        }
    }

    /**
     * Shows a preview of the first camera, if any, joins the call named by callId, then subscribes
     * to participant and state events. With oneToOneCall true it joins a room; otherwise callId
     * must be a UUID string such as "123e4567-e89b-12d3-a456-426614174000". Requires
     * setupVideoLobby first, since callAgent and callId come from it.
     */
    public void startCall() {

        Context context = getAppContext();

        ArrayList<CommunicationIdentifier> participants = new ArrayList<>();
        JoinCallOptions joinCallOptions;

        // If setDeviceManager fails here, deviceManager stays null and the next line throws
        // NullPointerException.
        if (deviceManager == null)
            setDeviceManager();

        List<VideoDeviceInfo> deviceInfoList = deviceManager.getCameras();

        if (oneToOneCall) {

            StartCallOptions startCallOptions = new StartCallOptions();

            IncomingVideoOptions incomingVideoOptions = new IncomingVideoOptions();
            OutgoingVideoOptions outgoingVideoOptions = new OutgoingVideoOptions();
            OutgoingAudioOptions outgoingAudioOptions = new OutgoingAudioOptions();
            IncomingAudioOptions incomingAudioOptions = new IncomingAudioOptions();

            if (!deviceInfoList.isEmpty()) {
                // A null argument makes getNextAvailableCamera return the first camera in the
                // list.
                currentCamera = getNextAvailableCamera(null);
                LocalVideoStream[] localVideoStreams = new LocalVideoStream[1];
                currentVideoStream = new LocalVideoStream(currentCamera, context);
                localVideoStreams[0] = currentVideoStream;
                incomingVideoOptions.setStreamType(VideoStreamType.REMOTE_INCOMING);
                outgoingVideoOptions.setOutgoingVideoStreams(Arrays.asList(new OutgoingVideoStream[]{localVideoStreams[0]})); // Pass local view
                outgoingAudioOptions.setMuted(false);
                showPreview(currentVideoStream);
            }

            participants.add(new CommunicationUserIdentifier(callId));

            // Start the call
            RoomCallLocator roomCallLocator = new RoomCallLocator(callId);
            joinCallOptions = new JoinCallOptions();

            startCallOptions.setIncomingVideoOptions(incomingVideoOptions);
            startCallOptions.setOutgoingVideoOptions(outgoingVideoOptions);
            startCallOptions.setOutgoingAudioOptions(outgoingAudioOptions);
            startCallOptions.setIncomingAudioOptions(incomingAudioOptions);

            IncomingVideoOptions videoOptions = new IncomingVideoOptions();
            videoOptions.setStreamType(VideoStreamType.RAW_INCOMING);
            startCallOptions.setIncomingVideoOptions(videoOptions);
            // The room join passes joinCallOptions, which carry no video options; local video is
            // started when the state becomes CONNECTED, by turnOnLocalVideo.
            call = callAgent.join(context, roomCallLocator, joinCallOptions);

        } else {

            joinCallOptions = new JoinCallOptions();

            if (!deviceInfoList.isEmpty()) {
                currentCamera = getNextAvailableCamera(null);
                LocalVideoStream[] localVideoStreams = new LocalVideoStream[1];
                currentVideoStream = new LocalVideoStream(currentCamera, context);
                localVideoStreams[0] = currentVideoStream;
                // In the group branch the camera stream goes into the join options, so the call
                // sends video from the moment it joins.
                joinCallOptions.setVideoOptions(new VideoOptions(localVideoStreams));
                showPreview(currentVideoStream);
            }

            // UUID.fromString throws IllegalArgumentException for a callId not in UUID form,
            // before any join is attempted.
            GroupCallLocator groupCallLocator = new GroupCallLocator(UUID.fromString(callId));
            call = callAgent.join(context, groupCallLocator, joinCallOptions);

        }

        // Listeners can only be attached after join returns, because call is null before that;
        // answerIncomingCall wires the same two handlers.
        remoteParticipantUpdatedListener = this::handleRemoteParticipantsUpdate;
        onStateChangedListener = this::handleCallOnStateChanged;

        call.addOnRemoteParticipantsUpdatedListener(remoteParticipantUpdatedListener);
        call.addOnStateChangedListener(onStateChangedListener);
    }

    /**
     * renderRemoteVideo is cleared first so participant events that arrive during hang up do not
     * start new remote renderers. The activity stays open: the end-call buttons finish their
     * screens themselves. The preview renderer is disposed on every path.
     */
    public void hangUp() {
        renderRemoteVideo = false;

        try {
            // Blocks until leaving finishes. If it fails, the agent and root are kept; cleanUp
            // disposes the agent afterwards.
            this.call.hangUp().get();
            if (this.callAgent != null) {
                this.callAgent.dispose();
                this.callAgent = null;
            }
            // With root null, removeParticipantView and removeRenderingView, if triggered after
            // hang up, return without touching views.
            this.root = null;
        } catch (ExecutionException | InterruptedException ex) {
            // Consume exception
        } catch (Exception ex) {
            // Any other exception, for example NullPointerException when no call was ever started,
            // ends up here and only shows the toast.
            Toast.makeText(this.activity, "Unable to leave meeting", Toast.LENGTH_SHORT).show();
        }

        if (this.previewRenderer != null) {
            this.previewRenderer.dispose();
        }
    }

    /**
     * Builds a new LocalVideoStream on currentCamera and previews it, then starts sending it only
     * when the call sends no video yet, blocking on startVideo. Needs deviceManager, call and
     * currentCamera set by startCall or answerIncomingCall; with no cameras nothing happens.
     */
    public void turnOnLocalVideo() {
        List<VideoDeviceInfo> deviceInfoList = deviceManager.getCameras();
        if (!deviceInfoList.isEmpty()) {
            try {
                currentVideoStream = new LocalVideoStream(currentCamera, this.activity);
                showPreview(currentVideoStream);
                // Checked on the call itself because the group and answer paths may already send a
                // stream from their join or accept options.
                if (this.call.getLocalVideoStreams().isEmpty()) {
                    this.call.startVideo(this.activity, currentVideoStream).get();
                } else {
                    // The stream that the call already sends is the one a later stopVideo stops.
                    currentVideoStream = this.call.getLocalVideoStreams().get(0);
                    Log.i(TAG, "turnOnLocalVideo() :: Local video stream is not empty");
                }

            } catch (CallingCommunicationException callingCommunicationException) {
                callingCommunicationException.printStackTrace();
                Log.e(TAG, " turnOnLocalVideo() ERROR " + callingCommunicationException.getLocalizedMessage());
            } catch (ExecutionException | InterruptedException ex) {
                ex.printStackTrace();
                Log.e(TAG, " turnOnLocalVideo() ERROR " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Order: preview views are removed and both containers hidden, then the renderer is disposed,
     * then the call stops sending. If previewRenderer is already null, the NullPointerException
     * lands in the last catch and stopVideo is skipped; root must still be set, which is why
     * cleanUp calls this before hangUp.
     */
    public void turnOffLocalVideo() {
        try {
            LinearLayout localVideoContainer = root.findViewById(R.id.preview_container);
            removePreviewViews(localVideoContainer);

            hideLocalCameraView(false, localVideoContainer);

            // Nulled so a later showPreview or turnOffLocalVideoBeforeStart does not dispose it
            // twice.
            previewRenderer.dispose();
            previewRenderer = null;

            this.call.stopVideo(this.activity, currentVideoStream).get();

        } catch (CallingCommunicationException callingCommunicationException) {
            callingCommunicationException.printStackTrace();
        } catch (ExecutionException | InterruptedException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True shows both the given view and local_main_container; false hides both with GONE so they
     * take no layout space.
     */
    private void hideLocalCameraView(boolean show, View view) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.local_main_container).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * With null it returns the first camera, or null when there are none. Otherwise it finds the
     * index with the same id and returns the next one, wrapping: with three cameras and the
     * current at index 2, currentIdx becomes 3 and 3 % 3 picks index 0. An id not in the list
     * leaves currentIdx at 0, so index 1 is chosen, or index 0 with one camera.
     */
    private VideoDeviceInfo getNextAvailableCamera(VideoDeviceInfo currentDeviceInfo) {
        List<VideoDeviceInfo> deviceInfoList = this.deviceManager.getCameras();
        int currentIdx = 0;
        if (currentDeviceInfo == null) {
            return deviceInfoList.isEmpty() ? null : deviceInfoList.get(0);
        } else {
            for (int i = 0; i < deviceInfoList.size(); i++)
                if (currentDeviceInfo.getId().equals(deviceInfoList.get(i).getId())) {
                    currentIdx = i;
                    break;
                }
        }

        // With an empty list the modulo below divides by zero and throws ArithmeticException.
        currentIdx++;
        return deviceInfoList.get(currentIdx % deviceInfoList.size());
    }

    /**
     * Clears any earlier preview and renderer, then creates a renderer and a cropping view for the
     * stream. Renderer and view are made on the calling thread, which for answerIncomingCall is a
     * background thread; only adding the view and changing visibility are posted to the UI thread.
     */
    private void showPreview(LocalVideoStream stream) {
        LinearLayout localVideoContainer = root.findViewById(R.id.preview_container);
        checkPreviousLocalVideoStreamAndDispose(localVideoContainer);
        this.previewRenderer = new VideoStreamRenderer(stream, this.activity);

        preview = previewRenderer.createView(new CreateViewOptions(ScalingMode.CROP));
        // Tag 0 marks this child as a preview for removePreviewViews.
        preview.setTag(0);
        activity.runOnUiThread(() -> {
            // Index 0 puts the preview in front of any other children of the container.
            localVideoContainer.addView(preview, 0);
            localVideoContainer.setBackgroundColor(this.context.getColor(R.color.black_overlay));
            hideLocalCameraView(true, localVideoContainer);
        });
    }

    /**
     * Removes old preview views only when the container has children, and disposes the old
     * renderer without nulling the field, since showPreview assigns a new one right after.
     */
    private void checkPreviousLocalVideoStreamAndDispose(LinearLayout localVideoContainer) {
        if (localVideoContainer.getChildCount() > 0) {
            Log.i(TAG, "checkPreviousLocalVideoStreamAndDispose() has previous video stream going to remove it");
            removePreviewViews(localVideoContainer);
        }
        if (previewRenderer != null) {
            previewRenderer.dispose();
        }
    }

    /** Removes every preview view (tagged 0) from the container; a tag that is not an Integer throws. */
    private static void removePreviewViews(LinearLayout localVideoContainer) {
        // Walks backwards so removing a child does not shift the indexes of children still to
        // visit.
        for (int i = localVideoContainer.getChildCount() - 1; i >= 0; i--) {
            Object tag = localVideoContainer.getChildAt(i).getTag();
            if (tag != null && (int) tag == 0)
                localVideoContainer.removeViewAt(i);
        }
    }

    /**
     * Moves to the next camera in the device list, wrapping to the first, and switches the live
     * stream in place, blocking until done; it does nothing until a local stream exists.
     */
    public void switchSource() {
        if (currentVideoStream != null) {
            try {
                // currentCamera is updated before the switch, so after a failed switch it names
                // the camera that was tried.
                currentCamera = this.getNextAvailableCamera(currentCamera);
                currentVideoStream.switchSource(currentCamera).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "switchSource() " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "switchSource() " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Runs on every call state change and reads the state from the call, not the event. On
     * CONNECTED it shows a toast and starts the timer broadcast on the UI thread, starts local
     * video once and builds tiles for participants already present. On DISCONNECTED it disposes
     * the preview renderer and stops the timer.
     */
    private void handleCallOnStateChanged(PropertyChangedEvent args) {
        Log.d(TAG, "handleCallOnStateChanged() " + args.toString());
        if (call.getState() == CallState.CONNECTED) {
            activity.runOnUiThread(() -> {
                Toast.makeText(context, "Call is CONNECTED", Toast.LENGTH_SHORT).show();
                BroadcastUtils.sendStartCountUpTimerLocalBroadcast(activity);
            });
            // Off the UI thread: turnOnLocalVideo waits for startVideo.
            if (isVideoCallFirstTime) {
                turnOnLocalVideo();
                isVideoCallFirstTime = false;
            }
            // Renders participants present at connect time; joinedParticipants keeps later update
            // events from adding the same ones twice.
            handleCallState();
        }
        if (this.call.getState() == CallState.DISCONNECTED) {
            if (previewRenderer != null) {
                previewRenderer.dispose();
            }
            // Unlike the start broadcast, this one is sent on the callback thread rather than
            // posted.
            BroadcastUtils.sendStopCountUpTimerLocalBroadcast(activity);
        }
    }

    private void handleCallState() {
        handleAddedParticipants(call.getRemoteParticipants());
    }

    /**
     * Runs on an executor thread. Like startCall it previews the first camera, but passes the
     * stream in AcceptCallOptions. If accept is interrupted or fails, it prints and returns before
     * any listener is attached. Requires deviceManager from createAgent.
     */
    private void answerIncomingCall() {
        Context context = getAppContext();
        if (incomingCall == null)
            return;

        AcceptCallOptions acceptCallOptions = new AcceptCallOptions();

        // deviceManager is set by createAgent during setupAgent, before this listener can fire.
        List<VideoDeviceInfo> deviceInfoList = deviceManager.getCameras();
        if (!deviceInfoList.isEmpty()) {
            currentCamera = getNextAvailableCamera(null);
            LocalVideoStream[] localVideoStreams = new LocalVideoStream[1];
            currentVideoStream = new LocalVideoStream(currentCamera, context);
            localVideoStreams[0] = currentVideoStream;
            acceptCallOptions.setVideoOptions(new VideoOptions(localVideoStreams));
            showPreview(currentVideoStream);
        }

        try {
            call = incomingCall.accept(context, acceptCallOptions).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return;
        }

        // Same wiring as startCall, attached once accept has returned a call.
        remoteParticipantUpdatedListener = this::handleRemoteParticipantsUpdate;
        onStateChangedListener = this::handleCallOnStateChanged;

        call.addOnRemoteParticipantsUpdatedListener(remoteParticipantUpdatedListener);
        call.addOnStateChangedListener(onStateChangedListener);
    }

    /**
     * Adds tiles and renderers for new participants, removes tiles of those who left, then
     * attaches stream and mute listeners to every participant still in the call.
     */
    public void handleRemoteParticipantsUpdate(ParticipantsUpdatedEvent args) {
        handleAddedParticipants(args.getAddedParticipants());
        handleRemovedParticipants(args.getRemovedParticipants());
        handleRemoteParticipantEvent();
    }

    /**
     * Uses the call's current participant list, not only those in the event, so every present
     * participant gets listeners on each update.
     */
    private void handleRemoteParticipantEvent() {
        List<RemoteParticipant> remoteParticipantList = call.getRemoteParticipants();
        if (remoteParticipantList.isEmpty())
            return;

        for (RemoteParticipant participant : remoteParticipantList) {
            // The participant is captured so stream state changes can be applied to that
            // participant's camera icon.
            participant.addOnVideoStreamsUpdatedListener(args -> onRemoteParticipantVideoStreamsUpdated(participant, args));
            participant.addOnIsMutedChangedListener(new PropertyChangedListener() {
                @Override
                public void onPropertyChanged(PropertyChangedEvent args) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Looked up inside the posted block so it reads the layout as it is
                            // when the UI thread runs it.
                            GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
                            if (pTableContainer.getChildCount() > 0) {
                                updateParticipantAudioStatus(pTableContainer, participant);
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * For each newly added stream, watches its state and sets the participant's camera icon:
     * STARTED shows it on, STOPPED off, NOT_AVAILABLE off only for screen-sharing streams, and
     * AVAILABLE changes nothing.
     */
    void onRemoteParticipantVideoStreamsUpdated(RemoteParticipant participant, RemoteVideoStreamsEvent args) {
        Log.i(TAG, "onRemoteParticipantVideoStreamsUpdated()");
        for (RemoteVideoStream videoStream : args.getAddedRemoteVideoStreams()) {
            videoStream.addOnStateChangedListener(new VideoStreamStateChangedListener() {
                @Override
                public void onVideoStreamStateChanged(VideoStreamStateChangedEvent args) {

                    // The state is read before posting, so the icon follows the state at event
                    // time, not at the later UI run.
                    final VideoStreamState status = args.getStream().getState();
                    Log.w(TAG, "HandleAddedParticipants => getCallEndReason " + participant.getCallEndReason());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (status) {
                                case AVAILABLE: {
                                }
                                break;
                                case STARTED: {
                                    GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
                                    // The icon is only changed when the grid already has tiles; an
                                    // empty grid means no tile to update yet.
                                    if (pTableContainer.getChildCount() > 0) {
                                        updateParticipantVideoStatus(pTableContainer, true, participant);
                                    }
                                }
                                break;
                                case STOPPED: {
                                    GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
                                    if (pTableContainer.getChildCount() > 0) {
                                        updateParticipantVideoStatus(pTableContainer, false, participant);
                                    }
                                }
                                break;
                                case NOT_AVAILABLE: {
                                    if (args.getStream().getSourceType() == VideoStreamSourceType.SCREEN_SHARING) {
                                        GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
                                        if (pTableContainer.getChildCount() > 0) {
                                            updateParticipantVideoStatus(pTableContainer, false, participant);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    });
                }
            });
        }
    }



    /**
     * Skips participants whose id is already in joinedParticipants, so the connect-time pass and
     * update events give one tile each. When remote rendering is on, each stream not yet in
     * streamData gets an entry and a renderer. The streams listener is added even when rendering
     * is off.
     */
    private void handleAddedParticipants(List<RemoteParticipant> addedParticipants) {
        for (RemoteParticipant remoteParticipant : addedParticipants) {
            if (joinedParticipants.contains(getId(remoteParticipant)))
                continue;
            joinedParticipants.add(getId(remoteParticipant));
            if (renderRemoteVideo) {
                List<RemoteVideoStream> streams = remoteParticipant.getVideoStreams();
                for (RemoteVideoStream videoStream : streams) {
                    if (!streamData.containsKey(videoStream.getId())) {
                        Log.i(TAG, "HandleAddedParticipants => Started Rendering of Remote Video for video Id: " + videoStream.getId());
                        // The entry goes in before rendering starts, so a later
                        // videoStreamsUpdated for the same id skips it.
                        StreamData data = new StreamData(videoStream, null, null);
                        streamData.put(videoStream.getId(), data);
                        startRenderingVideo(data, remoteParticipant);
                    } else {
                        Log.w(TAG, "HandleAddedParticipants => Rendering of Remote Video already started for video Id: " + videoStream.getId());
                    }
                }
                // A participant with no video still gets a tile with the contact picture and name.
                if (streams == null || streams.size() == 0) {
                    Log.w(TAG, "HandleAddedParticipants => No video stream for participant ");
                    startShowingImagePreview(remoteParticipant);
                }
            }
            remoteParticipant.addOnVideoStreamsUpdatedListener(args -> videoStreamsUpdated(args, remoteParticipant));
        }
    }

    /**
     * Turns an identifier into the string used as tile tag and joinedParticipants key: the phone
     * number, Teams user id or ACS id. Any other kind is cast to UnknownIdentifier, and a kind
     * that is none of these four throws ClassCastException. Callers compare these strings ignoring
     * case.
     */
    public String getId(RemoteParticipant remoteParticipant) {
        CommunicationIdentifier participant = remoteParticipant.getIdentifier();
        if (participant instanceof  PhoneNumberIdentifier)
            return ((PhoneNumberIdentifier) participant).getPhoneNumber();
        else if (participant instanceof MicrosoftTeamsUserIdentifier)
            return ((MicrosoftTeamsUserIdentifier) participant).getUserId();
        else if (participant instanceof CommunicationUserIdentifier)
            return ((CommunicationUserIdentifier) participant).getId();
        else
            return ((UnknownIdentifier) participant).getId();
    }

    /**
     * Only participants that got a tile are removed; the view change is posted to the UI thread.
     */
    private void handleRemovedParticipants(List<RemoteParticipant> removedParticipants) {
        for (RemoteParticipant remoteParticipant : removedParticipants) {
            String id = getId(remoteParticipant);
            if (joinedParticipants.contains(id)) {
                joinedParticipants.remove(id);
                activity.runOnUiThread(() -> removeParticipantView(id));
            }
        }
    }

    /**
     * Matches the id against the String tag of each top-level tile, ignoring case, and removes the
     * first match together with its children.
     */
    private void removeParticipantView(String id) {
        // After hang up there is no view left to change.
        if (root == null)
            return;
        GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
        if (pTableContainer == null)
            return;
        int childCount = pTableContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = pTableContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag instanceof String) {
                if (id.equalsIgnoreCase((String) tag)) {
                    ((ViewGroup) child).removeAllViews();
                    pTableContainer.removeView(child);
                    pTableContainer.invalidate();
                    // Returning right after removal keeps the loop from reading past the shortened
                    // child list with the old childCount.
                    return;
                }
            }
        }
    }

    /**
     * Added streams are recorded in streamData whether or not remote rendering is on, but a
     * renderer starts only when it is; removed streams have their renderer disposed and view
     * removed.
     */
    private void videoStreamsUpdated(RemoteVideoStreamsEvent args, RemoteParticipant participant) {
        // Start rendering added streams
        for (RemoteVideoStream videoStream : args.getAddedRemoteVideoStreams()) {
            // Avoid start a rendering already rendering stream
            if (!streamData.containsKey(videoStream.getId())) {
                Log.i("MainActivity", "VideoStreamsUpdated => Started Rendering of Remote Video for video Id: " + videoStream.getId());
                StreamData data = new StreamData(videoStream, null, null);
                streamData.put(videoStream.getId(), data);
                if (renderRemoteVideo) {
                    startRenderingVideo(data, participant);
                }
            } else {
                Log.w("MainActivity", "VideoStreamsUpdated => Rendering of Remote Video already started for video Id: " + videoStream.getId());
            }
        }

        for (RemoteVideoStream videoStream : args.getRemovedRemoteVideoStreams()) {
            Log.w("MainActivity", "VideoStreamsUpdated => RemoteVideoStream  removing video stream streamId ??? " + " :: " + videoStream.getId());
            stopRenderingVideo(videoStream, participant);
        }
    }

    /**
     * A non-null renderer means rendering already started. The renderer and cropping view are
     * created on the calling thread; the UI thread then reuses the participant's tile or inflates
     * a new one and puts the view into it.
     */
    void startRenderingVideo(StreamData data, RemoteParticipant participant) {
        if (data.renderer != null) {
            // Video already started
            return;
        }
        GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
        data.renderer = new VideoStreamRenderer(data.stream, activity);
        data.renderer.addRendererListener(new RendererListener() {
            @Override
            public void onFirstFrameRendered() {
                Log.i("MainActivity", "Video rendering at: " + data.renderer.getSize().toString());
            }

            @Override
            public void onRendererFailedToStart() {
                Log.i(TAG, "Video failed to render");
            }
        });

        Log.i(TAG, "startRenderingVideo() " + data.stream.isAvailable());

        data.rendererView = data.renderer.createView(new CreateViewOptions(ScalingMode.CROP));
        // Tagged with the stream id, while tiles are tagged with the participant id.
        data.rendererView.setTag(data.stream.getId());

        activity.runOnUiThread(() -> {

            LayoutInflater inflater = activity.getLayoutInflater();
            // Params are copied from the container's own params, then setGridWidthHeight overrides
            // height and width.
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(pTableContainer.getLayoutParams());
            setGridWidthHeight(layoutParams);



            // stopRenderingVideo may null rendererView before this posted block runs; in that case
            // no tile is added.
            if (data.rendererView != null) {
                View pView = findParticipantView(pTableContainer, participant);
                if (pView == null) {
                    pView = inflater.inflate(R.layout.video_participants_view, null, false);
                    // Both the tile and its remote_video child carry the participant id:
                    // removeParticipantView and removeRenderingView match the tile tag,
                    // findParticipantView the child tag.
                    pView.setTag(getId(participant));
                    LinearLayout pLinearLayout = pView.findViewById(R.id.remote_video);
                    pLinearLayout.setTag(getId(participant));

                    // Index 0 places the newest tile first in the grid.
                    pTableContainer.addView(pView, 0, layoutParams);
                }
                setParticipantAudioVideoStatus(pView, data, participant);
            }
        });

    }

    /**
     * Same tile lookup and inflation as startRenderingVideo, but with no renderer.
     */
    void startShowingImagePreview(RemoteParticipant participant) {
        GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);

        activity.runOnUiThread(() -> {
            LayoutInflater inflater = activity.getLayoutInflater();
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(pTableContainer.getLayoutParams());
            setGridWidthHeight(layoutParams);

            View pView = findParticipantView(pTableContainer, participant);
            if (pView == null) {
                pView = inflater.inflate(R.layout.video_participants_view, null, false);
                pView.setTag(getId(participant));
                LinearLayout pLinearLayout = pView.findViewById(R.id.remote_video);
                pLinearLayout.setTag(getId(participant));

                pTableContainer.addView(pView, 0, layoutParams);
            }
            // Null stream data makes setParticipantAudioVideoStatus show the contact picture
            // instead of video.
            setParticipantAudioVideoStatus(pView, null, participant);

        });
    }

    /**
     * Each tile is a quarter of the screen height, and full width when one participant is tiled,
     * otherwise half width. Example: on a 1080x2400 screen with two participants a tile is 540 by
     * 600 pixels.
     */
    private void setGridWidthHeight(GridLayout.LayoutParams layoutParams) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("VIDEO", "RENDER :: height " + displayMetrics.heightPixels);

        layoutParams.height = displayMetrics.heightPixels / 4;
        // joinedParticipants is read when the posted block runs, so it counts participants added
        // by then.
        if (joinedParticipants.size() == 1) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = displayMetrics.widthPixels / 2;
        }
    }

    /**
     * Finds the tile whose remote_video child tag equals the participant id, ignoring case, or
     * null. A tile whose remote_video tag is not a String throws ClassCastException.
     */
    private View findParticipantView(GridLayout parentTable, RemoteParticipant participant) {
        if (parentTable.getChildCount() < 1)
            return null;

        int childCount = parentTable.getChildCount();
        String pId = getId(participant);
        for (int i = 0; i < childCount; i++) {
            View pView = parentTable.getChildAt(i);
            LinearLayout pLinearLayout = pView.findViewById(R.id.remote_video);
            if (pLinearLayout != null && pLinearLayout.getTag() != null && ((String) pLinearLayout.getTag()).equalsIgnoreCase(pId)) {
                return pView;
            }
        }
        return null;
    }

    /**
     * Fills the name, tags both icons with the participant object so the audio and video status
     * updates can find this tile, inserts the render view at index 0 of remote_video, shows the
     * picture when there is no view or it is not rendering yet, then loads the contact picture.
     */
    private void setParticipantAudioVideoStatus(View pView, StreamData data, RemoteParticipant participant) {
        LinearLayout pLinearLayout = pView.findViewById(R.id.remote_video);
        ImageView audioImageView = pView.findViewById(R.id.participant_audio);
        TextView nameText = pView.findViewById(R.id.p_name);
        nameText.setText(getNameFromParticipant(participant));
        audioImageView.setTag(participant);
        ImageView cameraImageView = pView.findViewById(R.id.participant_video);
        cameraImageView.setTag(participant);

        if (data != null) {
            // Index 0 is where removeRenderingView later removes it from.
            pLinearLayout.addView(data.rendererView, 0);
        }

        ImageView ppImage = pLinearLayout.findViewById(R.id.pImage);
        if (data == null || !data.rendererView.isRendering()) {
            ppImage.setVisibility(View.VISIBLE);
        } else {
            ppImage.setVisibility(View.GONE);
        }

        setRemoteParticipantImage(ppImage, participant);
    }

    /**
     * The picture is downloaded by DownloadImageTask only when a contact with this id has a URL.
     */
    private void setRemoteParticipantImage(ImageView ppImage, RemoteParticipant participant) {
        String url = getUrl(getId(participant));
        if (url != null && ppImage != null) {
            new DownloadImageTask(ppImage)
                    .execute(url);
        }
    }

    /**
     * Linear search of PluginData.contactList by ACS id, ignoring case; the first match wins and
     * null means no contact.
     */
    private String getUrl(String pId) {
        for (Contact contact: PluginData.contactList) {
            if (contact.getUserAcsId().equalsIgnoreCase(pId))
                return contact.getUserImageUrl();
        }

        return null;
    }

    /**
     * Same search as getUrl but returns the full name, with "No Contact" when nothing matches.
     */
    private String getNameFromParticipant(RemoteParticipant participant) {
        String pId = getId(participant);
        for (int i=0; i<PluginData.contactList.size(); i++) {
            Contact contact = PluginData.contactList.get(i);
            if (contact.getUserAcsId().equalsIgnoreCase(pId))
                return contact.getUserFullName();
        }

        return "No Contact";
    }

    /**
     * Walks the tiles and reads the participant object stored in each mic icon's tag, then swaps
     * the icon of the first tile whose id matches. It stops at the first tile without such a tag,
     * so tiles after that one are not checked.
     */
    private void updateParticipantAudioStatus(GridLayout pTableContainer, RemoteParticipant participant) {
        if (pTableContainer == null)
            return;

        int childCount = pTableContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pView = pTableContainer.getChildAt(i);
            if (pView == null)
                return;
            ImageView audioImageView = pView.findViewById(R.id.participant_audio);
            RemoteParticipant rp;
            Object tag = audioImageView.getTag();
            if (tag != null && tag instanceof RemoteParticipant)
                rp = (RemoteParticipant) tag;
            else
                rp = null;

            // Returns rather than continues, so one untagged tile ends the search.
            if (rp == null)
                return;

            if (getId(rp).equalsIgnoreCase(getId(participant))) {
                audioImageView.setImageResource(participant.isMuted() ? R.drawable.ic_vl_mic_off : R.drawable.ic_vl_mic_on);
                audioImageView.invalidate();
                return;
            }
        }
    }

    /**
     * Same walk as updateParticipantAudioStatus, using the camera icon tag; isOn picks the camera
     * on or off icon.
     */
    private void updateParticipantVideoStatus(GridLayout pTableContainer, boolean isOn, RemoteParticipant participant) {
        if (pTableContainer == null)
            return;

        int childCount = pTableContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pView = pTableContainer.getChildAt(i);
            if (pView == null)
                return;
            ImageView videoImageView = pView.findViewById(R.id.participant_video);
            RemoteParticipant rp;
            Object tag = videoImageView.getTag();
            if (tag != null && tag instanceof RemoteParticipant)
                rp = (RemoteParticipant) tag;
            else
                rp = null;

            if (rp == null)
                return;

            if (getId(rp).equalsIgnoreCase(getId(participant))) {
                videoImageView.setImageResource(isOn ? R.drawable.ic_vl_camera_on : R.drawable.ic_vl_camera_off);
                videoImageView.invalidate();
                return;
            }
        }
    }

    /**
     * Does nothing when the stream is unknown or its renderer is already cleared. The tile change
     * is posted, then the renderer is disposed on this thread; the streamData entry stays with a
     * null renderer. Exceptions are only logged.
     */
    void stopRenderingVideo(RemoteVideoStream videoStream, RemoteParticipant remoteParticipant) {
        try {
            StreamData data = streamData.get(videoStream.getId());
            if (data == null || data.renderer == null) {
                return;
            }
            // Called before the fields are cleared; it works by position, not by this stream's
            // view.
            removeRenderingView(remoteParticipant);
            data.rendererView = null;
            data.renderer.dispose();
            data.renderer = null;
        } catch (Exception ex) {
            Log.e(TAG, "stopRenderingVideo() :: " + ex.getLocalizedMessage());
        }
    }

    /**
     * In each tile tagged with the participant id, removes child 0 of remote_video, where
     * setParticipantAudioVideoStatus put the render view, and makes the new first child visible.
     * Returns at once when root is null after hang up.
     */
    private void removeRenderingView(RemoteParticipant participant) {
        try {
            if (root == null)
                return;

            activity.runOnUiThread(() -> {
                GridLayout pTableContainer = root.findViewById(R.id.remotevideocontainer);
                int childCount = pTableContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View pView = pTableContainer.getChildAt(i);
                    if (pView != null && pView.getTag() != null && ((String) pView.getTag()).equalsIgnoreCase(getId(participant))) {
                        View lView = pTableContainer.getChildAt(i);
                        if (lView != null) {
                            LinearLayout pLinearLayout = lView.findViewById(R.id.remote_video);
                            // Removes by position, so whatever view sits at index 0 is removed.
                            pLinearLayout.removeViewAt(0);
                            pLinearLayout.getChildAt(0).setVisibility(View.VISIBLE);
                            pLinearLayout.invalidate();
                        }
                    }
                }
                pTableContainer.invalidate();
            });
        } catch (Exception ex) {
            Log.e(TAG, "removeRenderingView() :: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Mutable holder for one remote stream; a null renderer means it is not being rendered, and
     * rendererView is the view that goes into the tile.
     */
    static class StreamData {
        RemoteVideoStream stream;
        VideoStreamRenderer renderer;
        VideoStreamRendererView rendererView;

        StreamData(RemoteVideoStream stream, VideoStreamRenderer renderer, VideoStreamRendererView rendererView) {
            this.stream = stream;
            this.renderer = renderer;
            this.rendererView = rendererView;
        }
    }

    /**
     * Mutes when asked to and not already muted; unmutes when asked to unmute.
     */
    public void muteUnMute(boolean mute) {
        // No call exists before startCall or a successful answer, or after cleanUp.
        if (call == null)
            return;
        Context context = getAppContext();
        if (mute) {
            if (!call.isOutgoingAudioMuted()) call.mute(context);
        } else {
            call.unmute(context);
        }
    }

    /**
     * Copies the token and room id from PluginData, which must be filled first, then builds the
     * agent and starts listening for incoming calls. init must have run, since getAppContext reads
     * activity.
     */
    public void setupVideoLobby() {
        this.acsToken = PluginData.acsToken;
        this.callId = PluginData.roomId;
        setupAgent();
    }

    /**
     * Local video is stopped before hanging up. hangUp also disposes the agent when it succeeds.
     * Fields are cleared afterwards so no later call reuses them.
     */
    public void cleanUp() {
        try {
            turnOffLocalVideo();
            hangUp();
            if (this.callAgent != null) {
                this.callAgent.dispose();
                this.callAgent = null;
            }
            // Cleared so muteUnMute becomes a no-op and nothing later acts on the ended call.
            this.call = null;
            this.deviceManager = null;

        } catch (Exception e) {
            Log.e(TAG, "cleanUp()( EXCEPTION :: Going to clean all resources" + e.getLocalizedMessage());
        }
    }

    /**
     * Used before any call: removes the preview views and turns the container light blue instead
     * of hiding it, then disposes the renderer without telling any call. If previewRenderer is
     * null, the NullPointerException is logged after the views are already removed.
     */
    public void turnOffLocalVideoBeforeStart() {
        try {
            LinearLayout localVideoContainer = root.findViewById(R.id.preview_container);
            removePreviewViews(localVideoContainer);
            localVideoContainer.setBackgroundColor(this.context.getColor(R.color.light_blue_600));
            // Nulled so a later showPreview does not dispose the same renderer again.
            previewRenderer.dispose();
            previewRenderer = null;
        } catch (Exception ex) {
            Log.e(TAG, "turnOffLocalVideoBeforeStart()( Exception ::  " + ex.getLocalizedMessage());
        }

    }
}
