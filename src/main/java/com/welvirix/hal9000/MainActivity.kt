/*
 * Hosts one WebView that loads the web frontend, keeps navigation inside a short list of https
 * hosts and sends every other link to external apps. Launch intents, the paste dialog and
 * clipboard checks all go through buildAccessUrl and mapToWebTarget, which turn a link, a token
 * query or a bare token into an https store /access URL. After each page load, injected JavaScript
 * reports the login or editor-ready state through the bridge, and that state decides whether the
 * two secondary buttons show; the hidden flag is kept in shared preferences. Downloads take four
 * routes: DownloadManager for ordinary URLs, in-process decoding for data URLs, a JavaScript
 * FileReader round trip for blob URLs, and chunked text from the page hooks. The last three save
 * through MediaStore on Q and later, or by writing a file directly before Q.
 */
package com.welvirix.hal9000

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileOutputStream
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

/**
 * Holds the state that later callbacks read and reset: the pending file chooser, the pending
 * download and the chunked text export. Each of these is cleared just before or just after it is
 * used.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Load target when the launching intent has no data or a URI that mapToWebTarget rejects.
         * It is also returned for an app-scheme access link that has no token.
         */
        private const val DEFAULT_URL = "https://app.lexsuite.example"
        private const val STORE_BASE_URL = "https://store.lexsuite.example"
        private const val PREFS_NAME = "hal9000_prefs"
        /**
         * Preference key for buttonsHiddenBySession, so the flag survives process restarts. Only
         * hideButtonsForSession and resetButtonsVisibility write it.
         */
        private const val KEY_BUTTONS_HIDDEN = "buttons_hidden_by_session"
        private const val PURCHASE_URL = "https://www.lexsuite.example/#session-pricing"
        /**
         * The hosts are compared lowercased and as exact matches in isAllowedUri, so any other
         * subdomain is not allowed.
         */
        private const val FRONTEND_HOST = "app.lexsuite.example"
        /**
         * The store host is allowed only for paths that start with /access.
         */
        private const val STORE_HOST = "store.lexsuite.example"
        private const val MARKETING_APEX_HOST = "lexsuite.example"
        private const val MARKETING_HOST = "www.lexsuite.example"
        private const val APP_SCHEME = "hal9000"
        private const val APP_ACCESS_HOST = "access"
        /**
         * Finds the first https or app-scheme link in free text and stops at whitespace, quotes or
         * angle brackets. Plain http links are not matched. extractUrlCandidate trims trailing
         * punctuation afterwards.
         */
        private val URL_PATTERN = Regex("""(?:https|$APP_SCHEME)://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
        /**
         * Captures the value after ?token= or &token= up to the next & or whitespace, so "see
         * ?token=abc&x=1" yields abc. The value is taken as matched, with no decoding at this
         * step.
         */
        private val TOKEN_QUERY_PATTERN = Regex("""[?&]token=([^&\s]+)""", RegexOption.IGNORE_CASE)
        /**
         * Used with matches, so the whole string must consist of these characters, not just a part
         * of it.
         */
        private val TOKEN_ONLY_PATTERN = Regex("""[A-Za-z0-9._~-]+""")
    }

    /**
     * Copy of one DownloadListener event. It is kept so the download can be replayed after the
     * storage permission result arrives, or passed to the blob or data handler.
     */
    private data class PendingDownload(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?,
    )

    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var subscribeButton: Button
    private lateinit var pasteAccessButton: Button
    private lateinit var toggleAccessButtonsButton: ImageButton

    /**
     * At most one chooser callback is held. Each one is answered exactly once, with a result or
     * with null, by the launcher, by a new chooser request or by onDestroy.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Held only while the storage permission request is open. A second download that arrives
     * before the result overwrites it.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * The three text-download fields are set by beginTextDownload, grown by
     * appendTextDownloadChunk, and read and cleared by finishTextDownload. Only one export is
     * tracked at a time.
     */
    private var pendingTextDownloadFileName: String? = null
    private var pendingTextDownloadMimeType: String? = null
    private var pendingTextDownloadBuffer: StringBuilder? = null
    /**
     * Last clipboard text that produced a prompt, so that onResume does not ask again for the same
     * content. It is set only when the text maps to an access URL.
     */
    private var lastClipboardPromptValue: String? = null
    /** True cuando los botones se ocultaron al quedar listo el editor; se guarda en preferencias. */
    private var buttonsHiddenBySession = false
    /** True si el usuario volvió a mostrar los botones manualmente. */
    private var buttonsShownByManualOverride = false

    /**
     * Clears the stored callback before answering it, so a later chooser request or onDestroy
     * cannot answer it a second time. parseResult yields null for a cancelled pick.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            fileChooserCallback = null
            callback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
            )
        }

    /**
     * Takes and clears pendingDownload in one step. If permission is granted, the saved download
     * is enqueued; if it is denied, a toast is shown and the download is dropped. A grant with
     * nothing pending does nothing.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val download = pendingDownload
            pendingDownload = null
            if (granted && download != null) {
                enqueueDownload(download)
            } else if (!granted) {
                toast(R.string.download_permission_denied)
            }
        }

    /**
     * Views and the saved flag must be in place before configureWebView and loadIncomingIntent,
     * because page callbacks and the first visibility sync use the buttons. restoreState runs
     * before loadIncomingIntent so that a restored page gives webView.url a value and is not
     * reloaded over.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root_container)
        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)
        subscribeButton = findViewById(R.id.subscribe_button)
        pasteAccessButton = findViewById(R.id.paste_access_button)
        toggleAccessButtonsButton = findViewById(R.id.toggle_access_buttons_button)
        buttonsHiddenBySession = loadButtonsHiddenState()
        // The manual override is never saved, so each new activity starts from the stored session
        // flag alone.
        buttonsShownByManualOverride = false

        applyWindowInsets(root)
        configureBackNavigation()
        configureWebView()

        subscribeButton.setOnClickListener { openSubscriptionPlans() }
        pasteAccessButton.setOnClickListener { showAccessPasteDialog() }
        toggleAccessButtonsButton.setOnClickListener { toggleAccessButtonsVisibility() }

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        loadIncomingIntent(intent)
    }

    /**
     * setIntent keeps getIntent current. isNewIntent forces a load even when a page is already
     * shown, so a link delivered to the running activity replaces the current page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadIncomingIntent(intent, isNewIntent = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the WebView history into the bundle before the superclass writes its own state, so
        // onCreate can restore it.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Checks the clipboard each time the activity comes back to the foreground, for example
        // after the user copies an access link in another app.
        maybePromptAccessFromClipboard()
    }

    override fun onDestroy() {
        // Any chooser that is still open is answered with null before the WebView is destroyed.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        webView.destroy()
        super.onDestroy()
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first walks the WebView history and finishes the activity only from the
                    // first page.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    private fun configureWebView() {
        // Accepts cookies, including third-party ones. enqueueDownload later reads them back from
        // this CookieManager to attach them to DownloadManager requests.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Remote debugging of page content is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            allowFileAccess = false
            builtInZoomControls = false
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends an app marker and the version name to the default user agent. The listener's
            // userAgent argument, which enqueueDownload forwards, carries the same string.
            userAgentString = "$userAgentString HAL9000Android/${BuildConfig.VERSION_NAME}"
        }

        // Exposes AndroidBridge to page script. The injected scripts call it to report editor
        // state, logout and file data.
        webView.addJavascriptInterface(AndroidBridge(), "Hal9000Android")

        webView.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    // Returning false lets the WebView load the URL itself. handleUri returns
                    // false only for allowed URIs and true after sending anything else out of the
                    // app.
                    val uri = request?.url ?: return false
                    return handleUri(uri)
                }

                // The hooks are injected again after every load because a new document does not
                // carry over the previous window flag or listeners. The visibility check runs once
                // per load, alongside the hook's own observer.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    installFrontendHooks()
                    checkForQueryInputAndHideButtons()
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progressBar.progress = newProgress
                    // The bar shows only while loading is partly done; both 0 and 100 hide it.
                    progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // A chooser still waiting from an earlier request is answered with null before
                    // the new callback replaces it.
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = filePathCallback

                    // When params is null, or createIntent throws ActivityNotFoundException, a
                    // generic openable picker for any MIME type is used instead.
                    val intent =
                        try {
                            fileChooserParams?.createIntent()
                        } catch (e: ActivityNotFoundException) {
                            null
                        } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }

                    // Returning true tells the WebView that fileChooserLauncher will answer the
                    // callback later. If no picker activity exists, the callback is answered with
                    // null here and false is returned.
                    return try {
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        fileChooserCallback?.onReceiveValue(null)
                        fileChooserCallback = null
                        toast(R.string.file_picker_unavailable)
                        false
                    }
                }
            }

        // Routes each download by URL scheme. DownloadManager handles only http and https, so blob
        // and data URLs are handled inside the app. Other URLs are enqueued directly, or after a
        // permission request on pre-Q devices that still lack storage permission.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val download =
                PendingDownload(
                    url = url,
                    userAgent = userAgent,
                    contentDisposition = contentDisposition,
                    mimeType = mimetype,
                )
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme == "blob") {
                toast(R.string.download_blob_started)
                downloadBlobUrl(download)
            } else if (scheme == "data") {
                toast(R.string.download_blob_started)
                downloadDataUrl(download)
            } else if (requiresLegacyStoragePermission()) {
                // The download is parked until storagePermissionLauncher reports a result.
                pendingDownload = download
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                enqueueDownload(download)
            }
        }
    }

    /**
     * After a state restore, webView.url is already set, so only the button visibility is synced.
     * A fresh start or onNewIntent always loads the resolved URL. resolveTargetUrl runs in both
     * cases, but its result is used only when loading.
     */
    private fun loadIncomingIntent(intent: Intent?, isNewIntent: Boolean = false) {
        val targetUrl = resolveTargetUrl(intent)

        // Si no es un intent nuevo y ya hay una URL cargada, no recargar
        if (!isNewIntent && webView.url != null) {
            // Solo sincronizar la visibilidad de los botones con el estado guardado
            syncActionButtonsVisibility(!buttonsHiddenBySession)
            return
        }

        webView.loadUrl(targetUrl)
        syncActionButtonsVisibility(!buttonsHiddenBySession)
    }

    private fun resolveTargetUrl(intent: Intent?): String {
        // An intent without data, or with a URI that mapToWebTarget rejects, falls back to
        // DEFAULT_URL, so the first load always goes to a known host.
        val uri = intent?.data ?: return DEFAULT_URL
        return mapToWebTarget(uri) ?: DEFAULT_URL
    }

    /**
     * Every URI outside the allowed set goes to openExternally, whatever its scheme. That method
     * returns true on success and on the two exceptions it catches, so these navigations are not
     * loaded in the WebView.
     */
    private fun handleUri(uri: Uri): Boolean {
        if (isAllowedUri(uri)) {
            return false
        }

        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            APP_SCHEME,
            "intent",
            "mailto",
            "market",
            "geo",
            "sms",
            "tel",
            "http",
            "https",
            -> openExternally(uri)
            else -> openExternally(uri)
        }
    }

    /**
     * Allows https only, with an exact lowercase host match. For example, https on the frontend or
     * marketing host passes, and http on the same host fails the scheme test. A store URL passes
     * for /access or /access/x but not for /shop.
     */
    private fun isAllowedUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        // URIs without a host, such as mailto: or data:, are rejected before the scheme is tested.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false

        if (scheme != "https") {
            return false
        }

        if (host == FRONTEND_HOST) {
            return true
        }

        if (host == MARKETING_HOST || host == MARKETING_APEX_HOST) {
            return true
        }

        if (host == STORE_HOST) {
            // A store URL with no path is rejected.
            val path = uri.path ?: return false
            return path.startsWith("/access")
        }

        return false
    }

    private fun mapToWebTarget(uri: Uri): String? {
        if (isAllowedUri(uri)) {
            return uri.toString()
        }

        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // Both parts are compared lowercased, so an app link written in upper case also matches.
        if (scheme == APP_SCHEME && host == APP_ACCESS_HOST) {
            val token = uri.getQueryParameter("token") ?: return DEFAULT_URL
            // getQueryParameter decodes the token and the builder encodes it again when appending,
            // so reserved characters in the token still produce a well-formed query.
            return Uri.Builder()
                .scheme("https")
                .authority(STORE_HOST)
                .path("/access")
                .appendQueryParameter("token", token)
                .build()
                .toString()
        }

        return null
    }

    /**
     * An intent: URI is parsed into an Intent and given the browsable category, with component and
     * selector cleared. It then resolves only through activities that declare browsable filters,
     * not through a named component. Other schemes become a plain ACTION_VIEW. A missing handler
     * or a malformed intent URI shows a toast, and true is still returned so the WebView does not
     * try the URI itself.
     */
    private fun openExternally(uri: Uri): Boolean {
        return try {
            val intent =
                if (uri.scheme.equals("intent", ignoreCase = true)) {
                    Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, uri)
                }
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            toast(R.string.external_app_unavailable)
            true
        } catch (e: URISyntaxException) {
            toast(R.string.external_app_unavailable)
            true
        }
    }

    /**
     * The field starts with the current clipboard text and puts the cursor at its end. The buttons
     * are created with null listeners and wired in the show listener, because AlertDialog's
     * default click handling dismisses the dialog. This way Open closes the dialog only when the
     * text maps to an access URL, and Paste never closes it.
     */
    private fun showAccessPasteDialog() {
        val clipboardText = readClipboardText().orEmpty()
        val input =
            EditText(this).apply {
                setText(clipboardText)
                inputType =
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 2
                maxLines = 5
                hint = getString(R.string.access_dialog_hint)
                setSelection(text.length)
            }

        // Converts 20 dp to pixels; at density 2.5 this gives 50 px. The top padding is half that
        // value.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val container =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding / 2, padding, 0)
                addView(
                    input,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }

        val dialog =
            AlertDialog.Builder(this)
                .setTitle(R.string.access_dialog_title)
                .setMessage(R.string.access_dialog_message)
                .setView(container)
                .setPositiveButton(R.string.access_open_button, null)
                .setNeutralButton(R.string.access_paste_clipboard_button, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()

        // getButton returns the buttons only once the dialog is showing, so they are wired here.
        dialog.setOnShowListener {
            val openButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            openButton.setOnClickListener {
                val opened = openAccessFromInput(input.text?.toString().orEmpty())
                if (opened) {
                    dialog.dismiss()
                }
            }

            val pasteButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            pasteButton.setOnClickListener {
                // Reads the clipboard again, so text copied while the dialog is open can be pulled
                // in. A blank clipboard leaves the field unchanged.
                val latestClipboard = readClipboardText()
                if (latestClipboard.isNullOrBlank()) {
                    toast(R.string.clipboard_empty)
                } else {
                    input.setText(latestClipboard)
                    input.setSelection(input.text.length)
                }
            }
        }

        dialog.show()
    }

    private fun openSubscriptionPlans() {
        // PURCHASE_URL is on the marketing host, so isAllowedUri keeps it inside the WebView.
        webView.loadUrl(PURCHASE_URL)
        toast(R.string.plans_opened)
    }

    /**
     * Prompts once per distinct clipboard value, and only when the trimmed text gives an access
     * URL. Text that does not is not remembered and is checked again at the next resume. Copying
     * the same token twice in a row prompts once; copying a different token prompts again.
     */
    private fun maybePromptAccessFromClipboard() {
        val clipboardText = readClipboardText()?.trim().orEmpty()
        if (clipboardText.isEmpty() || clipboardText == lastClipboardPromptValue) {
            return
        }

        val targetUrl = buildAccessUrl(clipboardText) ?: return
        // The value is recorded before the dialog shows, so cancelling still stops a second prompt
        // for the same text.
        lastClipboardPromptValue = clipboardText

        AlertDialog.Builder(this)
            .setTitle(R.string.clipboard_access_title)
            .setMessage(R.string.clipboard_access_message)
            .setPositiveButton(R.string.clipboard_access_open) { _, _ ->
                webView.loadUrl(targetUrl)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The return value tells the dialog's Open button whether to dismiss.
     */
    private fun openAccessFromInput(rawValue: String): Boolean {
        val targetUrl = buildAccessUrl(rawValue)
        if (targetUrl == null) {
            toast(R.string.invalid_access_link)
            return false
        }

        webView.loadUrl(targetUrl)
        return true
    }

    private fun buildAccessUrl(rawValue: String): String? {
        val normalized = rawValue.trim()
        if (normalized.isEmpty()) {
            return null
        }

        extractUrlCandidate(normalized)?.let { candidate ->
            mapToWebTarget(Uri.parse(candidate))?.let { return it }
        }

        extractToken(normalized)?.let { token ->
            return buildAccessUrlFromToken(token)
        }

        if (looksLikeToken(normalized)) {
            return buildAccessUrlFromToken(normalized)
        }

        return null
    }

    private fun extractUrlCandidate(rawValue: String): String? {
        val urlMatch = URL_PATTERN.find(rawValue)?.value ?: return null
        return urlMatch.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'', '>')
    }

    /**
     * Returns the first token value only. Group 1 is present whenever the pattern matches, and
     * [^&\s]+ keeps it non-empty.
     */
    private fun extractToken(rawValue: String): String? {
        val tokenMatch = TOKEN_QUERY_PATTERN.find(rawValue) ?: return null
        return tokenMatch.groupValues.getOrNull(1)
    }

    /**
     * A bare token needs at least 24 characters, no spaces, and only letters, digits and . _ ~ -.
     * A 30-character run of letters and digits passes; a short word, or anything containing a
     * slash, fails.
     */
    private fun looksLikeToken(rawValue: String): Boolean {
        if (rawValue.contains(' ')) {
            return false
        }
        if (rawValue.length < 24) {
            return false
        }
        return TOKEN_ONLY_PATTERN.matches(rawValue)
    }

    /**
     * Builds the same URL shape as the app-scheme branch of mapToWebTarget, so both must change
     * together if the store access path changes.
     */
    private fun buildAccessUrlFromToken(token: String): String {
        return Uri.Builder()
            .scheme("https")
            .authority(STORE_HOST)
            .path("/access")
            .appendQueryParameter("token", token)
            .build()
            .toString()
    }

    /**
     * Returns only the first clip item, coerced to text. It returns null when there is no
     * clipboard service or no primary clip.
     */
    private fun readClipboardText(): String? {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        if (!clipboard.hasPrimaryClip()) {
            return null
        }

        val clip = clipboard.primaryClip ?: return null

        return clip.getItemAt(0)?.coerceToText(this)?.toString()
    }

    private fun applyWindowInsets(root: View) {
        // Pads the root by the system bar insets so the content is not drawn under the status or
        // navigation bars. Returning the insets unconsumed passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /** Muestra los accesos cuando vuelve el formulario de login y los oculta cuando el editor de consultas está listo. */
    private fun checkForQueryInputAndHideButtons() {
        // The script returns 'login' while #login-overlay is rendered, and 'ready' when the
        // .query-active editor inside #input is visible, enabled and contenteditable; otherwise it
        // returns 'other'. offsetParent is null when an ancestor uses display:none, which the
        // element's own computed style would not reveal.
        val script =
            """
            (function() {
                var loginOverlay = document.getElementById('login-overlay');
                if (loginOverlay) {
                    var loginStyle = window.getComputedStyle(loginOverlay);
                    var loginVisible = loginStyle.display !== 'none' && loginStyle.visibility !== 'hidden' && loginOverlay.offsetParent !== null;
                    if (loginVisible) return 'login';
                }
                var root = document.getElementById('input');
                if (!root) return 'other';
                var activeEditor = root.querySelector('.query-active');
                var styleTarget = activeEditor || root;
                var style = window.getComputedStyle(styleTarget);
                var visible = style.display !== 'none' && style.visibility !== 'hidden' && styleTarget.offsetParent !== null;
                var enabled = root.getAttribute('aria-disabled') !== 'true';
                var editable = !!activeEditor && activeEditor.getAttribute('contenteditable') === 'true';
                if (visible && enabled && editable) return 'ready';
                return 'other';
            })();
            """.trimIndent()

        // evaluateJavascript delivers the result as a JSON value, so the string arrives wrapped in
        // quotes, which are trimmed before comparison.
        webView.evaluateJavascript(script) { result ->
            val state = result?.trim('"')
            when {
                state == "login" -> resetButtonsVisibility()
                // Hides the buttons only once per session and never over a manual override. The
                // else branch shows them when the user has overridden or when nothing has been
                // hidden yet.
                state == "ready" -> {
                    if (!buttonsHiddenBySession && !buttonsShownByManualOverride) {
                        hideButtonsForSession()
                    }
                }
                else -> syncActionButtonsVisibility(buttonsShownByManualOverride || !buttonsHiddenBySession)
            }
        }
    }

    private fun installFrontendHooks() {
        // The window flag makes a second injection into the same document do nothing. A
        // MutationObserver calls the bridge's hideButtonsForSession once the editor is usable,
        // with retries at 250 and 1200 ms. Capture-phase clicks on #logout-btn pass through after
        // notifying the bridge. Clicks on #save-history-btn and #save-prompt are stopped and their
        // JSON is sent instead. sendJsonDownload cuts the text into 48000-character pieces and
        // calls begin, append and finish in that order.
        val script = """
            (function() {
                if (window.__hal9000AndroidHooksInstalled) return;
                window.__hal9000AndroidHooksInstalled = true;

                function notifyComposerReady() {
                    try {
                        var root = document.getElementById('input');
                        if (!root) return;
                        var activeEditor = root.querySelector('.query-active');
                        var enabled = root.getAttribute('aria-disabled') !== 'true';
                        var editable = !!activeEditor && activeEditor.getAttribute('contenteditable') === 'true';
                        var target = activeEditor || root;
                        var style = window.getComputedStyle(target);
                        var visible = style.display !== 'none' && style.visibility !== 'hidden' && target.offsetParent !== null;
                        if (enabled && editable && visible && window.Hal9000Android && window.Hal9000Android.hideButtonsForSession) {
                            window.Hal9000Android.hideButtonsForSession();
                        }
                    } catch (_) {}
                }

                function sendJsonDownload(fileName, mimeType, payloadText) {
                    try {
                        if (!window.Hal9000Android ||
                            !window.Hal9000Android.beginTextDownload ||
                            !window.Hal9000Android.appendTextDownloadChunk ||
                            !window.Hal9000Android.finishTextDownload) {
                            return;
                        }
                        var chunkSize = 48000;
                        window.Hal9000Android.beginTextDownload(fileName, mimeType);
                        for (var i = 0; i < payloadText.length; i += chunkSize) {
                            window.Hal9000Android.appendTextDownloadChunk(payloadText.substring(i, i + chunkSize));
                        }
                        window.Hal9000Android.finishTextDownload();
                    } catch (error) {
                        if (window.Hal9000Android && window.Hal9000Android.reportDownloadError) {
                            window.Hal9000Android.reportDownloadError(String(error || 'json export failed'));
                        }
                    }
                }

                document.addEventListener('click', function(event) {
                    var logoutBtn = event.target && event.target.closest ? event.target.closest('#logout-btn') : null;
                    if (logoutBtn) {
                        if (window.Hal9000Android && window.Hal9000Android.showButtonsAfterLogout) {
                            window.Hal9000Android.showButtonsAfterLogout();
                        }
                        return;
                    }

                    var saveHistoryBtn = event.target && event.target.closest ? event.target.closest('#save-history-btn') : null;
                    if (saveHistoryBtn && window.config && Array.isArray(window.config.chatHistory)) {
                        event.preventDefault();
                        event.stopPropagation();
                        if (window.config.chatHistory.length === 0) return;
                        var dataStr = JSON.stringify(window.config.chatHistory, null, 2);
                        var filename = 'historial_chat_legal_' + new Date().toISOString().slice(0, 10) + '.json';
                        sendJsonDownload(filename, 'application/json', dataStr);
                        if (typeof window.showNotification === 'function') {
                            window.showNotification('Historial exportado correctamente', 'success');
                        }
                        return;
                    }

                    var savePromptBtn = event.target && event.target.closest ? event.target.closest('#save-prompt') : null;
                    if (savePromptBtn && typeof window.getComposerSnapshot === 'function' && typeof window.getEditorMetaFromHtml === 'function') {
                        event.preventDefault();
                        event.stopPropagation();
                        var composerSnapshot = window.getComposerSnapshot();
                        var html = (composerSnapshot.visibleHtml || '').trim();
                        var text = (window.getEditorMetaFromHtml(html).plainText || '').trim();
                        var hasSavedQuery = Boolean(window.getEditorMetaFromHtml(composerSnapshot.queryHtml || '').plainText);
                        var hasSavedInstructions = Boolean(window.getEditorMetaFromHtml(composerSnapshot.instructionsHtml || '').plainText);
                        if (!text && !hasSavedQuery && !hasSavedInstructions) return;
                        var payload = {
                            version: 3,
                            created_at: new Date().toISOString(),
                            html: html,
                            text: text,
                            active_html: composerSnapshot.activeHtml || '',
                            active_text: composerSnapshot.activeText || '',
                            composer_mode: composerSnapshot.mode,
                            query_html: composerSnapshot.queryHtml || '',
                            instructions_html: composerSnapshot.instructionsHtml || '',
                            visible_html: composerSnapshot.visibleHtml || html
                        };
                        sendJsonDownload('hal9000-pregunta-' + Date.now() + '.json', 'application/json', JSON.stringify(payload, null, 2));
                        if (typeof window.showNotification === 'function') {
                            window.showNotification('Contenido exportado', 'success');
                        }
                    }
                }, true);

                var observer = new MutationObserver(function() { notifyComposerReady(); });
                observer.observe(document.documentElement || document.body, {
                    subtree: true,
                    childList: true,
                    attributes: true,
                    attributeFilter: ['contenteditable', 'aria-disabled', 'class', 'style']
                });

                notifyComposerReady();
                setTimeout(notifyComposerReady, 250);
                setTimeout(notifyComposerReady, 1200);
            })();
        """.trimIndent()

        // No result callback is passed; the script reports back only through the bridge. The save
        // buttons are intercepted only when the page's chatHistory array or composer helpers
        // exist; otherwise the click reaches the page's own handlers unchanged.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Returns early while the buttons are already hidden, so the observer's repeated notifications
     * give a single toast until the state is reset. It also clears any manual override and saves
     * the hidden flag.
     */
    private fun hideButtonsForSession() {
        if (buttonsHiddenBySession) {
            return
        }
        buttonsShownByManualOverride = false
        buttonsHiddenBySession = true
        saveButtonsHiddenState(true)
        syncActionButtonsVisibility(showActionButtons = false)
        toast(R.string.access_buttons_hidden)
    }

    /**
     * Runs on the login state or on logout. It shows the buttons and, if either flag was set,
     * clears both and saves false, so the next editor-ready state hides them again.
     */
    private fun resetButtonsVisibility() {
        if (!buttonsHiddenBySession && !buttonsShownByManualOverride) {
            syncActionButtonsVisibility(showActionButtons = true)
            return
        }
        buttonsShownByManualOverride = false
        buttonsHiddenBySession = false
        saveButtonsHiddenState(false)
        syncActionButtonsVisibility(showActionButtons = true)
    }

    /**
     * While hidden by the session, taps alternate: the first shows the buttons through the
     * override, the next hides them again, and so on, without changing the saved flag. When
     * nothing is hidden, a tap hides the buttons for the session and saves that.
     */
    private fun toggleAccessButtonsVisibility() {
        if (buttonsShownByManualOverride) {
            buttonsShownByManualOverride = false
            syncActionButtonsVisibility(showActionButtons = false)
            return
        }

        if (buttonsHiddenBySession) {
            buttonsShownByManualOverride = true
            syncActionButtonsVisibility(showActionButtons = true)
            return
        }

        hideButtonsForSession()
    }

    /** Mantiene el boton flotante siempre a la vista y alterna solo los accesos secundarios. */
    private fun syncActionButtonsVisibility(showActionButtons: Boolean) {
        val actionVisibility = if (showActionButtons) View.VISIBLE else View.GONE
        subscribeButton.visibility = actionVisibility
        pasteAccessButton.visibility = actionVisibility
        // Only the toggle's opacity changes: 0.96 while the action buttons show and 0.92 while
        // they are hidden.
        toggleAccessButtonsButton.alpha = if (showActionButtons) 0.96f else 0.92f
    }

    /** Lee el estado guardado de ocultación de los botones. */
    private fun loadButtonsHiddenState(): Boolean {
        // Defaults to false, so a first launch shows the buttons.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getBoolean(KEY_BUTTONS_HIDDEN, false)
    }

    private fun saveButtonsHiddenState(hidden: Boolean) {
        // apply writes asynchronously. The rest of the class reads the in-memory field, so the
        // delay does not affect visibility.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BUTTONS_HIDDEN, hidden)
            .apply()
    }

    /**
     * Splits at the first comma into header and payload. A base64 payload is decoded directly; any
     * other payload is percent-decoded as UTF-8 text. Example: data:application/json,%7B%7D gives
     * the bytes of {} and the MIME type application/json. Any decoding or storage exception ends
     * in the failed toast.
     */
    private fun downloadDataUrl(download: PendingDownload) {
        try {
            val commaIndex = download.url.indexOf(',')
            if (commaIndex == -1) {
                toast(R.string.download_failed)
                return
            }

            val header = download.url.substring(0, commaIndex)
            val data = download.url.substring(commaIndex + 1)
            val isBase64 = header.contains(";base64", ignoreCase = true)
            val bytes =
                if (isBase64) {
                    Base64.decode(data, Base64.DEFAULT)
                } else {
                    URLDecoder.decode(data, "UTF-8").toByteArray(Charsets.UTF_8)
                }

            // A non-null MIME type from the listener wins over the header's type.
            // application/octet-stream is used when the header part is blank.
            val mimeType =
                download.mimeType ?: header.substringAfter("data:").substringBefore(";").substringBefore(",")
                    .ifBlank { null }
                    ?: "application/octet-stream"

            // guessFileName receives the content disposition, or a timestamped historial_chat
            // name, as its URL argument. Path and reserved characters in the result are replaced
            // before it reaches storage.
            val fileName =
                sanitizeFileName(
                    URLUtil.guessFileName(
                        download.contentDisposition ?: "historial_chat_${System.currentTimeMillis()}.json",
                        download.contentDisposition,
                        mimeType,
                    ),
                )

            // From Q onward the file is written through MediaStore. Before Q a missing storage
            // permission ends the download with a toast, without asking for it. The completed
            // toast is reached only after a successful write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveDownloadWithMediaStore(fileName, mimeType, bytes)
            } else if (requiresLegacyStoragePermission()) {
                toast(R.string.download_permission_denied)
                return
            } else {
                saveDownloadLegacy(fileName, bytes)
            }
            toast(R.string.download_completed)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    /**
     * A blob URL can be read only in the page that created it. So the script fetches it there with
     * XMLHttpRequest, reads it as a data URL and passes the part after the comma to
     * downloadBase64File. Every failure path calls reportDownloadError. Status 0 is accepted
     * alongside 200.
     */
    private fun downloadBlobUrl(download: PendingDownload) {
        val fileName =
            URLUtil.guessFileName(
                "download.json",
                download.contentDisposition,
                download.mimeType ?: "application/json",
            ).let(::sanitizeFileName)
        // The file name falls back to a JSON name, while the MIME type falls back to
        // application/octet-stream.
        val mimeType = download.mimeType ?: "application/octet-stream"

        // JavaScript para descargar el blob usando XMLHttpRequest con FileReader
        val script = """
            (function() {
              try {
                var blobUrl = '${escapeJsString(download.url)}';
                var xhr = new XMLHttpRequest();
                xhr.open('GET', blobUrl, true);
                xhr.responseType = 'blob';
                xhr.onload = function() {
                  if (xhr.status === 200 || xhr.status === 0) {
                    var blob = xhr.response;
                    var reader = new FileReader();
                    reader.onloadend = function() {
                      var result = reader.result || '';
                      var base64 = String(result).split(',')[1] || '';
                      if (base64 && base64.length > 0) {
                        window.Hal9000Android.downloadBase64File('${escapeJsString(fileName)}', '${escapeJsString(mimeType)}', base64);
                      } else {
                        window.Hal9000Android.reportDownloadError('empty base64 data');
                      }
                    };
                    reader.onerror = function() {
                      window.Hal9000Android.reportDownloadError('FileReader error');
                    };
                    reader.readAsDataURL(blob);
                  } else {
                    window.Hal9000Android.reportDownloadError('XHR status: ' + xhr.status);
                  }
                };
                xhr.onerror = function() {
                  window.Hal9000Android.reportDownloadError('XHR network error - blob URL may have been revoked');
                };
                xhr.send();
              } catch (e) {
                window.Hal9000Android.reportDownloadError(String(e));
              }
            })();
        """.trimIndent()

        // The outcome arrives later through the bridge, whose downloadBase64File posts the save
        // back to the UI thread.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Unlike downloadDataUrl, this does not check the legacy permission first. On a pre-Q device
     * without it, saveDownloadLegacy throws and the failed toast appears.
     */
    private fun saveBase64Download(fileName: String, mimeType: String, base64Data: String) {
        try {
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveDownloadWithMediaStore(fileName, mimeType, bytes)
            } else {
                saveDownloadLegacy(fileName, bytes)
            }
            toast(R.string.download_completed)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    /**
     * Encodes the assembled export as UTF-8. Before Q the MIME type is not used, because the file
     * is written directly.
     */
    private fun saveTextDownload(fileName: String, mimeType: String, text: String) {
        try {
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveDownloadWithMediaStore(fileName, mimeType, bytes)
            } else {
                saveDownloadLegacy(fileName, bytes)
            }
            toast(R.string.download_completed)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    /**
     * IS_PENDING=1 keeps the new Downloads entry hidden from other apps while its bytes are
     * written; setting it to 0 afterwards publishes the file. If insert or opening the stream
     * fails, an exception reaches the caller's catch.
     */
    private fun saveDownloadWithMediaStore(fileName: String, mimeType: String, bytes: ByteArray) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val resolver = contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val itemUri = resolver.insert(collection, values) ?: throw IllegalStateException("download insert failed")

        // use closes the stream even when write throws, and a null stream is turned into an
        // exception.
        resolver.openOutputStream(itemUri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("download output stream unavailable")

        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(itemUri, values, null, null)
    }

    /**
     * Resolves the file inside the public Downloads directory and refuses any name whose canonical
     * path falls outside it, such as one with ../ segments. sanitizeFileName has already replaced
     * slashes before this check. An existing file with the same name is overwritten.
     */
    private fun saveDownloadLegacy(fileName: String, bytes: ByteArray) {
        if (requiresLegacyStoragePermission()) {
            throw IllegalStateException("legacy storage permission required")
        }

        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }
        val targetFile = File(downloadsDir, fileName)
        val basePath = downloadsDir.canonicalPath + File.separator
        if (!targetFile.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("download file name outside downloads directory")
        }
        FileOutputStream(targetFile).use { it.write(bytes) }
    }

    private fun sanitizeFileName(fileName: String): String {
        // Replaces path separators, characters reserved on common file systems and control
        // characters with underscores, so a/b:c.json becomes a_b_c.json.
        return fileName.replace(Regex("""[/\\:*?"<>|\p{Cntrl}]"""), "_")
    }

    private fun escapeJsString(value: String): String {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; it's
        // becomes it\'s.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "")
            .replace("\r", "")
    }

    /**
     * Hands the URL to the system DownloadManager with the page's user agent, the cookies stored
     * for that URL and the current page as Referer, so a logged-in download can run outside the
     * WebView. The file goes to public Downloads under the sanitized guessed name. Any exception
     * from parsing, building or enqueueing shows the failed toast.
     */
    private fun enqueueDownload(download: PendingDownload) {
        try {
            val uri = Uri.parse(download.url)

            val fileName =
                URLUtil.guessFileName(
                    download.url,
                    download.contentDisposition,
                    download.mimeType,
                ).let(::sanitizeFileName)
            val request =
                DownloadManager.Request(uri).apply {
                    setMimeType(download.mimeType)
                    setTitle(fileName)
                    setDescription(getString(R.string.download_description))
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    download.userAgent?.let { addRequestHeader("User-Agent", it) }
                    CookieManager.getInstance().getCookie(download.url)?.let {
                        addRequestHeader("Cookie", it)
                    }
                    webView.url?.let { addRequestHeader("Referer", it) }
                }

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            toast(R.string.download_started)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    private fun requiresLegacyStoragePermission(): Boolean {
        // Always false on Q and later. Before Q it is true while WRITE_EXTERNAL_STORAGE is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false
        }

        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun toast(messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Page script calls these methods on a WebView background thread, not the main thread. The
     * methods that touch views or storage post their work with runOnUiThread, while the
     * text-download methods change the activity's fields directly on that thread.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun downloadBase64File(fileName: String?, mimeType: String?, base64Data: String?) {
            // A null or blank name or type gets a default. An empty payload is dropped without any
            // toast.
            val safeFileName = fileName?.takeIf { it.isNotBlank() } ?: "hal9000-descarga.json"
            val safeMimeType = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            if (base64Data.isNullOrBlank()) return

            runOnUiThread {
                saveBase64Download(safeFileName, safeMimeType, base64Data)
            }
        }

        @JavascriptInterface
        fun reportDownloadError(message: String?) {
            // The page's message is not shown; every reported error gives the same failed toast.
            runOnUiThread {
                toast(R.string.download_failed)
            }
        }

        @JavascriptInterface
        fun hideButtonsForSession() {
            // Reached from the mutation observer hook. The activity method it calls ignores the
            // call once the buttons are already hidden.
            runOnUiThread {
                this@MainActivity.hideButtonsForSession()
            }
        }

        @JavascriptInterface
        fun showButtonsAfterLogout() {
            // Reached from the capture-phase logout click. It shows the buttons and clears the
            // saved hidden flag.
            runOnUiThread {
                resetButtonsVisibility()
            }
        }

        @JavascriptInterface
        fun beginTextDownload(fileName: String?, mimeType: String?) {
            pendingTextDownloadFileName = fileName?.takeIf { it.isNotBlank() } ?: "hal9000-descarga.json"
            pendingTextDownloadMimeType = mimeType?.takeIf { it.isNotBlank() } ?: "application/json"
            pendingTextDownloadBuffer = StringBuilder()
        }

        @JavascriptInterface
        fun appendTextDownloadChunk(chunk: String?) {
            // A chunk that arrives before any begin still gets a buffer, so its text is saved by
            // the next finish under the default name.
            if (chunk == null) return
            val builder = pendingTextDownloadBuffer ?: StringBuilder().also { pendingTextDownloadBuffer = it }
            builder.append(chunk)
        }

        @JavascriptInterface
        fun finishTextDownload() {
            val fileName = pendingTextDownloadFileName ?: "hal9000-descarga.json"
            val mimeType = pendingTextDownloadMimeType ?: "application/json"
            val text = pendingTextDownloadBuffer?.toString().orEmpty()
            pendingTextDownloadFileName = null
            pendingTextDownloadMimeType = null
            pendingTextDownloadBuffer = null

            runOnUiThread {
                saveTextDownload(fileName, mimeType, text)
            }
        }
    }
}
