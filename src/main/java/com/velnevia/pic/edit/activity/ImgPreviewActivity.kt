/*
 * Shows image paths from the "Paths" extra as a horizontal list that snaps one page at a time,
 * starting at "Position" when it is a valid index other than 0. The companion start builds both
 * extras, so callers need not repeat the key names. When an ad closes, adCloseCallBack saves the
 * image in pendingSavePath, if any, and then clears that path. An empty or missing list closes the
 * screen at once.
 */
package com.velnevia.pic.edit.activity

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.ImgPreviewAdapter
import com.velnevia.pic.edit.util.ImageSaveUtils
import kotlinx.android.synthetic.main.activity_img_preview.*
import org.jetbrains.anko.startActivity

class ImgPreviewActivity  : AdActivity(){

    private lateinit var mAdapter: ImgPreviewAdapter
    private var pendingSavePath: String = ""

    override fun getLayoutId(): Int { return R.layout.activity_img_preview  }

    override fun isSwipeBackEnabled(): Boolean { return true }

    override fun init() {
        val paths: ArrayList<String>? = intent.getStringArrayListExtra("Paths")
        // Closing early also skips adapter setup, so no empty pager is shown.
        if (paths == null || paths.isEmpty()) {
            finish()
            return
        }
        topBar.addLeftBackImageButton().let { ivBack ->
            ivBack.setColorFilter(Color.BLACK)
            ivBack.setOnClickListener { onBackClick(it) }
        }
        mAdapter = ImgPreviewAdapter()
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        recycler_img_preview.adapter = mAdapter
        recycler_img_preview.layoutManager = layoutManager
        val pagerSnapHelper = PagerSnapHelper()
        // PagerSnapHelper makes each fling settle on a single image.
        pagerSnapHelper.attachToRecyclerView(recycler_img_preview)
        mAdapter.setNewInstance(paths)
        
        // 检查是否需要跳转到指定位置
        val position = intent.getIntExtra("Position", 0)
        // Position 0 is already the first item, and out-of-range values are ignored instead of
        // scrolling.
        if (position > 0 && position < paths.size) {
            recycler_img_preview.scrollToPosition(position)
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // An empty path means nothing is waiting to be saved.
        if (pendingSavePath.isEmpty()) return
        topBar.post { 
            saveImageAndReset()
        }
    }

    private fun saveImageAndReset() {
        ImageSaveUtils.saveImage(mContext, pendingSavePath)
        // Cleared after saving so a later ad close does not save the same image again.
        pendingSavePath = ""
    }

    companion object {
        fun start(context: Context?, paths: ArrayList<String>, position: Int) {
            // A null context starts nothing.
            context?.let {
                context.startActivity<ImgPreviewActivity>("Paths" to paths, "Position" to position)
            }
        }
    }
}
