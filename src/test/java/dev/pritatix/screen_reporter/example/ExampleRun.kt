/*
 * Walks the example activity through a full session against a real reporting server, with a person
 * approving the device. Tapping Report starts the connection, and the test prints the dialog's
 * code and waits up to ten minutes for approval before closing the dialog. It then starts a
 * recording, moves to the Cart screen and lets six seconds pass. Last, it opens the editor,
 * submits a draft that uses the editor's image as its screenshot, and prints how the upload ended.
 * waitFor moves real time and the looper clock together in 250 ms steps, so replies from the
 * server arrive at the pace the device expects.
 */
package dev.pritatix.screen_reporter.example

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import dev.pritatix.screen_reporter.advance
import dev.pritatix.screen_reporter.deviceText
import dev.pritatix.screen_reporter.draft
import dev.pritatix.screen_reporter.find
import dev.pritatix.screen_reporter.idle
import dev.pritatix.screen_reporter.latestAlert
import dev.pritatix.screen_reporter.openEditor
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the example against a reporting server (see the README): Robolectric plays the device,
 * and this class the person who uses it. Surefire's default includes skip it; run it with
 * mvn test -Dtest=ExampleRun -Dreporter.endpoint=... -Dreporter.apiKey=...
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup().windowFocusChanged(true)
        val activity = controller.get()
        fun tap(text: String) {
            println("Tap $text")
            (activity.window.decorView.find { it is Button && it.text == text } as Button).performClick()
            idle()
        }
        // Real time and the device's clock run together while waiting, so polls keep their pace.
        fun waitFor(what: String, seconds: Int, condition: () -> Boolean) {
            // There are four steps of 250 ms per second, so seconds is roughly the real time
            // allowed.
            repeat(seconds * 4) {
                if (condition()) return
                Thread.sleep(250)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            }
            error("Gave up waiting for $what")
        }

        // The device is not approved yet, so Report opens the connect dialog.
        tap("Report")
        waitFor("the server's answer", 30) { "Status:" in deviceText() }
        println("Connect this device:\n${deviceText()}\n")
        // A person has to approve the printed code on the server, so up to 600 seconds are
        // allowed.
        waitFor("approval", 600) { "Status: approved" in deviceText() }
        println("Device approved")
        latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()

        tap("Record")
        println("Start diagnostic recording: Start")
        // The positive button confirms the recording prompt that Record opened.
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        activity.reporter.setScreen("Cart")
        // Six seconds let the recording take replay frames and events on Cart before the report.
        advance(6)

        tap("Report")
        val editor = openEditor()
        editor.post("ready")
        // The argument of the open script holds the payload and the captured image.
        val config = JSONObject(editor.lastScript()!!.removePrefix("window.PritaTixEditor.open(").removeSuffix(")"))
        val payload = config.getJSONObject("payload")
        println("Editor opened: ${payload.getJSONArray("events").length()} events, ${payload.getJSONArray("frames").length()} frames")
        editor.post("submit", draft("Example report").put("screenshot", config.get("image")))
        // Success shows a toast, while a failure comes back to the page as a complete script, and
        // either one ends the wait.
        waitFor("the upload", 30) { ShadowToast.getTextOfLatestToast() != null || "complete(" in editor.lastScript()!! }
        println("Toast: ${ShadowToast.getTextOfLatestToast() ?: editor.lastScript()}")
        controller.pause().stop().destroy()
    }
}
