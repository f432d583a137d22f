/*
 * Exercises the 我的 tab of MainActivity. setUp logs out through UserManager, opens the main screen
 * on tab 2 and waits for MineFragment's view. Helpers chain screens by taking each activity's next
 * started intent, checking its class and building it with Robolectric, so every step must start
 * exactly the activity the next call expects. Tests cover registration and its field checks,
 * logout and login reached from the VIP icon, the policy pages with and without the API server,
 * the about page, the personalised ads switch and MineFragment's handler stopping on destroy.
 */
package com.velnevia.pic.edit

import android.app.Activity
import android.os.Handler
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.velnevia.pic.edit.activity.AboutUsActivity
import com.velnevia.pic.edit.activity.MainActivity
import com.velnevia.pic.edit.activity.PrivacyActivity
import com.velnevia.pic.edit.ad.PersonalizedSettings
import com.velnevia.pic.edit.adapter.LoginMineAdapter
import com.velnevia.pic.edit.common.PasswordHasher
import com.velnevia.pic.edit.loginAndVip.ui.LoginActivity
import com.velnevia.pic.edit.loginAndVip.ui.MineFragment
import com.velnevia.pic.edit.loginAndVip.ui.RegisterActivity
import com.velnevia.pic.edit.loginAndVip.ui.UserActivity
import com.velnevia.pic.edit.loginAndVip.ui.VipActivity
import com.velnevia.pic.edit.manager.UserManager
import com.velnevia.stub.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The 我的 tab: account (register, log out, log in, VIP), policy pages, about, personalised ads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MineTest {
    /**
     * The controller is kept, not only the activity, so a test can destroy the main screen.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val main get() = ctl.get()
    /**
     * Read afresh on each access, so waits on it see the name change after login or logout.
     */
    private val name get() = main.findViewById<TextView>(R.id.tv_personal).text.toString()

    @Before fun setUp() {
        startApiServer()
        // Every test starts logged out, so the name row shows "登录/注册".
        UserManager.getInstance().logout()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        main.findViewById<QMUITabSegment>(R.id.tabs).selectTab(2)
        // Tab index 2 is the 我的 tab; the fragment counts as ready once its view exists.
        waitUntil { main.supportFragmentManager.fragments.any { it is MineFragment && it.view != null } }
    }

    @After fun logOut() = UserManager.getInstance().logout()

    /**
     * Consumes the next started intent, so it can be called only once per start; reified T lets
     * the class name be compared.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(T::class.java, i).setup().visible().get()
    }

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Waits for this exact text, so an earlier toast with other text does not satisfy it.
     */
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Clicks row i of the 我的 list once its view holder is bound.
     */
    private fun row(i: Int) {
        val rv = main.findViewById<RecyclerView>(R.id.recycler_mine)
        waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /**
     * Fills account, password and repeated password, in that order.
     */
    private fun fill(r: Activity, account: String, pwd: String, pwd1: String) {
        type(r, R.id.et_account, account); type(r, R.id.et_password, pwd); type(r, R.id.et_password1, pwd1)
    }

    /** 我的 → name → LoginActivity → 注册 → RegisterActivity, filled in and sent; returns the login page. */
    private fun register(account: String): LoginActivity {
        tap(main, R.id.tv_personal)
        val login = next<LoginActivity>(main)
        tap(login, R.id.btn_to_register)
        val reg = next<RegisterActivity>(login)
        saveScreen("register", reg.window.decorView)
        fill(reg, account, "secret1", "secret1")
        tap(reg, R.id.qib_agree)
        tap(reg, R.id.qib_register)
        // Registration finishes RegisterActivity with RESULT_OK; the login page is returned so the
        // caller can check what happens to it next.
        waitUntil { reg.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        return login
    }

    @Test fun registerShowsNameOnMine() {
        saveScreen("mine", main.window.decorView)
        assertEquals("登录/注册", name)
        val login = register("newuser1")
        toast("注册成功")
        assertEquals("newuser1", name)
        // Sent and stored as the hash, never the typed text.
        assertEquals(PasswordHasher.hash("secret1"), UserManager.getInstance().user.password)
        // Back on the login page after registering: it closes as well.
        Robolectric.buildActivity(LoginActivity::class.java, login.intent).setup().pause().stop().restart().get()
            .let { assertTrue(it.isFinishing) }
    }

    @Test fun logoutThenLoginFromVipIcon() {
        // The newly registered user is logged in, so row 0 opens UserActivity.
        register("vipuser1")
        row(0)
        val user = next<UserActivity>(main)
        assertTrue(windowTexts(user).contains("vipuser1"))
        tap(user, R.id.btn_logout)
        assertTrue(user.isFinishing)
        // The name on the main screen is waited for rather than read at once after logout.
        waitUntil { name == "登录/注册" }
        assertFalse(UserManager.getInstance().isLogin)

        tap(main, R.id.iv_vip)
        val login = next<LoginActivity>(main)
        // While logged out the VIP icon opens login with isBuy set; after login, VipActivity is
        // started from the login page.
        assertTrue(login.intent.getBooleanExtra("isBuy", false))
        // Empty fields are reported before the credentials are checked.
        tap(login, R.id.btn_login); toast("请输入账号和密码")
        type(login, R.id.et_login_account, "vipuser1"); type(login, R.id.et_login_pwd, "wrong11")
        tap(login, R.id.btn_login); toast("账号或密码错误")
        type(login, R.id.et_login_pwd, "secret1")
        tap(login, R.id.btn_login)
        waitUntil { login.isFinishing }
        assertEquals("vipuser1", name)
        val vip = next<VipActivity>(login)
        // Buying without paying leaves the user non-VIP; since the user is now logged in, the VIP
        // icon goes straight to VipActivity.
        tap(vip, R.id.btn_buy); toast("支付未完成")
        assertFalse(UserManager.getInstance().isVip())
        tap(main, R.id.iv_vip)
        next<VipActivity>(main)
    }

    /** The policy page the app started from [from], its page load finished. */
    private fun page(from: Activity): WebView {
        val web = next<PrivacyActivity>(from).findViewById<WebView>(R.id.webView)
        // onPageFinished is called by hand, so the assertions can look at the JavaScript the page
        // client evaluates.
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return web
    }

    @Test fun policyPagesAboutAndBadgeRow() {
        row(3)
        val policy = shadowOf(page(main))
        // With the server running, privacy loads from base_url and no script is evaluated.
        assertEquals(main.getString(R.string.base_url) + "m/privacy.html", policy.lastLoadedUrl)
        assertNull(policy.lastEvaluatedJavascript)
        row(4)
        val agreement = shadowOf(page(main))
        // The agreement is a bundled asset and gets a setQQ call once loaded.
        assertEquals("file:///android_asset/user_agreement.html", agreement.lastLoadedUrl)
        assertTrue(agreement.lastEvaluatedJavascript.startsWith("setQQ("))
        // With the API server stopped, the privacy row falls back to the bundled
        // privacy_policy.html, which also gets setQQ.
        ApiServer.stop()
        row(3)
        val fallback = shadowOf(page(main))
        assertEquals("file:///android_asset/privacy_policy.html", fallback.lastLoadedUrl)
        assertTrue(fallback.lastEvaluatedJavascript.startsWith("setQQ("))
        // Restarted so the later register call can reach it.
        startApiServer()
        row(1)
        val about = windowTexts(next<AboutUsActivity>(main))
        assertTrue(about.toString(), "V1.6.3" in about && about.none { it.startsWith("客服") })
        row(2)
        // While logged out, row 2 opens the login page.
        next<LoginActivity>(main)
        register("policy1")
        tap(main, R.id.iv_vip)
        val vip = next<VipActivity>(main)
        // The buy notice opens the policy page activity on the bundled vip.html.
        tap(vip, R.id.tv_buy_notice)
        assertEquals("file:///android_asset/vip.html", shadowOf(page(vip)).lastLoadedUrl)
    }

    @Test fun badgeTicksStopWithTheScreen() {
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        // handler is private, so it is read by reflection; only its pending messages are checked.
        val ticks = MineFragment::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(mine) as Handler
        // Message code 0x102 is pending while the screen is shown and gone after destroy.
        assertTrue(ticks.hasMessages(0x102))
        ctl.destroy()
        assertFalse(ticks.hasMessages(0x102))
    }

    @Test fun personalisedAdsSwitch() {
        val rv = main.findViewById<RecyclerView>(R.id.recycler_mine)
        // Personalised ads are on at the start; each tap on row 5 flips the setting and shows a
        // toast.
        assertTrue(PersonalizedSettings.isPersonalized())
        row(5); toast("个性化推荐已关闭")
        assertFalse(PersonalizedSettings.isPersonalized())
        // The adapter's item at position 5 becomes the off icon resource.
        assertEquals(R.mipmap.mine_ad_off, (rv.adapter as LoginMineAdapter).getItem(5))
        row(5); toast("个性化推荐已开启")
        assertTrue(PersonalizedSettings.isPersonalized())
    }

    @Test fun registerChecksFieldsInOrderAndExistingAccount() {
        register("taken01")
        UserManager.getInstance().logout()
        tap(main, R.id.tv_personal)
        val login = next<LoginActivity>(main)
        tap(login, R.id.btn_to_register)
        val reg = next<RegisterActivity>(login)
        // Each send fills all three fields, taps register and waits for the toast; the order below
        // shows which check runs first: empty account, short account, blank password, short
        // password, mismatch, agreement.
        val send = { a: String, p: String, p1: String, msg: String -> fill(reg, a, p, p1); tap(reg, R.id.qib_register); toast(msg) }
        send("", "", "", "请输入账号")
        send("abc", "", "", "账号的长度不能少于6个字符")
        // A single space counts as no password.
        send("taken01", " ", "", "请输入密码")
        send("taken01", "12345", "", "密码的长度不能少于6个字符")
        send("taken01", "secret1", "secret2", "密码不一致")
        send("taken01", "secret1", "secret1", "请阅读并同意隐私政策和用户协议")
        val pwd = reg.findViewById<EditText>(R.id.et_password)
        // The op button toggles the password field between shown and masked.
        tap(reg, R.id.qib_password_op)
        assertTrue(pwd.transformationMethod is HideReturnsTransformationMethod)
        tap(reg, R.id.qib_password_op)
        assertTrue(pwd.transformationMethod is PasswordTransformationMethod)
        // These taps end with the agree box selected, so the next register is refused only for the
        // existing account.
        tap(reg, R.id.tv_agreement); tap(reg, R.id.qib_agree); tap(reg, R.id.qib_agree)
        assertTrue(reg.findViewById<View>(R.id.qib_agree).isSelected)
        tap(reg, R.id.qib_register); toast("账号已存在")
        // An existing account keeps RegisterActivity open.
        assertFalse(reg.isFinishing)
    }
}
