/*
 * Shows the about screen: a titled top bar whose back button behaves like the system back key, a
 * fixed version label, and customer-service contact text that is shown or hidden according to
 * ServiceConfig.showCustomerService.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.config.ServiceConfig
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutUsActivity: BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("关于我们")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_app_version).text = "V1.6.3"
        // Both service views switch together, so the hours text never appears without the QQ line.
        // When the flag is off they are GONE, so they take no layout space.
        if (ServiceConfig.showCustomerService) {
            findViewById<TextView>(R.id.tv_customer_service).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_des).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_customer_service).text = "客服QQ: ${ServiceConfig.customerServiceQq}"
            findViewById<TextView>(R.id.tv_service_des).text = "客服工作时间：工作日9:00-12:00,14:00-18:00。\n" +
                    "非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！"
        } else {
            findViewById<TextView>(R.id.tv_customer_service).visibility = View.GONE
            findViewById<TextView>(R.id.tv_service_des).visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }
}
