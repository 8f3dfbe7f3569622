/*
 * Covers MainActivity's startup layout and inset padding, the subscribe and eye buttons, the file
 * chooser, back handling and recreation. The controller is built per test but set up lazily on
 * first access to activity, so a test can prepare static state first. The file chooser test
 * installs a fake WebView provider through reflection, and the After method clears it again so
 * later tests start without one.
 */
package com.welvirix.hal9000

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Setup runs on first use, so installWebViewProvider can run before the activity and its
     * WebView exist.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }
    /**
     * A getter, so every use looks the view up again on the current activity.
     */
    private val webView: WebView get() = activity.findViewById(R.id.web_view)

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun assertToast(messageRes: Int) =
        assertEquals(activity.getString(messageRes), ShadowToast.getTextOfLatestToast())

    @Test
    fun startLoadsDefaultPageWithButtonsShownAndPadsRootForInsets() {
        assertEquals("https://app.lexsuite.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, visibility(R.id.subscribe_button))
        assertEquals(View.VISIBLE, visibility(R.id.paste_access_button))
        assertEquals(View.VISIBLE, visibility(R.id.toggle_access_buttons_button))
        assertEquals(View.GONE, visibility(R.id.progress_bar))

        val root = activity.findViewById<View>(R.id.root_container)
        // Distinct values on every side show the root copies each system-bar inset into the
        // matching padding rather than swapping or summing them.
        val insets =
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun subscribeLoadsPlans() {
        activity.findViewById<View>(R.id.subscribe_button).performClick()
        // Subscribe loads the pricing anchor on the www host and confirms with a toast.
        assertEquals("https://www.lexsuite.example/#session-pricing", shadowOf(webView).lastLoadedUrl)
        assertToast(R.string.plans_opened)
    }

    @Test
    fun eyeButtonTogglesButtonsAndKeepsHiddenStateAcrossRestarts() {
        val eye = activity.findViewById<View>(R.id.toggle_access_buttons_button)
        eye.performClick()
        assertEquals(View.GONE, visibility(R.id.subscribe_button))
        assertEquals(View.GONE, visibility(R.id.paste_access_button))
        assertToast(R.string.access_buttons_hidden)
        // The hidden state is stored under this key in these preferences, which is what lets the
        // freshly built activity below start with the buttons hidden.
        val prefs = activity.getSharedPreferences("hal9000_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("buttons_hidden_by_session", false))

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, restarted.findViewById<View>(R.id.subscribe_button).visibility)

        // A second click shows both buttons and a third hides them again, so the eye flips state
        // on every click.
        eye.performClick()
        assertEquals(View.VISIBLE, visibility(R.id.subscribe_button))
        assertEquals(View.VISIBLE, visibility(R.id.paste_access_button))
        eye.performClick()
        assertEquals(View.GONE, visibility(R.id.subscribe_button))
    }

    @Test
    fun fileChooserHandsPickedFilesToThePageOrToastsWithoutPicker() {
        installWebViewProvider()
        // Starts null so the assert proves the callback really received the picked URI.
        var received: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { received = it }
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, null))

        // The picker is launched for a result with GET_CONTENT, and the result is fed back as if
        // one document had been chosen.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/documents/42")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)

        // Filled beforehand so assertNull proves the chooser answers null when no app can take the
        // picker intent.
        received = arrayOf(picked)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, null))
        assertNull(received)
        assertToast(R.string.file_picker_unavailable)
    }

    /** Robolectric has no WebView provider: this one parses the picker's result as the system WebView does. */
    private fun installWebViewProvider() {
        // Answers every Statics call with a one-element array of the result data when the code is
        // RESULT_OK and data is present, otherwise null.
        val statics =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
                (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
            }
        // The provider answers every call with the statics proxy, which is all that parsing the
        // chooser result asks of it.
        val provider =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // sProviderInstance is a private static field, so reflection writes it with a null
        // receiver.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    @After
    fun removeWebViewProvider() {
        // Clearing the static field after every test keeps the fake provider from leaking into
        // other tests in the same runtime.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // With history available, back calls goBack once and the activity keeps running.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // Without history, back finishes the activity.
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresPageAndButtonStateWithoutReload() {
        // Loads the pricing page, records it as a history entry so the WebView has state to save,
        // then hides the buttons before recreating.
        activity.findViewById<View>(R.id.subscribe_button).performClick()
        shadowOf(webView).pushEntryToHistory(webView.url)
        activity.findViewById<View>(R.id.toggle_access_buttons_button).performClick()

        val recreated = controller.recreate().get()
        val restoredWebView = recreated.findViewById<WebView>(R.id.web_view)
        // The recreated WebView reports the saved URL as both its current and last loaded URL, and
        // the buttons stay hidden.
        assertEquals("https://www.lexsuite.example/#session-pricing", restoredWebView.url)
        assertEquals("https://www.lexsuite.example/#session-pricing", shadowOf(restoredWebView).lastLoadedUrl)
        assertEquals(View.GONE, recreated.findViewById<View>(R.id.subscribe_button).visibility)
    }
}
