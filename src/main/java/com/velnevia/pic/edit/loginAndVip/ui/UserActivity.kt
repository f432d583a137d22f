package com.velnevia.pic.edit.loginAndVip.ui

import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.manager.UserManager
import kotlinx.android.synthetic.main.activity_user.*

class UserActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_user

    override fun init() {
        val user = UserManager.getInstance().user
        tv_user_name.text = if ("1" == user.loginType) user.username else user.nickName
        btn_logout.setOnClickListener {
            UserManager.getInstance().logout()
            finish()
        }
    }
}
