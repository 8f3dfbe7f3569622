/*
 * Runs MainActivity once under Robolectric from the link system property and prints what it shows.
 * A blank or missing property gives a launcher-style MAIN intent; anything else is parsed into a
 * VIEW intent, so any scheme reaches the activity's link handling. After setup it prints the last
 * URL handed to the WebView, then each of the three buttons as shown only when its visibility is
 * VISIBLE, so INVISIBLE and GONE both print hidden.
 */
package com.welvirix.hal9000

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the launcher's part (not part of the test run): starts MainActivity under Robolectric, with the link given
 * as -Dlink=... as the intent's data, and prints the URL the WebView loaded and which buttons show.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent =
            if (link.isBlank()) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
            }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        mapOf(
            "subscribe" to R.id.subscribe_button,
            "paste access" to R.id.paste_access_button,
            "eye" to R.id.toggle_access_buttons_button,
        ).forEach { (name, id) ->
            val shown = activity.findViewById<View>(id).visibility == View.VISIBLE
            println("Button $name: " + if (shown) "shown" else "hidden")
        }
    }
}
