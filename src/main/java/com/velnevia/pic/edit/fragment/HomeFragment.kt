/*
 * Home screen that turns tool-button taps into media picks or cleanup screens. A tap in onClick
 * records an action index in pendingAction and the view id in lastClickedId. For the exif and the
 * two compress buttons it runs onFragmentShown at once if DateUtil.checkPermission passes; every
 * other case calls requestPermission. onFragmentShown reads the action on the UI queue and either
 * opens SelectPicVideoActivity through mPickMediaLauncher or asks PermissionHelper for storage
 * access before opening a cleanup screen. The launcher callback then routes the picked media to a
 * tool activity by lastClickedId.
 */
package com.velnevia.pic.edit.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.utils.permission.PermissionHelper
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.activity.AlbumMusicActivity
import com.velnevia.pic.edit.activity.CleanupActivity
import com.velnevia.pic.edit.activity.ClearResembleActivity
import com.velnevia.pic.edit.activity.CompressPicActivity
import com.velnevia.pic.edit.activity.CompressVideoActivity
import com.velnevia.pic.edit.activity.PicExifActivity
import com.velnevia.pic.edit.activity.SelectPicVideoActivity
import com.velnevia.pic.edit.activity.TransformPicActivity
import com.velnevia.pic.edit.activity.TransformVideoActivity
import com.velnevia.pic.edit.ad.AdFragment
import com.velnevia.pic.edit.adapter.ImageAdapter
import com.velnevia.pic.edit.util.DateUtil
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.youth.banner.Banner
import org.jetbrains.anko.support.v4.startActivity

class HomeFragment : AdFragment(), View.OnClickListener {

    /**
     * Id of the last tapped view. The result callback routes on this value rather than on
     * pendingAction, which the posted block has already reset to -1 by the time a pick returns.
     */
    private var lastClickedId: Int = View.NO_ID
    /**
     * Index of the action chosen by the last tap, read later by onFragmentShown. Value 6 is set by
     * ib_6 and opens a multi-picture picker. Value -1 matches no branch.
     */
    private var pendingAction: Int = 0  // 0: 图片exif, 1：图片压缩，2：视频压缩 ,3:相册清理,4:相同照片,5:截屏清理,7.转换图片,8视频转换

