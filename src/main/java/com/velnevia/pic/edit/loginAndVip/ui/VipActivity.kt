package com.velnevia.pic.edit.loginAndVip.ui

import android.widget.Toast
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.activity.PrivacyActivity
import com.velnevia.pic.edit.base.BaseActivity
import kotlinx.android.synthetic.main.activity_vip.*

class VipActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_vip

    override fun init() {
        btn_buy.setOnClickListener {
            if (!pay()) Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show()
        }
        tv_buy_notice.setOnClickListener { PrivacyActivity.launch(this, 2) }
    }

    // Billing stand-in: there is no payment service here, so a purchase always comes back unpaid.
    private fun pay() = false
}
