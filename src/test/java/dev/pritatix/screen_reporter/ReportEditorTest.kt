/*
 * Tests the report editor dialog by sending its page's messages through the PritaTixHost bridge
 * (Editor.post) and reading back the last script the dialog evaluated. openedEditor connects a
 * reporter, shows the report and sends ready, to which the dialog answers with a
 * PritaTixEditor.open call carrying the recipient and payload. A submitted draft is posted to
 * /v1/reports. On success a Report sent toast appears and the dialog closes; on failure the error
 * goes back to the page and the dialog stays open.
 */
package dev.pritatix.screen_reporter

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportEditorTest {
    private val server = TestServer()

    @After
    fun stopServer() = server.close()

    private fun openedEditor(): Editor {
        PritaTix(newActivity(), config(server)).connect().showReport()
        idle()
        // The page has to send ready before the dialog calls open on it.
        return openEditor().apply { post("ready") }
    }

    @Test
    fun sendsTheReportFromTheEditor() {
        val editor = openedEditor()
        assertTrue("PritaTixEditor" in shadowOf(editor.web).lastLoadDataWithBaseURL.data)
        val script = editor.lastScript()!!
        assertTrue(script.startsWith("window.PritaTixEditor.open("))
        // The argument of the open call is the editor's JSON configuration.
        val config = JSONObject(script.removePrefix("window.PritaTixEditor.open(").removeSuffix(")"))
        assertEquals("Acme QA", config.getString("recipient"))
        assertEquals("android", config.getJSONObject("payload").getString("platform"))
        // The title's surrounding spaces are trimmed before sending, as the assertion on title
        // below shows.
        editor.post("submit", draft("  Save button does nothing  "))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Report sent" }
        assertFalse(editor.dialog.isShowing)
        val request = server.requests("/v1/reports").single()
        assertEquals("Bearer key-1", request.apiKey)
        // The report is sent with the device token that connect obtained.
        assertEquals("token-1", request.device)
        val report = JSONObject(request.body)
        assertEquals("Save button does nothing", report.getString("title"))
        assertEquals("Acme QA", report.getJSONObject("consent").getString("recipient"))
        // No recording ran, so the report is marked reportOnly.
        assertEquals("reportOnly", report.getJSONObject("metadata").getString("collectionMode"))
    }

    @Test
    fun mergeCopiesTheReplayFrames() {
        val original = JSONObject().put("frames", JSONArray().put(JSONObject().put("timeMs", 1)))
        // Appending to the merged frames leaves the original with one frame, so merge copies the
        // frames array rather than sharing it.
        val merged = ReportEditorPayload.merge(original, draft(), "Acme QA")
        merged.getJSONArray("frames").put(JSONObject().put("timeMs", 2))
        assertEquals(1, original.getJSONArray("frames").length())
    }

    @Test
    fun screenshotOpensTheReport() {
        val activity = newActivity()
        PritaTix(activity, config(server)).connect()
        // On a connected reporter, a screenshot opens the report editor.
        activity.takeScreenshot()
        assertTrue(ShadowDialog.getLatestDialog() is SharedReportEditor)
    }

    @Test
    fun failedSendShowsTheErrorAndSendsAgain() {
        server.reportCode = 500
        val editor = openedEditor()
        editor.post("submit", draft())
        // The failure reaches the page as an HTTP 500 error through complete, and the dialog stays
        // open so that the user can send again.
        waitUntil { editor.lastScript() == """window.PritaTixEditor.complete({"error":"HTTP 500"})""" }
        assertTrue(editor.dialog.isShowing)
        server.reportCode = 201
        editor.post("submit", draft())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Report sent" }
        assertEquals(2, server.requests("/v1/reports").size)
    }

    @Test
    fun rejectedDraftSendsNothingAndCancelCloses() {
        val editor = openedEditor()
        // A blank title is rejected through complete with an error before any request is made.
        editor.post("submit", draft(title = "   "))
        assertTrue(editor.lastScript()!!.startsWith("window.PritaTixEditor.complete({\"error\":"))
        // Pressing back is passed to the page as back() rather than closing the dialog, and only
        // the page's close message closes it.
        editor.dialog.onBackPressed()
        assertEquals("window.PritaTixEditor.back()", editor.lastScript())
        editor.post("close")
        assertFalse(editor.dialog.isShowing)
        assertTrue(server.requests("/v1/reports").isEmpty())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
