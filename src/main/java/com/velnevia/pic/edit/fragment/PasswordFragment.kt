/*
 * Gates a privacy album behind a password that is stored through DateUtil. initView reads the
 * stored password to decide the mode, then installs one input-finish listener on et_psd. In setup
 * mode the user must enter the same password twice before it is saved. Otherwise each entry is
 * compared with the stored value. Both successful paths clear the field and start
 * AlbumTypeActivity. setUserVisibleHint shows a tips dialog only while setup is pending, and
 * otherwise hides the keyboard.
 */
package com.velnevia.pic.edit.fragment

import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.activity.AlbumTypeActivity
import com.velnevia.pic.edit.ad.AdFragment
import com.velnevia.pic.edit.util.DateUtil
import com.velnevia.pic.edit.view.TipsDialog
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import kotlinx.android.synthetic.main.fragment_password.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class PasswordFragment : AdFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_password
    
    /**
     * Stays true until a password is stored, found by initView or set here; when true, entries set
     * a password, otherwise they are checked against the stored one.
     */
    private var firstSetup = true
    /**
     * Holds the first of the two setup entries; empty means the next entry counts as the first. A
     * mismatch does not reset it, so retries are compared with that same first entry.
     */
    private var firstInput = ""
    
    override fun initView() {
        super.initView()
        // 判断是否已设置密码
        if (DateUtil.getPassword(mContext).isNotEmpty()) {
            firstSetup = false
            tv_txt.text = "请输入密码，开启隐私相册"
        }
        
        // Runs once per completed entry, and reads firstSetup at that moment rather than when the
        // listener is installed, so the change on a successful setup takes effect at once.
        et_psd.setOnInputFinishListener { password ->
            if (firstSetup) {
                if (firstInput.isEmpty()) {
                    firstInput = password
                    tv_txt.text = "请再次输入您设置的密码"
                    et_psd.setText("")
                } else {
                    if (firstInput == password) {
                        requireActivity().toast("设置成功~")
                        tv_txt.text = "请输入密码，开启隐私相册"
                        et_psd.setText("")
                        // The password is saved before firstSetup is cleared, so later entries in
                        // this fragment are checked against it.
                        DateUtil.savePassword(mContext, password)
                        firstSetup = false
                        requireActivity().startActivity<AlbumTypeActivity>()
                    } else {
                        requireActivity().toast("密码不一致，请重新输入~")
                        et_psd.setText("")
                    }
                }
            } else {
                // 验证密码
                if (password == DateUtil.getPassword(mContext)) {
                    et_psd.setText("")
                    requireActivity().startActivity<AlbumTypeActivity>()
                } else {
                    requireActivity().toast("密码错误")
                    // The clear is delayed by 800 ms, so the wrong entry stays visible briefly
                    // while the toast appears.
                    et_psd.postDelayed({
                        et_psd.setText("")
                    }, 800)
                }
            }
        }
    }
    
    /**
     * Both dialog callbacks only empty et_psd; neither one changes firstSetup or firstInput.
     */
    private fun showTipsDialog() {
        TipsDialog(mContext, object : TipsDialog.OnTipsDialogClickListener {
            override fun toReset() {
                et_psd.setText("")
            }
            
            override fun clickQuery() {
                et_psd.setText("")
            }
        }).show()
    }
    
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The tips dialog appears only during setup; every other case, including becoming hidden,
        // hides the keyboard of et_psd.
        if (isVisibleToUser && firstSetup) {
            showTipsDialog()
        } else {
            QMUIKeyboardHelper.hideKeyboard(et_psd)
        }
    }
}
