/*
 * Drives PritaTix on the main looper against a local TestServer. The tests cover endpoint checks,
 * device registration and approval polling, diagnostic recording, replay frames, and pause, reset
 * and close. Most tests first connect the device, then record, then call sendReport, which plays
 * the editor and returns the body the server received. advance moves the clock a second at a time
 * so that polls and replay timers fire, and waitUntil gives the library's network threads time to
 * answer. Server fields such as status, statusCode and registerCode are changed mid-test to steer
 * the next replies.
 */
package dev.pritatix.screen_reporter

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PritaTixTest {
    /**
     * Each test gets its own server on a free localhost port, and stopServer shuts it down
     * afterwards.
     */
    private val server = TestServer()

    @After
    fun stopServer() = server.close()

    @Test
    fun setUpChecksTheEndpoint() {
        val activity = newActivity()
        assertThrows(IllegalArgumentException::class.java) {
            // Plain http to a host that is not local is rejected, even with allowInsecureLocal
            // set.
            PritaTix(activity, config(server).copy(endpoint = "http://example.com"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // http to localhost is rejected too when allowInsecureLocal is false.
            PritaTix(activity, config(server).copy(allowInsecureLocal = false))
        }
        PritaTix(activity, config(server).copy(endpoint = "https://reports.example.com", allowInsecureLocal = false))
        // https needs no flag, and the flagged localhost endpoint really connects.
        PritaTix(activity, config(server)).connect()
    }

    @Test
    fun inactiveReporterStaysInert() {
        val reporter = PritaTix(newActivity(), config(server).copy(isActive = false))
        // A reporter configured inactive stays inert after setActive(true): 31 seconds later it
        // has shown no dialog and sent no request.
        reporter.setActive(true)
        reporter.requestDeviceRegistration()
        reporter.showReport()
        advance(31)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun connectsThisDeviceOnceApproved() {
        server.status = "pending"
        val reporter = PritaTix(newActivity(), config(server))
        // On a device that is not approved, showReport opens the connect dialog instead of the
        // editor.
        reporter.showReport()
        assertEquals("Connect this device", alertTitle())
        waitUntil { "K7Q2PX" in deviceText() }
        assertTrue("Status: pending" in deviceText())
        val register = server.requests("/v1/devices/register").single()
        assertEquals("Bearer key-1", register.apiKey)
        // The first registration carries no device header, and the server then issues token-N
        // where N is its request count, so token-1 here.
        assertNull(register.device)
        assertEquals("android", JSONObject(register.body).getString("platform"))
        // The positive button registers again, this time sending token-1, and the dialog stays
        // open while approval is pending.
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.requests("/v1/devices/register").size == 2 }
        assertEquals("token-1", server.requests("/v1/devices/register")[1].device)
        assertTrue(latestAlert()!!.isShowing)
        server.status = "approved"
        // Five seconds are enough for the dialog's poll to see the new status.
        advance(5)
        waitUntil { "Status: approved" in deviceText() }
        assertEquals("token-1", server.requests("/v1/devices/status").single().device)
        assertTrue(reporter.approved())
    }

    @Test
    fun approvalIsALeaseOfAtMostSixtySeconds() {
        val reporter = PritaTix(newActivity(), config(server)).connect()
        // From now on every status poll fails with 500, yet the approval from connect is not
        // revoked at once.
        server.statusCode = 500
        advance(59)
        assertTrue(reporter.approved())
        // Although the server grants 300 seconds, approval lapses between 59 and 61 s, so the
        // lease is capped at 60 seconds.
        advance(2)
        assertFalse(reporter.approved())
        // Once the lease has lapsed, recording needs the device to be connected again.
        reporter.requestRecording()
        assertEquals("Connect this device", alertTitle())
        server.status = "pending"
        waitUntil { "Status: pending" in deviceText() }
        assertFalse(reporter.approved())
    }

    @Test
    fun conflictStartsAFreshIdentityAndRejectionEndsTheLease() {
        val reporter = PritaTix(newActivity(), config(server)).connect()
        val first = JSONObject(server.requests("/v1/devices/register").single().body)
        // A 403 on status ends the lease within the next 30 seconds of polls, and a 409 on
        // register marks the saved identity as conflicting.
        server.statusCode = 403
        server.registerCode = 409
        advance(30)
        waitUntil { !reporter.approved() }
        reporter.requestDeviceRegistration()
        waitUntil { "Could not check device approval" in deviceText() }
        // The registration that got 409 still carried the old token-1, and the dialog showed an
        // error.
        assertEquals("token-1", server.requests("/v1/devices/register")[1].device)
        server.registerCode = 200
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.requests("/v1/devices/register").size == 3 }
        val fresh = server.requests("/v1/devices/register")[2]
        assertNull(fresh.device)
        // After the conflict, the next registration drops the token and sends a new
        // installationId.
        assertFalse(first.getString("installationId") == JSONObject(fresh.body).getString("installationId"))
    }

    @Test
    fun identityIsSavedPerEndpointAndKey() {
        val activity = newActivity()
        PritaTix(activity, config(server)).connect().close()
        // A new reporter with the same endpoint and key reuses the saved token, so it is approved
        // through one status poll and no second registration.
        val restarted = PritaTix(activity, config(server))
        waitUntil { restarted.approved() }
        assertEquals("token-1", server.requests("/v1/devices/status").single().device)
        assertEquals(1, server.requests("/v1/devices/register").size)
        // A different key means a different saved identity, so this registration starts without a
        // token.
        PritaTix(activity, config(server, apiKey = "key-2")).requestDeviceRegistration()
        waitUntil { server.requests("/v1/devices/register").size == 2 }
        val other = server.requests("/v1/devices/register")[1]
        assertEquals("Bearer key-2", other.apiKey)
        assertNull(other.device)
    }

    @Test
    fun recordsDiagnosticEventsWhileRecording() {
        // The controller is kept so that the test can pause and resume the activity later.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val reporter = PritaTix(controller.get(), config(server)).connect()
        reporter.requestRecording(includeReplay = false)
        assertEquals("Start diagnostic recording?", alertTitle())
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the dialog starts recording and adds the recording indicator to the decor
        // view.
        assertTrue(controller.get().indicator() != null)
        reporter.setScreen("Checkout")
        // recordAction returns an action id, which the state change and the error pass on to link
        // themselves to it.
        val action = reporter.recordAction("Pay", mapOf("amount" to 12, "password" to "hunter2"))
        reporter.recordStateChange("Cart", mapOf("items" to 2), action)
        reporter.recordError("E42", "Timeout", action)
        // The y value of 2f comes back as 1.0, so touch coordinates are clamped to the range 0 to
        // 1.
        reporter.recordTouch(0.5f, 2f)
        // Pausing and resuming the activity are recorded as paused and resumed events.
        controller.pause().resume()
        val report = reporter.sendReport(server)
        assertEquals(
            listOf("Recording started", "Checkout", "Pay", "Cart", "E42", "Pointer down", "paused", "resumed"),
            report.eventNames(),
        )
        val events = report.getJSONArray("events")
        val pay = events.getJSONObject(2).getJSONObject("attributes")
        assertEquals(12, pay.getInt("amount"))
        assertFalse(pay.has("password"))
        // The error event carries the same actionId as the Pay action it was linked to.
        assertEquals(pay.getString("actionId"), events.getJSONObject(4).getJSONObject("attributes").getString("actionId"))
        assertEquals(1.0, events.getJSONObject(5).getJSONObject("attributes").getDouble("y"), 0.0)
        // A report sent while recording is marked diagnosticSession, while one sent without
        // recording is marked reportOnly.
        assertEquals("diagnosticSession", report.getJSONObject("metadata").getString("collectionMode"))
    }

    @Test
    fun sensitiveScreenWipesAndTappingTheIndicatorStops() {
        val activity = newActivity()
        val reporter = PritaTix(activity, config(server)).connect()
        reporter.startRecording()
        reporter.record("custom", "before")
        // Entering a sensitive screen wipes the events recorded so far, and events recorded on
        // that screen are not kept either.
        reporter.setScreen("Card details", sensitive = true)
        reporter.record("custom", "hidden")
        reporter.setScreen("Home")
        // Only the Home screen event is left, so even Recording started was wiped.
        assertEquals(listOf("Home"), reporter.sendReport(server).eventNames())
        // Tapping the indicator stops recording and removes the indicator, after which records are
        // ignored.
        activity.indicator()!!.performClick()
        assertNull(activity.indicator())
        reporter.record("custom", "after")
        val report = reporter.sendReport(server)
        assertEquals(0, report.getJSONArray("events").length())
        assertFalse(report.getJSONObject("coverage").getBoolean("recording"))
    }

    @Test
    fun operationsAndNetworkRequestsRecordTheirTimeOnce() {
        val reporter = PritaTix(newActivity(), config(server)).connect()
        reporter.startRecording()
        val operation = reporter.startOperation("Save draft")
        // startNetworkRequest is reached through the ReporterNetworkRecorder interface, and
        // passing operation.id links the request to the operation.
        val request = (reporter as ReporterNetworkRecorder).startNetworkRequest("GET", "api.example.com", operation.id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        request.finish(mapOf("phase" to "response", "status" to 200))
        operation.end()
        // The second end call adds no event, which is why the phases list has only one end.
        operation.end(false)
        val events = reporter.sendReport(server).getJSONArray("events")
        val attributes = (0 until events.length()).map { events.getJSONObject(it).getJSONObject("attributes") }
        // drop(1) skips Recording started, so indexes 1 to 4 are the operation start, request
        // start, response and operation end.
        assertEquals(listOf("start", "start", "response", "end"), attributes.drop(1).map { it.getString("phase") })
        // 250 ms passed on the looper clock between the request's start and its finish.
        assertEquals(250, attributes[3].getInt("headersElapsedMs"))
        assertEquals(operation.id, attributes[3].getString("actionId"))
        assertEquals(250, attributes[4].getInt("elapsedMs"))
        // end() without an argument reports success, and the later end(false) did not overwrite
        // it.
        assertTrue(attributes[4].getBoolean("success"))
    }

    @Test
    fun replaySamplesTheWindowEveryTwoSeconds() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        val reporter = PritaTix(controller.get(), config(server)).connect()
        reporter.startRecording(includeReplay = true)
        advance(4)
        val report = reporter.sendReport(server)
        // Sampling at 0, 2 and 4 seconds gives three frames.
        assertEquals(3, report.getJSONArray("frames").length())
        assertEquals("sampledFrames", report.getJSONObject("metadata").getString("replayMode"))
    }

    @Test
    fun replayKeepsAtMostThirtyFramesOfTheLastMinute() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        // The provider hands back an 8x8 bitmap for every frame request, so each sample yields a
        // frame.
        val provider: ((Bitmap?) -> Unit) -> Unit = { it(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        val reporter = PritaTix(controller.get(), config(server), provider).connect()
        reporter.startRecording(includeReplay = true)
        advance(70)
        val report = reporter.sendReport(server)
        val frames = report.getJSONArray("frames")
        // Over 70 seconds, samples at 0, 2 and so on up to 70 give 36 frames; the last 30 are
        // kept, spanning 29 × 2 s = 58 s, and 6 are counted as dropped.
        assertEquals(30, frames.length())
        assertEquals(58_000, frames.getJSONObject(29).getLong("timeMs") - frames.getJSONObject(0).getLong("timeMs"))
        assertEquals(6, report.getJSONObject("coverage").getInt("droppedFrames"))
    }

    @Test
    fun pauseResetAndClose() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val reporter = PritaTix(controller.get(), config(server)).connect()
        reporter.startRecording()
        // Deactivating the reporter hides the indicator and stops the status polls, which the
        // unchanged count after 31 seconds confirms.
        reporter.setActive(false)
        assertNull(controller.get().indicator())
        val polls = server.requests("/v1/devices/status").size
        advance(31)
        assertEquals(polls, server.requests("/v1/devices/status").size)
        reporter.showReport()
        // While inactive, showReport opens no editor.
        assertFalse(ShadowDialog.getLatestDialog() is SharedReportEditor)
        reporter.setActive(true)
        // Reactivating the reporter resumes polling.
        waitUntil { server.requests("/v1/devices/status").size > polls }
        reporter.showReport()
        idle()
        assertTrue(openEditor().dialog.isShowing)
        // resetSession closes an open editor, and showReport can open it again afterwards.
        reporter.resetSession()
        assertFalse(openEditor().dialog.isShowing)
        reporter.showReport()
        assertTrue(openEditor().dialog.isShowing)
        // Destroying the activity closes the editor and ends the device's approval.
        controller.pause().stop().destroy()
        assertFalse(openEditor().dialog.isShowing)
        assertFalse(reporter.approved())
    }

    @Test
    fun hostHelpers() {
        val activity = newActivity()
        // metadata returns a map of device and app facts keyed by the names listed below.
        val metadata = ReporterHost.metadata(activity)
        for (key in listOf("deviceModel", "osVersion", "batteryLevel", "charging", "network", "appVersion", "locale", "screenWidthPx")) {
            assertTrue(key, key in metadata)
        }
        // A scope with nothing saved returns null, and a saved map comes back equal.
        assertNull(ReporterHost.deviceIdentity(activity, "scope"))
        val identity = mapOf("installationId" to "install-1", "deviceToken" to "token-9")
        ReporterHost.saveDeviceIdentity(activity, "scope", identity)
        assertEquals(identity, ReporterHost.deviceIdentity(activity, "scope"))
        var screenshots = 0
        val observer = ReporterHost.observeScreenshots(activity) { screenshots += 1 }
        activity.takeScreenshot()
        // After close, the observer no longer calls back, so only the first screenshot counts.
        observer.close()
        activity.takeScreenshot()
        assertEquals(1, screenshots)
    }
}
