/*
 * Hosts a listener web page in a full-screen WebView and keeps navigation on one domain and its
 * subdomains, handing any other address to an outside app. onCreate sets up the insets listener
 * and the WebView, shows the start and battery dialogs, starts AudioForegroundService and loads a
 * start URL taken from the launching intent or from BASE_URL. QR results, the start dialog and
 * later deep links in onNewIntent all end in webView.loadUrl. Page scripts report a lost
 * connection through the NativeApp bridge, which sends RECONNECT to the service. System-bar
 * heights reach the page as CSS variables whenever insets change and after each page load.
 */
package de.velbeto.translate

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : AppCompatActivity() {

    /**
     * Fallback page, used when no deep link applies or when the user picks station selection in
     * the start dialog; it already carries mode=hls.
     */
    private val BASE_URL = "https://listener.example/stations/listener-app.html?mode=hls"
    private lateinit var webView: WebView
    private lateinit var btnQr: ImageButton

    /**
     * Created as a field so it is registered before the activity starts, as the Activity Result
     * API requires. Null contents means the scan was cancelled, and nothing happens. Contents
     * starting with "http" are used as the URL. Anything else is inserted unencoded as the
     * mountpoint value, so "abc" yields ...?mountpoint=abc&mode=hls.
     */
    private val qrLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            val url = result.contents
            // Wenn QR eine volle URL enthält, direkt laden, sonst als mountpoint behandeln
            val finalUrl = if (url.startsWith("http")) url
            else "https://listener.example/stations/listener-app.html?mountpoint=$url&mode=hls"
            val finalUri = Uri.parse(finalUrl)
            // Only http or https URLs on the own host or its subdomains stay in the WebView; any
            // other address goes to an ACTION_VIEW intent.
            if (isOwnDomain(finalUri)) {
                webView.loadUrl(finalUrl)
            } else {
                // Fremde Adressen nicht im WebView öffnen
                startActivity(Intent(Intent.ACTION_VIEW, finalUri))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inhalt hinter den Systemleisten zeichnen (edge-to-edge)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        btnQr = findViewById(R.id.btnQr)

        // Views must be found before these calls. setupWebView must run before the first loadUrl
        // so that the settings and clients apply to it. The start dialog does not block, so the
        // start URL below loads while the dialog is open, and either dialog button then replaces
        // that page.
        applyWindowInsets()
        setupWebView()
        showStartDialog()
        requestBatteryOptimization()

        btnQr.setOnClickListener {
            startQrScanner()
        }

        // Foreground Service starten
        startForegroundService(Intent(this, AudioForegroundService::class.java))

        // URL laden (Deep Link oder Standard)
        val startUrl = resolveUrl(intent)
        webView.loadUrl(startUrl)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // resumeTimers acts on the JavaScript timers of every WebView in the process, not just
        // this one.
        webView.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        // Kein webView.onPause(): WebView bleibt aktiv
    }

    /**
     * Runs each time insets are dispatched to the WebView, for example after rotation. Pixels are
     * turned into dp by dividing by density, so 126 px at density 3.0 gives 42. The insets are
     * returned unchanged and are not consumed.
     */
    private fun applyWindowInsets() {
        // Window-Insets für CSS-Variablen im WebView
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val density = resources.displayMetrics.density
            val topDp    = (bars.top    / density).toInt()
            val bottomDp = (bars.bottom / density).toInt()

            // Insets als CSS-Variablen an die Seite übergeben
            injectInsets(topDp, bottomDp)

            // QR-Button über Navigationsbalken positionieren
            val lp = btnQr.layoutParams as CoordinatorLayout.LayoutParams
            // Places the button 72 dp above the navigation bar and 20 dp from the end edge. A 63
            // px bar at density 3.0 gives 63 + 216 = 279 px. Assigning the params back triggers a
            // new layout.
            lp.bottomMargin = bars.bottom + (72 * density).toInt()
            lp.marginEnd    = (20 * density).toInt()
            btnQr.layoutParams = lp

            insets
        }
    }

    /**
     * Writes both values into the root element's inline style. A later navigation loses them,
     * which is why onPageFinished injects them again.
     */
    private fun injectInsets(topDp: Int, bottomDp: Int) {
        val js = """
            (function() {
                var r = document.documentElement.style;
                r.setProperty('--status-bar-height', '${topDp}px');
                r.setProperty('--nav-bar-height',    '${bottomDp}px');
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * No beep and no saved barcode image. Orientation is unlocked, so the scanner follows device
     * rotation.
     */
    private fun startQrScanner() {
        val options = ScanOptions().apply {
            setPrompt("BK Übersetzungs-QR scannen")
            setBeepEnabled(false)
            setOrientationLocked(false)
            setBarcodeImageEnabled(false)
        }
        qrLauncher.launch(options)
    }

    /**
     * The dialog cannot be cancelled, so the user must press one of the two buttons. Button
     * colours are set in the show listener because getButton only returns the buttons once the
     * dialog is shown.
     */
    private fun showStartDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("🎧 BK Live-Übersetzung")
            .setMessage("Wie möchtest du eine Übersetzungskabine wählen?")
            .setPositiveButton("📷 QR-Code scannen") { _, _ -> startQrScanner() }
            .setNegativeButton("🌍 Station/Stadt auswählen") { _, _ ->
                webView.loadUrl(BASE_URL)
            }
            .setCancelable(false)
            .create()

        dialog.setOnShowListener {
            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnPos.setTextColor(Color.parseColor("#34c98a"))
            btnNeg.setTextColor(Color.parseColor("#3ecfcf"))
        }
        dialog.show()
    }

    /**
     * The prompt appears only while the app is not exempt and "Später" has never been pressed.
     * "Weiter" stores nothing, so the dialog returns on the next launch if the exemption was not
     * granted.
     */
    private fun requestBatteryOptimization() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return  // bereits erlaubt

        // Nicht erneut anzeigen, wenn der Dialog bereits mit "Später" geschlossen wurde
        val prefs = getSharedPreferences("bk_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("battery_opt_dismissed", false)) return

        val dialog = AlertDialog.Builder(this)
            .setTitle("🔋 Stream-Stabilität")
            .setMessage(
                "Damit die Übersetzung auch läuft wenn der Bildschirm ausgeht, " +
                "empfehlen wir die Akku-Optimierung für diese App zu deaktivieren.\n\n" +
                "Im nächsten Schritt: einfach auf \"Keine Beschränkung - Zulassen\" tippen."
            )
            .setPositiveButton("Weiter →") { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"))
                )
            }
            .setNegativeButton("Später") { _, _ ->
                prefs.edit().putBoolean("battery_opt_dismissed", true).apply()
            }
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#34c98a"))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#7a9ab8"))
        }
        dialog.show()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript and DOM storage serve the page. Autoplay without a user gesture lets scripts
        // start the stream. Mixed content is blocked and file access is off. The suffix added to
        // the user agent lets the page tell that it runs inside this app.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            userAgentString = "$userAgentString BKTranslateApp/1.0"
        }

        // JS-Bridge: WebView kann Events an die App melden
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onConnectionLost() {
                android.util.Log.d("BKTranslate", "JS: onConnectionLost")
                // RECONNECT an den Service senden
                val intent = Intent(this@MainActivity, AudioForegroundService::class.java)
                // The service receives this action in onStartCommand.
                intent.action = "RECONNECT"
                startService(intent)
            }
            @JavascriptInterface
            fun onConnectionRestored() {
                android.util.Log.d("BKTranslate", "JS: onConnectionRestored")
            }
        }, "NativeApp")

        webView.webChromeClient = object : WebChromeClient() {
            // Camera, microphone and similar requests are granted in full only when the requesting
            // origin passes isOwnDomain; every other request is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (isOwnDomain(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
            // Returning true marks the message as handled. Only the text and line number are
            // logged.
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                android.util.Log.d("BKWebView", "${msg.message()} (${msg.lineNumber()})")
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // getRootWindowInsets is null while the view is detached from the window; in that case
            // nothing is injected.
            override fun onPageFinished(view: WebView, url: String) {
                // Insets nach dem Laden der Seite injizieren
                val insets = ViewCompat.getRootWindowInsets(webView)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())
                if (insets != null) {
                    val density = resources.displayMetrics.density
                    injectInsets(
                        (insets.top    / density).toInt(),
                        (insets.bottom / density).toInt()
                    )
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only a failed main-frame load swaps in the offline page; failing sub-resources
                // such as single stream segments or images leave the loaded page in place. The
                // page's retry button loads the URL that failed again.
                if (request.isForMainFrame) {
                    // The page is Base64-encoded without padding and loaded as data. The failed
                    // URL is HTML-encoded into a data attribute, and the button reads it back
                    // through dataset, so the URL never becomes part of the script text.
                    view.loadData(Base64.encodeToString(offlinePage(request.url.toString()).toByteArray(), Base64.NO_PADDING),
                        "text/html", "base64")
                }
            }
            // Returning true after handing the URL to another app keeps the WebView on its current
            // page. Returning false lets the WebView follow the link itself. The app's own loadUrl
            // calls do not pass through here.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Nur eigene Domain im WebView öffnen
                if (!isOwnDomain(request.url)) {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }
                return false
            }
        }
    }

    /**
     * A null URI or a missing host gives false. Matching the suffix with its leading dot accepts
     * "a.listener.example" but not "xlistener.example".
     */
    private fun isOwnDomain(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        return (uri.scheme == "https" || uri.scheme == "http") &&
            (host == "listener.example" || host.endsWith(".listener.example"))
    }

    // Unterstützt Deep Links der eigenen Domain
    private fun resolveUrl(intent: Intent?): String {
        // No intent or no data, as in a normal launcher start, gives BASE_URL.
        val data = intent?.data ?: return BASE_URL
        // Only the exact host is accepted for deep links, not subdomains, and only over http or
        // https. Any other link falls back to BASE_URL.
        return if (data.host == "listener.example" && isOwnDomain(data)) {
            // Füge mode=hls hinzu falls nicht vorhanden
            val builder = data.buildUpon()
            if (data.getQueryParameter("mode") == null) {
                builder.appendQueryParameter("mode", "hls")
            }
            builder.build().toString()
        } else {
            BASE_URL
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Every new intent reloads the page, and falls back to BASE_URL when it has no usable
        // link.
        intent?.let { webView.loadUrl(resolveUrl(it)) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first steps through the WebView history; the activity closes only when there is no
        // page to go back to.
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    /**
     * Closing the activity also ends the foreground service. The WebView is destroyed before
     * super.onDestroy.
     */
    override fun onDestroy() {
        // Service stoppen wenn App beendet wird
        stopService(Intent(this, AudioForegroundService::class.java))
        webView.destroy()
        super.onDestroy()
    }

    /**
     * A full-screen dark page whose retry button reloads the URL that failed.
     */
    private fun offlinePage(failedUrl: String): String = """
        <html><body style="background:#0f1923;color:#e8f0f8;font-family:sans-serif;
            display:flex;align-items:center;justify-content:center;height:100vh;margin:0;
            flex-direction:column;text-align:center;padding:20px;">
            <h2>🔌 Keine Verbindung</h2>
            <p style="color:#7a9ab8;margin-top:10px;">Bitte prüfe deine Internetverbindung.</p>
            <button onclick="location.href=this.dataset.url" data-url="${TextUtils.htmlEncode(failedUrl)}"
                style="background:#34c98a;color:white;border:none;padding:12px 24px;
                border-radius:8px;font-size:16px;margin-top:24px;cursor:pointer;">
                Erneut versuchen
            </button>
        </body></html>
    """.trimIndent()
}
