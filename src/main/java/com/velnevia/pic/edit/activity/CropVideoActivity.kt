/*
 * Receives a video path in the "img" extra, plays it with a position bar, lets the user pick a
 * time range on video_crop_seek_bar, and on confirm clips that range with EpEditor into the cache
 * directory, returning the new path as the "img" result. The controller's state callback starts
 * and stops ProgressHandler's main-thread loop, which moves seek_play_video while playback runs.
 * The seek bar's max comes from the player duration once known, so positions and seekTo share one
 * millisecond scale. init must set currentVideoPath before initView or cropVideo read it. Leaving
 * by back clears the whole cache directory.
 */
package com.velnevia.pic.edit.activity

import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast
import com.marvhong.videoeffect.composer.a
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.util.DateUtil
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.c
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_crop_video.*

@SuppressLint("SetTextI18n")
class CropVideoActivity : AdActivity() {

    private var volume: Int = 0
    private var composer: a? = null
    private var subscriber: RxFFmpegSubscriber? = null
    // Whole seconds from the player's millisecond duration, truncated by integer division: 95,400
    // ms gives 95.
    private var durationSeconds: Int = 0
    // lateinit, so any read before init assigns it throws; a missing "img" extra becomes the text
    // "null" through toString.
    private lateinit var currentVideoPath: String

    // Bound to the main looper, so handleMessage may touch views directly.
    private val progressHandler = ProgressHandler()