    /**
     * Assigned only in onAttach, so as a lateinit it throws if used before attach.
     */
    private lateinit var mPickMediaLauncher: ActivityResultLauncher<Intent>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The launcher is registered in onAttach because the Activity Result API requires
        // registration before the fragment is created; registering later throws. Only RESULT_OK is
        // handled, so a cancelled pick does nothing, and the "data" extra may be null.
        mPickMediaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // 在这里处理返回的数据
                val data = result.data?.getParcelableArrayListExtra<MediaModel>("data")
                // Single-item tools get only data[0].path. The compress-picture and
                // transform-picture tools get the whole MediaModel list, and the album-music tool
                // gets a list of paths. Buttons ib_3, ib_4 and ib_5 never open the picker, so they
                // have no branch here.
                when (lastClickedId) {
                    // Video transform receives only the first picked item's path, under "img".
                    R.id.ib_8 -> {
                        startActivity<TransformVideoActivity>(
                            "img" to data!![0].path
                        )
                    }
                    R.id.ib_1 -> {
                        startActivity<CompressPicActivity>(
                            "data" to data
                        )
                    }
                    R.id.ib_2 -> {
                        startActivity<CompressVideoActivity>(
                            "img" to data!![0].path
                        )
                    }
                    // The exif screen also takes a single path, but under the "data" key rather
                    // than "img".
                    R.id.ib_exif -> {
                        startActivity<PicExifActivity>(
                            "data" to data!![0].path
                        )
                    }
                    R.id.ib_7 -> {
                        startActivity<TransformPicActivity>(
                            "data" to data
                        )
                    }
                    // Converts picks to plain path strings: three picked images give three paths,
                    // and a null list gives an empty one.
                    R.id.ib_6 -> {
                        val pics = ArrayList<String>()
                        data?.forEach {
                            pics.add(it.path)
                        }
                        startActivity<AlbumMusicActivity>(
                            "data" to pics
                        )
                    }
                }

            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Wires all nine tool buttons to this fragment's onClick and then fills the banner.
     */
    override fun initView() {
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_exif).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_6).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_1).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_2).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_3).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_5).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_4).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_8).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_7).setOnClickListener(this)
        // The banner shows three mipmap resource ids in this order through ImageAdapter, and it
        // observes this fragment's lifecycle.
        val list=ArrayList<Int>()
        list.add(R.mipmap.banner_1)
        list.add(R.mipmap.banner_2)
        list.add(R.mipmap.banner_3)
        val adapter=ImageAdapter(list)
        requireView().findViewById<Banner<Int, ImageAdapter>>(R.id.banner).addBannerLifecycleObserver(this).setAdapter(adapter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Buttons are matched by comparing v with each looked-up view in turn. A view that matches
     * none changes only lastClickedId.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_exif)) {   //exif
            pendingAction = 0
            // When this check passes, the picker opens at once through onFragmentShown. Otherwise
            // requestPermission is called with pendingAction already set. Each of these three
            // buttons passes its own number to the check.
            if (DateUtil.checkPermission(mActivity, 1)) {
                onFragmentShown()
            } else requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_1)) {   //compress_img
            pendingAction = 1
            if (DateUtil.checkPermission(mActivity, 2)) {
                onFragmentShown()
            } else requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_2)) {   //compress_video
            pendingAction = 2
            if (DateUtil.checkPermission(mActivity, 3)) {
                onFragmentShown()
            } else requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_3)) {   //相册清理器功能
            // The remaining buttons skip the check and always call requestPermission.
            pendingAction = 3
            requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_4)) {   //相似图片功能
            pendingAction = 4
            requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_5)) {   //screenshot
            pendingAction = 5
            requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_6)) {
            pendingAction = 6
            requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_7)) {
            pendingAction = 7
            requestPermission()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_8)) {
            pendingAction = 8
            requestPermission()
        }
        // Setting this after the branch is still in time, because onFragmentShown only posts the
        // launch and results come back later. v!! throws if onClick receives null.
        lastClickedId = v!!.id
    }

    override fun onFragmentShown() {
        super.onFragmentShown()
        // post defers the block to the UI thread queue, so pendingAction is read when the block
        // runs, after onClick has finished. requireView() must succeed at call time.
        requireView().findViewById<TextView>(R.id.tv_title).post {
            when (pendingAction) {
                0 -> {
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    mPickMediaLauncher.launch(intent)
                }
                1 -> {
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    // Picture pickers (actions 1, 6 and 7) allow up to 9 items and pass a prompt
                    // title under "name". Exif (0) passes neither extra.
                    intent.putExtra("count", 9)
                    intent.putExtra("name", "请选择需要压缩的图片")
                    mPickMediaLauncher.launch(intent)
                }
                2 -> {  //视频压缩
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    // Both video actions (2 and 8) pass only data_type 2 and no count.
                    intent.putExtra("data_type", 2)
                    mPickMediaLauncher.launch(intent)
                }
                // Cleanup actions request MANAGE_EXTERNAL_STORAGE with a rationale text. Only
                // onGranted is overridden, so a denial opens nothing.
                3 -> PermissionHelper.request(this, "用于清理手机相册", object : PermissionHelper.Callback {
                    override fun onGranted() {
                        // clear_img 1 separates this entry from action 5, which opens
                        // CleanupActivity without extras.
                        startActivity<CleanupActivity>(
                            "clear_img" to 1
                        )
                    }

                }, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                4 -> PermissionHelper.request(this, "用于获取和清理相似照片", object : PermissionHelper.Callback {
                    override fun onGranted() {
                        startActivity<ClearResembleActivity>()
                    }

                }, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                5 -> PermissionHelper.request(this, "用于获取和清理截图", object : PermissionHelper.Callback {
                    override fun onGranted() {
                        startActivity<CleanupActivity>()
                    }

                }, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                6 -> {
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    intent.putExtra("count", 9)
                    intent.putExtra("name", "请选择图片")
                    mPickMediaLauncher.launch(intent)
                }
                7 -> {
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    intent.putExtra("count", 9)
                    intent.putExtra("name", "请选择需要转换的图片")
                    mPickMediaLauncher.launch(intent)
                }
                8 -> {
                    val intent = Intent(mActivity, SelectPicVideoActivity::class.java)
                    intent.putExtra("data_type", 2)
                    mPickMediaLauncher.launch(intent)
                }
            }
            // Resets pendingAction to -1 after the launch or request is issued. A repeat call then
            // runs no branch until a new tap sets an action.
            pendingAction = -1
        }
    }


}
