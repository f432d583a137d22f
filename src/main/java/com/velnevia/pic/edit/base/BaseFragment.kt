package com.velnevia.pic.edit.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    val mActivity: Activity get() = requireActivity()
    val mContext: Context get() = requireContext()

    abstract fun getLayoutId(): Int

    /** Runs once the view exists. */
    open fun initView() {}
    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    fun showNormalTip(v: View, msg: String) = toastTip(v, msg)
}