    // Uses the same "img" key as the incoming extra, so the caller reads the cropped path where it
    // sent the original.
    private fun returnCroppedPath(path: String?) {
        val data = Intent()
        data.putExtra("img", path)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    // 播放或缓冲时不断重发消息，刷新进度条
    inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        /**
         * Posts with no delay, so while playing the loop re-posts as soon as each message is
         * handled.
         */
        fun scheduleUpdate() {
            sendEmptyMessage(0)
        }
        /**
         * Re-schedules first and updates the bar second; once neither check holds, no new message
         * is sent and the loop ends until a state change starts it again.
         */
        override fun handleMessage(msg: Message) {
            if (video_filter_player.isPlaying() || video_filter_player.f()) {
                scheduleUpdate()
                seek_play_video.progress = video_filter_player.currentPosition.toInt()
            }
        }
    }

    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this@CropVideoActivity) {
            // 按播放器状态码更新播放按钮和进度
            override fun f(playerState: Int) {
                // Each branch that touches the loop removes pending what=0 messages first, so at
                // most one update loop is queued.
                when (playerState) {
                    -1, 7 -> {
                        qib_play.setImageResource(R.mipmap.play)
                        progressHandler.removeMessages(0)
                        a()
                    }
                    2 -> {
                        k()
                    }
                    3, 5 -> {
                        qib_play.setImageResource(R.mipmap.suspend)
                        progressHandler.removeMessages(0)
                        progressHandler.scheduleUpdate()
                    }
                    4, 6 -> {
                        qib_play.setImageResource(R.mipmap.play)
                        progressHandler.removeMessages(0)
                    }
                    8 -> {
                        // Max is in milliseconds, matching currentPosition and the seekTo call in
                        // init.
                        seek_play_video.max = video_filter_player.duration.toInt()
                        durationSeconds = (video_filter_player.duration / 1000).toInt()
                    }
                }
            }

            override fun l() {
                // Shows current position and total duration joined by "/".
                tv_time.text = c.a(b.getCurrentPosition()) + "/" + c.a(b.getDuration())
            }
        }
    }

    private fun onBackClick(view: View) {
        doOnBackPressed()
    }

    // Goes through onConfirm, which defers the crop instead of running it inside the click.
    private fun onConfirmClick(view: View) {
        onConfirm()
    }

    // Toggles between pause and the player's e() call depending on the two state checks.
    private fun onPlayClick(view: View) {
        if (video_filter_player.isPlaying() || video_filter_player.o()) {
            video_filter_player.pause()
        } else {
            video_filter_player.e()
        }
    }

    private fun initVolume() {
        volume = video_filter_player.volume
        // A zero reading falls back to half the maximum: max 15 gives 7 by integer division.
        if (volume == 0) {
            volume = video_filter_player.maxVolume / 2
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_crop_video
    }



    fun onConfirm() {
        // Posting to topBar's queue runs cropVideo after the current event finishes.
        topBar.post { cropVideo() }
    }

    override fun init() {
        val imgPath = intent.getStringExtra("img")
        // Swipe-back is turned off only when the content root's first child is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        currentVideoPath = imgPath.toString()

        topBar.setTitle("时长裁剪")
        val leftImageButton = topBar.addLeftImageButton(R.mipmap.back, R.id.topbar_left_back)
        leftImageButton.setOnClickListener(this::onBackClick)
        val rightImageButton =
            topBar.addRightImageButton(R.mipmap.cropp_yes, R.id.topbar_right_button)
        rightImageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        rightImageButton.setOnClickListener(this::onConfirmClick)

        video_filter_player.setController(createPlayerController())
        video_filter_player.setUpStart(imgPath)
        qib_play.setOnClickListener(this::onPlayClick)
        seek_play_video.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Seeks once when the drag ends, not on every progress change.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                video_filter_player.seekTo(seek_play_video.progress)
            }
        })

        initVolume()
        video_filter_player.setController(createPlayerController())
        video_filter_player.setUpStart(imgPath)
        initView()
    }

    private fun initView() {
        video_crop_seek_bar.refreshView()
        video_crop_seek_bar.setVideoUri(Uri.parse(currentVideoPath))
        // This duration sets both the crop limit and the end label; the section callback compares
        // slider values against it.
        val duration = DateUtil.getVideoDuration(currentVideoPath)
        video_crop_seek_bar.setCropMaxInterval(duration)
        tv_end_time.text = DateUtil.formatTime(duration)
        video_crop_seek_bar.setOnSectionChange { _, _ ->
            val currentLeftSlideSecond = video_crop_seek_bar.leftSlideSecond
            val currentRightSlideSecond = video_crop_seek_bar.rightSlideSecond
            // Labels change only for a left slider before the end and a right slider in (0,
            // duration].
            if (currentLeftSlideSecond < duration && currentRightSlideSecond > 0 && currentRightSlideSecond <= duration) {
                tv_start_time.text = DateUtil.formatTime(currentLeftSlideSecond)
                tv_end_time.text = DateUtil.formatTime(currentRightSlideSecond)
            }
        }
    }

    // 按滑块选中的区间裁剪视频，完成后返回新文件路径
    fun cropVideo() {
        // A range equal to the full player duration needs no clip, so the screen closes without
        // setResult and the caller gets a cancelled result.
        if (video_crop_seek_bar.rightSlideSecond - video_crop_seek_bar.leftSlideSecond == video_filter_player.duration) {
            finish()
            return
        }
        // 裁剪的开始时间和时长（秒）
        val start = (video_crop_seek_bar.leftSlideSecond / 1000f)
        // Sliders are in milliseconds: left 2500 and right 10000 give start 2.5 s and duration 7.5
        // s.
        val duration = (video_crop_seek_bar.rightSlideSecond / 1000f) - (video_crop_seek_bar.leftSlideSecond / 1000f)

        showLoading("")
        // The output keeps the source extension from its last dot, so "clip.mp4" yields a cache
        // file ending in ".mp4".
        val savePath = App.getContext().getCachePath() + "/vid_" + FileSizeFormatter.createFileName() + currentVideoPath.substring(currentVideoPath.lastIndexOf("."))
        val video = EpVideo(currentVideoPath)
        video.clip(start, duration)
        // Each callback switches to the UI thread before touching the loading dialog, showing a
        // toast or finishing.
        EpEditor.exec(video, EpEditor.OutputOption(savePath), object : OnEditorListener {
            override fun onSuccess() {
                runOnUiThread {
                    hideLoading()
                    returnCroppedPath(savePath)
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    Toast.makeText(this@CropVideoActivity, "裁剪失败~", Toast.LENGTH_SHORT).show()
                    hideLoading()
                }
            }

            override fun onProgress(progress: Float) {
            }
        })
    }

    // Releases the player and stops the progress loop before the base class tears down.
    override fun onDestroy() {
        video_filter_player?.M()
        progressHandler.removeMessages(0)
        subscriber?.dispose()
        composer?.a()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        video_filter_player.pause()
    }

    // 退出
    override fun doOnBackPressed() {
        // Deletes everything in the cache directory, including crop outputs written there by
        // cropVideo.
        FileSizeFormatter.clearDir(App.getContext().getCachePath())
        super.doOnBackPressed()
    }
}
