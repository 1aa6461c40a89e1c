/*
 * Bridges Flutter to the native peripheral flow: the method channel belnovel_package starts
 * SelectedPeripheralActivity from Dart calls, and the event channel belnovel_event streams results
 * back. A getPeriphalList call stores the unit preferences in UserData, launches the activity and
 * replies at once. Any outcome comes later as a broadcast with action "result", which
 * ResultStreamHandler forwards to the Dart listener. onAttachedToEngine must run first, since it
 * initialises the lateinit channels and context.
 */
package com.selbevan.belnovel_package

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

import com.selbevan.belnovel_package.activity.SelectedPeripheralActivity
import com.selbevan.belnovel_package.model.UserData
import com.selbevan.belnovel_package.utils.IntentKey

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap

/** BelnovelPackagePlugin */
class BelnovelPackagePlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var context: Context

  private lateinit var eventChannel: EventChannel

  companion object {
    /**
     * Held in the companion, so one channel is shared by all instances and reachable statically;
     * reading it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var methodChannel: MethodChannel

  }


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "belnovel_package")
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "belnovel_event")
    methodChannel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    eventChannel.setStreamHandler(ResultStreamHandler(context))


  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("PluginDebug", call.method)
    if (call.method == "getPlatformVersion") {
      result.success("Android version is okkoi ${Build.VERSION.RELEASE}")
    } else if(call.method == "getPeriphalList"){
      // Missing arguments leave every value null rather than failing.
      val data = call.arguments as HashMap<*, *>?
      val type = data?.get("type") as String?
      val fromGuidedSession = data?.get(IntentKey.IS_FROM_GUIDED_DASHBOARD) as String?
       val unitPreference = (data?.get(IntentKey.UNIT_PREFERENCE) as String?) ?: UserData.getInstance(context).unitPreference
      val glucosePreference = data?.get(IntentKey.BLOOD_SUGAR_PREFERENCE) as String?
      val fromManagedDevice = data?.get(IntentKey.IS_FROM_MANAGED_DEVICES) as String?
      UserData.getInstance(context).saveUnitPreference(unitPreference)
      UserData.getInstance(context).saveGlucoseUnit(glucosePreference)
      val intent = Intent(context, SelectedPeripheralActivity::class.java)
      // Needed because the start comes from the application context, which has no task of its own.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      intent.putExtra("type",type)
      // String?.toBoolean is true only for "true" in any case; null or any other text gives false.
      intent.putExtra(IntentKey.IS_FROM_GUIDED_DASHBOARD,fromGuidedSession.toBoolean())
      intent.putExtra(IntentKey.IS_FROM_MANAGED_DEVICES,fromManagedDevice.toBoolean())
      ContextCompat.startActivity(context,intent,Bundle())
      // Replies before the activity produces anything, with the same text as getPlatformVersion.
      result.success("Android version is okkoi ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
  }

  class ResultStreamHandler(private val context: Context) : EventChannel.StreamHandler{
    private var receiver:BroadcastReceiver? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
      val sink = events ?: return
      receiver = initReceiver(sink)
      // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
      ContextCompat.registerReceiver(context, receiver, IntentFilter("result"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCancel(arguments: Any?) {
      context.unregisterReceiver(receiver)
      receiver = null
    }
    private fun initReceiver(events: EventChannel.EventSink):BroadcastReceiver{
      return object : BroadcastReceiver()  {
        override fun onReceive(context: Context, intent: Intent?) {
          // A broadcast without the extra sends null to Dart.
          val intentValue = intent?.getStringExtra("result")
          events.success(intentValue)
        }
      }

    }
  }
}
