/*
 * Runs a video compression screen that plays the incoming video, lets the user pick a compression
 * level and estimates the output size before handing the settings to a result screen. The chosen
 * level lives in compressModel and can be set two ways: the mSeekbar listener and the four-entry
 * preset grid. Both write the same compressNum/compressIndex pair and then call updateSizeInfo, so
 * the labels follow the model. A crop round trip replaces filePath and reloads the player. A
 * self-reposting Handler message 0 keeps seek_play_video in step with playback while the player
 * controller's state callback starts and stops it.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.BaseCheckPositionAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.util.AudioVolumeUtil
import com.velnevia.pic.edit.util.DateUtil
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.c
import kotlinx.android.synthetic.main.activity_compress_video.*
import java.io.File

/**
 * 视频压缩主界面
 */
class CompressVideoActivity : AdActivity(), View.OnClickListener {
    private lateinit var compressLauncher: ActivityResultLauncher<Intent>
    private lateinit var mCropLauncher: ActivityResultLauncher<Intent>

    private lateinit var paramsAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>
    private var filePath = ""
    private var compressModel = CompressModel()
    /**
     * Mirrors whether audio is on; set from the system volume in updateVoiceIcon and the voice
     * button, read when playing and passed to the result screen as "has_voice".
     */
    private var hasVoice = true
    /**
     * Last nonzero system volume, restored when the voice button unmutes; when the volume starts
     * at 0 it becomes half the maximum, so unmuting never restores silence.
     */
    private var savedVolume = 0
    private lateinit var mHandler: Handler
    private var durationSec = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_compress_video
    }

    override fun init() {
        mHandler =
            @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // While the condition holds, the message reposts itself and copies the player
                    // position into seek_play_video; the loop ends when the condition fails or
                    // when removeMessages(0) is called.
                    if (video_filter_player.isPlaying || video_filter_player.f()) {
                        sendEmptyMessage(0)
                        seek_play_video.progress = video_filter_player.currentPosition.toInt()
                    }
                }
            }
        topBar.addLeftBackImageButton().setOnClickListener { v -> onBackClicked(v) }
        topBar.setTitle("视频压缩")
        val rightIb = topBar.addRightImageButton(R.mipmap.icon_pic_save, R.id.topbar_right_save_button)
        rightIb.scaleType = ImageView.ScaleType.CENTER_INSIDE
        rightIb.setOnClickListener { v -> onCompressClicked(v) }
        mCropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onCropResult(result) }
        compressLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onCompressResult(result) }

        // 从上一页面获取视频路径
        val filePath = intent.getStringExtra("img")
        // compressNum starts at 9, so the first updateSizeInfo shows "90%"; a missing "img" extra
        // leaves this.filePath as the text "null" through toString().
        compressModel.setFilePath(filePath)
        compressModel.setCompressNum(9)
        this.filePath = filePath.toString()

        // 视频播放调节Seekbar
        seek_play_video.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens only on release of the thumb, so dragging does not issue a seek
                // for every progress step.
                video_filter_player.seekTo(seek_play_video.progress)
            }
        })
        updateSizeInfo()
        // 选择压缩模式
        rg_type.setOnCheckedChangeListener { group, checkedId ->
            onTypeChecked(
                group,
                checkedId
            )
        }
        initQualityList()
        // 压缩参数调节
        setupSeekBar()

        ib_crop.setOnClickListener(this)
        ib_voice.setOnClickListener(this)
        qib_play.setOnClickListener(this)

        video_filter_player.setController(createPlayerController())
        video_filter_player.setUpStart(this.filePath)
    }

    private fun resetPlayer() {
        if (video_filter_player.isPlaying || video_filter_player.o()) {
            video_filter_player.pause()
        }
        val duration = DateUtil.getVideoDuration(this.filePath)
        // Sets the seek range from the file's own duration; the controller's state 8 branch later
        // overwrites it with the player's reported duration.
        seek_play_video.max = duration.toInt()
        video_filter_player.setController(createPlayerController())
        video_filter_player.setUpStart(this.filePath)
    }

    /**
     * 跳转压缩结果界面
     */
    private fun launchCompressResult() {
        val intent = Intent(this@CompressVideoActivity, CompressResultActivity::class.java)
        // The result screen receives the whole model plus the audio flag; "bool" is always true
        // from this screen.
        intent.putExtra("data", compressModel)
        intent.putExtra("bool", true)
        intent.putExtra("has_voice", hasVoice)
        compressLauncher.launch(intent)
    }

    /**
     * 更新Size显示
     */
    private fun updateSizeInfo() {
        val compressNum = compressModel.getCompressNum()
        val fileSize = FileSizeFormatter.getFileSize(File(filePath))
        // Maps the preset index to a level from 7 down to 1 and squares level/8 as the size
        // factor. Index 0 gives 7/8 = 0.875, so 100 MB becomes about 76.6 MB; index 3 gives 0.5,
        // so 25 MB; index 7 or more clamps to level 1, so 1.5625%.
        var level = 8 - (compressModel.getCompressIndex() + 1)
        if (level < 1) {
            level = 1
        }
        val levelValue = level.toFloat()
        val ratio = levelValue / 8
        val afterSize = fileSize * ratio * ratio;//质量选择压缩
        // 时长不足4秒时显示原大小
        if (DateUtil.getVideoDuration(filePath) / 1000 < 4) {
            tv_after_size.text = (FileSizeFormatter.formatFileSize(fileSize))
        } else {
            tv_after_size.text = (FileSizeFormatter.formatFileSize(afterSize.toLong()))
        }
        tv_bf_size.text = (FileSizeFormatter.formatFileSize(fileSize))
        // The percentage label comes from compressNum alone, e.g. 7 shows "70%", independent of
        // the index used for the size estimate.
        tv_seek_size.text = ("${compressNum * 10}%")

    }

    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this) {
            override fun f(playerState: Int) {
                // Each branch sets the play button icon and starts or stops the message 0 loop;
                // states 3 and 5 clear any pending message before sending one, so only one
                // reposting chain runs.
                when (playerState) {
                    -1, 7 -> {
                        qib_play.setImageResource(R.mipmap.icon_play)
                        mHandler.removeMessages(0)
                        a()
                    }
                    2 -> k()
                    // 播放中：显示暂停图标并开始刷新进度
                    3, 5 -> {
                        qib_play.setImageResource(R.mipmap.icon_pause)
                        mHandler.removeMessages(0)
                        mHandler.sendEmptyMessage(0)
                    }
                    4, 6 -> {
                        qib_play.setImageResource(R.mipmap.icon_play)
                        mHandler.removeMessages(0)
                    }
                    8 -> {
                        // Besides the seek range, state 8 re-reads the system volume so the voice
                        // icon and hasVoice match the device before playback.
                        durationSec = (video_filter_player.duration / 1000).toInt()
                        seek_play_video.max = (video_filter_player.duration).toInt()
                        updateVoiceIcon()
                    }
                    else -> { }
                }
            }

            override fun l() {
                // Fills tv_time with b's currentPosition and duration, each passed through c.a and
                // joined by a slash.
                tv_time.text = (c.a(b.currentPosition)
                        + "/" + c.a(b.duration))
            }
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onCompressClicked(v: View) {
        // Records usage before leaving, then opens the result screen with the current model.
        DateUtil.recordUsage(this, 3)
        launchCompressResult()
    }

    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A cancelled or empty crop result is ignored by the RESULT_OK check; an OK result
            // without the extra stores the text "null" as the path.
            val stringExtra = data?.getStringExtra("img").toString()
            filePath = stringExtra
            // Only desFilePath changes in the model, so the crop button will send this cropped
            // file next time while getFilePath keeps the original.
            compressModel.setDesFilePath(stringExtra)
            resetPlayer()
            updateSizeInfo()
        }
    }

    private fun onCompressResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // An OK from the result screen closes this screen as well, so the user goes back past
            // both.
            finish()
        }
    }

    /**
     * The three modes only swap which panel is visible; none of them changes compressModel.
     */
    private fun onTypeChecked(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rb_edit -> {
                tv_type.text = "视频编辑"
                clt_edit.visibility = View.VISIBLE
                rv_qlt.visibility = View.GONE
                rv_format_type.visibility = View.GONE
                clt_free.visibility = View.GONE
            }
            R.id.rb_custom -> {
                tv_type.text = "自由选择"
                clt_edit.visibility = View.GONE
                rv_qlt.visibility = View.GONE
                rv_format_type.visibility = View.GONE
                clt_free.visibility = View.VISIBLE
            }
            R.id.rb_auto -> {
                tv_type.text = "选择视频参数"
                clt_edit.visibility = View.GONE
                rv_qlt.visibility = View.VISIBLE
                rv_format_type.visibility = View.GONE
                clt_free.visibility = View.GONE
            }
            else -> { }
        }
    }

    private fun setupSeekBar() {
        mSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress p maps to compressNum p + 1, so progress 6 shows 70%; only even
                    // values 8, 6, 4 and 2 match a preset, and every other value passes -1.
                    tv_seek_size.text = "${(progress + 1) * 10}%"
                    compressModel.setCompressNum(progress + 1)
                    var checked = -1
                    when (progress) {
                        8 -> checked = 0
                        6 -> checked = 1
                        4 -> checked = 2
                        2 -> checked = 3
                        else -> { }
                    }
                    // The index here is max minus progress, while a preset click stores its own
                    // position, so both paths feed the same factor in updateSizeInfo.
                    compressModel.setCompressIndex(mSeekbar.max - progress)
                    paramsAdapter.setCheckedPosition(checked)
                    // The fromUser guard matters because onQualityItemClick sets mSeekbar.progress
                    // in code; that call reaches this listener with fromUser false and does not
                    // loop back into the adapter.
                    updateSizeInfo()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun initQualityList() {
        val strings = arrayListOf("超清", "高清", "标清", "流畅")
        // Parallel to strings by position: "高清" at position 1 maps to seek progress 6, compressNum
        // 7 and label "70%".
        val seekBarNum = arrayListOf(8, 6, 4, 2)
        paramsAdapter =
            object : BaseCheckPositionAdapter<String, BaseViewHolder>(R.layout.item_remuxing, strings) {
                override fun convert(helper: BaseViewHolder, item: String) {
                    val position: Int = getItemPosition(item)
                    val label = helper.getView<TextView>(R.id.text)
                    label.text = strings[position]
                    // The highlight follows the adapter's own checked position field, not the
                    // model, so convert must run again after setCheckedPosition for the colors to
                    // move.
                    if (this.position == helper.adapterPosition) {
                        helper.itemView.setBackgroundResource(R.drawable.check_btn_activated)
                        label.setTextColor(Color.parseColor("#48B0FB"))
                    } else {
                        helper.itemView.setBackgroundResource(R.drawable.check_btn_normal)
                        label.setTextColor(Color.parseColor("#AEAEAE"))
                    }
                }
            }.also {
                it.setOnItemClickListener { adapter, view, position ->
                    onQualityItemClick(seekBarNum, adapter, view, position)
                }
            }
        // Four presets in three columns put the last preset alone on a second row.
        rv_qlt.layoutManager = GridLayoutManager(this, 3)
        rv_qlt.adapter = paramsAdapter
    }

    private fun onQualityItemClick(
        seekBarNum: java.util.ArrayList<Int>,
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // The model, seek bar and labels change only when setCheckedPosition returns true.
        if (paramsAdapter.setCheckedPosition(position)) {
            compressModel.setCompressNum(seekBarNum[position] + 1)
            compressModel.setCompressIndex(position)
            mSeekbar.progress = seekBarNum[position]
            tv_seek_size.text = "${(mSeekbar.progress + 1) * 10}%"
            updateSizeInfo()
        }
    }

    private fun updateVoiceIcon() {
        val audioVolume = AudioVolumeUtil(this)
        savedVolume = audioVolume.getCurrentVolume()
        // A muted device marks audio off and seeds savedVolume with half the maximum, e.g. 15
        // becomes 7 through integer division.
        if (savedVolume == 0) {
            savedVolume = audioVolume.getMaxVolume() / 2
            ib_voice.setImageResource(R.mipmap.icon_voice_sel)
            hasVoice = false
        } else {
            ib_voice.setImageResource(R.mipmap.icon_voice)
            hasVoice = true
        }
    }

    override fun onClick(v: View) {
        if (v === ib_crop) {
            val intent = Intent(this, CropVideoActivity::class.java)
            val filePath = compressModel.getFilePath()
            val desFilePath = compressModel.getDesFilePath()
            // Sends the last cropped file when there is one, so repeated crops build on the
            // previous result; otherwise the original path goes.
            if (TextUtils.isEmpty(desFilePath)) {
                intent.putExtra("img", filePath)
            } else {
                intent.putExtra("img", desFilePath)
            }
            mCropLauncher.launch(intent)
            // The player is paused after launching the crop screen so the video does not keep
            // running behind it.
            if (video_filter_player.isPlaying || video_filter_player.o()) {
                video_filter_player.pause()
            }
        } else if (v === ib_voice) {
            val audioVolume = AudioVolumeUtil(this)
            val currentVolume = audioVolume.getCurrentVolume()
            // Toggles the device volume itself, not only the player: muting remembers the level
            // first and unmuting writes it back.
            if (currentVolume != 0) {
                savedVolume = currentVolume
                audioVolume.setVolume(0)
                ib_voice.setImageResource(R.mipmap.icon_voice_sel)
                hasVoice = false
            } else {
                audioVolume.setVolume(savedVolume)
                ib_voice.setImageResource(R.mipmap.icon_voice)
                hasVoice = true
            }
        } else if (v === qib_play) {
            // Before calling e(), the player volume is set from hasVoice, either savedVolume or 0,
            // so the button state carries into playback.
            if (!video_filter_player.isPlaying && !video_filter_player.o()) {
                if (hasVoice) {
                    video_filter_player.setVolume(savedVolume)
                    video_filter_player.e()
                } else {
                    video_filter_player.setVolume(0)
                    video_filter_player.e()
                }
            } else {
                video_filter_player.pause()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Only isPlaying is checked here, unlike the crop and reset paths, which also pause when
        // o() is true.
        if (video_filter_player.isPlaying) {
            video_filter_player.pause()
        }
    }

    override fun release() {
        video_filter_player.M()
        // Removing message 0 after M() stops the progress loop, so no further updates are queued
        // against the player.
        mHandler.removeMessages(0)
        super.release()
    }
}
