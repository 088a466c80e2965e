/*
 * Runs a local HTML report editor inside a full-screen dialog and passes JSON messages between the
 * page and Kotlin. onCreate loads the bundled page with file, content and network access turned
 * off, then starts a 15-second timeout. The page must send a "ready" message through the bridge,
 * which cancels the timeout and pushes the config into the page. A "submit" message merges the
 * draft into the payload, sets sending, and hands the body to onSubmit; that callback either
 * dismisses the dialog or sends an error back to the page. dismiss runs once, tears down the
 * WebView and reports through onClosed whether the report was sent.
 */
package dev.pritatix.screen_reporter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.io.ByteArrayInputStream
import org.json.JSONObject

internal class SharedReportEditor(
    private val activity: Activity,
    image: String?,
    private val payload: JSONObject,
    private val recipient: String,
    endpoint: String,
    private val onSubmit: (JSONObject, (String?) -> Unit) -> Unit,
    private val onClosed: (Boolean) -> Unit,
) : Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar) {
    private val web = WebView(activity)
    /**
     * Set by the first dismiss, so teardown runs only once and late messages or callbacks are
     * dropped.
     */
    private var closed = false
    /**
     * True while onSubmit is pending; while it is set, back, close and further submits are
     * ignored.
     */
    private var sending = false
    private var sent = false
    private var ready = false
    /**
     * If the page never reports ready, the WebView is swapped for a tappable error message.
     */
    private val loadTimeout = Runnable {
        if (!ready && !closed) showLoadError()
    }
    /**
     * Built once per dialog; a null image becomes JSON null, so the key is still present when the
     * page reads it.
     */
    private val config = JSONObject()
        .put("version", 1)
        .put("image", image ?: JSONObject.NULL)
        .put("payload", payload)
        .put("recipient", recipient)
        .put("endpoint", endpoint)
    private var backCallback: OnBackInvokedCallback? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            fitsSystemWindows = true
            addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setBlockNetworkLoads(true)
        web.addJavascriptInterface(Bridge(), "PritaTixHost")
        // The editor page is fully local: navigation and every resource request are refused.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            // Every subresource gets an empty text/plain body, so the page can only use what is
            // inlined in the asset.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            // Returning true marks the renderer crash as handled; the dead WebView cannot be
            // reused, so the dialog closes.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                dismiss(); return true
            }
        }
        try {
            val html = activity.assets.open("screen_reporter/editor.html")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // Posted before loading starts, so a page that never sends ready still ends in the
            // error view after 15 seconds.
            web.postDelayed(loadTimeout, 15_000)
            // The .invalid host gives the page an https origin that cannot resolve to any real
            // server.
            web.loadDataWithBaseURL("https://screen-reporter.invalid/", html, "text/html", "UTF-8", null)
        } catch (e: Exception) {
            showLoadError()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { back() }
            backCallback = callback
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        }
    }

    private fun showLoadError() {
        // Does nothing once the WebView has left its parent, for example after dismiss.
        val root = web.parent as? FrameLayout ?: return
        root.removeView(web)
        root.addView(TextView(activity).apply {
            text = "The report editor could not be opened. Tap to close."
            setPadding(32, 64, 32, 32)
            setOnClickListener { dismiss() }
        })
    }

    override fun show() {
        super.show()
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    @Deprecated("Android compatibility back callback")
    override fun onBackPressed() {
        back()
    }

    private fun back() {
        if (sending) return
        // Before ready, the page cannot handle back, so the dialog just closes; after ready, the
        // page decides.
        if (ready) web.evaluateJavascript("window.PritaTixEditor.back()", null) else dismiss()
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(raw: String) {
            // Messages larger than 24 MiB are ignored.
            if (raw.length > 24 * 1024 * 1024) return
            // JavascriptInterface methods run off the UI thread, so all flag checks and WebView
            // calls are moved onto it.
            activity.runOnUiThread {
                if (closed) return@runOnUiThread
                try {
                    val message = JSONObject(raw)
                    if (message.optInt("version") != 1) return@runOnUiThread
                    when (message.optString("type")) {
                        "ready" -> {
                            // Only the first ready counts; config is inlined as a JSON literal
                            // argument to the page's open call.
                            if (!ready) { ready = true; web.removeCallbacks(loadTimeout); web.evaluateJavascript("window.PritaTixEditor.open($config)", null) }
                        }
                        "close" -> if (!sending) dismiss()
                        "submit" -> {
                            if (!ready || sending) return@runOnUiThread
                            // Throws if draft is missing or not an object, which lands in the
                            // catch below with sending cleared.
                            val body = ReportEditorPayload.merge(payload, message.getJSONObject("draft"), recipient)
                            sending = true
                            onSubmit(body) { error -> activity.runOnUiThread {
                                // The reply may come on any thread; replies that arrive after
                                // close or after sending was reset are dropped.
                                if (closed || !sending) return@runOnUiThread
                                sending = false
                                if (error == null) { sent = true; dismiss() } else showError(error)
                            } }
                        }
                    }
                } catch (e: Exception) {
                    // Clears sending so the user can retry after any malformed message or merge
                    // failure.
                    sending = false
                    showError("Could not send the report. Review and try again.")
                }
            }
        }
    }

    private fun showError(error: String) {
        // Wrapping the text in a JSONObject escapes it, so it reaches the page as a valid object
        // literal.
        if (!closed) web.evaluateJavascript("window.PritaTixEditor.complete(${JSONObject().put("error", error)})", null)
    }

    override fun dismiss() {
        if (closed) return
        closed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        web.removeCallbacks(loadTimeout)
        // The bridge is removed before destroy, so the page cannot call back into the closing
        // dialog.
        web.removeJavascriptInterface("PritaTixHost")
        web.stopLoading()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.dismiss()
        // Runs last, after closed is set, so onClosed gets the final sent value exactly once.
        onClosed(sent)
    }
}
