package com.velnevia.pic.edit.loginAndVip.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.common.PasswordHasher
import com.velnevia.pic.edit.loginAndVip.model.ApiModel
import com.velnevia.pic.edit.manager.UserManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_login.*
import rxhttp.wrapper.param.RxHttp

class LoginActivity : BaseActivity() {
    object Starter {
        /** isBuy: entered from a purchase; forwarded to RegisterActivity. */
        fun launch(context: Context?, isBuy: Boolean) {
            context?.startActivity(Intent(context, LoginActivity::class.java).putExtra("isBuy", isBuy))
        }
    }

    private val isBuy get() = intent.getBooleanExtra("isBuy", false)

    override fun getLayoutId() = R.layout.activity_login

    override fun init() {
        btn_login.setOnClickListener { login() }
        btn_to_register.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java).putExtra("isBuy", isBuy))
        }
    }

    // Back from a successful registration the user is logged in, so this page closes too.
    override fun onRestart() {
        super.onRestart()
        if (UserManager.getInstance().isLogin) finish()
    }

    private fun login() {
        val account = et_login_account.text.toString().trim()
        val password = et_login_pwd.text.toString().trim()
        if (account.isEmpty() || password.isEmpty()) {
            showNormalTip(btn_login, "请输入账号和密码")
            return
        }
        showLoading("请稍后...")
        val pwd = PasswordHasher.hash(password)
        RxHttp.postForm("api/doLogin").u("account", account).u("pwd", pwd)
            .c(ApiModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                hideLoading()
                if (res.code == 200) {
                    // As in RegisterActivity, the stored user carries the hash.
                    res.obj.password = pwd
                    UserManager.getInstance().saveUser(res.obj)
                    if (isBuy && res.obj.isVip == 0) startActivity(Intent(this, VipActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this, res.msg, Toast.LENGTH_SHORT).show()
                }
            }, {
                hideLoading()
                Toast.makeText(this, "网络异常，请重试！", Toast.LENGTH_SHORT).show()
            })
    }
}
