/*
 * Creates an account: checkInput validates the account, password, confirmation and agreement box,
 * then doRegister posts the form with the hashed password and reacts to the server's code. On
 * success it stores the returned user with that hash, opens VipActivity when the screen was opened
 * with isBuy for a non-VIP account, sets RESULT_OK and finishes. init builds the top bar and the
 * tappable agreement sentence, and registerBtnClick routes taps on the toggles, the register
 * button and the agreement box.
 */
package com.velnevia.pic.edit.loginAndVip.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast

import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.activity.PrivacyActivity
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.common.PasswordHasher
import com.velnevia.pic.edit.manager.UserManager
import com.velnevia.pic.edit.loginAndVip.model.ApiModel
import com.rxjava.rxlife.RxLife

import kotlinx.android.synthetic.main.activity_register.*

import com.velnevia.pic.edit.R

import rxhttp.wrapper.param.RxHttp

class RegisterActivity : BaseActivity() {
    private fun doRegister(username: String, password: String) {
        showLoading("请稍后...")
        // Hashed once and reused: the same value is sent as pwd and later stored on the saved
        // user, so the plain password is neither sent nor kept.
        val userPwd = PasswordHasher.hash(password)
        val param = RxHttp.postForm("api/doRegisterOnNew")
        param.u("appid", "YOUR_APP_ID")
        param.u("username", username)
        param.u("pwd", userPwd)
        param.u("loginType", "1")
        param.u("appname", getString(R.string.app_name))
        param.u("packageName", App.getContext().packageName)
        // RxLife binds the request to this activity's lifecycle; both callbacks hide the loading
        // dialog first, so it closes on every outcome.
        param.c(ApiModel::class.java)
            .`as`(RxLife.c(this))
            .subscribe({ res ->
                hideLoading()
                // 200 means success and 1 means the account already exists; any other code shows
                // the server message or, when that is empty, the generic network tip.
                when(res.code) {
                    200 -> {
                        Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                        val user = res.obj
                        user.password = userPwd
                        UserManager.getInstance().saveUser(user)
                        // fromBuy comes from the isBuy extra; for example, if the screen was
                        // opened with isBuy true and the server returns isVip 0, the VIP screen
                        // starts before this one finishes.
                        if (fromBuy && user.isVip == 0) {
                            startActivity(Intent(this@RegisterActivity, VipActivity::class.java))
                        }
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    1 -> {
                        showErrorTip(topBar, "账号已存在")
                    }
                    else -> {
                        if (TextUtils.isEmpty(res.msg)) {
                            showErrorTip(topBar, "网络异常，请重试！")
                        } else {
                            showErrorTip(topBar, res.msg)
                        }
                    }
                }
            }, { err ->
                hideLoading()
                // Any request or parsing failure ends here with the same tip; the error itself is
                // not shown.
                showErrorTip(topBar, "网络异常，请重试！")
            })
    }

    private var fromBuy = false
    /**
     * Checks run in order and stop at the first failure with one tip; for example, the account
     * "abc12" (5 chars) stops at the account-length check before the password is read.
     */
    private fun checkInput() {
        val username = et_account.text.toString().trim()
        if (username.isEmpty()) {
            showNormalTip(topBar, "请输入账号")
            return
        }
        if (username.length < 6) {
            showNormalTip(topBar, "账号的长度不能少于6个字符")
            return
        }
        // Trimmed, so spaces at either end are dropped and never hashed; " abcdef " counts as 6
        // characters.
        val password = et_password.text.toString().trim()
        if (password.isEmpty()) {
            showNormalTip(topBar, "请输入密码")
            return
        }
        if (password.length < 6) {
            showNormalTip(topBar, "密码的长度不能少于6个字符")
            return
        }

        val password1 = et_password1.text.toString().trim()
        // The confirmation is trimmed the same way, so an empty confirmation fails here as a
        // mismatch.
        if (password != password1) {
            showNormalTip(topBar, "密码不一致")
            return
        }

        if (!qib_agree.isSelected) {
            showNormalTip(topBar, "请阅读并同意隐私政策和用户协议")
            return
        }
        doRegister(username, password)
    }

    override fun init() {
        topBar.addLeftImageButton(R.mipmap.ic_register_back, R.id.topbar_left_back).apply {
            setColorFilter(Color.WHITE)
            setOnClickListener {
                finish()
            }
        }
        topBar.setBackgroundAlpha(0)
        //隐私协议
        val textStr = "登录即表示已阅读并同意《隐私政策》、《用户协议》"
        val builder = SpannableStringBuilder()
        builder.append(textStr)
        val clickableSpan1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                PrivacyActivity.launch(mContext, 0)
            }
        }
        // Offsets are fixed to textStr: 11 to 17 covers the first bracketed title (characters
        // 11–16) and 18 to 24 the second, leaving the separator at 17 plain; changing the text
        // means recounting them.
        builder.setSpan(clickableSpan1, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                PrivacyActivity.launch(mContext, 1)
            }
        }
        builder.setSpan(clickableSpan2, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#48B0FB")),
            11,
            17,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#48B0FB")),
            18,
            24,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tv_agreement.movementMethod = LinkMovementMethod.getInstance()
        tv_agreement.text = builder
        fromBuy = intent.getBooleanExtra("isBuy", false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun usesTopBar(): Boolean {
        return true
    }

    fun registerBtnClick(v: View) {
        when (v) {
            // Each toggle keeps its state in isSelected: selected shows the text, unselected masks
            // it.
            qib_password_op -> {
                qib_password_op.isSelected = !qib_password_op.isSelected
                if (qib_password_op.isSelected) {
                    qib_password_op.setImageResource(R.mipmap.ic_pwd_show)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    qib_password_op.setImageResource(R.mipmap.ic_pwd_hide)
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Places the cursor at the end of the text after the transformation swap.
                et_password.setSelection(et_password.length())

            }
            qib_password_op1 -> {
                qib_password_op1.isSelected = !qib_password_op1.isSelected
                if (qib_password_op1.isSelected) {
                    qib_password_op1.setImageResource(R.mipmap.ic_pwd_show)
                    et_password1.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    qib_password_op1.setImageResource(R.mipmap.ic_pwd_hide)
                    et_password1.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                et_password1.setSelection(et_password1.length())
            }
            qib_register -> {
                checkInput()
            }
            // A tap on either the box or the sentence flips the agreement state and its icon;
            // checkInput reads that state.
            qib_agree, tv_agreement -> {
                qib_agree.isSelected = !qib_agree.isSelected
                if (qib_agree.isSelected) {
                    qib_agree.setImageResource(R.mipmap.ic_agree_on)
                } else {
                    qib_agree.setImageResource(R.mipmap.ic_agree_off)
                }
            }
        }
    }
}
