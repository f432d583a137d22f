/*
 * Runs a video or image compression or format conversion while a waiting animation plays, then
 * shows the sizes before and after. init reads the intent extras and puts either one video model
 * or a list of image models into doingList. A video goes through startCompress, which either
 * copies the file or runs a stream copy followed by VideoCompress, or through transformVideo,
 * which runs an ffmpeg re-encode. Images go through compressPicture or transformModel one at a
 * time, and each step advances its own index counter. Every path stores its output in desFilePath,
 * and in video mode also in outputPath, before ending in showResult. Cancel and back set cancelled
 * so that later callbacks stop, then delete the written results and close the screen.
 */
package com.velnevia.pic.edit.activity

import Jni.VideoUitls
import VideoHandle.EpEditor
import VideoHandle.OnEditorListener

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.bumptech.glide.Glide
import com.doris.media.picker.utils.MediaUtils
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.util.DateUtil
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.vincent.videocompressor.VideoCompress

import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.File

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompressResultActivity : AdActivity() {

    /**
     * Index of the image being compressed; with three images it goes 0, 1, 2, and reaching 3 ends
     * the chain.
     */
    private var compressItemIndex = 0
    /**
     * The same counter for format conversion; a skipped item advances it too.
     */
    private var transformIndex = 0

    /**
     * Set by the cancel button and by back; image steps check it before starting, and showResult
     * checks it before touching views.
     */
    private var cancelled = false
    /**
     * True when the intent carries one video as "data"; false when it carries a list of images.
     */
    private var singleFile = false
    private var formatTransform = false
    /**
     * Chooses between -acodec copy and -an in the stream copy, and lets a short clip be copied as
     * a whole file.
     */
    private var hasVoice = false

    /**
     * Models being worked on; each step stores its output path in the item's desFilePath, which
     * showResult, cancelTask and the save button read.
     */
    private val doingList = ArrayList<CompressModel>()
    private val scope = MainScope()
    /**
     * Shared by compressPicture and transformModel, so an index that matches no branch keeps the
     * previous item's value.
     */
    private var compressFormat = Bitmap.CompressFormat.PNG

    private var videoFormat = "mp4"
    /**
     * Set by startCompress or transformVideo before any library call; the video callbacks,
     * showResult and the save button read it.
     */
    private var outputPath = ""


    /**
     * Only doingList[0] is used; a source whose path already holds VID_COMPRESS is refused, since
     * this method's outputs carry that prefix.
     */
    private fun startCompress() {
        val model = doingList[0]
        // A model that already has a desFilePath is processed from there, not from its original
        // file.
        val soursePath = if (model.desFilePath.isNullOrEmpty()) model.filePath else model.desFilePath
        videoFormat = DateUtil.getVideoFormats()[model.formatIndex]
        outputPath = App.getContext().getVideoPath() + "/VID_COMPRESS_" + FileSizeFormatter.createFileName() + "." + videoFormat

        if (soursePath.contains("VID_COMPRESS")) {
            Toast.makeText(this, "视频已被处理过", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // A value of 3500 divided by 1000 is under 4, so that clip takes the short path; 4000 or
        // more goes through both passes.
        val len = DateUtil.getVideoDuration(soursePath) / 1000
        if (len < 4) {
            thread {
                if (hasVoice) {
                    // With sound kept, a short clip is copied byte for byte to outputPath and no
                    // encoder runs; the result appears 1.5 s after the copy.
                    FileSizeFormatter.copyFile(soursePath, outputPath)
                    Thread.sleep(1500)
                    runOnUiThread {
                        doingList[0].desFilePath = outputPath
                        showResult()
                    }
                } else copyVideoWithEditor(soursePath)
            }

        } else {
            copyVideoWithEditor(soursePath)
        }
    }


    private fun copyVideoWithEditor(sourcePath: String) {
        // The intermediate name has no VID_COMPRESS prefix; either compressVideoFile callback
        // deletes it.
        val intermediatePath = App.getContext().getVideoPath() + "/" + FileSizeFormatter.createFileName() + "." + videoFormat
        // The first pass copies the video stream without re-encoding into an intermediate file,
        // keeping the audio unless muted (-an); only that file is handed to compressVideoFile,
        // which writes outputPath.
        EpEditor.execCmd("-i $sourcePath -vcodec copy ${if (hasVoice) "-acodec copy" else "-an"} $intermediatePath", VideoUitls.getDuration(sourcePath), object : OnEditorListener {
            override fun onFailure() {
                // The screen closes, as a failed compressVideoFile closes it.
                runOnUiThread {
                    Toast.makeText(this@CompressResultActivity, "视频压缩失败", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onSuccess() {
                runOnUiThread {
                    // Hands off on the UI thread, so compressVideoFile builds its listener there.
                    compressVideoFile(intermediatePath)
                }
            }

            override fun onProgress(progress: Float) {}
        })
    }

    /**
     * Indices 0, 2 and 3 give JPEG, as CompressPicActivity's size estimate does.
     */
    private fun applyFormatFromModel(model: CompressModel) {
        // Any index not listed leaves compressFormat unchanged.
        when (model.formatIndex) {
            0 -> compressFormat = Bitmap.CompressFormat.JPEG
            1 -> compressFormat = Bitmap.CompressFormat.PNG
            2, 3 -> compressFormat = Bitmap.CompressFormat.JPEG
            4 -> compressFormat = Bitmap.CompressFormat.WEBP
        }
    }

    private fun compressPicture(model: CompressModel) {
        if (cancelled) return
        // compressNum is scaled by ten, so a setting of 7 gives quality 70.
        val quality = model.compressNum * 10
        applyFormatFromModel(model)
        // The output extension names compressFormat, the format the bytes are written in.
        val format = if (compressFormat == Bitmap.CompressFormat.JPEG) "jpg" else compressFormat.name.lowercase()
        val sourcePath = if (model.desFilePath.isNullOrEmpty()) model.filePath else model.desFilePath
        // Each item is compressed on IO and the next is started from Main only after the previous
        // one returns, so items run one at a time in list order and compressItemIndex is the
        // index of the current item.
        scope.launch(Dispatchers.IO) {
            // The callback's second argument is ignored; the path is stored under whichever index
            // is current when the callback runs.
            BitmapSaver.compressImage(sourcePath, compressFormat, quality, App.getContext().getImgPath() + "/" + FileSizeFormatter.createFileName() + "." + format) { resultPath, _ ->
                setResultPath(compressItemIndex, resultPath)
                compressItemIndex += 1
            }
            withContext(Dispatchers.Main) {
                // The chain ends when compressItemIndex reaches the list size; showResult then reads
                // every desFilePath.
                if (compressItemIndex == doingList.size) showResult()
                else compressPicture(doingList[compressItemIndex])
            }
        }
    }

    private fun compressVideoFile(intermediatePath: String) {
        // The model's compressIndex is passed on unchanged as the third argument.
        val compressIndex = doingList[0].compressIndex
        val call = object : VideoCompress.CompressListener {
            override fun onStart() {
            }

            override fun onProgress(progress: Float) {
            }

            // The intermediate file is deleted once the compression is done with it.
            override fun onSuccess() {
                FileSizeFormatter.deleteFile(intermediatePath)
                // In single mode showResult reads outputPath itself; desFilePath is set so that
                // the model holds the result and cancelTask can find it.
                doingList[0].desFilePath = outputPath
                showResult()
            }

            override fun onFail() {
                FileSizeFormatter.deleteFile(intermediatePath)
                Toast.makeText(this@CompressResultActivity, "视频压缩失败", Toast.LENGTH_SHORT).show()
                this@CompressResultActivity.finish()
            }
        }
        // The listener is the only way this method ends; both of its outcomes delete the
        // intermediate file.
        VideoCompress.a(intermediatePath, outputPath, compressIndex, call)
    }

    private fun transformModel(model: CompressModel) {
        if (cancelled) return
        // resultFormat is matched against the end of the path, ignoring case: "photo.PNG" with
        // "png" is skipped, but "photo.jpeg" with "jpg" is converted.
        val targetFormat = model.resultFormat
        val sourcePath = if (model.desFilePath.isNullOrEmpty()) model.filePath else model.desFilePath
        // The file already has the target format, so it is taken over as it is
        if (sourcePath.endsWith(targetFormat, true)) {
            // A skipped item keeps an empty desFilePath, so showResult counts it at its original
            // size and cancelTask leaves the user's file alone.
            transformIndex++
            if (transformIndex == doingList.size) showResult()
            else transformModel(doingList[transformIndex])
            return
        }
        // Each conversion runs on its own thread, and the next item is chosen on the UI thread
        // afterwards.
        thread {
            val targetPath = App.getContext().getImgPath() + "/" + FileSizeFormatter.createFileName() + "." + targetFormat
            // Index 3 goes through convertRaw; both converters read model.filePath, not a prior
            // desFilePath.
            if (model.formatIndex == 3) {
                BitmapSaver.convertRaw(model.filePath, targetPath) { resultPath, _ ->
                    setResultPath(transformIndex, resultPath)
                    transformIndex += 1
                }
                // In this branch the next step is posted after convertRaw returns, not from inside
                // its callback.
                runOnUiThread {
                    if (transformIndex == doingList.size) showResult()
                    else transformModel(doingList[transformIndex])
                }
            } else {
                // Index 3 is handled above; any other unlisted index keeps the previous
                // compressFormat.
                when (model.formatIndex) {
                    0 -> compressFormat = Bitmap.CompressFormat.JPEG
                    1 -> compressFormat = Bitmap.CompressFormat.PNG
                    2 -> compressFormat = Bitmap.CompressFormat.JPEG
                    4 -> compressFormat = Bitmap.CompressFormat.WEBP
                }
                BitmapSaver.convertImage(model.filePath, targetPath, compressFormat) { resultPath, _ ->
                    setResultPath(transformIndex, resultPath)
                    transformIndex += 1
                    // In this branch the next step is posted from inside the callback.
                    runOnUiThread {
                        if (transformIndex == doingList.size) showResult()
                        else transformModel(doingList[transformIndex])

                    }
                }
            }
        }

    }

    private fun transformVideo() {
        thread {
            val model = doingList[0]
            val sourcePath = if (model.desFilePath.isNullOrEmpty()) model.filePath else model.desFilePath
            videoFormat = DateUtil.getVideoFormats()[model.formatIndex]
            // Unlike startCompress, the output name has no VID_COMPRESS prefix.
            outputPath = App.getContext().getVideoPath() + "/" + FileSizeFormatter.createFileName() + "." + videoFormat
            val width = com.coder.ffmpeg.jni.a.a(sourcePath, 1)//获取宽
            val height = com.coder.ffmpeg.jni.a.a(sourcePath, 2)//获取高
            val fps = com.coder.ffmpeg.jni.a.a(sourcePath, 4)//获取帧率
            // Frame rate and frame size are read from the source and passed back unchanged; only
            // the bitrate is set, 200 kbit/s. One argument per element, so a path may hold spaces.
            val commands = arrayOf("ffmpeg", "-i", sourcePath, "-r", "$fps", "-b", "200k", "-s", "$width" + "x" + "$height", outputPath)
            // The result is recorded in createCallback's onComplete, which stores outputPath and
            // shows the result on the UI thread.
            com.coder.ffmpeg.jni.a.b(commands, createCallback())
        }
    }

    /**
     * Called from worker-thread callbacks with the counter's value at the time the callback runs.
     */
    private fun setResultPath(index: Int, path: String) {
        doingList[index].desFilePath = path
    }

    private fun createCallback() = object : com.coder.ffmpeg.a.a() {
        // Makes outputPath the first model's result, then reports on the UI thread.
        override fun onComplete() {
            runOnUiThread {
                doingList[0].desFilePath = outputPath
                showResult()
            }
        }
    }

    private fun showResult() {
        // After a cancel, a video that the libraries still wrote is deleted instead of shown.
        if (cancelled) {
            // In list mode nothing is deleted here; cancelTask handles the desFilePath values.
            if (singleFile) FileSizeFormatter.deleteFile(outputPath)
            return
        }
        // In list mode an item with no desFilePath counts its original size on both sides: with
        // files of 300 and 200 and only the first reduced to 120, the totals are 500 and 320.
        var bfLength = 0L
        var afterLength = 0L
        if (singleFile) {
            // The before size always comes from filePath, even when processing started from an
            // earlier desFilePath.
            bfLength = FileSizeFormatter.getFileSize(File(doingList[0].filePath))
            afterLength = FileSizeFormatter.getFileSize(File(outputPath))
        } else {
            doingList.forEach {
                bfLength += FileSizeFormatter.getFileSize(File(it.filePath))
                afterLength += if (it.desFilePath.isNullOrEmpty()) {
                    FileSizeFormatter.getFileSize(File(it.filePath))
                } else {
                    FileSizeFormatter.getFileSize(File(it.desFilePath))
                }
            }
        }
        // Only the label prefix differs between conversion and compression.
        if (formatTransform) {
            findViewById<TextView>(R.id.tv_bf_size).text = "转换前:" + FileSizeFormatter.formatFileSize(bfLength)
            findViewById<TextView>(R.id.tv_after_size).text = "转换后:" + FileSizeFormatter.formatFileSize(afterLength)
        } else {
            findViewById<TextView>(R.id.tv_bf_size).text = "压缩前:" + FileSizeFormatter.formatFileSize(bfLength)
            findViewById<TextView>(R.id.tv_after_size).text = "压缩后:" + FileSizeFormatter.formatFileSize(afterLength)
        }
        Glide.with(this).asGif().load("file:///android_asset/b.gif").into(findViewById<ImageView>(R.id.img_gifb))
        // The finish panel slides in from the bottom with a duration of 200, after the second gif
        // starts.
        QMUIViewHelper.slideIn(findViewById<NestedScrollView>(R.id.scr_finish), 200, null, true, QMUIDirection.BOTTOM_TO_TOP)
    }

    /**
     * The deletes run on a worker thread while finish is called at once, so the screen closes
     * without waiting for them.
     */
    private fun cancelTask() {
        thread {
            doingList.forEach {
                FileSizeFormatter.deleteFile(it.desFilePath)
            }
        }
        finish()
    }

    override fun getLayoutId() = R.layout.activity_compress_result

    // Back cancels as 取消 does, so no result reaches the closed screen.
    override fun doOnBackPressed() {
        cancelled = true
        cancelTask()
    }

    // Image jobs still queued end with the screen.
    override fun release() {
        scope.cancel()
    }

    override fun init() {
        Glide.with(this).asGif().load("file:///android_asset/a.gif").into(findViewById<ImageView>(R.id.img_gif))

        // Missing extras default to list mode, compression, and sound kept.
        singleFile = intent.getBooleanExtra("bool", false)
        formatTransform = intent.getBooleanExtra("to_trans", false)
        hasVoice = intent.getBooleanExtra("has_voice", true)
        if (singleFile) {
            // A null model leaves the list empty, and nothing is started.
            val model = intent.getParcelableExtra<CompressModel>("data")
            if (formatTransform) {
                findViewById<TextView>(R.id.tv_1).text = "格式转换"
                findViewById<TextView>(R.id.tv_showText).text = "一共转换1个视频"
                findViewById<TextView>(R.id.tv_txt).text = "正在转换视频，这可能需要一段时间，请耐性等待。"
                findViewById<ConstraintLayout>(R.id.cl1).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.tv_txt).text = "正在压缩视频，这可能需要一段时间，请耐性等待。"
                findViewById<TextView>(R.id.tv_showText).text = "一共压缩1个视频"
            }
            if (model != null) {
                doingList.add(model)
                // Video work starts 1500 ms later, posted on the gif view.
                findViewById<ImageView>(R.id.img_gif).postDelayed({
                    if (formatTransform) transformVideo()
                    else startCompress()
                }, 1500)
            }
        } else {
            intent.getParcelableArrayListExtra<CompressModel>("data")?.let {
                if (it.isNotEmpty()) {
                    doingList.addAll(it)
                    findViewById<TextView>(R.id.tv_showText).text = "一共压缩${it.size}张图片"
                }
            }
            // In list mode work starts from the first item once the view's message queue reaches
            // this post.
            findViewById<ImageView>(R.id.img_gif).post {
                if (formatTransform) {
                    findViewById<TextView>(R.id.tv_1).text = "格式转换"
                    findViewById<TextView>(R.id.tv_showText).text = "一共转换${doingList.size}张图片"
                    findViewById<ConstraintLayout>(R.id.cl1).visibility = View.INVISIBLE
                    transformModel(doingList[0])
                } else compressPicture(doingList[0])
            }
        }

        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            // The flag is set before cancelTask, so any callback arriving later stops in
            // showResult or at the next image step.
            cancelled = true
            // Only single mode asks RxFFmpegInvoke to exit.
            if (singleFile) RxFFmpegInvoke.getInstance().exit()
            cancelTask()
        }

        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // Single mode passes outputPath; list mode passes each item's desFilePath.
            if (singleFile) {
                MediaUtils.v(mActivity, outputPath)
            } else {
                doingList.forEach {
                    MediaUtils.v(this, it.desFilePath)
                }
            }
            // The caller receives RESULT_OK only through this button; cancel, back and failures
            // close without setting a result.
            setResult(RESULT_OK)
            finish()
        }
    }


}
