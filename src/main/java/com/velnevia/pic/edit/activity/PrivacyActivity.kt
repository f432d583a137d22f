/*
 * Shows one of three documents in a WebView, chosen by the int "type" extra that launch puts in
 * the intent. For the privacy policy it posts the app id and channel to the server and loads the
 * page address it returns. On a non-200 code or an error it falls back to a bundled asset and sets
 * loadFailed. Every finished page load goes through onPageFinished, which decides whether
 * loadPageContent fills the page's placeholders through JavaScript calls; a server page is left as
 * sent, while bundled pages get company, app name, membership text and optional notices.
 */
package com.velnevia.pic.edit.activity

import android.content.Context
import android.view.View
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.PersonalizedSettings
import com.velnevia.pic.edit.base.BaseActivity
import com.velnevia.pic.edit.loginAndVip.model.ChannelIdConfig
import com.velnevia.pic.edit.loginAndVip.model.PolicyInfoModel
import com.velnevia.pic.edit.view.ProgressWebView
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SimpleParser

/**
 * @description： 隐私协议页面
 */
class PrivacyActivity : BaseActivity() {
    /**
     * Read once in init from the intent; it picks the page to load and also steers onPageFinished.
     */
    private var pageType = 0 //0=隐私政策，2=购买须知，其他=用户协议
    /**
     * Set only when the privacy policy falls back to the bundled asset, telling onPageFinished
     * that the loaded page needs its placeholders filled.
     */
    private var loadFailed = false

    /** 从服务器请求隐私政策页面 */
    private fun requestPolicy() {
        showLoading("加载中...")
        val request = RxHttp.postForm("api/getPolicyInfo")
        request.u("AppId", "com.velnevia.pic.edit")
        request.u("channelId", ChannelIdConfig.value)
        // The response is parsed into PolicyInfoModel and the subscription is tied to this
        // activity through RxLife; both outcomes hide the loading dialog shown above.
        request.asParser(PolicyInfoParser())
            .`as`(RxLife.c(this))
            .subscribe(
                { policy ->
                    onPolicyLoaded(policy)
                },
                { t ->
                    onPolicyError(t)
                },
            )
    }

    private fun onPolicyLoaded(policy: PolicyInfoModel) {
        hideLoading()
        println("onNext: $policy")
        if (policy.code == 200) {
            // The address is the base_url resource, then "m/", then the pageUrl from the response,
            // for example base_url + "m/" + "p.html".
            webView.loadUrl(getString(R.string.base_url) + "m/" + policy.obj.pageUrl)
        } else {
            // Any code other than 200 is handled like a network error: the bundled asset is loaded
            // and flagged so its placeholders get filled.
            loadFailed = true
            webView.loadUrl("file:///android_asset/privacy_policy.html")
        }
    }

    private fun onPolicyError(t: Throwable) {
        hideLoading()
        loadFailed = true
        println("onError: ${t.printStackTrace()}")
        webView.loadUrl("file:///android_asset/privacy_policy.html")
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /** 在页面加载后填充占位符内容 */
    private fun onPageFinished() {
        // A server page for type 0 is not touched; bundled pages of every type are filled.
        if (pageType == 0) {
            if (loadFailed) {
                loadPageContent()
            }
        } else {
            loadPageContent()
        }
    }

    private fun loadPageContent() {
        // Each value is placed inside single quotes in the script, so these texts must not contain
        // a single quote; the calls are sent one after another without waiting for their results.
        webView.evaluateJavascript("setCompany('${getString(R.string.txt_1)}')") { result -> onCompanyApplied(result) }
        webView.evaluateJavascript("textModify('${getString(R.string.app_name)}')") { result -> onAppNameApplied(result) }
        webView.evaluateJavascript("setVipContent('EXIF照片信息查看、批量压缩、私密相册、无广告打扰')") { result -> onVipContentApplied(result) }

        // 个性化广告提示
        if (PersonalizedSettings.opNoticeState()) {
            val notice =
                "6.若您不想接受个性化广告服务，您可以在【我的-个性化推荐】进行关闭管理。若您选择关闭，您看到的广告数量不会减少，但本产品将不再向您展示个性化广告，您看到的广告将可能与您的偏好相关度降低"
            webView.evaluateJavascript("setNotice('$notice')") { result -> onNoticeApplied(result) }
        }

        // QQ联系方式（仅小米渠道）
        if ("xiaomi" == getString(R.string.app_channel)) {
            val qq = "或者添加QQ：123456789与我们取得联系。"
            webView.evaluateJavascript("setQQ('$qq')") { result -> onQqApplied(result) }
        }
    }

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { view -> onBackClick(view) }
        pageType = intent.getIntExtra("type", 0)

        // 设置WebView编码为UTF-8
        webView.getSettings().setDefaultTextEncodingName("UTF-8")
        // The listener is set before any page load starts, so the first finished load is seen.
        webView.setOnPageFinishedListener(object : ProgressWebView.OnPageFinishedListener {
            override fun onPageFinished() {
                this@PrivacyActivity.onPageFinished()
            }
        })

        // 根据类型显示不同页面
        if (pageType == 0) {
            topBar.setTitle("隐私政策")
            requestPolicy()
        } else if (pageType == 2) {
            topBar.setTitle("购买须知")
            webView.loadUrl("file:///android_asset/vip.html")
        } else {
            topBar.setTitle("用户协议")
            webView.loadUrl("file:///android_asset/user_agreement.html")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }

    companion object {
        /**
         * 启动隐私页面
         * @param context 上下文
         * @param type 页面类型，0=隐私政策，2=购买须知，其他=用户协议
         */
        @JvmStatic
        fun launch(context: Context?, type: Int) {
            // A null context makes the launch a silent no-op.
            if (context == null) {
                return
            }
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }

    /**
     * Results of the page scripts arrive here and are ignored.
     */
    private fun onCompanyApplied(result: String) {}

    private fun onAppNameApplied(result: String) {}

    private fun onVipContentApplied(result: String) {}

    private fun onNoticeApplied(result: String) {}

    private fun onQqApplied(result: String) {}
}

/** 隐私政策信息解析器 */
internal class PolicyInfoParser : SimpleParser<PolicyInfoModel>()
