/*
 * Persists one JSON object per scope in the app's no-backup directory, in a file named from the
 * SHA-256 of the scope, and writes it through AtomicFile so a failed save keeps the previous
 * contents. read returns null when the file is missing or its text is not valid JSON.
 */
package dev.pritatix.screen_reporter

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal class DeviceIdentityStore(
    context: Context,
    scope: String,
) {
    private val key: String
    private val file: AtomicFile

    init {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(scope.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so the key is always 64 characters.
        key = digest.joinToString("") { "%02x".format(it) }
        file = AtomicFile(File(context.noBackupFilesDir, "screen-reporter-$key.json"))
    }

    fun read(): JSONObject? =
        runCatching {
            file.openRead().bufferedReader().use { JSONObject(it.readText()) }
        }.getOrNull()

    fun save(value: JSONObject) {
        val output = file.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
}
