/*
 * Registers a Flutter method channel named "messaging" when the plugin is attached to the engine,
 * and routes calls from Dart into onMethodCall. It also keeps the application context and the
 * current Activity, which it learns through the ActivityAware callbacks. The channel exists only
 * between onAttachedToEngine and onDetachedFromEngine.
 */
package com.selbevan.messaging.messaging

import android.app.Activity
import android.content.Context
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MessagingPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * This is lateinit, so reading it before onAttachedToEngine throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private val tag = "MSG_PLUGIN"
  private var context: Context? = null
  private var activity: Activity? = null
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "messaging")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(tag, "onMethodCall")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }
  override fun onDetachedFromActivityForConfigChanges() {
    Log.d("MESSAGE PLUGIN", "onDetachedFromActivityForConfigChanges")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // After a configuration change the binding supplies a new Activity instance, so the stored
    // reference is replaced rather than kept.
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    Log.d("MESSAGE PLUGIN", "onDetachedFromActivity")
    // Cleared so the plugin does not hold a destroyed Activity.
    activity = null
  }
}
