/*
 * Overlays a user-edited draft onto a copy of the original report JSON after checking the draft's
 * title, note, consent and submission id. Any failed check or missing key throws, so no partial
 * result is returned.
 */
package dev.pritatix.screen_reporter

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ReportEditorPayload {

    fun merge(original: JSONObject, draft: JSONObject, recipient: String): JSONObject {
        val title = draft.getString("title").trim()
        require(title.isNotEmpty() && title.length <= 200)
        val note = draft.getString("note")
        require(note.length <= 10_000)
        val consent = draft.getJSONObject("consent")
        require(consent.getBoolean("accepted"))
        val submissionId = draft.getString("submissionId")
        require(submissionId.length in 1..100)
        val acceptedAt = consent.getString("acceptedAt")
        // The timestamp is parsed only to reject text that is not an ISO-8601 instant; the
        // original string is stored unchanged.
        Instant.parse(acceptedAt)
        val screenshot: Any = if (draft.isNull("screenshot")) JSONObject.NULL
        else draft.getString("screenshot")

        // The round-trip through text builds a separate object, so the caller's original is left
        // unmodified.
        val copy = JSONObject(original.toString())
        return copy
            .put("submissionId", submissionId)
            .put("title", title)
            .put("note", note)
            .put("screenshot", screenshot)
            .put("frames", if (draft.getBoolean("includeReplay")) {
                // When replay is kept, existing frames carry over; otherwise they are replaced by
                // an empty array.
                copy.optJSONArray("frames") ?: JSONArray()
            } else {
                JSONArray()
            })
            .put("consent", JSONObject()
                .put("accepted", true)
                .put("noticeVersion", "1")
                .put("recipient", recipient)
                .put("acceptedAt", acceptedAt))
    }
}
