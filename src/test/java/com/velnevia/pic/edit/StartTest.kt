package com.velnevia.pic.edit

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.velnevia.pic.edit.activity.LauncherActivity
import com.velnevia.pic.edit.activity.MainActivity
import com.velnevia.pic.edit.activity.PrivacyActivity
import com.velnevia.pic.edit.activity.StartActivity
import com.velnevia.pic.edit.fragment.HomeFragment
import com.velnevia.pic.edit.fragment.PasswordFragment
import com.velnevia.pic.edit.loginAndVip.ui.MineFragment
import com.velnevia.stub.server.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A user taps the app icon — splash, privacy consent, main screen. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Before fun server() = startApiServer()
    @After fun stop() { ApiServer.offeredVersionCode = 0 }

    private fun start(): StartActivity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    /** Follows StartActivity → LauncherActivity → MainActivity as the app hands them on. */
    private fun followToMain(from: Activity): MainActivity {
        // `nextStartedActivity` takes the intent off the shadow's queue and gives null if none was
        // started, so `!!` then fails the test.
        val toLauncher = shadowOf(from).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, toLauncher.component!!.className)
        // The recorded intent is passed on, so LauncherActivity gets the same extras the app put
        // in.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, toLauncher).setup().get()
        val toMain = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, toMain).setup().visible().get()
    }

    @Test fun firstStartAgreeShowsMainTabs() {
        val start = start()
        // The dialog appears only after looper work has run, so the test waits for it rather than
        // asserting at once.
        waitUntil { latestDialog() != null }
        val consent = latestDialog() as AlertDialog
        saveScreen("1-privacy-consent", consent.window!!.decorView)
        // A tap on each title opens its page, the dialog staying up.
        val message = consent.findViewById<TextView>(android.R.id.message)!!
        // Each title is paired with the `type` extra its page must get: 0 for the privacy policy,
        // 1 for the user agreement.
        for ((title, type) in listOf("《隐私政策》" to 0, "《用户协议》" to 1)) {
            // `indexOf` points at the opening bracket; +2 lands inside the title itself (bracket
            // at 10 gives offset 12, the title's second character), away from the link's edges.
            val at = message.text.indexOf(title) + 2
            val line = message.layout.getLineForOffset(at)
            // A text offset becomes view coordinates: the horizontal glyph position plus left
            // padding, and a y 4 px above the line's baseline plus top padding, so it falls inside
            // that line.
            val x = message.layout.getPrimaryHorizontal(at) + message.totalPaddingLeft
            val y = message.layout.getLineBaseline(line) - 4f + message.totalPaddingTop
            // A down and an up at the same point make one tap on the link.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) message.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            // Taking the intent off the queue here leaves it empty for the next title and for
            // `followToMain`, which must see the launcher intent first.
            val page = shadowOf(start).nextStartedActivity
            assertEquals(PrivacyActivity::class.java.name, page.component!!.className)
            assertEquals(type, page.getIntExtra("type", -1))
        }
        // Opening either page must not dismiss the consent dialog.
        assertTrue(consent.isShowing)
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { start.isFinishing }
        val main = followToMain(start)
        // The tab fragments are added asynchronously; the test waits until all three are attached.
        waitUntil { main.supportFragmentManager.fragments.size == 3 }
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabs)
        assertEquals(3, tabs.tabCount)
        assertEquals(listOf(HomeFragment::class, PasswordFragment::class, MineFragment::class),
            main.supportFragmentManager.fragments.map { it::class })
        saveScreen("2-main-home", main.window.decorView)
        // The version check found no newer version: no dialog over the main screen.
        assertNull(latestDialog())
    }

    @Test fun disagreeClosesTheApp() {
        val start = start()
        waitUntil { latestDialog() != null }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { start.isFinishing }
        // Disagreeing starts no other activity.
        assertNull(shadowOf(start).nextStartedActivity)
    }

    @Test fun laterStartSkipsTheDialogAndNewerVersionIsOffered() {
        // `commit()` writes synchronously, so the agreement is stored before StartActivity reads
        // it.
        ApplicationProvider.getApplicationContext<App>().getSharedPreferences("privacy", Context.MODE_PRIVATE)
            .edit().putBoolean("agreed", true).commit()
        ApiServer.offeredVersionCode = 999
        val start = start()
        waitUntil { start.isFinishing }
        // With agreement stored, no consent dialog appears.
        assertNull(latestDialog())
        val main = followToMain(start)
        waitUntil { latestDialog() != null }
        // The prompt text is searched in both the main window and the dialog's window. On failure,
        // the assertion message lists every text found.
        val update = windowTexts(main).plus(texts(latestDialog()!!.window!!.decorView))
        assertTrue(update.toString(), update.any { it.contains("更新版本") })
        // The update offer leaves the main screen open.
        assertFalse(main.isFinishing)
    }
}
