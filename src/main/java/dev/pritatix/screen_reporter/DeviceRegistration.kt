/*
 * Tracks whether a remote device server has approved this installation, and stores the device
 * identity in a DeviceIdentityStore scoped by endpoint and API key. refresh runs one HTTP request
 * at a time on a single background thread and posts the result to the main looper. There it
 * updates the token, status, code, error and approval lease and then calls onChange. Approval is a
 * lease measured on the elapsed-realtime clock, so approved turns false by itself once the lease
 * runs out. close stops pending callbacks, the open connection and the executor.
 */
package dev.pritatix.screen_reporter

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

internal class DeviceRegistration(
    context: Context,
    private val endpoint: String,
    private val apiKey: String,
    private val onChange: () -> Unit,
) {
    private val store = DeviceIdentityStore(
        context.applicationContext,
        "$endpoint|$apiKey",
    )
    /**
     * Read once at construction, so the stored identity seeds installationId and token and is not
     * re-read afterwards.
     */
    private val saved = store.read()
    @Volatile
    private var installationId =
        saved?.optString("installationId")?.takeIf(String::isNotBlank)
            ?: UUID.randomUUID().toString()
    @Volatile
    var token: String? =
        saved?.optString("deviceToken")?.takeIf(String::isNotBlank)
        private set
    /**
     * status, code and error are assigned only inside main-looper posts.
     */
    var status = "unregistered"
        private set
    var code: String? = null
        private set
    var error: String? = null
        private set
    @Volatile
    private var leaseUntil = 0L
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile
    private var closed = false
    @Volatile
    private var busy = false
    @Volatile
    private var connection: HttpURLConnection? = null
    /**
     * Compared against elapsedRealtime, so changes to the wall clock do not extend or end the
     * lease.
     */
    val approved: Boolean get() = !closed && SystemClock.elapsedRealtime() < leaseUntil

    fun refresh(register: Boolean = false) {
        // The busy flag allows only one request in flight. A status check is skipped until a token
        // exists, while a register call goes ahead without one.
        if (closed || busy || (!register && token == null)) return
        busy = true
        executor.execute {
            try {
                val url = URL(
                    URL(endpoint),
                    if (register) "/v1/devices/register" else "/v1/devices/status",
                )
                val conn = url.openConnection() as HttpURLConnection
                // Kept in a field so that close can disconnect a request that is blocked on
                // another thread.
                connection = conn
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = if (register) "POST" else "GET"
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
                token?.let { conn.setRequestProperty("X-Reporter-Device", it) }
                if (register) {
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    conn.outputStream.use {
                        it.write(
                            JSONObject()
                                .put("installationId", installationId)
                                .put("platform", "android")
                                .put("label", Build.MODEL)
                                .toString()
                                .toByteArray(Charsets.UTF_8),
                        )
                    }
                }
                val httpStatus = conn.responseCode
                if (httpStatus != 200) {
                    // A 409 conflict on register drops the installation id and the token, so the
                    // next register call sends a fresh identity.
                    if (httpStatus == 409 && register) {
                        installationId = UUID.randomUUID().toString()
                        token = null
                        leaseUntil = 0L
                    }
                    if (httpStatus == 401 || httpStatus == 403) leaseUntil = 0L
                    throw IllegalStateException("Device server returned $httpStatus")
                }
                val data = JSONObject(
                    conn.inputStream.bufferedReader().use { it.readText() },
                )
                main.post {
                    if (closed) return@post
                    // The new token is saved before the status is applied. If the save fails, the
                    // lease is cleared and the response is discarded, so there is no approval
                    // without a persisted token.
                    if (data.has("deviceToken")) {
                        token = data.getString("deviceToken")
                        try {
                            store.save(
                                JSONObject()
                                    .put("installationId", installationId)
                                    .put("deviceToken", token),
                            )
                        } catch (e: Exception) {
                            leaseUntil = 0L
                            error = "Could not save device registration"
                            onChange()
                            return@post
                        }
                    }
                    status = data.getString("status")
                    code = if (data.isNull("code")) null else data.optString("code")
                    // The lease is capped at 60 seconds. A leaseSeconds of 300 gives 60 and a
                    // lease ending 60000 ms from now; a missing value gives 0, so the device is
                    // not approved even when the status is approved.
                    val seconds = data.optInt("leaseSeconds", 0).coerceIn(0, 60)
                    leaseUntil =
                        if (status == "approved")
                            SystemClock.elapsedRealtime() + seconds * 1000L
                        else
                            0L
                    error = null
                    // Re-check once the longest possible lease has run out.
                    main.postDelayed({
                        if (!closed && !approved) onChange()
                    }, 60_010L)
                    onChange()
                }
            } catch (e: Exception) {
                main.post {
                    if (closed) return@post
                    error = "Could not check device approval. Try again when online."
                    onChange()
                }
            } finally {
                connection?.disconnect()
                connection = null
                // Queued on the same main looper after the result post, so busy stays true until
                // that result has been applied.
                main.post { busy = false }
            }
        }
    }

    fun close() {
        closed = true
        leaseUntil = 0L
        // Also drops the delayed lease re-check and any result still queued, so onChange does not
        // fire after close.
        main.removeCallbacksAndMessages(null)
        connection?.disconnect()
        // shutdownNow interrupts the worker and discards a request that has not started.
        executor.shutdownNow()
    }
}
