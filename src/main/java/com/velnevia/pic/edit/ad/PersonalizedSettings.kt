package com.velnevia.pic.edit.ad

import android.content.Context
import com.velnevia.pic.edit.App

object PersonalizedSettings {
    private val sp get() = App.getContext().getSharedPreferences("personalized", Context.MODE_PRIVATE)

    /** The personalised-recommendation switch is offered. */
    fun opNoticeState() = true
    fun isPersonalized() = sp.getBoolean("on", true)
    fun setPersonalized(on: Boolean) = sp.edit().putBoolean("on", on).apply()
}
