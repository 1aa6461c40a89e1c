/*
 * Connects a Flutter app to a native Android video lobby. On engine attach it registers two
 * platform view factories, a method channel and a broadcast receiver. Dart calls are dispatched
 * from onMethodCall to handlers that store call setup in PluginData, forward commands to fragments
 * found in the host activity, remove camera fragments, close the activity, or start
 * LobbyPipActivity once permissions are granted. The host activity is held through a weak
 * reference that is refreshed on each activity attach and shared with PluginData. Count-down timer
 * broadcasts are relayed back to Dart as "UpdateTimerFromNative".
 */
package com.selbevan.videolobby.video_lobby

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.selbevan.videolobby.video_lobby.pip.LobbyPipActivity
import com.selbevan.videolobby.video_lobby.ui.main.BroadcastUtils
import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragment
import com.selbevan.videolobby.video_lobby.ui.main.VideoLobbyMainFragmentLocalCamera
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

/** VideoLobbyPlugin */
class VideoLobbyPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Set to an empty reference in init, so reads before onAttachedToActivity give a null activity
   * instead of an uninitialized-property error.
   */
  private lateinit var activityReference :WeakReference<Activity?>
  /**
   * Created at engine attach and handed to NativeViewFactory; the command handlers below find
   * fragments through the fragment manager and do not read this field.
   */
  private lateinit var frag: VideoLobbyMainFragment
  private val tag = "VIDEO_PLUGIN"
  private val success = "Success"
  /**
   * Built in onAttachedToEngine with whatever activity is held at that point, and told again
   * through setActivity in onAttachedToActivity.
   */
  private var localCamFactory :NativeViewLocalCameraFactory? =null
  init {
    activityReference = WeakReference(null)
  }

  private val activity: Activity?
    get() = activityReference.get()

  /**
   * Prefers the stored context and falls back to the held activity's application context; it
   * returns null when neither is available.
   */
  protected fun getApplicationContext(): Context? {
    var context = contextReference.get()
    if (context == null) {
      context = if (activity != null) {
        activity!!.applicationContext
      } else null
    }
    return context
  }

  private var contextReference: WeakReference<Context?> =
      WeakReference(null)


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    frag = VideoLobbyMainFragment()

    // The first view type uses the same name as the method channel, and the Dart side must use
    // these exact ids.
    flutterPluginBinding.platformViewRegistry.registerViewFactory("video_lobby_channel",
      NativeViewFactory(frag))
    localCamFactory = NativeViewLocalCameraFactory(activity)
    flutterPluginBinding.platformViewRegistry.registerViewFactory("video_lobby_channel_local_camera", localCamFactory!!)
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "video_lobby_channel")
    channel.setMethodCallHandler(this)
    // The receiver is registered with the application context, so it does not depend on the
    // activity reference being set.
    BroadcastUtils.registerCountUpReceiverBroadcastReceiver(flutterPluginBinding.applicationContext, counterUpBroadcastReceiver)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "registerVideoCommand" -> {
        // Only a non-null command is forwarded; value may be null and is passed on as is, and Dart
        // gets Success in either case.
        if (call.hasArgument("command")) {
          val command  = call.argument<String>("command")
          val value  = call.argument<Boolean>("value")
          command?.let {
            sendCommand(it ,value)
          }
        }
        result.success(success)
      }
      "registerAcsManager" -> {
        if (call.hasArgument("acsToken")) {
          val acsToken = call.argument<String>("acsToken")
          val comUserId  = call.argument<String>("commUserId")
          val roomId  = call.argument<String>("roomId")
          val contactsJson = call.argument<String>("contacts")
          // Nothing is stored unless both token and user id are present, while roomId and contacts
          // may be null.
          if (acsToken != null && comUserId != null) {
            saveAcsToken(acsToken,comUserId,roomId, contactsJson )
          }
        }
        result.success(success)
      }
      "launchVideoActivity" ->{
        launchVideoCmd(call,result)
      }
      "endVideoCall" ->{
        endVideoCallCmd(result)
      }
      "removeLocalCamera" ->{
        if(call.hasArgument("removeCamera")) {
          val removeCamera = call.argument<String>("removeCamera")
          // "video" removes the main lobby fragment; any other value, including null, removes the
          // local camera fragment instead.
          if(removeCamera!=null && removeCamera.equals("video")){
            disposeVideoCamera()
          }else{
            disposeLocalCamera()
          }
        }
        result.success(success)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun endVideoCallCmd(result:Result){
    try {
      // Closes the activity the plugin is attached to; any exception is ignored and Dart still
      // gets Success.
      activity?.finish()
    }catch (e:Exception){

    }
    result.success(success)
  }

  private fun launchVideoCmd(call: MethodCall,result:Result){
    // Only the presence of "launchVideo" is checked, not its value, and "name" is saved before the
    // launch is attempted.
    if (call.hasArgument("launchVideo")) {
      PluginData.fullName = call.argument<String>("name")
      launchVideoActivity()
    }
    result.success(success)
  }
  private fun launchVideoActivity(){
    // Swallowing exceptions means a missing activity (the !! below) ends the launch quietly, while
    // Dart is still told Success.
    try {
      checkPermissions()
    }catch (e:Exception){}
  }

  private fun checkPermissions() {
    val permissionsBelow13: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val permissionsAbove13: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    // On API 33 (TIRAMISU) and later, only audio and camera are checked, so two permissions; below
    // it, storage is added, giving three.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionsAbove13 else permissionsBelow13
    val permissionsToRequest = arrayListOf<String>()
    permissions.forEach {
      if (ActivityCompat.checkSelfPermission(activity!!, it) != PackageManager.PERMISSION_GRANTED)
        permissionsToRequest.add(it)
    }
    // If any permission is missing, the permissions are requested with request code 1 and nothing
    // is launched. This class registers no permission result handler, so the activity starts only
    // on a later call once all permissions are granted.
    if (permissionsToRequest.isNotEmpty()) {
      activity?.let { ActivityCompat.requestPermissions(it, permissionsToRequest.toTypedArray(), 1) }
    } else {
      //Launch Activity here
      val intent = Intent(activity, LobbyPipActivity::class.java)
      activity?.startActivity(intent)

    }
  }
  private fun sendCommand(command :String,value:Boolean?){
      val fragment = getVideoLobbyFragment()
    if (fragment!=null){
      fragment.sendCommand(command,value)
    }else{
      // The toast appears when no fragment sits in the main container, for example before the
      // lobby view has been shown.
      Toast.makeText(activity,"Unable to do action",Toast.LENGTH_SHORT).show()
    }
  }
  private fun getVideoLobbyFragment():VideoLobbyMainFragment?{
    // The host must be a FragmentActivity, and a null activity makes this cast throw. sendCommand
    // does not catch this.
    val supportFragmentManager: FragmentManager = (activity as FragmentActivity).supportFragmentManager
    val mainFragment: Fragment?  = supportFragmentManager.findFragmentById(R.id.video_lobby_main_container)
    if(mainFragment!=null){
      // An unchecked cast: a fragment of another type in this container throws here.
      return mainFragment as VideoLobbyMainFragment
    }
    return null
  }

  private fun getVideoLobbyFragmentLocalCamera(): VideoLobbyMainFragmentLocalCamera?{
    val supportFragmentManager: FragmentManager = (activity as FragmentActivity).supportFragmentManager
    val mainFragment: Fragment?  = supportFragmentManager.findFragmentById(R.id.video_lobby_main_container_local)
    if(mainFragment!=null){
      return mainFragment as VideoLobbyMainFragmentLocalCamera
    }
    return null
  }

  private fun disposeLocalCamera(){
    try {
      val fragment: VideoLobbyMainFragmentLocalCamera? = getVideoLobbyFragmentLocalCamera()
      if (fragment != null) {
        // Local video is turned off before the removal is committed; commit only schedules the
        // transaction on the fragment manager.
        fragment.turnOffLocalVideo()
        val supportFragmentManager: FragmentManager = (activity as FragmentActivity).supportFragmentManager
        supportFragmentManager.beginTransaction().remove(fragment).commit()
      }

    }catch (e:Exception){
      Log.e(tag, "disposeLocalCamera: Going to remove local camera:: "+e.localizedMessage )
    }
  }
  private fun disposeVideoCamera(){
    try {
      val fragment: VideoLobbyMainFragment? = getVideoLobbyFragment()
      if (fragment != null) {
        fragment.turnOffLocalVideo()
        val supportFragmentManager: FragmentManager = (activity as FragmentActivity).supportFragmentManager
        supportFragmentManager.beginTransaction().remove(fragment).commit()
      }

    }catch (e:Exception){
      Log.e(tag, "disposeVideoCamera: Going to remove video camera:: "+e.localizedMessage )
    }
  }

  /**
   * Values go into PluginData first, so a main fragment already on screen reads the new token,
   * user and room when setupVideoLobby runs.
   */
  private fun saveAcsToken(acsToken: String, comUserId: String, roomId: String?,
                           contacts: String?) {
    PluginData.acsToken = acsToken
    PluginData.comUserId = comUserId
    PluginData.roomId = roomId
    PluginData.contactList = getContactList(contacts)
    val supportFragmentManager: FragmentManager = (activity as FragmentActivity).supportFragmentManager
    val mainFragment: Fragment?  = supportFragmentManager.findFragmentById(R.id.video_lobby_main_container)
    if(mainFragment!=null && mainFragment is VideoLobbyMainFragment){
      mainFragment.setupVideoLobby()
    }

  }

  /**
   * A malformed JSON string makes Gson throw here, and nothing in this path catches it.
   */
  private fun getContactList(contacts: String?): List<Contact> {
    // The contacts string must be a JSON array of Contact objects. For example, an array with two
    // objects gives a two-element list, and no contacts give an empty one.
    return Gson().fromJson(contacts, Array<Contact>::class.java)?.asList() ?: emptyList()
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // After this, further Dart calls are no longer dispatched to this handler, and the activity
    // reference is emptied.
    activityReference.clear()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityReference = WeakReference(binding.activity)
    // PluginData holds the same WeakReference object, so clear() in the config-change detach also
    // empties it until the reattach assigns a new one.
    PluginData.activity = activityReference
    localCamFactory?.setActivity()
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activityReference.clear()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityReference = WeakReference(binding.activity)
    PluginData.activity = activityReference
  }

  /**
   * Unlike the config-change detach, this keeps the activity reference as it is.
   */
  override fun onDetachedFromActivity() {
    Log.e(tag, "onDetachedFromActivity: " )

  }

  private val counterUpBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Only the count-down action is handled. Intents without extras send nothing, and a missing
      // START_TIMER reads as false.
      if (intent.action == BroadcastUtils.UPDATE_COUNT_DOWN_TIMER) {
        intent.extras?.let {
          val startTimer: Boolean = it.getBoolean(BroadcastUtils.START_TIMER)
          sendCommandFromNative(startTimer )
        }
      }

    }
  }
  private fun sendCommandFromNative(callConnected :Boolean){
    try {
      // Sent without a result callback; failures such as a channel that is not yet initialized are
      // only logged.
      channel.invokeMethod("UpdateTimerFromNative", callConnected)
    } catch (e: java.lang.Exception) {
      Log.d(tag, "updateBadgeFromNative() : " + e.message)
    }

  }
}
