package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.fitness.data.DataType

/**
 * Waits for the app to resume after the permission request, then hands the granted types to the
 * listener once and unregisters itself.
 */
internal class PermissionLifecycleCallbacks(
    private val listener: (Map<DataType, Boolean>) -> Unit,
    private val delegate: FitAggregatorDelegate,
    private val dataTypes: Set<DataType>,
    private val application: Application
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        application.unregisterActivityLifecycleCallbacks(this)
        listener(delegate.hasPermissions(dataTypes))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
