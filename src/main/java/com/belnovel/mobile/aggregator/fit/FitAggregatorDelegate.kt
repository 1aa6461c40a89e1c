/*
 * Connects the app to Google Fit. It requests read permissions, registers data types for updates,
 * reads raw and daily-bucketed history, and hands parsed records to the session. Instant types get
 * a data-update listener bound to a broadcast PendingIntent, followed by a read of today's data.
 * Aggregate types are read as a one-day summary and then polled by periodic WorkManager jobs.
 * Subscription state persists in SharedPreferences as two string sets of DataType names, and
 * dataTypeLookup turns those names back into types. A stopped session triggers disconnect, which
 * clears that state, disables Fit, signs out and cancels all tagged work.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The defaults wire in the shared session and a private preferences file. The parsers map is keyed
 * by the DataType of each returned DataSet and only covers weight and nutrition, so read yields no
 * records for other types. Every task continuation and listener that names an executor uses the
 * cached backgroundExecutor pool.
 */
internal class FitAggregatorDelegate(
    private val appContext: Context,
    private val session: Session = Session.getInstance(),
    private val parsers: Map<DataType, DataParser<DataSet, Collection<Record>>> = mapOf(
        DataType.TYPE_WEIGHT to DataParser.WeightParser,
        DataType.TYPE_NUTRITION to DataParser.NutritionParser
    ),
    private val summaryParser: DataParser<Bucket, Routine> = DataParser.SummaryParser,
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        SHARED_PREFS_FILE,
        Context.MODE_PRIVATE
    ),
    private val backgroundExecutor: Executor = Executors.newCachedThreadPool()
) : Session.SessionConnectionListener {

    init {
        // Registering during construction means a session stop reaches onSessionStopped, and
        // therefore disconnect, on every delegate instance that was built.
        session.addSessionConnectionListener(this)
    }

    // Synchronized: each type of one subscribe call is added from its own background task.
    @Synchronized
    private fun addSubscriptionsToPrefs(dataTypes: Iterable<DataType>) {
        // Only the aggregate members of dataTypes are kept, and they are merged with the names
        // already stored. For example, adding {weight, steps} to a stored aggregate set {calories}
        // gives {steps, calories}, while weight goes only into the instant set below.
        val newTypes = dataTypes.intersect(aggregateDataTypes)
            .map { it.name }
            .union(
                preferences.getStringSet(AGGREGATE_PREFS_KEY, emptySet()) ?: emptySet()
            )
        // Keeps the instant members and merges them with the stored instant names; types that are
        // in neither set are never stored.
        val newInstantTypes = dataTypes.intersect(instantDataTypes).map { it.name }.union(
            preferences.getStringSet(INSTANT_PREFS_KEY, emptySet()) ?: emptySet()
        )

        // Every passed type is logged, including ones that the intersections above dropped.
        dataTypes.forEach {
            BelnovelLog.i("Adding subscription preference for ${it.name}")
        }

        // This is a read-modify-write of both sets, which is why the method is synchronized. apply
        // updates the in-memory values at once, so the next getStringSet call already sees the
        // change even before the disk write ends.
        preferences.edit()
            .putStringSet(AGGREGATE_PREFS_KEY, newTypes.toSet())
            .putStringSet(INSTANT_PREFS_KEY, newInstantTypes.toSet())
            .apply()

    }

    @Synchronized
    private fun removeSubscriptionsFromPrefs(dataTypes: Iterable<DataType>) {
        // Removal matches by name and is applied to both sets, so a type is dropped whichever set
        // holds it. A name that is absent leaves the set as it was.
        val newTypes =
            (preferences.getStringSet(AGGREGATE_PREFS_KEY, emptySet()) ?: emptySet()).minus(
                dataTypes.map { it.name }.toSet()
            )
        val newInstantTypes =
            (preferences.getStringSet(INSTANT_PREFS_KEY, emptySet()) ?: emptySet()).minus(
                dataTypes.map { it.name }.toSet()
            )

        dataTypes.forEach {
            BelnovelLog.i("Removing subscription preference for ${it.name}")
        }

        // Shares the object's monitor with addSubscriptionsToPrefs, so a concurrent add and remove
        // cannot overwrite each other's result.
        preferences.edit()
            .putStringSet(AGGREGATE_PREFS_KEY, newTypes)
            .putStringSet(INSTANT_PREFS_KEY, newInstantTypes)
            .apply()
    }

    /**
     * Creates a data source notification request for a data type
     * @param dataType: DataType to monitor
     * @return success is added, excpetion if failed
     */
    internal fun createNotificationTask(dataType: DataType): Task<Void> {
        // Fit delivers updates for this type through the broadcast PendingIntent built by
        // createPendingIntent, whose action is the type's name.
        val sourceListener = DataUpdateListenerRegistrationRequest.Builder()
            .setDataType(dataType)
            .setPendingIntent(createPendingIntent(appContext, dataType))
            .build()
        BelnovelLog.i("Registering Data Update Notification to ${dataType.name}")
        // The returned task fails if registration fails; the success listener only logs. subscribe
        // chains its preference update and its read of today's data onto this task.
        return Fitness.getHistoryClient(
            appContext,
            toGoogleAccount(setOf(dataType), appContext)
        )
            .registerDataUpdateListener(sourceListener)
            .addOnSuccessListener {
                BelnovelLog.i("Registered Data Update Notification for ${dataType.name}")
            }
    }

    /**
     * Returns all datatypes being monitored for data updates
     * @return List of Active Google Fit DataTypes
     */
    fun currentSubscriptions(): List<DataType> {
        // Instant names come first, then aggregate names. A stored name that is missing from
        // dataTypeLookup is dropped by mapNotNull, and a null set becomes an empty list.
        val oneTimeSubscriptions =
            preferences.getStringSet(INSTANT_PREFS_KEY, emptySet())?.mapNotNull {
                dataTypeLookup[it]
            }
                ?: emptyList()
        val recurringSubscriptions =
            preferences.getStringSet(AGGREGATE_PREFS_KEY, emptySet())?.mapNotNull {
                dataTypeLookup[it]
            }
                ?: emptyList()
        return oneTimeSubscriptions + recurringSubscriptions
    }

    /**
     * Disconnects from Google Fit.
     */
    fun disconnect() {
        // The subscriptions are captured before the preferences are cleared, so the account and
        // the sign-out options still cover the previously granted types.
        val subscriptions = currentSubscriptions()
        preferences.edit().clear().apply()
        // A disableFit failure is only logged. continueWithTask runs the sign-out step whether
        // disableFit succeeded or failed.
        Fitness.getConfigClient(appContext, toGoogleAccount(subscriptions, appContext))
            .disableFit().addOnFailureListener {
                BelnovelLog.w("Could not disable fit. It could already be disconnected")
            }.addOnSuccessListener {
                BelnovelLog.i("Disabled Google Fit")
            }.continueWithTask(backgroundExecutor) {
                // The sign-out client is built with the old subscriptions as a fitness extension,
                // and a sign-out failure is only logged.
                GoogleSignIn.getClient(
                    appContext,
                    GoogleSignInOptions.Builder()
                        .addExtension(toFitnessOptions(subscriptions))
                        .build()
                ).signOut().addOnSuccessListener {
                    BelnovelLog.i("Logged out of Google Fit")
                }.addOnFailureListener {
                    BelnovelLog.w("User will need to grant permissions again")
                }
            }
        // These cancellations run right away and do not wait for the asynchronous disable and
        // sign-out chain. The FIT_WORK_TAG call also covers the periodic summary and reconcile
        // requests, since subscribe tags them with it.
        WorkManager.getInstance(appContext).cancelAllWorkByTag(SummaryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FitReadWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(HistoryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FIT_WORK_TAG)
    }

    /**
     * Fetches Daily Summary data for the given period.
     * @param from from date for data, defaults to 179 days ago
     * @param to end date, defaults to today
     * This function captures Summary Records for a given period. It is configured with its own Worker.
     */
    internal fun fetchHistory(from: LocalDate = LocalDate.now().minusDays(179), to: LocalDate = LocalDate.now()) {
        // The defaults span 179 days back through today, which is 180 days inclusive. The dates
        // are passed as ISO yyyy-MM-dd strings under the keys fromDate and toDate.
        val workRequest =
            OneTimeWorkRequest.Builder(SummaryWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .addTag(FIT_WORK_TAG)
                .setInputData(
                    Data.Builder()
                        .putString("fromDate", from.toString())
                        .putString("toDate", to.toString())
                        .build()
                )
                .build()
        // Plain enqueue, not unique work, so each call adds another SummaryWorker run.
        WorkManager.getInstance(appContext).enqueue(workRequest)
    }

    /**
     * Checks if app has permissions for given DataTypes
     * @param permissions: Set of DataTypes to check
     * @return Map of inputed DataTypes and boolean for granted/not granted
     */
    fun hasPermissions(permissions: Set<DataType>): Map<DataType, Boolean> {
        // Every requested type appears in the result. For the default user all values are false
        // and no Fit call is made.
        return mutableMapOf<DataType, Boolean>().apply {
            if (session.getUser() == User.DEFAULT_USER) {
                BelnovelLog.w("Default User cannot perform this action")
                permissions.forEach {
                    this[it] = false
                }
            } else {
                permissions.forEach {
                    // Each type is checked alone with default access, but the account is resolved
                    // from the whole requested set on every pass.
                    val fitnessOptions = FitnessOptions.builder().addDataType(it).build()
                    val hasPermission = GoogleSignIn.hasPermissions(
                        toGoogleAccount(
                            permissions,
                            appContext
                        ), fitnessOptions
                    )
                    this[it] = hasPermission
                }
            }
        }
    }

    companion object {
        /**
         * All types share one request code. Because the action is part of Intent equality, each
         * type still gets its own PendingIntent, and rebuilding it later returns a PendingIntent
         * equal to the registered one, which unregistering depends on.
         */
        private fun createPendingIntent(context: Context, dataType: DataType): PendingIntent {
            val intent = Intent(context, GoogleFitReceiver::class.java).apply {
                action = dataType.name
            }
            return PendingIntent.getBroadcast(
                context,
                GOOGLE_FIT_NOTIFICATION_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or FLAG_MUTABLE
            )
        }

        /**
         * Passed to GoogleSignIn.requestPermissions. The outcome reaches the caller through
         * PermissionLifecycleCallbacks, not through this class.
         */
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 10001
        private const val GOOGLE_FIT_NOTIFICATION_REQUEST_CODE = 10002
        const val SHARED_PREFS_FILE = "fit.prefs"
        const val INSTANT_PREFS_KEY = "instant"
        const val AGGREGATE_PREFS_KEY = "aggregate"
        /**
         * SUMMARY_WORKER_TAG and RECONCILE_WORKER_TAG are used as unique-work names. FIT_WORK_TAG
         * is the tag attached to the requests.
         */
        const val SUMMARY_WORKER_TAG = "Belnovel Summary Worker"
        const val RECONCILE_WORKER_TAG = "Belnovel Reconcile Worker"
        const val FIT_WORK_TAG = "BELNOVEL_FIT_WORK"
        private const val FLAG_MUTABLE = 1 shl 25
    }

    /**
     * Ending the session tears down the whole Fit connection through disconnect.
     */
    override fun onSessionStopped(user: User, records: List<Record>) {
        disconnect()
    }

    override fun onSessionStarted(user: User) {
        // no-op
    }

    /**
     * Reads all data for given data types for a given time period
     * @param dataTypes: DataTypes to be read
     * @param from: Epoch Millisecond of Period Start
     * @param to: Epoch Millisecond of Period End
     * @return Task that completes when all Data Type reads have completed
     */
    fun read(
        dataTypes: Set<DataType>,
        from: Long,
        to: Long
    ): Task<List<Task<*>>> {
        // The default user gets an already completed task with an empty list, and no read is
        // issued.
        return if (session.getUser() == User.DEFAULT_USER) {
            BelnovelLog.w("Default user cannot perform this action")
            Tasks.forResult(mutableListOf())
        } else {
            // Builds one read task per type, all over the same millisecond range, each with an
            // account resolved for the whole set.
            val dataTypeReaders = dataTypes.map { dataType ->
                val requestBuilder = DataReadRequest.Builder()
                    .setTimeRange(from, to, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                BelnovelLog.i("Reading dataType ${dataType.name} from:$from to:$to")
                // The continuation runs only when readData succeeds; a failed read skips straight
                // to the failure listener.
                Fitness.getHistoryClient(
                    appContext,
                    toGoogleAccount(dataTypes, appContext)
                ).readData(requestBuilder.read(dataType).build()).onSuccessTask(
                    backgroundExecutor
                ) { readResponse: DataReadResponse? ->
                    val results: Task<List<Record>> = if (readResponse != null) {
                        BelnovelLog.i("Response status: ${readResponse.status.statusCode}")
                        // Anything other than a status equal to RESULT_SUCCESS becomes a failed
                        // task below.
                        if (readResponse.status == Status.RESULT_SUCCESS) {
                            // Each data set is parsed by the parser for its own type. A type
                            // without a parser adds nothing, so for example a step-count read
                            // submits an empty list.
                            val dataSets = readResponse.dataSets
                            val recordList: List<Record> = mutableListOf<Record>().apply {
                                dataSets.forEach {
                                    val parsedData =
                                        parsers[it.dataType]?.parse(it) ?: emptyList()
                                    addAll(parsedData)
                                }
                            }
                            Tasks.forResult(recordList)
                        } else {
                            // A non-success status fails this type's task. unsubscribe below runs
                            // only if the error is an ApiException.
                            Tasks.forException(
                                FitAggregatorException(readResponse.status)
                            )
                        }
                    } else {
                        // A null response also fails only this type's task.
                        Tasks.forException(AggregatorException("Invalid response"))
                    }
                    results
                }.addOnSuccessListener(backgroundExecutor) { recordList: List<Record> ->
                    // Submit sorted by descending timestamp
                    val processed = recordList.sortedByDescending(Record::timestamp)
                    // Records are submitted newest first.
                    session.submitRecords(processed)
                }.addOnFailureListener(backgroundExecutor) { error: Exception ->
                    if (error is ApiException) {
                        // An ApiException from the read drops the type's subscription, its
                        // preferences, and possibly its update notification.
                        unsubscribe(dataType)
                    }
                }
            }
            // whenAllComplete never fails; the caller inspects each per-type task. Because the
            // listeners run on backgroundExecutor, the result can complete before submitRecords
            // has run.
            Tasks.whenAllComplete(dataTypeReaders)
        }
    }

    /**
     * Reads daily summary data for given data types for a given time period
     * @param dataTypes: DataTypes to be read
     * @param from: First day of the period
     * @param to: Last day of the period
     * @return Task that will resolve with the List of daily Routine records
     */
    fun readBucket(
        dataTypes: Set<DataType>,
        from: LocalDate,
        to: LocalDate
    ): Task<List<Routine>> {
        // The default user gets an empty list, and no request is made.
        return if (session.getUser() == User.DEFAULT_USER) {
            BelnovelLog.w("Default user cannot perform this action")
            Tasks.forResult(emptyList())
        } else if (!from.isBefore(to) && from != to) {
            // Only a from date after to is rejected; equal dates are allowed and give a one-day
            // window.
            Tasks.forException(
                AggregatorException(
                    cause = IllegalArgumentException("from parameter must be before to parameter")
                )
            )
        } else if (dataTypes.contains(DataType.TYPE_STEP_COUNT_DELTA)) {
            // Counts days inclusively using zone-free start-of-day times, so the result is always
            // whole days. For example, from = to gives 1, and from three days before to gives 4.
            val window = Duration.between(
                from.atStartOfDay(),
                to.plusDays(1).atStartOfDay()
            ).toDays()
            // Issues one request per day, each with a single bucket covering that local day.
            val requests = (0 until window).map {
                val day = from.plusDays(it)
                // The day length is computed across a zoned day, so a daylight-saving day gives 23
                // or 25 hours; a 23-hour day is 82,800,000 ms. That value fits the Int passed to
                // bucketByTime.
                val startTime =
                    day.atStartOfDay(ZoneId.systemDefault())
                val period =
                    Duration.between(startTime, startTime.plus(Period.ofDays(1))).toMillis()
                val requestBuilder = DataReadRequest.Builder()
                    .enableServerQueries()
                    .setTimeRange(
                        startTime.toInstant().toEpochMilli(),
                        startTime.plus(period, ChronoUnit.MILLIS).toInstant().toEpochMilli(),
                        TimeUnit.MILLISECONDS
                    )
                    .bucketByTime(period.toInt(), TimeUnit.MILLISECONDS)
                // Every requested type is added as an aggregate, including TYPE_STEP_COUNT_DELTA,
                // which the gate above requires.
                dataTypes.forEach { dataType ->
                    BelnovelLog.i("Adding ${dataType.name} to Summary Request")
                    // The derived estimated_steps source under the com.google.android.gms package
                    // is aggregated only when the caller passes AGGREGATE_STEP_COUNT_DELTA itself.
                    if (dataType == DataType.AGGREGATE_STEP_COUNT_DELTA) {
                        val dataSource = DataSource.Builder()
                            .setAppPackageName("com.google.android.gms")
                            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                            .setType(DataSource.TYPE_DERIVED)
                            .setStreamName("estimated_steps")
                            .build()
                        requestBuilder.aggregate(dataSource)
                    } else {
                        // A type for which getAggregateType() yields null is left out of the
                        // request.
                        dataType.getAggregateType()?.let {
                            requestBuilder.aggregate(dataType)
                        }
                    }
                }
                BelnovelLog.i("Reading Summary for $day")
                // Each day's read is its own task. A day with a non-success status fails that
                // task, and therefore the whole batch below.
                Fitness.getHistoryClient(
                    appContext,
                    toGoogleAccount(dataTypes, appContext)
                ).readData(requestBuilder.build())
                    .onSuccessTask(backgroundExecutor) { response ->
                        BelnovelLog.i("Response code ${response.status.statusCode}")
                        val task: Task<Routine> =
                            if (response.status.isSuccess) {
                                // Only the first parsed bucket becomes the day's Routine. If no
                                // bucket came back, first() throws, and the day's task fails.
                                val buckets = response.buckets
                                val routines = buckets.map { bucket ->
                                    summaryParser.parse(bucket)
                                }
                                Tasks.forResult(routines.first())
                            } else {
                                Tasks.forException(
                                    FitAggregatorException(response.status)
                                )
                            }
                        task
                    }
                    .addOnSuccessListener { routine ->
                        BelnovelLog.i("Fetched Summary data for $day")
                    }
            }
            // whenAllSuccess fails if any single day fails, and then nothing is submitted. The
            // returned task still resolves with every day's routine, including zero-step ones; the
            // filtering only affects what is submitted.
            Tasks.whenAllSuccess<Routine>(requests)
                .addOnSuccessListener(backgroundExecutor) { result: List<Routine> ->
                    val routines = result.mapNotNull { routine ->
                        (routine.steps != BigDecimal(0)).also {
                            if (!it) {
                                BelnovelLog.d("Filtered 0 step summary for day ${routine.activityID}")
                            }
                        }.let { if (it) routine else null }
                    }.sortedByDescending(Record::timestamp)
                    // Submits the non-zero-step routines newest first.
                    session.submitRecords(routines)
                }
                .addOnFailureListener {
                    // Any failed day unsubscribes every requested type, not only the type that
                    // caused the failure.
                    dataTypes.forEach { dataType ->
                        unsubscribe(dataType)
                    }
                }
        } else {
            // Reached only for a valid date range whose set lacks the step type. subscribe relies
            // on this path to roll back aggregates when steps are absent.
            Tasks.forException(
                AggregatorException(
                    cause = IllegalArgumentException(
                        "Requested DataTypes must contain " + DataType.TYPE_STEP_COUNT_DELTA.name
                    )
                )
            )
        }
    }

    /**
     * Removes a data source notification request for a data type
     * @param dataType: DataType to stop monitoring
     * @return success is removed, excpetion if failed
     */
    internal fun removeUpdateNotification(dataType: DataType): Task<Void> {
        BelnovelLog.i("Removing Data Update notification for ${dataType.name}")
        // Unregistering uses a rebuilt PendingIntent that equals the registered one. The
        // recording-client unsubscribe runs only if unregistering succeeded, and a failure in
        // either step fails the returned task.
        return Fitness.getHistoryClient(
            appContext,
            toGoogleAccount(listOf(dataType), appContext)
        )
            .unregisterDataUpdateListener(createPendingIntent(appContext, dataType))
            .onSuccessTask(backgroundExecutor) {
                Fitness.getRecordingClient(
                    appContext,
                    toGoogleAccount(
                        listOf(dataType),
                        appContext
                    )
                )
                    .unsubscribe(dataType)
            }.addOnSuccessListener {
                BelnovelLog.i("Removed Data Update notification for ${dataType.name}")
            }
    }

    /**
     * Launches a GoogleFit request to be shown on top of an activity for keys
     * @param activity: Activity in which GoogleFit Popup will be placed on top of
     * @param dataTypes: Set of DataTypes to request access to
     * @param listener: Function that accepts a Map of DataTypes and returns if the data types request was denied or granted
     */
    fun requestPermissions(
        activity: Activity,
        dataTypes: Set<DataType>,
        listener: (Map<DataType, Boolean>) -> Unit
    ) {
        // The default user's listener is invoked synchronously with every type set to false, and
        // no dialog is shown.
        if (session.getUser() == User.DEFAULT_USER) {
            BelnovelLog.w("Default user cannot perform this action")
            listener.invoke(
                mutableMapOf<DataType, Boolean>().apply {
                    dataTypes.forEach {
                        this[it] = false
                    }
                }
            )
        } else {
            // Requests read-only access for each type.
            val fitnessOptions =
                FitnessOptions.builder().apply {
                    dataTypes.forEach {
                        this.addDataType(it, FitnessOptions.ACCESS_READ)
                    }
                }.build()

            (activity.applicationContext as Application).apply {
                // The callbacks are registered on the Application before the request is launched.
                // They receive the listener, this delegate, the types and the application, and the
                // result reaches the listener through them.
                registerActivityLifecycleCallbacks(
                    PermissionLifecycleCallbacks(
                        listener,
                        this@FitAggregatorDelegate,
                        dataTypes,
                        this
                    )
                )
            }
            // The account is resolved for the same set of types that the options request.
            GoogleSignIn.requestPermissions(
                activity,
                GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                toGoogleAccount(
                    dataTypes,
                    activity
                ),
                fitnessOptions
            )
        }
    }

    /**
     * Subscribes to data update notifications for Data Types
     * @param dataTypes: DataTypes to be registered for on device updates
     * @return Task from DataTypes to be monitored that will resolve when all subscriptions have completed
     * Note: Aggregate DataTypes will be collected in daily bucket periods by background workers.
     */
    fun subscribe(
        dataTypes: Set<DataType>
    ): Task<List<Task<*>>> {
        // The default user gets an empty completed task, and nothing is registered.
        return if (session.getUser() == User.DEFAULT_USER) {
            BelnovelLog.w("Default user cannot perform this action")
            Tasks.forResult(mutableListOf())
        } else {
            // Types that are in neither set are ignored completely: no listener, no summary, no
            // preference.
            val aggregates = dataTypes.intersect(aggregateDataTypes)
            val instantDataTypes = dataTypes.intersect(instantDataTypes)

            // For each instant type, the preference is added or removed depending on whether
            // registration succeeds. Only after a successful registration is today's data read as
            // instant records.
            val readList = instantDataTypes.map { dt ->

                createNotificationTask(dt).addOnSuccessListener(backgroundExecutor) {
                    // Add all subscriptions onSuccess
                    addSubscriptionsToPrefs(setOf(dt))
                }.addOnFailureListener(backgroundExecutor) {
                    // Remove all subscriptions onFailure
                    removeSubscriptionsFromPrefs(setOf(dt))
                }.onSuccessTask(backgroundExecutor) {
                    // The range runs from local midnight to LocalTime.MAX, and toEpochMilli
                    // truncates the end to the last millisecond of the day.
                    val startDate = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
                    val endDate = ZonedDateTime.now().toLocalDate().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant()
                    // Sync today's data as instant events.
                    read(setOf(dt), startDate.toEpochMilli(), endDate.toEpochMilli())
                }
            }

            // Already stored aggregate subscriptions are included, so the summary read covers them
            // too; the intersection drops the stored instant types.
            val processingTypes: Set<DataType> = (currentSubscriptions() + aggregates).intersect(aggregateDataTypes)

            // readBucket requires TYPE_STEP_COUNT_DELTA in the set. For example, subscribing
            // {TYPE_DISTANCE_DELTA} with no stored step subscription fails, and the failure
            // listener stores nothing.
            val summaryDataType: Task<*> = if (processingTypes.isNotEmpty()) {

                // Reads only today. The failure listener removes only the newly requested
                // aggregates, while earlier stored ones stay. Each success listener is dispatched
                // separately to backgroundExecutor.
                readBucket(processingTypes, LocalDate.now(), LocalDate.now()).addOnFailureListener(
                    backgroundExecutor
                ) {
                    // Remove aggregate  on failure
                    removeSubscriptionsFromPrefs(aggregates)
                }.addOnSuccessListener(backgroundExecutor) {
                    // Add aggregate on success
                    addSubscriptionsToPrefs(aggregates)
                }.addOnSuccessListener(backgroundExecutor) {

                    // Poll daily summaries every 15 minutes, tagged so all fit work can be cancelled together
                    BelnovelLog.i("Registering Summary Worker")
                    // REPLACE means a repeated subscribe restarts the 15-minute period, which is
                    // WorkManager's minimum periodic interval.
                    WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                        SUMMARY_WORKER_TAG,
                        ExistingPeriodicWorkPolicy.REPLACE,
                        PeriodicWorkRequest.Builder(
                            SummaryWorker::class.java, 15, TimeUnit.MINUTES
                        ).addTag(
                            FIT_WORK_TAG
                        ).build()
                    )
                    BelnovelLog.i("Registered Summary Worker")
                }.addOnSuccessListener(backgroundExecutor) {

                    // Register a daily reconcile worker starting at the next 06:00 am
                    val currentEpochSeconds: Long
                    // The subtraction applies to the whole if-expression, giving the seconds until
                    // the next 06:00 local time. At 05:30 the delay is 1,800 s; at 07:00 it is
                    // 82,800 s, landing at 06:00 tomorrow.
                    val initialDelay = if (LocalTime.now().isBefore(LocalTime.of(6, 0, 0))) {
                        // The value is assigned in both branches so that it is definitely
                        // initialised before the subtraction.
                        currentEpochSeconds = ZonedDateTime.now().toEpochSecond()
                        LocalDateTime.of(LocalDate.now(), LocalTime.of(6, 0, 0))
                            .atZone(ZoneId.systemDefault()).toEpochSecond()
                    } else {
                        currentEpochSeconds = ZonedDateTime.now().toEpochSecond()
                        LocalDate.now().plusDays(1).atTime(LocalTime.of(6, 0, 0))
                            .atZone(ZoneId.systemDefault()).toEpochSecond()
                    } - currentEpochSeconds

                    // Enqueue next  work - every 24 hours at 06:00 AM
                    val periodicFitReconcile =
                        PeriodicWorkRequest.Builder(
                            FitReconcileWorker::class.java, 1, TimeUnit.DAYS,
                            5, TimeUnit.MINUTES
                        )
                            .setInitialDelay(
                                initialDelay, TimeUnit.SECONDS
                            )
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiresBatteryNotLow(true)
                                    .build()
                            )
                            .addTag(
                                FIT_WORK_TAG
                            )
                            .build()
                    val request = periodicFitReconcile
                    // REPLACE keeps a single reconcile job and resets its schedule on every
                    // successful subscribe.
                    WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                        RECONCILE_WORKER_TAG,
                        ExistingPeriodicWorkPolicy.REPLACE,
                        request
                    )
                    BelnovelLog.i("Registered Reconcile Worker")
                }
            } else {
                // With no aggregate types, a completed null task stands in for the summary read.
                Tasks.forResult(null)
            }
            // whenAllComplete never fails, so callers must inspect each instant task and the
            // summary task.
            Tasks.whenAllComplete(readList + summaryDataType)
        }
    }

    /**
     * Unsubscribes from data update notifications for Data Types
     * @param dataType: DataType to stop subscribed event for
     */
    fun unsubscribe(
        dataType: DataType
    ): Task<*> {
        // A snapshot taken before the preference removal below, for the notification decision.
        val instantDataTypes =
            currentSubscriptions().filter { instantDataTypes.contains(it) }

        // The preference removal runs on backgroundExecutor. The returned task resolves with null
        // when the type was not an instant subscription; otherwise it follows
        // removeUpdateNotification and fails if that fails.
        return Tasks.call(backgroundExecutor) {
            removeSubscriptionsFromPrefs(setOf(dataType))
        }.addOnSuccessListener(
            backgroundExecutor
        ) {
            // Both unique workers are cancelled once no aggregate subscription remains.
            if (currentSubscriptions().none { aggregateDataTypes.contains(it) }) {
                // No aggregate subscriptions: cancel the summary and reconcile workers
                WorkManager.getInstance(appContext).cancelUniqueWork(
                    SUMMARY_WORKER_TAG
                )

                WorkManager.getInstance(appContext).cancelUniqueWork(
                    RECONCILE_WORKER_TAG
                )

            }
        }
            .onSuccessTask(backgroundExecutor) {
                // Instant types also need their data update notification removed
                if (instantDataTypes.contains(dataType)) removeUpdateNotification(dataType) else Tasks.forResult(
                    null
                )

            }
    }
}

