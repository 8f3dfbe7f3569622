/*
 * Checks the three download paths MainActivity takes: https links are queued in DownloadManager,
 * data URLs are decoded and written to MediaStore Downloads, and blob URLs or page-built text are
 * read by injected script and delivered back through the JavaScript bridge. Each test instance
 * builds its own activity, WebView and bridge. The init block registers output streams for the
 * first Downloads row URIs so bytes written to inserted rows can be read back, and assertSaved
 * pairs the index-th insert with the index-th stream.
 */
package com.welvirix.hal9000

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.web_view)
    private val bridge = shadowOf(webView).getJavascriptInterface("Hal9000Android") as MainActivity.AndroidBridge
    private val resolver = shadowOf(activity.contentResolver)
    private val savedFiles = mutableListOf<ByteArrayOutputStream>()

    /** The host's MediaStore: each inserted Downloads row gets a stream that keeps the written bytes. */
    init {
        // Five streams cover the most files any test here saves.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        (1..5).forEach { id ->
            resolver.registerOutputStream(Uri.parse("$downloads/$id"), ByteArrayOutputStream().also(savedFiles::add))
        }
    }

    /**
     * A saved file must be inserted under Download with its name and type, hold exactly the given
     * bytes, and then be updated with IS_PENDING 0, which marks it finished.
     */
    private fun assertSaved(index: Int, name: String, mimeType: String, bytes: ByteArray) {
        val values: ContentValues = resolver.insertStatements[index].contentValues
        assertEquals(name, values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(mimeType, values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertArrayEquals(bytes, savedFiles[index].toByteArray())
        assertEquals(0, resolver.updateStatements[index].contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertToast(R.string.download_completed)
    }

    private fun assertToast(messageRes: Int) =
        assertEquals(activity.getString(messageRes), ShadowToast.getTextOfLatestToast())

    /**
     * The user agent and zero content length stay fixed; only URL, disposition and MIME type vary
     * between calls.
     */
    private fun download(url: String, contentDisposition: String?, mimeType: String?) =
        shadowOf(webView).downloadListener.onDownloadStart(url, "HAL9000Android/1.0.4", contentDisposition, mimeType, 0)

    @Test
    fun httpsDownloadIsQueuedInDownloadManager() {
        // The filename's * and ? become underscores, and the cleaned name serves as both the title
        // and the destination file.
        download("https://app.lexsuite.example/files/informe.pdf", "attachment; filename=\"informe*2026?.pdf\"", "application/pdf")
        val manager = activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals("https://app.lexsuite.example/files/informe.pdf", request.uri.toString())
        assertEquals("informe_2026_.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.toString().endsWith("/Download/informe_2026_.pdf"))
        assertToast(R.string.download_started)
    }

    @Test
    fun dataUrlsAreDecodedAndSavedAndMalformedOnesFail() {
        // With no MIME argument the type comes from the data URL itself; the base64 payload
        // decodes to the JSON object below.
        download("data:application/json;base64,eyJhIjoxfQ==", "attachment; filename=\"chat.json\"", null)
        assertSaved(0, "chat.json", "application/json", """{"a":1}""".toByteArray())

        // A data URL without base64 is percent-decoded, so %20 and %21 become a space and an
        // exclamation mark.
        download("data:text/plain,hola%20mundo%21", "attachment; filename=\"nota.txt\"", null)
        assertSaved(1, "nota.txt", "text/plain", "hola mundo!".toByteArray())

        // A base64 marker with no comma and payload fails with a toast and inserts nothing,
        // leaving the count at the two earlier rows.
        download("data:text/plain;base64", null, null)
        assertToast(R.string.download_failed)
        assertEquals(2, resolver.insertStatements.size)
    }

    @Test
    fun blobUrlIsReadByScriptAndHandedBackThroughTheBridge() {
        // The apostrophes in the URL and filename must come out backslash-escaped inside the
        // single-quoted JavaScript literals, or the injected script would not parse.
        download("blob:https://app.lexsuite.example/9f2c'1", "attachment; filename=\"chat's.json\"", "application/json")
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("""var blobUrl = 'blob:https://app.lexsuite.example/9f2c\'1';"""))
        assertTrue(script, script.contains("""downloadBase64File('chat\'s.json', 'application/json', base64)"""))

        // Plays the script's callback by passing the base64 of the blob bytes straight to the
        // bridge.
        bridge.downloadBase64File("chat's.json", "application/json", Base64.encodeToString("[1,2]".toByteArray(), Base64.NO_WRAP))
        assertSaved(0, "chat's.json", "application/json", "[1,2]".toByteArray())

        bridge.reportDownloadError("XHR status: 404")
        assertToast(R.string.download_failed)
    }

    @Test
    fun pageJsonExportIsSavedWholeInOrder() {
        // The export is opened, fed in pieces and closed; the file must hold the pieces joined in
        // arrival order, encoded as UTF-8 like toByteArray below.
        bridge.beginTextDownload("historial_chat_legal_2026-12-15.json", "application/json")
        listOf("[{\"q\":", "\"¿plazo?\"", "}]").forEach(bridge::appendTextDownloadChunk)
        bridge.finishTextDownload()
        assertSaved(0, "historial_chat_legal_2026-12-15.json", "application/json", "[{\"q\":\"¿plazo?\"}]".toByteArray())
    }
}
