package de.velbeto.translate

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start here, with Robolectric as its host: `mvn -q test -Dtest=StartApp [-Dlink=URL]`.
 * Builds MainActivity (with a VIEW intent for -Dlink), takes it through create/start/resume and
 * prints what a user would see.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) null else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        for (dialog in ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()) {
            println("Dialog: ${shadowOf(dialog).title}")
            println("  ${shadowOf(dialog).message}")
            for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                println("  [${dialog.getButton(which).text}]")
            }
        }
        println("WebView: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println("Service started: ${shadowOf(activity).nextStartedService?.component?.className}")
    }
}