/**
 * Maps the stored preference names back to types. Every member of instantDataTypes and
 * aggregateDataTypes has an entry, so all stored names resolve.
 */
val dataTypeLookup = mapOf(
    DataType.TYPE_STEP_COUNT_DELTA.name to DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_DISTANCE_DELTA.name to DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_HEART_RATE_BPM.name to DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_MOVE_MINUTES.name to DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_WEIGHT.name to DataType.TYPE_WEIGHT,
    DataType.TYPE_CALORIES_EXPENDED.name to DataType.TYPE_CALORIES_EXPENDED,
    DataType.TYPE_NUTRITION.name to DataType.TYPE_NUTRITION
)

/**
 * These types get a data-update listener and raw reads, and they are the only types with default
 * parsers.
 */
val instantDataTypes: Set<DataType> = setOf(
    DataType.TYPE_WEIGHT,
    DataType.TYPE_NUTRITION
)

/**
 * These types are read as daily buckets and kept current by the summary and reconcile workers.
 */
val aggregateDataTypes: Set<DataType> = setOf(
    DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_CALORIES_EXPENDED
)


/**
 * Adds each type with default access; an empty input yields options with no types.
 */
private fun toFitnessOptions(dataTypes: Iterable<DataType>): FitnessOptions {
    val builder = FitnessOptions.builder()
    dataTypes.forEach {
        builder.addDataType(it)
    }
    return builder.build()
}

/**
 * The account is resolved again through the application context on every call, never cached, so it
 * always matches the types being requested.
 */
private fun toGoogleAccount(dataTypes: Iterable<DataType>, context: Context): GoogleSignInAccount {
    return GoogleSignIn.getAccountForExtension(context.applicationContext, toFitnessOptions(dataTypes))
}
