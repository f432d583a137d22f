/*
 * A launch screen that installs the AndroidX splash screen, keeps it visible while a flag is set,
 * and clears that flag from a coroutine. After the flag is cleared, it runs the privacy check on
 * the main thread. That check either goes to LauncherActivity or, if the user declines, finishes
 * the screen.
 */
package com.velnevia.pic.edit.activity

import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.view.PrivacyDialog
import com.umeng.commonsdk.UMConfigure
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {
    private lateinit var splashScreen: androidx.core.splashscreen.SplashScreen
    private var ready = false
    private lateinit var coroutineScope: CoroutineScope

    /**
     * The splash keep-on-screen condition reads this flag; once it becomes false the system splash
     * may be dismissed.
     */
    private val keepSplash = AtomicBoolean(true)

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        // 安装启动屏
        splashScreen = installSplashScreen()
    }


    override fun init() {
        // 设置启动屏保持可见直到就绪
        splashScreen.setKeepOnScreenCondition {
            // 返回true继续显示，false关闭
            keepSplash.get() // 当ready为true时关闭启动屏
        }
        // This scope is cancelled in onDestroy, so a pending privacy check does not run after the
        // activity is destroyed.
        coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

        // Both flags flip as soon as the job runs, so the splash is not held for any real work.
        // The privacy check then runs on the main thread, once on every start.
        coroutineScope.launch {
            withContext(Dispatchers.IO) {
                ready = true
                keepSplash.compareAndSet(true, false)
            }
            checkPrivacy()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
    }

    override fun getLayoutId(): Int = R.layout.activity_start
    /**
     * A false result from showPrivacy means no dialog was shown, so the code goes straight to the
     * launcher. The only call passes no provider, so the remove calls do nothing there.
     */
    private fun checkPrivacy(provider: SplashScreenViewProvider? = null) {
        if (!PrivacyDialog.showPrivacy(this, PrivacyClickListener(provider, this))) {
            provider?.remove()
            navigateToLauncher()
        }
    }

    class PrivacyClickListener(
        private val provider: SplashScreenViewProvider?,
        private val activity: StartActivity
    ) : PrivacyDialog.OnClickBottomListener {
        override fun onPositiveClick() {
            provider?.remove()  // 安全移除启动屏
            activity.navigateToLauncher()
        }

        /**
         * Declining closes this screen without reporting a policy grant or opening the launcher.
         */
        override fun onNegtiveClick() {
            provider?.remove()
            activity.finish()
        }
    }

    private fun navigateToLauncher() {
        // The policy grant is reported as accepted before the launcher starts. Calling
        // overridePendingTransition(0, 0) after finish turns off the switch animation.
        UMConfigure.submitPolicyGrantResult(App.getContext(), true)
        startActivity<LauncherActivity>()
        finish()
        overridePendingTransition(0, 0)
    }
}
