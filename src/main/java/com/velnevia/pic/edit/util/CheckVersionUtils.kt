/*
 * Asks the server at api/appIsRenew whether an update exists for this app and channel, then on the
 * main thread passes the reply code to the caller's callback. Only a 200 reply goes on to build
 * and show an update dialog from the returned model.
 */
package com.velnevia.pic.edit.util

import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.entity.AppUpdateModel
import com.velnevia.pic.edit.entity.AppUpdateResp
import h.b
import io.reactivex.android.schedulers.AndroidSchedulers
import rxhttp.wrapper.param.RxHttp
import update.UpdateAppUtils

object CheckVersionUtils {

    /**
     * The callback gets every reply code, 200 or not, so callers can react to either; only a 200
     * shows the dialog.
     */
    private fun handleResponse(event: (Int) -> Unit, resp: AppUpdateResp){
        event(resp.code)
        if (resp.code == 200){
            showUpdateDialog(resp.obj)
        }
    }

    private fun showUpdateDialog(model: AppUpdateModel){
        val config = b().apply {
            // An isRenew of 1 becomes true; any other value, including 0, becomes false.
            p(model.isRenew == 1)
            o(true)
        }
        UpdateAppUtils
            .c()
            .a(model.apkUrl)
            .m("版本更新")
            .k(config)
            .l("更新版本：${model.versionName}\n${model.renewContent}")
            .j()
    }

    /**
     * The default no-op callback lets callers ignore the result.
     */
    fun checkAppVersion(event: (Int) -> Unit = {}){
        RxHttp.postForm("api/appIsRenew").apply {
            u("appid", "YOUR_APP_ID")
            u("versionCode", 163)
            u("channel", App.getContext().getString(R.string.app_channel))
        }
            .c(AppUpdateResp::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleResponse(event, it) }

    }

}
