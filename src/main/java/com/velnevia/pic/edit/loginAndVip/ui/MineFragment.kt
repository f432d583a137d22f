/*
 * Builds the account screen: a name label, a VIP icon and a list of menu rows keyed by icon
 * resource ids, whose taps open login, user, VIP, about and policy screens or flip the
 * personalized-ad setting. initView fills the rows, creates the adapter and arms MineHandler,
 * which ticks on the main looper every three seconds until onDestroyView removes its messages.
 * After a logged-in user taps the notice row, each later tick hands CallbackManager a lambda that
 * writes a count into the adapter. The name label is set in initView and again on every UserEvent.
 */
package com.velnevia.pic.edit.loginAndVip.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.activity.AboutUsActivity
import com.velnevia.pic.edit.activity.PrivacyActivity
import com.velnevia.pic.edit.ad.PersonalizedSettings
import com.velnevia.pic.edit.adapter.LoginMineAdapter
import com.velnevia.pic.edit.base.BaseFragment
import com.velnevia.pic.edit.manager.UserManager
import com.velnevia.pic.edit.loginAndVip.model.UserEvent
import com.velnevia.pic.edit.manager.CallbackManager

import kotlinx.android.synthetic.main.fragment_mine.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {
    /**
     * Only the notice row sets this, and nothing here clears it, so once true it holds for the
     * rest of this fragment instance, across view rebuilds.
     */
    private var shouldRefresh = false
    private lateinit var mAdapter: LoginMineAdapter
    private val handler = MineHandler()

    companion object {
        private const val REFRESH_INTERVAL = 3000L
        private const val MINE_HANDLER_TOKEN = 0x102
    }

    // Re-arms itself every REFRESH_INTERVAL; while a refresh is pending it pushes the latest value into the adapter
    private inner class MineHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            
            // The handler is a field, so it exists before initView assigns mAdapter. This check
            // keeps a tick from reading an unset lateinit.
            if (shouldRefresh && this@MineFragment::mAdapter.isInitialized) {
                // Runs on every tick while the flag holds, not once, so the lambda is handed over
                // again every three seconds.
                CallbackManager.getInstance().register { count ->
                    mAdapter.setCount(count)
                }
            }
            // Re-arms even when nothing was refreshed, so the ticks continue until their messages
            // are removed.
            scheduleNext()
        }
        
        fun scheduleNext(): Boolean {
            return sendEmptyMessageDelayed(MINE_HANDLER_TOKEN, REFRESH_INTERVAL)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_mine

    override fun initView() {
        initData()
        updateUserName()

        // 点击登录按钮
        tv_personal.setOnClickListener { 
            openUserCenter() 
        }
        iv_vip.setOnClickListener { 
            openVip() 
        }
        // Menu entries are identified by their icon resource ids
        val data = arrayListOf(
            R.mipmap.mine_user,
            R.mipmap.mine_about,
            R.mipmap.mine_notice,
            R.mipmap.mine_privacy,
            R.mipmap.mine_agreement
        )
        // The ad row exists only when this returns true, and its icon shows the setting at build
        // time; for example, with personalization on, mine_ad_on becomes the sixth row.
        val personalizedSwitchOffered = PersonalizedSettings.opNoticeState()
        if (personalizedSwitchOffered) {
            if (PersonalizedSettings.isPersonalized()) {
                data.add(R.mipmap.mine_ad_on)
            } else {
                data.add(R.mipmap.mine_ad_off)
            }
        }

        mAdapter = LoginMineAdapter(data)
        mAdapter.setOnItemClickListener { _, _, position ->
            when (mAdapter.getItem(position)) {
                R.mipmap.mine_user -> {
                    openUserCenter()
                }
                R.mipmap.mine_about -> {
                    requireActivity().startActivity<AboutUsActivity>()
                }
                R.mipmap.mine_privacy -> {
                    // The second argument picks the document: 0 from the privacy row and 1 from
                    // the agreement row, the same codes RegisterActivity uses for its two links.
                    PrivacyActivity.launch(activity, 0)
                }
                R.mipmap.mine_agreement -> {
                    PrivacyActivity.launch(activity, 1)
                }
                R.mipmap.mine_notice -> {
                    if (UserManager.getInstance().isLogin) {
                        // Notifies first, then sets the flag, so handler refreshes begin with the
                        // next tick, up to three seconds later.
                        CallbackManager.getInstance().notifyCallbacks()
                        shouldRefresh = true
                    } else {
                        LoginActivity.Starter.launch(mActivity, false)
                    }
                }
                R.mipmap.mine_ad_off, R.mipmap.mine_ad_on -> {
                    // The current setting, not the row icon, decides the direction; the icon is
                    // then swapped in place at the same position and the opposite value is stored.
                    if (PersonalizedSettings.isPersonalized()) {
                        mAdapter.setData(position, R.mipmap.mine_ad_off)
                        PersonalizedSettings.setPersonalized(false)
                        Toast.makeText(requireActivity(), "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                    } else {
                        mAdapter.setData(position, R.mipmap.mine_ad_on)
                        PersonalizedSettings.setPersonalized(true)
                        val toast =
                            Toast.makeText(requireActivity(), "个性化推荐已开启", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
        recycler_mine.layoutManager = LinearLayoutManager(context)
        (recycler_mine.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_mine.adapter = mAdapter
        handler.scheduleNext()
    }

    private fun updateUserName() {
        if (UserManager.getInstance().isLogin) {
            val user = UserManager.getInstance().user
            // Accounts with loginType "1", the type RegisterActivity posts, show their username;
            // any other type shows the nickname.
            if ("1" == user.loginType) {
                tv_personal.text = user.username
            } else {
                tv_personal.text = user.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    private fun openUserCenter() {
        if (UserManager.getInstance().isLogin) {
            requireActivity().startActivity<UserActivity>()
        } else {
            LoginActivity.Starter.launch(context, false)
        }
    }

    private fun openVip() {
        if (UserManager.getInstance().isLogin) {
            requireActivity().startActivity<VipActivity>()
        } else {
            LoginActivity.Starter.launch(context, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    // initView arms the ticks for each new view, so they stop with the view.
    override fun onDestroyView() {
        handler.removeMessages(MINE_HANDLER_TOKEN)
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        updateUserName()
    }
}
