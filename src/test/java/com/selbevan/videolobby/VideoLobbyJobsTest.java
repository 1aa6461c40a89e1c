/*
 * Robolectric tests drive the video lobby Flutter plugin through the "video_lobby_channel" method
 * channel, as Dart code would, and check the results in the static PluginData, in Android views,
 * and in the call as another joined user sees it. setUp builds a host FragmentActivity, attaches
 * the plugins to a FlutterEngine through FlutterHostExample, and installs a Dart-side handler that
 * records every call coming from native. send invokes a method, records its reply in replies, and
 * idles the main looper so the plugin's posted work is done before the test asserts. join puts a
 * second user into the same room with its own CallAgent, and seenAs and tileNames read back who is
 * in the call and which remote tiles are shown.
 */
package com.selbevan.videolobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.azure.android.communication.calling.Call;
import com.azure.android.communication.calling.CallAgent;
import com.azure.android.communication.calling.CallClient;
import com.azure.android.communication.calling.CallState;
import com.azure.android.communication.calling.DeviceManager;
import com.azure.android.communication.calling.JoinCallOptions;
import com.azure.android.communication.calling.LocalVideoStream;
import com.azure.android.communication.calling.RemoteParticipant;
import com.azure.android.communication.calling.RoomCallLocator;
import com.azure.android.communication.calling.VideoOptions;
import com.azure.android.communication.calling.VideoStreamRendererView;
import com.azure.android.communication.common.CommunicationTokenCredential;
import com.azure.android.communication.common.CommunicationUserIdentifier;
import com.selbevan.host.FlutterHostExample;
import com.selbevan.videolobby.video_lobby.PluginData;
import com.selbevan.videolobby.video_lobby.R;
import com.selbevan.videolobby.video_lobby.pip.LobbyPipActivity;
import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragment;
import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragmentLocalCamera;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoLobbyJobsTest {

    /**
     * JSON text passed as the "contacts" argument; entry 1 is "Nurse Three" (checked after
     * registration), and "Dr Two" names the r_two user that tests join.
     */
    private static final String CONTACTS = "[{\"userAcsId\":\"8:acs:r_two\",\"userFullName\":\"Dr Two\"},"
            + "{\"userAcsId\":\"8:acs:r_three\",\"userFullName\":\"Nurse Three\"}]";

    private ActivityController<FragmentActivity> hostController;
    private FragmentActivity host;
    private FlutterEngine engine;
    private MethodChannel dart;
    /**
     * One entry per send, in order: the success value, "error <code>", or "notImplemented".
     */
    private final List<Object> replies = new ArrayList<>();
    /**
     * Entries are "method=arguments", so a native call UpdateTimerFromNative with argument true is
     * stored as "UpdateTimerFromNative=true".
     */
    private final List<Object> fromNative = new ArrayList<>();
    /**
     * Unique per test, so calls joined in one test never share a room with another test's calls.
     */
    private String room;

    /**
     * Builds a JWT-shaped string from a base64url header, a payload and a fixed third segment;
     * token("r_one") carries skypeid "acs:r_one".
     */
    static String token(String user) {
        // exp is in seconds since the epoch, so the token runs out one hour after it is built.
        String payload = "{\"skypeid\":\"acs:" + user + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        return encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(payload) + ".c2lnbmF0dXJl";
    }

    private static String encode(String json) {
        // These flags give base64url text with no line breaks and no '=' padding, which is the
        // form each JWT segment takes.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Another user in the room, with or without video. */
    static Call join(String user, String room, boolean video) throws Exception {
        // Each join makes its own CallClient and agent, so the other user is separate from the
        // plugin's own call; get() blocks and throws if the agent can't be created.
        CallAgent agent = new CallClient().createCallAgent(RuntimeEnvironment.getApplication(),
                new CommunicationTokenCredential(token(user))).get();
        JoinCallOptions options = new JoinCallOptions();
        if (video) {
            // With video, the other user sends from the first camera that the device manager
            // lists.
            DeviceManager devices = new CallClient().getDeviceManager(RuntimeEnvironment.getApplication()).get();
            options.setVideoOptions(new VideoOptions(new LocalVideoStream[] {
                    new LocalVideoStream(devices.getCameras().get(0), RuntimeEnvironment.getApplication())}));
        }
        Call call = agent.join(RuntimeEnvironment.getApplication(), new RoomCallLocator(room), options);
        // Joining completes through main-looper callbacks, so the call is idled before it is
        // returned.
        idle();
        return call;
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, so handlers posted by the plugin or the
        // calling SDK take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        room = "room-" + System.nanoTime();
        // setup() takes the activity through create, start and resume, so fragments and content
        // views can be added to it.
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = hostController.get();
        engine = FlutterHostExample.attachPlugins(host);
        // Same name as the plugin's channel; the tests also use it as the platform view type of
        // the main lobby view.
        dart = new MethodChannel(engine.getDartMessenger(), "video_lobby_channel");
        // The handler never answers result; it only records what native code sent to Dart.
        dart.setMethodCallHandler((call, result) -> fromNative.add(call.method + "=" + call.arguments));
        // PluginData is static and outlives each test, so the token and user are cleared here;
        // otherwise an earlier test could satisfy the assertNull on acsToken.
        PluginData.acsToken = null;
        PluginData.comUserId = null;
    }

    private void send(String method, Map<String, Object> arguments) {
        // Each of the three outcomes is added to replies, so the index of a reply matches the
        // order of the sends.
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                replies.add(result);
            }

            public void error(String code, String message, Object details) {
                replies.add("error " + code);
            }

            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        // Idling here means the reply and the plugin's side effects are in place when send
        // returns.
        idle();
    }

    private Map<String, Object> acsArguments() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("acsToken", token("r_one"));
        arguments.put("commUserId", "8:acs:r_one");
        arguments.put("roomId", room);
        arguments.put("contacts", CONTACTS);
        return arguments;
    }

    /** What Flutter does when a Dart widget embeds the view: create it and put it on screen. */
    private PlatformView showPlatformView(String type) {
        // View id 1 and null creation arguments are passed to the registered factory; the view
        // then fills the width at 600 px high.
        PlatformView view = engine.getPlatformViewRegistry().getFactory(type).create(host, 1, null);
        host.addContentView(view.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        idle();
        return view;
    }

    /**
     * Reads the p_name label of each child of the remote tile grid, in child order; a child
     * without a p_name TextView would throw.
     */
    private static List<String> tileNames(View root) {
        ViewGroup grid = root.findViewById(R.id.remotevideocontainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.p_name)).getText().toString());
        }
        return names;
    }

    /**
     * Looks through the other party's remote participants by raw id and gives null when the user
     * is absent, which tests use to show that a user left.
     */
    private static RemoteParticipant seenAs(Call call, String id) {
        for (RemoteParticipant participant : call.getRemoteParticipants()) {
            if (((CommunicationUserIdentifier) participant.getIdentifier()).getId().equals(id)) {
                return participant;
            }
        }
        return null;
    }

    @Test
    public void platformVersionAndUnknownMethods() {
        send("getPlatformVersion", null);
        send("noSuchMethod", null);
        // Replies are read by position: the first send's reply comes first.
        assertEquals("Android " + Build.VERSION.RELEASE, replies.get(0));
        assertEquals("notImplemented", replies.get(1));
    }

    @Test
    public void registerAcsManagerStoresTheCallAndJoinsFromTheHostLobby() throws Exception {
        Map<String, Object> withoutUser = acsArguments();
        withoutUser.remove("commUserId");
        // Without commUserId, registration leaves acsToken null, yet it still replies "Success",
        // which is counted in the final check of replies.
        send("registerAcsManager", withoutUser);
        assertNull(PluginData.acsToken);

        // r_two joins with video before the lobby view exists, so registration finds one remote
        // user and shows one tile.
        Call other = join("r_two", room, true);
        showPlatformView("video_lobby_channel");
        send("registerAcsManager", acsArguments());

        assertEquals("8:acs:r_one", PluginData.comUserId);
        assertEquals(room, PluginData.roomId);
        assertEquals("Nurse Three", PluginData.contactList.get(1).getUserFullName());
        assertTrue(seenAs(other, "8:acs:r_one") != null);
        assertEquals(List.of("Dr Two"), tileNames(host.getWindow().getDecorView()));

        Map<String, Object> withoutContacts = acsArguments();
        withoutContacts.remove("contacts");
        // Registering again without contacts empties contactList rather than keeping the earlier
        // two entries.
        send("registerAcsManager", withoutContacts);
        assertEquals(List.of("Success", "Success", "Success"), replies);
        assertTrue(PluginData.contactList.isEmpty());
    }

    @Test
    public void launchVideoActivityWithoutPermissionsOnlyAsksForThem() {
        send("launchVideoActivity", Map.of("launchVideo", true, "name", "Pat One"));
        // Without granted permissions, the only activity started is the permission request; the
        // second lookup finds the queue empty, so LobbyPipActivity was never started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theCallScreenJoinsTheRoomAndItsButtonsActOnTheCall() throws Exception {
        // Permissions are granted first so launchVideoActivity starts the call screen instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        send("registerAcsManager", acsArguments());
        Call two = join("r_two", room, true);
        send("launchVideoActivity", Map.of("launchVideo", true, "name", "Pat One"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LobbyPipActivity.class.getName(), started.getComponent().getClassName());

        // The recorded intent is used to build the screen, so it receives the same extras, such as
        // the "name" shown in its title.
        ActivityController<LobbyPipActivity> screen = Robolectric.buildActivity(LobbyPipActivity.class, started).setup();
        LobbyPipActivity activity = screen.get();
        idle();
        // r_four is not in CONTACTS and sends no video, so its tile is labelled "No Contact".
        Call stranger = join("r_four", room, false);
        idle();

        assertEquals("Pat One", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(fromNative.contains("UpdateTimerFromNative=true"));
        ViewGroup preview = activity.findViewById(R.id.preview_container);
        assertEquals("Front camera", ((TextView) ((ViewGroup) preview.getChildAt(0)).getChildAt(0)).getText().toString());
        // The tile for the later joiner comes first in the grid.
        assertEquals(List.of("No Contact", "Dr Two"), tileNames(activity.getWindow().getDecorView()));
        assertEquals(1, preview.getChildCount());
        RemoteParticipant me = seenAs(two, "8:acs:r_one");
        // r_two sees exactly one video stream from r_one, the local camera.
        assertEquals(1, me.getVideoStreams().size());

        // After the stranger hangs up and the looper runs, only Dr Two's tile is left.
        stranger.hangUp();
        idle();
        assertEquals(List.of("Dr Two"), tileNames(activity.getWindow().getDecorView()));

        // The mic button toggles: a first click mutes, a second unmutes, as seen from r_two.
        activity.findViewById(R.id.iv_mic_on).performClick();
        assertTrue(me.isMuted());
        activity.findViewById(R.id.iv_mic_on).performClick();
        assertFalse(me.isMuted());
        // Turning the camera off removes both the outgoing stream and the local preview; a second
        // click restores both.
        activity.findViewById(R.id.iv_camera_on).performClick();
        idle();
        assertTrue(me.getVideoStreams().isEmpty());
        assertEquals(0, preview.getChildCount());
        activity.findViewById(R.id.iv_camera_on).performClick();
        idle();
        assertEquals(1, me.getVideoStreams().size());
        assertEquals(1, preview.getChildCount());
        activity.findViewById(R.id.iv_switch_camera).performClick();
        assertEquals("Back camera", ((TextView) ((ViewGroup) preview.getChildAt(0)).getChildAt(0)).getText().toString());
        activity.findViewById(R.id.iv_minimise).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_view).getVisibility());

        // Ending the call first shows a confirmation dialog; only its positive button finishes the
        // screen and leaves the call.
        activity.findViewById(R.id.iv_call_end).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(seenAs(two, "8:acs:r_one"));
    }

    @Test
    public void videoCommandsActOnTheHostLobbyFragment() throws Exception {
        // Before any lobby view or registration, a command only shows the "Unable to do action"
        // toast.
        send("registerVideoCommand", Map.of("command", "mic", "value", true));
        assertEquals("Unable to do action", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // r_two joins without video here, so r_one's stream is the only video in the call.
        Call two = join("r_two", room, false);
        showPlatformView("video_lobby_channel");
        send("registerAcsManager", acsArguments());
        RemoteParticipant me = seenAs(two, "8:acs:r_one");
        ViewGroup preview = host.findViewById(R.id.preview_container);
        assertEquals(1, preview.getChildCount());

        // Sending mic with true twice leaves the user muted both times, so this command follows
        // its value rather than toggling.
        send("registerVideoCommand", Map.of("command", "mic", "value", true));
        assertTrue(me.isMuted());
        send("registerVideoCommand", Map.of("command", "mic", "value", true));
        assertTrue(me.isMuted());
        // camera_on with true stops the outgoing video and empties the preview, and with false
        // starts it again.
        send("registerVideoCommand", Map.of("command", "camera_on", "value", true));
        assertTrue(me.getVideoStreams().isEmpty());
        assertEquals(0, preview.getChildCount());
        send("registerVideoCommand", Map.of("command", "camera_on", "value", false));
        assertEquals(1, me.getVideoStreams().size());
        send("registerVideoCommand", Map.of("command", "change_camera_source", "value", true));
        assertEquals("Changing camera view", ShadowToast.getTextOfLatestToast());
        // end_call leaves the call but keeps the host activity open, unlike the call screen's end
        // button.
        send("registerVideoCommand", Map.of("command", "end_call", "value", true));
        assertNull(seenAs(two, "8:acs:r_one"));
        assertFalse(host.isFinishing());
    }

    @Test
    public void platformViewsAndTheirRemoval() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Call two = join("r_two", room, false);
        showPlatformView("video_lobby_channel");
        send("registerAcsManager", acsArguments());
        RemoteParticipant me = seenAs(two, "8:acs:r_one");
        assertEquals(1, me.getVideoStreams().size());
        // A rotation gives the plugins the activity again.
        engine.reattachToActivityForConfigChanges(host);
        // Showing the local camera view puts a VideoLobbyMainFragmentLocalCamera into its
        // container with one preview child.
        PlatformView local = showPlatformView("video_lobby_channel_local_camera");
        VideoLobbyMainFragmentLocalCamera camera = (VideoLobbyMainFragmentLocalCamera)
                host.getSupportFragmentManager().findFragmentById(R.id.video_lobby_main_container_local);
        ViewGroup preview = camera.requireView().findViewById(R.id.localvideocontainer);
        assertEquals(1, preview.getChildCount());

        // Disposing the platform view removes the preview renderer from the fragment.
        local.dispose();
        assertEquals(0, preview.getChildCount());

        // "local" removes only the local camera fragment; "video" removes the main lobby fragment,
        // stops r_one's video and leaves the call.
        send("removeLocalCamera", Map.of("removeCamera", "local"));
        assertNull(host.getSupportFragmentManager().findFragmentById(R.id.video_lobby_main_container_local));
        send("removeLocalCamera", Map.of("removeCamera", "video"));
        assertNull(host.getSupportFragmentManager().findFragmentById(R.id.video_lobby_main_container));
        assertTrue(me.getVideoStreams().isEmpty());
        assertNull(seenAs(two, "8:acs:r_one"));

        // The screen closes with the local camera still shown.
        showPlatformView("video_lobby_channel_local_camera");
        VideoStreamRendererView shown = (VideoStreamRendererView) ((ViewGroup) host.getSupportFragmentManager()
                .findFragmentById(R.id.video_lobby_main_container_local).requireView().findViewById(R.id.localvideocontainer)).getChildAt(0);
        // endVideoCall finishes the host; the renderer still shown must stop rendering once the
        // activity is destroyed.
        send("endVideoCall", null);
        assertTrue(host.isFinishing());
        hostController.pause().stop().destroy();
        assertFalse(shown.isRendering());
    }
}
