/*
 * Plays the video whose path comes from the "img" extra, with a play/pause button, a seek bar and
 * a time label. It also shows a three-column grid of video formats, and the chosen index is kept
 * in compressModel. The top bar's right button only calls showAd. When the ad closes,
 * adCloseCallBack posts a launch of CompressResultActivity with compressModel, and an OK result
 * closes this screen. Playback state reaches the UI through the controller's f callback, which
 * starts or stops a tick loop in ProgressHandler that copies the current position into the seek
 * bar while the video plays.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.BaseCheckPositionAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.util.DateUtil
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.c

/** 转换视频。 */
class TransformVideoActivity : AdActivity(), View.OnClickListener {
    /**
     * Assigned in initFormatList; it holds the checked position that decides which format cell is
     * highlighted.
     */
    private lateinit var formatTypeAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>
    /**
     * Registered in init. launchCompressResult reads it, and reading it before init runs throws
     * UninitializedPropertyAccessException because it is lateinit.
     */
    private lateinit var compressLauncher: ActivityResultLauncher<Intent>
    /**
     * Whole seconds of the video, set by integer division when the controller reports state 8; for
     * example 125400 ms gives 125.
     */
    private var durationSec = 0
    /**
     * Bound to the main looper, so its messages run on the UI thread, where handleMessage can
     * update the seek bar.
     */
    private val progressHandler = ProgressHandler(Looper.getMainLooper())
    /**
     * Carries the file path, compressNum and the format index to CompressResultActivity;
     * formatIndex is written only by onFormatSelected.
     */
    private var compressModel = CompressModel()
    private var videoPath = ""

    override fun getLayoutId(): Int = R.layout.activity_transform_video

    override fun init() {
        findViewById<RecyclerView>(R.id.rv_format_type).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_type).text = "选择视频格式"
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { onBackClick(it) }
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("视频格式转换")
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("转换", R.id.topbar_right_button).setOnClickListener {
            onConvertClick(it)
        }
        compressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onCompressResult(it)
        }
        val imgPath = intent.getStringExtra("img")
        compressModel.filePath = imgPath
        compressModel.compressNum = 9
        videoPath = imgPath.toString()
        // 设置播放视频的点击事件
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener(this)
        // SeekBar的拖动监听
        findViewById<SeekBar>(R.id.seek_play_video).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The seek bar max is the duration in milliseconds, so its progress is a millisecond
            // position and seekTo receives milliseconds.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 用滑动条调整进度
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).seekTo(findViewById<SeekBar>(R.id.seek_play_video).progress)
            }

        })
        initFormatList()
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).setController(createPlayerController())
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).setUpStart(videoPath) // 以视频内容创建播放
    }

    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this@TransformVideoActivity) {
            override fun l() {
                this@TransformVideoActivity.findViewById<TextView>(R.id.tv_time).text = c.a(b.getCurrentPosition()) + "/" + c.a(b.getDuration())
            }

            override fun f(playState: Int) {
                // Each branch that touches the tick loop first calls removeMessages(0), so at most
                // one tick message is pending at a time. States not listed here change nothing on
                // screen.
                when (playState) {
                    -1, 7 -> {
                        this@TransformVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_video_play)
                        progressHandler.removeMessages(0)
                        a()
                    }

                    2 -> k()
                    3, 5 -> {
                        this@TransformVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_video_pause)
                        progressHandler.removeMessages(0)
                        // Starts the tick loop again; handleMessage keeps it running only while
                        // isPlaying() or f() is true.
                        progressHandler.sendProgressTick()
                    }

                    4, 6 -> {
                        this@TransformVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_video_play)
                        progressHandler.removeMessages(0)
                    }

                    // The max is set in milliseconds, the same unit handleMessage writes into
                    // progress; for example 125400 ms gives a max of 125400.
                    8 -> {
                        durationSec = (this@TransformVideoActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).duration / 1000).toInt()
                        // 设置SeekBar的最大值等于视频的总时长
                        this@TransformVideoActivity.findViewById<SeekBar>(R.id.seek_play_video).max = this@TransformVideoActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).duration.toInt()
                    }
                }
            }
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Conversion does not start here. CompressResultActivity is launched only from adCloseCallBack.
     */
    private fun onConvertClick(view: View) {
        showAd()
    }

    /**
     * Any other result code, such as a cancel, keeps this screen open with the same video and
     * format choice.
     */
    private fun onCompressResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    private fun initFormatList() {
        val list = DateUtil.getVideoFormats()
        // position is the adapter's checked index. A cell is drawn as selected only when it equals
        // the holder's adapter position, so the highlight changes only when cells are rebound.
        formatTypeAdapter = object : BaseCheckPositionAdapter<String, BaseViewHolder>(R.layout.item_video_format, list) {
            override fun convert(holder: BaseViewHolder, item: String) {
                val textView = holder.getView<TextView>(R.id.tv_type)
                textView.text = item
                if (position == holder.adapterPosition) {
                    textView.setBackgroundResource(R.drawable.bg_format_selected)
                    textView.setTextColor(Color.parseColor("#48B0FB"))
                } else {
                    textView.setBackgroundResource(R.drawable.bg_format_normal)
                    textView.setTextColor(Color.parseColor("#AEAEAE"))
                }
            }

        }
        formatTypeAdapter.setOnItemClickListener { adapter, view, position ->
            onFormatSelected(adapter, view, position)
        }
        findViewById<RecyclerView>(R.id.rv_format_type).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rv_format_type).adapter = formatTypeAdapter
    }

    private fun onFormatSelected(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // formatIndex follows the grid only when setCheckedPosition returns true; on false the
        // earlier index is kept.
        if (formatTypeAdapter.setCheckedPosition(position)) {
            compressModel.formatIndex = position
        }
    }

    private fun launchCompressResult() {
        val intent = Intent(this, CompressResultActivity::class.java)
        intent.putExtra("data", compressModel)
        intent.putExtra("bool", true)
        intent.putExtra("to_trans", true)
        // Launched through compressLauncher, so the outcome returns to onCompressResult.
        compressLauncher.launch(intent)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted to the top bar's queue, so the launch runs after adCloseCallBack and its super call
        // have returned.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            launchCompressResult()
        }
    }

    /**
     * This listener is set only on the play button. A tap calls e() when isPlaying() and o() are
     * both false, and pause() in every other case.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<QMUIAlphaImageButton>(R.id.qib_play)) {
            if (!findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying() && !findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).o()) {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).e()
            } else {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses only if playing, so a player that is already paused or stopped is left untouched.
        if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying()) {
            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
        }
    }

    override fun release() {
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).M()
        // Pending ticks are removed after M(), so handleMessage does not keep polling a released
        // player; super.release() runs last.
        progressHandler.removeMessages(0)
        super.release()
    }

    /**
     * 定时处理事件，比如一些控件的定时刷新
     */
    @SuppressLint("HandlerLeak")
    private inner class ProgressHandler(looper: Looper) : Handler(looper) {
        /**
         * 发送一个定时更新事件
         */
        fun sendProgressTick() {
            // sendEmptyMessage has no delay, so the loop re-posts itself on each pass of the main
            // queue while the check in handleMessage holds.
            sendEmptyMessage(0)
        }

        /**
         * The loop ends by not re-sending once neither isPlaying() nor f() is true. The value
         * written is the current position in milliseconds, which matches the seek bar max.
         */
        override fun handleMessage(msg: Message) {
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying() || findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).f()) {
                findViewById<SeekBar>(R.id.seek_play_video).progress = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).getCurrentPosition().toInt()
                // 更新播放进度
                sendProgressTick()
            }
        }

    }
}
