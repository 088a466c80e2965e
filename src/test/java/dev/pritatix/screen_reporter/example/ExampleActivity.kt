package dev.pritatix.screen_reporter.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import dev.pritatix.screen_reporter.PritaTix

/**
 * The app's part of the example: an activity that embeds the reporter and offers Record and
 * Report buttons. The endpoint and key come from the system properties reporter.endpoint and
 * reporter.apiKey; allowInsecureLocal lets it talk to the local stand-in over http.
 */
class ExampleActivity : Activity() {
    lateinit var reporter: PritaTix

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reporter = PritaTix(
            this,
            PritaTix.Config(
                apiKey = System.getProperty("reporter.apiKey", "dev-key"),
                endpoint = System.getProperty("reporter.endpoint", "http://localhost:8787"),
                recipient = "Example app team",
                appVersion = "1.0",
                allowInsecureLocal = true,
            ),
        )
        reporter.setScreen("Home")
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(Button(context).apply {
                    text = "Record"
                    setOnClickListener { reporter.requestRecording() }
                })
                addView(Button(context).apply {
                    text = "Report"
                    setOnClickListener {
                        reporter.recordAction("Report tapped")
                        reporter.showReport()
                    }
                })
            },
        )
    }
}
