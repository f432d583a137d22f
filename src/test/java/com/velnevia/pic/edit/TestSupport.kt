package com.velnevia.pic.edit

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnevia.stub.server.ApiServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Starts the API server stand-in on the port of the app's base_url setting. */
fun startApiServer() {
    val url = App.getContext().getString(R.string.base_url)
    ApiServer.start(url.substringAfterLast(':').trimEnd('/').toInt())
}

/** Runs the main looper until [done] holds, letting background work (IO, HTTP) finish meanwhile. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Every visible text under [v]. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
    else -> emptyList()
}

fun windowTexts(a: Activity) = texts(a.window.decorView)

/** Writes what the screen shows (its texts, and a PNG of its window) under target/screens/. */
fun saveScreen(name: String, root: View) {
    val dir = File("target/screens").apply { mkdirs() }
    File(dir, "$name.txt").writeText(texts(root).joinToString("\n"))
    val w = root.width.coerceAtLeast(1)
    val h = root.height.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Shared storage as on a device: an external dir (Environment.isExternalStorageManager() reads the first one and
 * fails without it), with all-files access granted or not (the MANAGE_EXTERNAL_STORAGE app-op, allowed by default).
 */
fun sharedStorage(granted: Boolean) {
    ShadowEnvironment.addExternalDir("shared")
    allFilesAccess(granted)
}

fun allFilesAccess(granted: Boolean) = App.getContext().run {
    shadowOf(getSystemService(AppOpsManager::class.java)).setMode("android:manage_external_storage", applicationInfo.uid, packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
}
