/*
 * Sets up BelnovelFitManager at app startup through AndroidX App Startup, after BelnovelIntializer
 * has run. It installs a FitAggregatorDelegate built on the application context, then subscribes
 * again to every type the delegate already reports as subscribed.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.startup.Initializer

import com.belnovel.mobile.BelnovelIntializer

class BelnovelFitInitializer : Initializer<BelnovelFitManager> {
    override fun create(context: Context): BelnovelFitManager {
        return BelnovelFitManager.also {
            BelnovelFitManager.delegate = FitAggregatorDelegate(context.applicationContext)
            BelnovelFitManager.subscribe(it.currentSubscriptions().toSet())
        }
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(BelnovelIntializer::class.java)
    }
}
