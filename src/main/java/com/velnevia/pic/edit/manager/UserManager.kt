package com.velnevia.pic.edit.manager

import android.content.Context
import com.google.gson.Gson
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.loginAndVip.model.UserEvent
import com.velnevia.pic.edit.loginAndVip.model.UserModel
import com.velnevia.pic.edit.util.VipSwitchUtils
import org.greenrobot.eventbus.EventBus

/** The logged-in user, stored as JSON in SharedPreferences. */
class UserManager private constructor() {
    private val sp = App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE)
    private var saved: UserModel? = sp.getString("user", null)?.let { Gson().fromJson(it, UserModel::class.java) }

    val isLogin get() = saved != null
    val user: UserModel get() = saved ?: UserModel()

    fun getUserId() = user.id
    fun isVip() = saved?.isVip == 1

    fun saveUser(u: UserModel) {
        saved = u
        sp.edit().putString("user", Gson().toJson(u)).apply()
        EventBus.getDefault().post(UserEvent())
    }

    fun logout() {
        saved = null
        sp.edit().remove("user").apply()
        EventBus.getDefault().post(UserEvent())
    }

    /** Checks a logged-in user's VIP state against the server. */
    fun refresh() {
        if (isLogin) VipSwitchUtils.checkVip()
    }

    companion object {
        private val single by lazy { UserManager() }

        @JvmStatic
        fun getInstance() = single
    }
}
