/*
 * Bug-reporting client bound to one Activity: once the device is approved, it can keep consented
 * diagnostic events and sampled screen frames, and on request captures the screen, freezes events,
 * frames and metadata into a JSON payload for an editor dialog, then posts it on a background
 * thread. Main-thread state (generation, busy, recording, sensitive, foreground) coordinates the
 * asynchronous work. Generation rises on pause, sensitive screens, stopping and each report, so a
 * capture started under an older value is discarded. Approval polling runs on the main handler,
 * and lifecycle callbacks track foreground and call close on destroy.
 */
package dev.pritatix.screen_reporter

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.PixelCopy
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

class PritaTix @JvmOverloads constructor(
    private val activity: Activity,
    private val config: Config,
    private val captureProvider: (((Bitmap?) -> Unit) -> Unit)? = null
) : AutoCloseable, ReporterNetworkRecorder {
    /**
     * With isActive false the instance stays inert for good, because setActive refuses to enable
     * it. allowInsecureLocal only admits plain http for the three local hosts checked in init.
     */
    data class Config(
        val apiKey: String,
        val endpoint: String,
        val recipient: String,
        val appVersion: String = "unknown",
        val environment: String = "development",
        val isActive: Boolean = true,
        val allowInsecureLocal: Boolean = false,
        val deviceApprovalRequired: Boolean = true,
    )

    /**
     * Main-looper handler; the approval poll, frame sampling, capture timeouts and submit results
     * all run on the UI thread through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so uploads run one at a time; close shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var monitor: ScreenshotMonitor? = null
    /**
     * Kept as a Lazy object so close can check isInitialized instead of creating a registration
     * only to close it. Its callback reruns updateDeviceApproval.
     */
    private val deviceRegistrationLazy = lazy {
        DeviceRegistration(activity, config.endpoint, config.apiKey) {
            updateDeviceApproval()
        }
    }
    private val deviceRegistration by deviceRegistrationLazy
    /**
     * Approval is skipped only for a debuggable build whose config sets deviceApprovalRequired to
     * false; a release build always requires it.
     */
    private val requiresDeviceApproval =
        config.deviceApprovalRequired ||
            (activity.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE) == 0

    @Volatile private var active = config.isActive
    @Volatile private var recording = false
    @Volatile private var sensitive = false
    /**
     * True from showReport until the editor closes, the capture is discarded or resetSession runs;
     * it blocks recording, sampling and new prompts.
     */
    @Volatile private var busy = false
    /**
     * Incremented by showReport and resetSession; a capture callback holding an older value just
     * recycles its bitmap.
     */
    private var reportRequest = 0L
    private var reportDialog: SharedReportEditor? = null
    /**
     * Event timestamps come from this clock, measured from the started field.
     */
    private val diagnosticBuffer by lazy {
        DiagnosticBuffer({ SystemClock.elapsedRealtime() - started })
    }
    private var includeReplay = false
    private var recordingPrompt: AlertDialog? = null
    @Volatile private var foreground = true
    /**
     * Snapshot counter: asynchronous captures and the recording prompt compare their saved value
     * against it and give up if it moved.
     */
    private var generation = 0
    @Volatile private var screen = "unknown"
    private var dropped = 0
    /**
     * Sum of raw JPEG sizes in frames, not of their Base64 text.
     */
    private var frameBytes = 0
    private val started = if (config.isActive) SystemClock.elapsedRealtime() else 0L
    private val frames = mutableListOf<JSONObject>()
    private var indicator: TextView? = null
    private var deviceDialog: AlertDialog? = null
    private var deviceMessage: TextView? = null
    /**
     * Volatile because the executor sets it while resetSession or setActive on the main thread may
     * call disconnect.
     */
    @Volatile private var connection: HttpURLConnection? = null

    private val deviceApproved: Boolean
        get() = !requiresDeviceApproval || deviceRegistration.approved

    /**
     * Reschedules itself while active: every 5 seconds while the device dialog is open, otherwise
     * every 30. It only refreshes while in the foreground, and the loop ends once active is false.
     */
    private val approvalPoll = object : Runnable {
        override fun run() {
            if (active && foreground && requiresDeviceApproval) {
                deviceRegistration.refresh()
            }
            if (active) {
                handler.postDelayed(this, if (deviceDialog != null) {
                    5_000L
                } else {
                    30_000L
                })
            }
        }
    }

    /**
     * Runs when the registration reports a change. Approval creates the monitor, whose callback
     * opens a report; losing approval closes it and stops any recording.
     */
    private fun updateDeviceApproval() {
        if (!active) {
            return
        }
        if (deviceApproved) {
            if (monitor == null) {
                monitor = ScreenshotMonitor(activity) { showReport() }
            }
        } else {
            monitor?.close()
            monitor = null
            stopRecording()
        }
        // deviceMessage is null unless the device dialog is showing, so the text is only updated
        // for an open dialog.
        deviceMessage?.text = "App: " +
            config.recipient +
            "\nStatus: " +
            deviceRegistration.status +
            "\n\n" +
            (deviceRegistration.code ?: "") +
            "\n\n" +
            (deviceRegistration.error ?: "Choose this app in the web console, open Devices and approve this code. Codes expire after 10 minutes.")
    }

    /**
     * Shows at most one device dialog, and only while active, in the foreground and with no report
     * in progress.
     */
    fun requestDeviceRegistration() {
        if (!active ||
            !foreground ||
            activity.isFinishing ||
            busy ||
            deviceDialog != null) {
            return
        }
        val message = TextView(activity).apply {
            setPadding(32, 24, 32, 24)
            setTextIsSelectable(true)
            text = "Connecting…"
        }
        deviceMessage = message
        deviceDialog = AlertDialog.Builder(activity)
            .setTitle("Connect this device")
            .setView(message)
            .setPositiveButton("Refresh", null)
            .setNegativeButton("Close", null)
            .setOnDismissListener {
                deviceDialog = null
                deviceMessage = null
            }
            .show()
        // The click listener is set on the button after show, so Refresh forces a refresh without
        // dismissing the dialog.
        deviceDialog?.getButton(
            AlertDialog.BUTTON_POSITIVE
        )?.setOnClickListener {
            deviceRegistration.refresh(true)
        }
        // Forced refresh now, then the poll is rescheduled at 5 seconds so only one copy of it is
        // queued.
        deviceRegistration.refresh(true)
        handler.removeCallbacks(approvalPoll)
        handler.postDelayed(approvalPoll, 5_000L)
    }

    /**
     * Reacts only to its own activity; other activities in the application are ignored.
     */
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(candidate: Activity) {
            if (candidate == activity) {
                foreground = true
                record("lifecycle", "resumed")
            }
        }

        override fun onActivityPaused(candidate: Activity) {
            if (candidate == activity) {
                // Logged before foreground goes false, since canRecord rejects events from the
                // background.
                record("lifecycle", "paused")
                foreground = false
                // Invalidates captures in flight and any pending recording prompt.
                generation += 1
            }
        }

        override fun onActivityDestroyed(candidate: Activity) {
            if (candidate == activity) {
                close()
            }
        }

        override fun onActivityCreated(candidate: Activity, state: Bundle?) = Unit
        override fun onActivityStarted(candidate: Activity) = Unit
        override fun onActivityStopped(candidate: Activity) = Unit
        override fun onActivitySaveInstanceState(candidate: Activity, state: Bundle) = Unit
    }

    init {
        if (config.isActive) {
            activity.application.registerActivityLifecycleCallbacks(lifecycle)
            val url = URL(config.endpoint)
            require(
                url.protocol == "https" ||
                    config.allowInsecureLocal &&
                    url.host in listOf("localhost", "127.0.0.1", "10.0.2.2")
            )
            if (deviceApproved) {
                monitor = ScreenshotMonitor(activity) { showReport() }
            }
            if (requiresDeviceApproval) {
                handler.post(approvalPoll)
            }
        }
    }

    /**
     * Truncates the id to 200 characters. A sensitive screen bumps generation and wipes buffered
     * events and frames; the flag stays set until the next call passes false.
     */
    fun setScreen(id: String, sensitive: Boolean = false) {
        screen = id.take(200)
        this.sensitive = sensitive
        if (sensitive) {
            generation += 1
            clear()
        } else {
            record("navigation", screen)
        }
    }

    /**
     * Synchronized because operation finishers may call in from other threads; events are silently
     * dropped whenever canRecord is false.
     */
    @Synchronized
    fun record(type: String, name: String, attributes: Map<String, Any?> = emptyMap()) {
        if (!canRecord()) {
            return
        }
        diagnosticBuffer.record(type, name, screen, attributes)
    }

    /**
     * Every gate must hold: consented recording, approval, foreground, no sensitive screen, and no
     * report, prompt or device dialog open.
     */
    private fun canRecord() =
        active &&
            deviceApproved &&
            recording &&
            !sensitive &&
            !busy &&
            foreground &&
            recordingPrompt == null &&
            deviceDialog == null

    /**
     * Keeps the first 26 attributes in map order, then adds actionId, which replaces any caller
     * key of that name. The id is returned even when nothing was recorded.
     */
    fun recordAction(
        name: String,
        attributes: Map<String, Any?> = emptyMap()
    ): String {
        val id = UUID.randomUUID().toString()
        record(
            "action",
            name,
            attributes.entries
                .take(26)
                .associate { it.key to it.value } +
                mapOf("actionId" to id)
        )
        return id
    }

    /**
     * Same 26-attribute limit; actionId is added only when non-null.
     */
    fun recordStateChange(
        name: String,
        attributes: Map<String, Any?>,
        actionId: String? = null
    ) {
        record(
            "state",
            name,
            attributes.entries
                .take(26).associate { it.key to it.value } +
                (actionId?.let { mapOf("actionId" to it) } ?: emptyMap())
        )
    }

    /**
     * errorType and optional actionId are the only attributes, so no caller data is attached.
     */
    fun recordError(code: String, errorType: String, actionId: String? = null) {
        record(
            "error",
            code,
            mapOf("errorType" to errorType) +
                (actionId?.let { mapOf("actionId" to it) } ?: emptyMap())
        )
    }

    @Synchronized
    fun startOperation(name: String, actionId: String? = null): ReporterOperation =
        startScope("operation", name, "operationId", actionId)

    @Synchronized
    override fun startNetworkRequest(
        method: String,
        host: String,
        actionId: String?
    ): ReporterOperation =
        startScope("network", "$method $host", "requestId", actionId)

    /**
     * Saves whether recording was allowed and the buffer session at start; the finisher records
     * only if both still match, so an operation ending after a clear leaves no orphan end event.
     * Example: started at 1000 ms and finished at 1250 ms gives elapsedMs 250.
     */
    private fun startScope(
        type: String,
        name: String,
        key: String,
        actionId: String?
    ): ReporterOperation {
        val id = UUID.randomUUID().toString()
        val session = diagnosticBuffer.sessionId
        val allowed = canRecord()
        val started = SystemClock.elapsedRealtime()
        val ids = mapOf(key to id) +
            (actionId?.let { mapOf("actionId" to it) } ?: emptyMap())
        // Goes through record, which checks canRecord again on its own.
        record(type, name, ids + mapOf("phase" to "start"))
        return ReporterOperation(id) { details ->
            synchronized(this) {
                if (allowed && session == diagnosticBuffer.sessionId) {
                    // A network finisher with phase "response" reports headersElapsedMs; every
                    // other finish reports elapsedMs.
                    val elapsedKey =
                        if (type == "network" && details["phase"] == "response") {
                            "headersElapsedMs"
                        } else "elapsedMs"
                    record(
                        type,
                        name,
                        details + ids +
                            mapOf(
                                elapsedKey to
                                    SystemClock.elapsedRealtime() - started
                            )
                    )
                }
            }
        }
    }

    /**
     * Stops recording, aborts any upload, closes the editor and drops any capture in flight by
     * advancing reportRequest.
     */
    fun resetSession() {
        stopRecording()
        screen = "unknown"
        reportRequest += 1
        connection?.disconnect()
        reportDialog?.dismiss()
        reportDialog = null
        busy = false
    }

    /**
     * Coordinates are clamped, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    fun recordTouch(x: Float, y: Float) {
        record(
            "touch",
            "Pointer down",
            mapOf("x" to x.coerceIn(0f, 1f), "y" to y.coerceIn(0f, 1f))
        )
    }

    /**
     * While active but unapproved it opens the device dialog instead of the consent prompt.
     */
    fun requestRecording(includeReplay: Boolean = true) {
        if (active && !deviceApproved) {
            requestDeviceRegistration()
            return
        }
        if (!active ||
            recording ||
            busy ||
            recordingPrompt != null ||
            deviceDialog != null ||
            !foreground) {
            return
        }
        // If the activity pauses or recording is reset before Start is tapped, generation moves
        // and the tap is ignored.
        val promptGeneration = generation
        recordingPrompt = AlertDialog.Builder(activity)
            .setTitle("Start diagnostic recording?")
            .setMessage(
                if (includeReplay) {
                    "Keep up to 60 seconds of app images and 120 seconds of diagnostic events locally. Review and consent separately before uploading."
                } else {
                    "Keep up to 120 seconds of diagnostic events locally, without replay images. Review and consent separately before uploading."
                }
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Start") { _, _ ->
                if (!active || generation != promptGeneration || !foreground) {
                    return@setPositiveButton
                }
                // Cleared before recording starts so canRecord passes for the session event below.
                recordingPrompt = null
                this.includeReplay = includeReplay
                recording = true
                // Each session starts with empty buffers.
                clear()
                indicator = TextView(activity).apply {
                    text = "● Recording · tap to stop"
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.BLACK)
                    setPadding(18, 12, 18, 12)
                    setOnClickListener { stopRecording() }
                }
                (activity.window.decorView as? ViewGroup)?.addView(
                    indicator,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                record("session", "Recording started")
                // The frame loop runs only when replay images were agreed to.
                if (includeReplay) {
                    handler.post(sample)
                }
            }
            .setOnDismissListener { recordingPrompt = null }
            .show()
    }

    /**
     * Can be called repeatedly: it resets flags, cancels the frame loop, removes the badge and
     * wipes buffers, while the generation bump drops captures in flight.
     */
    fun stopRecording() {
        recording = false
        includeReplay = false
        recordingPrompt?.dismiss()
        recordingPrompt = null
        generation += 1
        handler.removeCallbacks(sample)
        (indicator?.parent as? ViewGroup)?.removeView(indicator)
        indicator = null
        clear()
    }

    /**
     * Shares the lock with record so a clear never interleaves with an event write.
     */
    @Synchronized
    private fun clear() {
        diagnosticBuffer.clear()
        frames.clear()
        frameBytes = 0
        dropped = 0
    }

    // Samples a replay frame every two seconds, keeping at most 30 frames, 8 MiB and 60 seconds.
    private val sample = object : Runnable {
        override fun run() {
            if (!active || !recording) {
                return
            }
            // Skips capturing while blocked or unfocused but keeps the loop running.
            if (!busy && deviceDialog == null && !sensitive && activity.hasWindowFocus()) {
                val expected = generation
                capture { bitmap ->
                    if (expected != generation || !recording || busy) {
                        bitmap?.recycle()
                        return@capture
                    }
                    if (bitmap == null) {
                        return@capture
                    }
                    val data = jpeg(bitmap).also { bitmap.recycle() }
                    // Frames over 1.5 MB are counted as dropped instead of stored.
                    if (data.size > 1_500_000) {
                        dropped += 1
                        return@capture
                    }
                    frames += JSONObject()
                        .put(
                            "timeMs",
                            SystemClock.elapsedRealtime() - started
                        )
                        .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
                    frameBytes += data.size
                    // Drops the oldest frame while over 30 frames, over 8 MiB, or when the oldest
                    // is more than 60 s old; a 31st frame pushes out the first. Decoding the
                    // Base64 recovers the raw size that was added to frameBytes.
                    while (frames.size > 30 ||
                        frameBytes > 8_388_608 ||
                        frames.isNotEmpty() &&
                        SystemClock.elapsedRealtime() - started -
                        frames.first().getLong("timeMs") > 60_000
                    ) {
                        frameBytes -= Base64.decode(
                            frames.removeAt(0).getString("data"),
                            Base64.NO_WRAP
                        ).size
                        dropped += 1
                    }
                }
            }
            // Runs again every 2 seconds whether or not a frame was taken; stopRecording removes
            // the pending run.
            handler.postDelayed(this, 2_000)
        }
    }

    /**
     * Turning off tears down the monitor, recording, upload, editor, poll and device dialog.
     * Turning on re-creates the monitor if approved and restarts the poll.
     */
    fun setActive(value: Boolean) {
        if (!config.isActive && value) {
            return
        }
        active = value
        if (!value) {
            stopRecording()
            monitor?.close()
            monitor = null
            connection?.disconnect()
            reportDialog?.dismiss()
            reportDialog = null
            handler.removeCallbacks(approvalPoll)
            deviceDialog?.dismiss()
        } else {
            if (monitor == null && deviceApproved) {
                monitor = ScreenshotMonitor(activity) { showReport() }
            }
            if (requiresDeviceApproval) {
                handler.removeCallbacks(approvalPoll)
                handler.post(approvalPoll)
            }
        }
    }

    /**
     * Calls done with null rather than capturing for an inactive or unapproved instance, a
     * sensitive screen, a finishing activity or a FLAG_SECURE window.
     */
    private fun capture(done: (Bitmap?) -> Unit) {
        if (!active ||
            !deviceApproved ||
            sensitive ||
            activity.isFinishing ||
            (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            done(null)
            return
        }
        // The completed flag makes done run once: whichever of the provider or the 5-second
        // timeout comes first wins, and a later bitmap is recycled.
        captureProvider?.let { provider ->
            val expected = generation
            var completed = false
            val finish: (Bitmap?) -> Unit = { bitmap ->
                activity.runOnUiThread {
                    if (completed) {
                        bitmap?.recycle()
                    } else {
                        completed = true
                        // Conditions are checked again on the UI thread, since they may have
                        // changed while the provider was working.
                        if (expected != generation ||
                            !active ||
                            !deviceApproved ||
                            sensitive ||
                            !foreground ||
                            activity.isFinishing ||
                            (activity.window.attributes.flags and
                                WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                            bitmap?.recycle()
                            done(null)
                        } else {
                            done(bitmap)
                        }
                    }
                }
            }
            handler.postDelayed({ finish(null) }, 5_000)
            try {
                provider(finish)
            } catch (e: Exception) {
                finish(null)
            }
            return
        }
        val view = activity.window.decorView
        if (view.width <= 0 || view.height <= 0) {
            done(null)
            return
        }
        val expected = generation
        // Caps the width at 720 px without upscaling: a 1440×3040 view gives 720×1520, while a
        // 600-wide view stays full size.
        val scale = minOf(1f, 720f / view.width)
        val bitmap = Bitmap.createBitmap(
            (view.width * scale).toInt(),
            (view.height * scale).toInt(),
            Bitmap.Config.ARGB_8888
        )
        try {
            // The result arrives through the main handler, which keeps generation checks on the UI
            // thread.
            PixelCopy.request(
                activity.window,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS && expected == generation && !sensitive && active) {
                        done(bitmap)
                    } else {
                        bitmap.recycle()
                        done(null)
                    }
                },
                handler
            )
        } catch (e: Exception) {
            bitmap.recycle()
            done(null)
        }
    }

    private fun jpeg(bitmap: Bitmap) =
        ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it)
            it.toByteArray()
        }

    /**
     * Bumping generation also drops any replay frame still being captured. A null bitmap still
     * opens the editor, just without a screenshot.
     */
    fun showReport() {
        if (active && !deviceApproved) {
            requestDeviceRegistration()
            return
        }
        if (!active ||
            busy ||
            recordingPrompt != null ||
            deviceDialog != null ||
            !foreground ||
            activity.isFinishing) {
            return
        }
        busy = true
        val expected = ++generation
        val request = ++reportRequest
        capture { bitmap ->
            when {
                request != reportRequest -> bitmap?.recycle()
                // resetSession has already reset busy for a stale request; only the generation or
                // active branch clears it here.
                !active || expected != generation -> {
                    busy = false
                    bitmap?.recycle()
                }
                else -> editor(bitmap)
            }
        }
    }

    /**
     * Freezes the state at this moment: events are snapshotted and frames are copied by reparsing
     * their JSON, so later sampling cannot change the payload.
     */
    private fun editor(bitmap: Bitmap?) {
        val frozenEvents = diagnosticBuffer.snapshot()
        val frozenMetadata = Diagnostics.metadata(activity) + mapOf(
            "sdkElapsedMs" to SystemClock.elapsedRealtime() - started,
            "replayMode" to if (includeReplay) "sampledFrames" else "off",
            "collectionMode" to when {
                // Without consented recording the payload is reportOnly, otherwise
                // diagnosticReplay or diagnosticSession depending on replay.
                !recording -> "reportOnly"
                includeReplay -> "diagnosticReplay"
                else -> "diagnosticSession"
            },
            "diagnosticSchemaVersion" to 2,
            "diagnosticSessionId" to diagnosticBuffer.sessionId,
            "diagnosticStartedAtMs" to
                if (recording) diagnosticBuffer.startedAtMs else null,
            "diagnosticWindowMs" to 120_000,
            "diagnosticBufferBytes" to diagnosticBuffer.bytes,
            "diagnosticSource" to "android",
            "diagnosticAdapterCoverage" to
                "Activity lifecycle; explicit screen/action API; optional OkHttp interceptor; other traffic unobserved"
        )
        val frozenFrames = JSONArray(frames.map { JSONObject(it.toString()) })
        val payload = JSONObject()
            .put("platform", "android")
            .put("screen", screen)
            .put("appVersion", config.appVersion)
            .put("environment", config.environment)
            .put("metadata", JSONObject(frozenMetadata))
            .put("events", frozenEvents)
            .put("frames", frozenFrames)
            .put(
                "coverage",
                JSONObject()
                    .put("recording", recording)
                    .put("droppedEvents", diagnosticBuffer.dropped)
                    .put("droppedFrames", dropped)
            )
        val image = bitmap?.let {
            Base64.encodeToString(jpeg(it), Base64.NO_WRAP)
        }
        // Released once encoded; the editor receives only the Base64 JPEG.
        bitmap?.recycle()
        // On close, whether sent or not, it clears busy and wipes the buffers.
        reportDialog = SharedReportEditor(
            activity,
            image,
            payload,
            config.recipient,
            config.endpoint,
            { json, callback -> submitReport(json, callback) }
        ) { sent ->
            reportDialog = null
            busy = false
            clear()
            if (sent) {
                Toast.makeText(activity, "Report sent", Toast.LENGTH_LONG).show()
            }
        }
        reportDialog?.show()
    }

    /**
     * Runs on the executor and posts done on the main thread with null on success or an error
     * message. Only 200 or 201 counts as success; an endpoint ending in a slash still yields a
     * single slash before v1/reports.
     */
    private fun submitReport(payload: JSONObject, done: (String?) -> Unit) {
        executor.execute {
            var result: String? = null
            try {
                check(active) { "SDK disabled" }
                check(deviceApproved) { "Device approval required" }
                val target = URL(
                    config.endpoint.trimEnd('/') + "/v1/reports"
                )
                val upload =
                    (target.openConnection() as HttpURLConnection).also {
                        // Published so resetSession or setActive can disconnect it from the main
                        // thread.
                        connection = it
                        it.requestMethod = "POST"
                        it.connectTimeout = 15_000
                        it.readTimeout = 30_000
                        it.doOutput = true
                        it.setRequestProperty(
                            "Content-Type",
                            "application/json"
                        )
                        it.setRequestProperty(
                            "Authorization",
                            "Bearer ${config.apiKey}"
                        )
                        // The device header is sent only when approval applies and a token exists.
                        if (requiresDeviceApproval) {
                            deviceRegistration.token?.let { token ->
                                it.setRequestProperty(
                                    "X-Reporter-Device",
                                    token
                                )
                            }
                        }
                    }
                upload.outputStream.use {
                    // Kotlin's toByteArray encodes as UTF-8, matching the JSON content type.
                    it.write(payload.toString().toByteArray())
                }
                check(upload.responseCode in 200..201) { "HTTP ${upload.responseCode}" }
                upload.inputStream.close()
            } catch (e: Exception) {
                result = e.message ?: "Submission failed"
            } finally {
                // Runs on success and failure alike, so connection is never left pointing at a
                // finished request.
                connection?.disconnect()
                connection = null
            }
            handler.post { done(result) }
        }
    }

    /**
     * Also reached from onActivityDestroyed. The registration is closed only if it was ever
     * created, and shutdownNow interrupts any upload still running.
     */
    override fun close() {
        activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
        setActive(false)
        if (deviceRegistrationLazy.isInitialized()) {
            deviceRegistration.close()
        }
        executor.shutdownNow()
    }
}
