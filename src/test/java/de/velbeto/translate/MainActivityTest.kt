package de.velbeto.translate

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val base = "https://listener.example/stations/listener-app.html?mode=hls"
    private val startTitle = "🎧 BK Live-Übersetzung"
    private val batteryTitle = "🔋 Stream-Stabilität"

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    private fun launch(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, link?.let { view(it) }).setup()
    private val ActivityController<MainActivity>.webView get() = get().findViewById<WebView>(R.id.webView)
    private val ActivityController<MainActivity>.web get() = shadowOf(webView)
    private fun dialogs(title: String) =
        ShadowDialog.getShownDialogs().map { it as AlertDialog }.filter { shadowOf(it).title == title }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchShowsStartDialogStartsServiceAndLoadsBaseUrl() {
        val c = launch()
        assertTrue(dialogs(startTitle).single().isShowing)
        assertEquals(base, c.web.lastLoadedUrl)
        assertEquals(AudioForegroundService::class.java.name,
            shadowOf(c.get()).nextStartedService.component?.className)
    }

    @Test
    fun stationButtonLoadsBaseUrlAndDialogCannotBeCancelled() {
        val c = launch("https://listener.example/stations/x.html?mode=dash")
        val dialog = dialogs(startTitle).single()
        assertFalse(shadowOf(dialog).isCancelable)
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(base, c.web.lastLoadedUrl)
    }

    @Test
    fun qrScannerResultsAreApplied() {
        val c = launch()
        val activity = shadowOf(c.get())
        c.get().findViewById<View>(R.id.btnQr).performClick()
        click(dialogs(startTitle).single(), AlertDialog.BUTTON_POSITIVE)
        val scans = List(2) { activity.nextStartedActivityForResult.intent }
        scans.forEach { assertEquals(CaptureActivity::class.java.name, it.component?.className) }
        fun scan(contents: String) =
            activity.receiveResult(scans[0], Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))

        scan("k1")
        assertEquals("https://listener.example/stations/listener-app.html?mountpoint=k1&mode=hls",
            c.web.lastLoadedUrl)
        scan("https://b.listener.example/p?mode=hls")
        assertEquals("https://b.listener.example/p?mode=hls", c.web.lastLoadedUrl)
        activity.clearNextStartedActivities()
        scan("https://other.example/p")
        assertEquals(Uri.parse("https://other.example/p"), activity.nextStartedActivity.data)
        activity.receiveResult(scans[0], Activity.RESULT_CANCELED, null)
        assertEquals("https://b.listener.example/p?mode=hls", c.web.lastLoadedUrl)
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun deepLinksLoadWithModeHls() {
        val c = launch("https://listener.example/s/app.html?mountpoint=k1")
        assertEquals("https://listener.example/s/app.html?mountpoint=k1&mode=hls", c.web.lastLoadedUrl)
        c.newIntent(view("https://a.listener.example/s/app.html"))
        assertEquals(base, c.web.lastLoadedUrl)
        c.newIntent(view("https://listener.example/s/app.html?mode=dash"))
        assertEquals("https://listener.example/s/app.html?mode=dash", c.web.lastLoadedUrl)
        c.newIntent(view("ftp://listener.example/s/app.html"))
        assertEquals(base, c.web.lastLoadedUrl)
    }

    @Test
    fun batteryPromptUntilDismissedOrExempt() {
        val c = launch()
        click(dialogs(batteryTitle).single(), AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(c.get()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.action)
        assertEquals("package:de.velbeto.translate", settings.dataString)

        launch()
        click(dialogs(batteryTitle).last(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(c.get().getSharedPreferences("bk_prefs", Context.MODE_PRIVATE)
            .getBoolean("battery_opt_dismissed", false))
        launch()
        assertEquals(2, dialogs(batteryTitle).size)

        c.get().getSharedPreferences("bk_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        shadowOf(c.get().getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations("de.velbeto.translate", true)
        launch()
        assertEquals(2, dialogs(batteryTitle).size)
    }

    @Test
    @Config(qualifiers = "440dpi")
    fun insetsReachPageAndPlaceQrButton() {
        val c = launch()
        ViewCompat.dispatchApplyWindowInsets(c.webView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 66, 0, 132)).build())
        val js = c.web.lastEvaluatedJavascript
        assertTrue(js, js.contains("'--status-bar-height', '24px'") && js.contains("'--nav-bar-height',    '48px'"))
        val lp = c.get().findViewById<View>(R.id.btnQr).layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(330, lp.bottomMargin)
        assertEquals(55, lp.marginEnd)
        // a finished page gets the root window's insets again (Robolectric's window has no bars)
        c.web.webViewClient.onPageFinished(c.webView, base)
        assertTrue(c.web.lastEvaluatedJavascript.contains("'--status-bar-height', '0px'"))
    }

    @Test
    fun ownLinksStayOthersOpenElsewhereAndBackGoesBack() {
        val c = launch()
        val client = c.web.webViewClient
        for (url in listOf("http://listener.example/a", "https://a.listener.example/b")) {
            assertFalse(url, client.shouldOverrideUrlLoading(c.webView, request(url)))
        }
        for (url in listOf("https://xlistener.example/a", "ftp://listener.example/a")) {
            assertTrue(url, client.shouldOverrideUrlLoading(c.webView, request(url)))
            assertEquals(Uri.parse(url), shadowOf(c.get()).nextStartedActivity.data)
        }
        c.web.setCanGoBack(true)
        c.get().onBackPressed()
        assertEquals(1, c.web.goBackInvocations)
        assertFalse(c.get().isFinishing)
        c.web.setCanGoBack(false)
        c.get().onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun failedMainFrameLoadShowsOfflinePage() {
        val c = launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        c.web.webViewClient.onReceivedError(c.webView, request(base, mainFrame = false), error)
        assertNull(c.web.lastLoadData)
        val failed = "https://listener.example/s/app.html?mountpoint=k1&mode=hls"
        c.web.webViewClient.onReceivedError(c.webView, request(failed), error)
        val data = c.web.lastLoadData
        assertEquals("base64", data.encoding)
        val page = String(Base64.decode(data.data, Base64.DEFAULT))
        assertTrue(page, page.contains("Keine Verbindung") && page.contains("Erneut versuchen"))
        assertTrue(page, page.contains("onclick=\"location.href=this.dataset.url\" " +
            "data-url=\"https://listener.example/s/app.html?mountpoint=k1&amp;mode=hls\""))
    }

    @Test
    fun pagePermissionsOnlyForOwnDomain() {
        val c = launch()
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        fun ask(origin: String): List<String> {
            var answer: List<String>? = null
            c.web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = resources
                override fun grant(granted: Array<String>) { answer = granted.toList() }
                override fun deny() { answer = emptyList() }
            })
            return answer!!
        }
        assertEquals(resources.toList(), ask("https://a.listener.example/"))
        assertEquals(emptyList<String>(), ask("https://other.example/"))
        assertEquals(emptyList<String>(), ask("data:text/html,x"))
    }

    @Test
    fun pageBridgeSendsReconnectAndLogs() {
        val c = launch()
        val activity = shadowOf(c.get())
        activity.clearStartedServices()
        val bridge = c.web.getJavascriptInterface("NativeApp")
        bridge.javaClass.getMethod("onConnectionLost").invoke(bridge)
        val reconnect = activity.nextStartedService
        assertEquals("RECONNECT", reconnect.action)

        val service = Robolectric.buildService(AudioForegroundService::class.java, reconnect).create()
        ShadowPowerManager.getLatestWakeLock().release()
        service.startCommand(0, 1)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, shadowOf(c.get().getSystemService(WifiManager::class.java)).activeLockCount)

        bridge.javaClass.getMethod("onConnectionRestored").invoke(bridge)
        assertTrue(c.web.webChromeClient.onConsoleMessage(
            ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG)))
        assertEquals("JS: onConnectionRestored", ShadowLog.getLogsForTag("BKTranslate").last().msg)
        assertEquals("hello (3)", ShadowLog.getLogsForTag("BKWebView").single().msg)
    }

    @Test
    fun serviceKeepsForegroundAndLocksWhileAppRuns() {
        val service = Robolectric.buildService(AudioForegroundService::class.java).create()
        val shadow = shadowOf(service.get())
        assertFalse(shadow.isForegroundStopped)
        assertEquals(startTitle,
            shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
        assertTrue(wakeLock.isHeld)
        assertEquals(1, wifi.activeLockCount)
        service.destroy()
        assertFalse(wakeLock.isHeld)
        assertEquals(0, wifi.activeLockCount)

        val c = launch()
        assertTrue(c.web.wasOnResumeCalled())
        c.pause().stop().destroy()
        assertEquals(AudioForegroundService::class.java.name,
            shadowOf(c.get()).nextStoppedService.component?.className)
        assertTrue(c.web.wasDestroyCalled())
    }
}
