/*
 * Exercises how MainActivity turns incoming links, in-page navigations, clipboard text and
 * page-state answers into WebView loads and button visibility, with Robolectric shadows standing
 * in for the WebView, clipboard, dialogs and toasts. Each test builds its activity through start,
 * then drives it with intents, the WebViewClient, dialog buttons or the JavaScript bridge. Results
 * are read back through the shadow's last loaded URL, the latest toast or the queue of started
 * activities. The dialog helpers idle the main looper before reading and after clicking, because
 * dialogs and their click handlers are posted there and would not yet have run when the asserts
 * look at state.
 */
package com.welvirix.hal9000

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccessLinksTest {
    /**
     * The token mixes letters, digits and the URL-unreserved marks - _ . ~, so the tests show none
     * of those characters is dropped or escaped when the token is rebuilt into the access URL.
     */
    private val token = "AbCdEfGhIjKlMnOpQrStUvWx-_.~12"
    /**
     * Every accepted way of handing over the token must end with the WebView loading exactly this
     * URL.
     */
    private val accessUrl = "https://store.lexsuite.example/access?token=$token"
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)

    /**
     * No link gives a VIEW intent with null data, the same shape as a plain launch; setup runs
     * create, start and resume, so the first page load has already happened when this returns.
     */
    private fun start(link: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()

    /**
     * lastLoadedUrl keeps only the most recent loadUrl, so each assert sees the page chosen by the
     * step just before it.
     */
    private fun loadedUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * Idling first lets a dialog posted to the main looper be shown before getLatestDialog reads
     * it.
     */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Idling after the click runs whatever the button handler posted, such as the load or toast
     * the caller checks next.
     */
    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A main-frame GET with a gesture and no headers, enough to call shouldOverrideUrlLoading
     * directly.
     */
    private fun request(url: String) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    @Test
    fun openLinkMapsAccessLinksAllowedHostsAndNewIntents() {
        // A custom-scheme access link with a token maps to the store access URL; without a token
        // it falls back to the default app page.
        assertEquals(accessUrl, loadedUrl(start("hal9000://access?token=$token").get()))
        assertEquals("https://app.lexsuite.example", loadedUrl(start("hal9000://access").get()))
        // A path on an allowed host loads as given, while a host that only begins with an allowed
        // name, or the store host outside its access path, falls back to the default page.
        assertEquals("https://lexsuite.example/precios", loadedUrl(start("https://lexsuite.example/precios").get()))
        assertEquals("https://app.lexsuite.example", loadedUrl(start("https://lexsuite.example.evil.test/").get()))
        assertEquals("https://app.lexsuite.example", loadedUrl(start("https://store.lexsuite.example/cart").get()))

        // Scheme and host compare case-insensitively: the upper-case link delivered to an already
        // running activity through newIntent still loads the access URL.
        val running = start()
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("HAL9000://ACCESS?token=$token")))
        assertEquals(accessUrl, loadedUrl(running.get()))

        // Checks the manifest intent filters: the custom scheme resolves to MainActivity alone,
        // the access URL and the www host to one handler each, and the store cart path to none.
        val handlers = { link: String -> app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0) }
        assertEquals(MainActivity::class.java.name, handlers("hal9000://access?token=$token").single().activityInfo.name)
        assertEquals(1, handlers(accessUrl).size)
        assertEquals(1, handlers("https://www.lexsuite.example/").size)
        assertTrue(handlers("https://store.lexsuite.example/cart").isEmpty())
    }

    @Test
    fun linksInsidePageStayOnlyForAllowedHttpsUrls() {
        val activity = start().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        // Returning false keeps these https pages on allowed hosts inside the WebView.
        listOf("https://app.lexsuite.example/chat", "https://www.lexsuite.example/", accessUrl).forEach {
            assertFalse(it, client.shouldOverrideUrlLoading(webView, request(it)))
        }
        // Other schemes, foreign hosts, plain http and even the custom access scheme are handed
        // out as a VIEW intent with the same data, returning true so the WebView does not load
        // them.
        listOf("mailto:ayuda@lexsuite.example", "https://evil.test/", "http://app.lexsuite.example/", "hal9000://access").forEach {
            assertTrue(it, client.shouldOverrideUrlLoading(webView, request(it)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(it, started.dataString)
        }

        // With activity checking on, starting an intent no app handles fails, so the tel link must
        // still count as handled and show a toast instead.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+34900000000")))
        assertEquals(app.getString(R.string.external_app_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasteAccessDialogOpensLinksTokensAndRejectsTheRest() {
        val activity = start().get()
        val pasteButton = activity.findViewById<View>(R.id.paste_access_button)
        // Each form carries the token differently: wrapped in brackets and punctuation, inside the
        // custom link, after a bare query key, or alone; all must yield the same access URL and
        // close the dialog.
        listOf(
            "Tu acceso: (https://store.lexsuite.example/access?token=$token).",
            "Pega esto en la app: hal9000://access?token=$token!",
            "copia ?token=$token y listo",
            token,
        ).forEach {
            copy(it)
            pasteButton.performClick()
            val dialog = latestDialog()
            click(dialog, AlertDialog.BUTTON_POSITIVE)
            assertEquals(it, accessUrl, loadedUrl(activity))
            assertFalse(it, dialog.isShowing)
        }

        // An empty clip and a token split by a space are rejected with a toast while the dialog
        // stays open for another try, so it is dismissed by hand before the next round.
        listOf("", "AbCdEfGhIjKl MnOpQrStUvWx").forEach {
            copy(it)
            pasteButton.performClick()
            val dialog = latestDialog()
            click(dialog, AlertDialog.BUTTON_POSITIVE)
            assertEquals(app.getString(R.string.invalid_access_link), ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
            dialog.dismiss()
        }

        // With nothing on the clipboard, the neutral button reports an empty clipboard.
        clipboard.clearPrimaryClip()
        pasteButton.performClick()
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipboardPromptAsksOnceForAnAccessLink() {
        // Each pause and resume cycle re-reads the clipboard; ordinary text raises no prompt.
        val controller = start()
        copy("hola")
        controller.pause().resume()
        assertNull(ShadowDialog.getLatestDialog())

        copy("Entra con hal9000://access?token=$token")
        controller.pause().resume()
        val prompt = latestDialog()
        assertTrue(prompt.isShowing)
        click(prompt, AlertDialog.BUTTON_POSITIVE)
        assertEquals(accessUrl, loadedUrl(controller.get()))

        // Resuming again with the same clip after the prompt was answered shows no second dialog,
        // so only one has ever been shown.
        controller.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun pageStateHidesButtonsWhenEditorIsReadyAndShowsThemAtLogin() {
        val activity = start().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val subscribe = activity.findViewById<View>(R.id.subscribe_button)
        val paste = activity.findViewById<View>(R.id.paste_access_button)
        // Simulates the page finishing and the evaluated script answering with a JSON-encoded
        // string, the form evaluateJavascript reports values in.
        val pageFinished = { answer: String ->
            shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.lexsuite.example")
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }

        // A ready answer hides both buttons and a login answer shows them again.
        pageFinished("\"ready\"")
        assertEquals(View.GONE, subscribe.visibility)
        assertEquals(View.GONE, paste.visibility)
        pageFinished("\"login\"")
        assertEquals(View.VISIBLE, subscribe.visibility)
        assertEquals(View.VISIBLE, paste.visibility)

        // The bridge methods the page script calls change visibility directly, with no page load
        // in between.
        val bridge = shadowOf(webView).getJavascriptInterface("Hal9000Android") as MainActivity.AndroidBridge
        bridge.hideButtonsForSession()
        assertEquals(View.GONE, subscribe.visibility)
        bridge.showButtonsAfterLogout()
        assertEquals(View.VISIBLE, subscribe.visibility)
    }
}
