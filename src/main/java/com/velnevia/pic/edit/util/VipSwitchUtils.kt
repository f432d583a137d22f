/*
 * Fetches server-side switch settings for this app and channel, and checks the user's VIP status
 * with the server. Both replies are handled on the main thread. Switch data is cached only from a
 * 200 reply, and getPayReferer returns an empty string until such a load has succeeded.
 */
package com.velnevia.pic.edit.util

import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.entity.SwitchSetData
import com.velnevia.pic.edit.entity.SwitchSetModel
import com.velnevia.pic.edit.loginAndVip.model.ApiModel
import com.velnevia.pic.edit.manager.UserManager
import io.reactivex.android.schedulers.AndroidSchedulers
import rxhttp.wrapper.param.RxHttp

object VipSwitchUtils {

    /**
     * Stays null until a 200 reply arrives; a later non-200 reply keeps the previous value.
     */
    private var switchData: SwitchSetData? = null

    @JvmStatic
    fun loadSwitchData(){
        RxHttp.postForm("api/switch/getSwitchValueByParam").apply {
            u("appid", "YOUR_APP_ID")
            u("channel", App.getContext().getString(R.string.app_channel))
        }.c(SwitchSetModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onSwitchLoaded(it) }
    }

    private fun onSwitchLoaded(model: SwitchSetModel){
        if (model.code == 200){
            switchData = model.data
        }

    }

    @JvmStatic
    fun checkVip(){
        RxHttp.postForm("api/userIsVip").apply {
            u("appid", "YOUR_APP_ID")
            u("userId", UserManager.getInstance().getUserId())
        }.c(ApiModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onVipChecked(it) }
    }

    /**
     * Logs out when the local VIP flag and the server's isVip disagree (local VIP with 0, or local
     * non-VIP with 1), or when the code is -1. Other codes, and isVip values other than 0 or 1,
     * change nothing.
     */
    private fun onVipChecked(model: ApiModel){
        if (model.code == 200){
            val data = model.obj
            when {
                (UserManager.getInstance().isVip() && data.isVip == 0)
                        || (!UserManager.getInstance().isVip() && data.isVip == 1)
                -> {
                    UserManager.getInstance().logout()
                }
            }
        }else if (model.code == -1){
            UserManager.getInstance().logout()
        }
    }

    fun getPayReferer(): String{
        return switchData?.payReferer ?: ""
    }
}
