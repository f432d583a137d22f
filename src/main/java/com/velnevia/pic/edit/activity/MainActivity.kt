/*
 * Main screen with three bottom tabs bound to a non-swipeable pager of three fragments, so pages
 * change only through the tabs. init builds the tabs before the pager and then refreshes user
 * state, loads switch data and checks the app version. Tabs and fragments are paired by index, so
 * setupTabs and setupPager must add them in the same order. onResume removes any loaded banner for
 * VIP users.
 */
package com.velnevia.pic.edit.activity

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.manager.UserManager
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.FragmentAdapter
import com.velnevia.pic.edit.base.BaseFragment
import com.velnevia.pic.edit.fragment.HomeFragment
import com.velnevia.pic.edit.fragment.PasswordFragment
import com.velnevia.pic.edit.loginAndVip.ui.MineFragment
import com.velnevia.pic.edit.util.CheckVersionUtils
import com.velnevia.pic.edit.util.VipSwitchUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AdActivity() {
    override fun getLayoutId(): Int { return R.layout.activity_main }

    override fun init() {
        overridePendingTransition(R.anim.fade, R.anim.hold)
        setupTabs()
        setupPager()
        UserManager.getInstance().refresh()

        VipSwitchUtils.loadSwitchData()
        CheckVersionUtils.checkAppVersion()
    }

    override fun onResume() {
        super.onResume()
        // 移除已加载的横幅广告
        if(UserManager.getInstance().isVip()){
            if(bannerView.childCount > 0){
                bannerView.removeAllViews()
            }
        }
    }

    private fun setupTabs() {
        pager.setSwipeable(false)
        val normalColor: Int = Color.parseColor("#E0E0E0")
        val selectColor: Int = Color.parseColor("#48B0FB")
        val iconSize: Int = QMUIDisplayHelper.dp2px(this, 10)
        // Shared settings are set once here; buildTab changes only the drawables and text per tab.
        val builder: QMUITabBuilder = tabs.tabBuilder()
        builder.setSelectedIconScale(1F).setNormalIconSizeInfo(iconSize, iconSize).setColor(normalColor, selectColor)
                .setDynamicChangeIconColor(false)
                .skinChangeWithTintColor(false)
        tabs.addTab(buildTab(builder, R.mipmap.homepage, R.mipmap.home, "首页"))
        tabs.addTab(buildTab(builder, R.mipmap.secretpage1, R.mipmap.secretpage2, "隐私"))
        tabs.addTab(buildTab(builder, R.mipmap.mypage1, R.mipmap.mypage2, "我的"))
        // Needed after the addTab calls so the tab bar shows them.
        tabs.notifyDataChanged()
    }

    // Reuses the one builder; each call overwrites icons and title before build, so tabs share
    // only the base settings.
    private fun buildTab(builder: QMUITabBuilder, normalRes: Int, selectRes: Int, title: String): QMUITab {
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalRes))
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectRes))
        builder.setText(title)
        return builder.build(this)
    }

    private fun setupPager() {
        val fragments: ArrayList<BaseFragment> = ArrayList()
        fragments.add(HomeFragment())
        fragments.add(PasswordFragment())
        fragments.add(MineFragment())
        pager.adapter = FragmentAdapter(supportFragmentManager, fragments)
        // A limit equal to the page count keeps all three fragments alive instead of recreating
        // them on tab switches.
        pager.offscreenPageLimit = fragments.size
        // Links the manually built tabs to the pager so selecting one switches the page at the
        // same index.
        tabs.setupWithViewPager(pager, false)
    }
}
