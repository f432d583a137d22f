/*
 * Test screen for the media picker, with four buttons that each launch the same launcher using
 * different MediaPickerParameter settings. Each launch carries a request code from 1 to 4. The
 * result callback, registered in onAttach, switches on that code to choose the message shown in a
 * tip under topBar. The launcher must be registered before the fragment is created, which is why
 * this happens in onAttach and not in initView.
 */
package com.velnevia.pic.edit.fragment

import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.contract.MediaPickerContract
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_test.*

/**
 * 测试 MediaPicker Fragment
 */
class TestFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_test
    
    // Assigned in onAttach, which runs before initView sets up the button listeners that use it.
    private lateinit var pickerMedia: androidx.activity.result.ActivityResultLauncher<MediaPickerParameter>
    
    override fun initView() {
        topBar.setTitle(R.string.app_name)
        
        // 单选图片
        btn_picker1.setOnClickListener {
            // Only the request code is set; every other parameter keeps the picker's default.
            pickerMedia.launch(
                MediaPickerParameter()
                    .requestCode(1)
            )
        }
        
        // 多选图片
        btn_picker2.setOnClickListener {
            pickerMedia.launch(
                MediaPickerParameter()
                    .max(9)
                    .requestCode(2)
            )
        }
        
        // 选择视频
        btn_picker3.setOnClickListener {
            // min(2) and max(9) set the selection bounds, so a video pick is expected to return
            // between 2 and 9 items.
            pickerMedia.launch(
                MediaPickerParameter()
                    .video()
                    .min(2)
                    .max(9)
                    .requestCode(3)
            )
        }
        
        // 选择音频
        btn_picker4.setOnClickListener {
            pickerMedia.launch(
                MediaPickerParameter()
                    .audio()
                    .min(2)
                    .max(9)
                    .spanCount(1)
                    .requestCode(4)
            )
        }
    }
    
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        pickerMedia = registerForActivityResult(MediaPickerContract()) { result ->
            if (result.isPicker()) {
                when (result.getRequestCode()) {
                    1 -> {
                        // 单选图片结果
                        showNormalTip(topBar, result.getFirstPath())
                    }
                    2 -> {
                        // 多选图片结果
                        showNormalTip(topBar, "选择了${result.size()}张图片")
                    }
                    3 -> {
                        // 视频选择结果
                        showNormalTip(topBar, "选择了${result.size()}个视频")
                    }
                    4 -> {
                        // 音频选择结果
                        showNormalTip(topBar, "选择了${result.size()}个音频")
                    }
                }
            }
        }
    }
}
