package dev.pritatix.screen_reporter

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Plays the reporting server on localhost, answering the calls that DeviceRegistration and
 * PritaTix.submitReport make.
 */
class TestServer : AutoCloseable {
    class Request(val path: String, val apiKey: String?, val device: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    @Volatile var status = "approved"
    @Volatile var leaseSeconds = 300
    @Volatile var registerCode = 200
    @Volatile var statusCode = 200
    @Volatile var reportCode = 201
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val device = exchange.requestHeaders.getFirst("X-Reporter-Device")
            requests += Request(
                path,
                exchange.requestHeaders.getFirst("Authorization"),
                device,
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            val state = JSONObject()
                .put("status", status)
                .put("code", if (status == "approved") JSONObject.NULL else "K7Q2PX")
                .put("leaseSeconds", leaseSeconds)
            val (code, reply) = when (path) {
                "/v1/devices/register" ->
                    registerCode to if (device == null) state.put("deviceToken", "token-${requests.size}") else state
                "/v1/devices/status" -> statusCode to state
                else -> reportCode to JSONObject().put("id", "report")
            }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val endpoint = "http://localhost:${server.address.port}"

    fun requests(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, giving the library's threads real time. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        idle()
        if (condition()) {
            // Lets the work that a reply posts after its result settle too.
            Thread.sleep(20)
            idle()
            return
        }
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(5)
    }
}

/** Moves the clock on a second at a time, letting replies to polls arrive in between. */
fun advance(seconds: Int) = repeat(seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    Thread.sleep(15)
    idle()
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun config(server: TestServer, apiKey: String = "key-1") =
    PritaTix.Config(apiKey, server.endpoint, "Acme QA", allowInsecureLocal = true)

fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun alertTitle(): String? = latestAlert()?.let { shadowOf(it).title?.toString() }

fun deviceText(): String = (shadowOf(latestAlert()).view as TextView).text.toString()

/** Connects the device through the server's approval, as a user does, and closes the dialog. */
fun PritaTix.connect(): PritaTix {
    requestDeviceRegistration()
    waitUntil { "Status: approved" in deviceText() }
    latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    idle()
    return this
}

fun PritaTix.startRecording(includeReplay: Boolean = false) {
    requestRecording(includeReplay)
    latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

fun View.find(match: (View) -> Boolean): View? = when {
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}

fun Activity.indicator() = window.decorView.find { it is TextView && it.text == "● Recording · tap to stop" }

fun PritaTix.approved() =
    javaClass.getDeclaredMethod("getDeviceApproved").apply { isAccessible = true }.invoke(this) as Boolean

/** Robolectric takes no screenshots: this tells the activity's observer that one was taken. */
fun Activity.takeScreenshot() {
    val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler")
        .apply { isAccessible = true }.get(this) ?: return
    val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
    observer.javaClass.getMethod("onScreenCaptured").apply { isAccessible = true }.invoke(observer)
    idle()
}

/** The report editor that showReport() opened, with its page loaded from the assets. */
internal class Editor(val dialog: SharedReportEditor) {
    val web by lazy { dialog.window!!.decorView.find { it is WebView } as WebView }

    /** Plays the page: Robolectric's WebView runs no script. */
    fun post(type: String, draft: JSONObject? = null) {
        val bridge = shadowOf(web).getJavascriptInterface("PritaTixHost")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, JSONObject().put("version", 1).put("type", type).put("draft", draft).toString())
        idle()
    }

    fun lastScript(): String? = shadowOf(web).lastEvaluatedJavascript
}

internal fun openEditor(): Editor = Editor(ShadowDialog.getLatestDialog() as SharedReportEditor)

fun draft(title: String = "Save button does nothing") = JSONObject()
    .put("submissionId", UUID.randomUUID().toString())
    .put("title", title)
    .put("note", "Tapped Save twice.")
    .put("screenshot", JSONObject.NULL)
    .put("includeReplay", true)
    .put("consent", JSONObject().put("accepted", true).put("acceptedAt", Instant.now().toString()))

/** Opens the editor, plays ready and submit, and returns the report that the server received. */
fun PritaTix.sendReport(server: TestServer): JSONObject {
    val before = server.requests("/v1/reports").size
    showReport()
    idle()
    val editor = openEditor()
    editor.post("ready")
    editor.post("submit", draft())
    // The editor closes only once the server's reply is handled; a toast may be left from before.
    waitUntil { !editor.dialog.isShowing }
    check(ShadowToast.getTextOfLatestToast() == "Report sent")
    return JSONObject(server.requests("/v1/reports").drop(before).single().body)
}

fun JSONObject.eventNames(): List<String> {
    val events = getJSONArray("events")
    return (0 until events.length()).map { events.getJSONObject(it).getString("name") }
}
