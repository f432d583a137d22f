/*
 * Builds a photo slideshow screen. Picked image paths become photo sources, which
 * PhotoMovieFactory turns into a movie played on a GL texture view with a chosen filter,
 * transition type and optional music. The result can be recorded to an MP4 in the app's save
 * folder. init registers the media picker, then sets up the player, the filter and transition
 * lists and the click handlers, and loads the photos passed in the launching intent. photoSources,
 * movieType and musicPath are shared state: loading, rebuilding after a transition change and
 * saving all read them to build a fresh movie.
 */
package com.velnevia.pic.edit.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.utils.MediaUtils
import com.hw.photomovie.PhotoMovieFactory
import com.hw.photomovie.b
import com.hw.photomovie.d.d
import com.hw.photomovie.h.a
import com.hw.photomovie.render.GLTextureView
import com.hw.photomovie.render.c
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.ad.AdConfig
import com.velnevia.pic.edit.adapter.FilterAdapter
import com.velnevia.pic.edit.adapter.TurnAdapter
import com.velnevia.pic.edit.entity.FilterModel
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.io.File

class AlbumMusicActivity : AdActivity(), a.a_2 {
    private lateinit var movieRenderer: com.hw.photomovie.render.b
    private lateinit var photoMoviePlayer: b
    /**
     * Assigned first in loadPhotoMovie; regenerateMovie and saveMovie read it, so neither may run
     * before the initial load has happened.
     */
    private lateinit var photoMovie: com.hw.photomovie.a<Any>

    /**
     * Shared by the music and add-photo buttons; pickMode tells the single result callback which
     * of the two launched it.
     */
    private lateinit var pickMediaLauncher: ActivityResultLauncher<Intent>

    /**
     * 音乐路径
     */
    private var musicPath = ""

    /**
     * 所有的图片
     */
    private val photoSources = ArrayList<com.hw.photomovie.d.b>()

    override fun getLayoutId(): Int = R.layout.activity_album_music

    /**
     * 特效类型
     */
    private var movieType: PhotoMovieFactory.PhotoMovieType =
        PhotoMovieFactory.PhotoMovieType.HORIZONTAL_TRANS

    override fun a() {
    }

    /**
     * 初始化电子相册
     */
    private fun initPhotoMoviePlayer() {
        val glTexture = findViewById<GLTextureView>(R.id.gl_texture)
        // movieRenderer wraps the texture view; filter clicks call s on it, and saveMovie builds
        // its recording renderer from it.
        movieRenderer = c(glTexture)

        photoMoviePlayer = b(App.getContext())
        photoMoviePlayer.y(movieRenderer)
        photoMoviePlayer.x(this)
        photoMoviePlayer.w(true)
        photoMoviePlayer.A(object : b.f_2 {
            override fun a(player: b, w: Int, h: Int) {
                // runOnUiThread keeps the C call on the main thread whichever thread delivers this
                // callback.
                runOnUiThread { photoMoviePlayer.C() }
            }

            override fun b(player: b) {}

            override fun c(player: b, time: Float) {}
        })
    }

    /**
     * 重新生成电子相册
     */
    private fun regenerateMovie() {
        photoMoviePlayer.D()

        // Rebuilds from the sources held by the current movie (via f) with the current movieType,
        // so photoMovie must already be set.
        photoMovie = PhotoMovieFactory.c(photoMovie.f(), movieType)
        photoMoviePlayer.v(photoMovie)
        // Music is reattached only if a path is set and the file still exists; an empty path means
        // no music.
        if (musicPath.isNotEmpty() && File(musicPath).exists()) {
            photoMoviePlayer.z(musicPath)
        }

        photoMoviePlayer.p()
    }

    /**
     * 保存电子相册
     */
    private fun saveMovie() {
        photoMoviePlayer.D()
        // The loading indicator stays up until the recorder's end callback calls hideLoading.
        showLoading("正在保存")

        val recorder = com.hw.photomovie.g.b(this)
        // The file name comes from FileSizeFormatter.createFileName, placed under the app save
        // path with an .mp4 extension.
        val outputFile = FileSizeFormatter.createFile(
            App.getContext().getSavePath() + "/" + FileSizeFormatter.createFileName() + ".mp4"
        )

        // Frames above 1,500,000 pixels get a bitrate of 8,000,000 and others get 4,000,000. For
        // example, 1080 by 1920 is 2,073,600 pixels, giving 8,000,000, while 720 by 1280 is
        // 921,600, giving 4,000,000.
        val bitrate: Int = if (findViewById<GLTextureView>(R.id.gl_texture).width
                .times(findViewById<GLTextureView>(R.id.gl_texture).height) > 1500000
        ) 8000000 else
            4000000
        var h: Int = findViewById<GLTextureView>(R.id.gl_texture).height
        var w: Int = findViewById<GLTextureView>(R.id.gl_texture).width
        // Heights over 1920 are capped and the width is scaled by the same ratio, so 1080 by 2400
        // becomes 864 by 1920. Width is never capped on its own, and the bitrate above was chosen
        // from the unscaled size.
        if (h > 1920) {
            w = (w * 1.0 / h * 1920).toInt()
            h = 1920
        }

        recorder.b(
            w,
            h,
            bitrate,
            30,
            1,
            outputFile.absolutePath
        )

        // A separate movie and renderer are built for recording, from the same sources and
        // movieType as the preview.
        val readyMovie = PhotoMovieFactory.c(photoMovie.f(), movieType)

        val renderer = com.hw.photomovie.render.b(movieRenderer)
        renderer.k(readyMovie)

        // Unlike loading, only emptiness is checked here, not whether the music file exists.
        if (musicPath.isNotEmpty()) {
            recorder.k(musicPath)
        }
        recorder.j(renderer)
        recorder.l(object : com.hw.photomovie.g.b.c {
            override fun a(currentFrameNumber: Int, totalFrameCount: Int) {
                // Percent from frame counts, e.g. frame 45 of 180 gives 25; the value is only
                // logged.
                val progress = (currentFrameNumber.toFloat() / totalFrameCount * 100).toInt()
                Log.d("111111", "onRecordProgress: $progress")
            }

            // Failure is reported when f on the recorder returns non-null or isEnd is false. Only
            // success shows a toast, registers the file with the system media index through
            // MediaUtils and closes the screen.
            override fun b(isEnd: Boolean) {
                hideLoading()
                if (recorder.f() != null) {
                    showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "保存失败")
                } else {
                    if (isEnd) {
                        Toast.makeText(this@AlbumMusicActivity, "保存成功！", Toast.LENGTH_SHORT)
                            .show()
                        MediaUtils.refreshSystemMedia(mContext, outputFile.absolutePath)
                        finish()
                    } else {
                        showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "保存失败")
                    }
                }
            }
        })
    }

    /**
     * 显示隐藏面板
     */
    private fun showPanel(v: View) {
        // The make-album bar is hidden at once while the panel slides up over 200 ms.
        findViewById<LinearLayout>(R.id.ll_make_album).visibility = View.GONE
        QMUIViewHelper.slideIn(v, 200, null, true, QMUIDirection.BOTTOM_TO_TOP)
    }

    private fun hidePanel(v: View) {
        // The bar comes back only when the slide-out finishes, so it never shows under a panel
        // that is still visible.
        QMUIViewHelper.slideOut(v, 200, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<LinearLayout>(R.id.ll_make_album).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }, true, QMUIDirection.TOP_TO_BOTTOM)
    }

    /**
     * 加载电子相册
     */
    private fun loadPhotoMovie() {
        // Wraps all of photoSources with d and builds the movie with the current movieType. It is
        // called on first load and after photos are added, so it starts from the full source list
        // rather than from the previous movie.
        photoMovie = PhotoMovieFactory.c(d(photoSources), movieType)

        photoMoviePlayer.v(photoMovie)
        if (musicPath.isNotEmpty() && File(musicPath).exists()) {
            photoMoviePlayer.z(musicPath)
        }

        photoMoviePlayer.p()
    }

    override fun b() {

    }

    /**
     * 初始化滤镜列表
     * 初始化转场特效列表
     */
    private fun initRecyclers() {
        val filterAdapter = FilterAdapter(FilterModel.getAlbumModel())
        filterAdapter.setOnItemClickListener { _: BaseQuickAdapter<*, *>, view: View, position: Int ->
            if (filterAdapter.setCheckedPosition(position)) {
                movieRenderer.s(
                    FilterModel.initFilter(filterAdapter.getItem(position).icon)
                )
            }
        }
        (findViewById<RecyclerView>(R.id.recycler_filter).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        findViewById<RecyclerView>(R.id.recycler_filter).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_filter).adapter = filterAdapter


        val turnAdapter = TurnAdapter()
        turnAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            if (turnAdapter.setCheckedPosition(position)) {
                // movieType is updated before regenerateMovie because that method reads it.
                movieType = turnAdapter.getItem(position).type
                regenerateMovie()
            }
        }
        (findViewById<RecyclerView>(R.id.recycler_turn).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        findViewById<RecyclerView>(R.id.recycler_turn).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_turn).adapter = turnAdapter
    }

    /**
     * 加载图片列表
     */
    private fun loadInitialPhotos() {
        // A missing "data" extra adds no photos, but loadPhotoMovie still runs with an empty
        // source list.
        val pathList = intent.getStringArrayListExtra("data")
        pathList?.forEach {
            photoSources.add(com.hw.photomovie.d.e_2(this, it, 2))
        }
        loadPhotoMovie()
    }

    /**
     * 绑定点击事件监听器
     */
    private fun bindClickListeners() {
        findViewById<View>(R.id.v_make_album).setOnClickListener {
            // Tapping the album area closes whichever panel is open, checking the filter list
            // first; with none open it does nothing.
            if (findViewById<RecyclerView>(R.id.recycler_filter).visibility == View.VISIBLE) {
                hidePanel(findViewById<RecyclerView>(R.id.recycler_filter))
            } else if (findViewById<RecyclerView>(R.id.recycler_turn).visibility == View.VISIBLE) {
                hidePanel(findViewById<RecyclerView>(R.id.recycler_turn))
            }
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_filter).setOnClickListener {
            showPanel(findViewById<RecyclerView>(R.id.recycler_filter))
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_turn).setOnClickListener {
            showPanel(findViewById<RecyclerView>(R.id.recycler_turn))
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_music).setOnClickListener {
            // pickMode must be set before launching, because the shared result callback branches
            // on it.
            pickMode = 0
            val intent = Intent(mContext, SelectPicVideoActivity::class.java)
            intent.putExtra("data_type", 3)
            pickMediaLauncher.launch(intent)
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_add).setOnClickListener {
            pickMode = 1
            val intent = Intent(mContext, SelectPicVideoActivity::class.java)
            // The add-photo picker is asked for up to 20 items, while the music picker only gets a
            // data_type extra.
            intent.putExtra("count", 20)
            intent.putExtra("name", "请选择图片")
            pickMediaLauncher.launch(intent)
        }
    }

    /**
     * 保存电子相册
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // saveMovie is posted to the top bar's message queue, so it runs on a later UI pass rather
        // than inside this callback.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            saveMovie()
        }
    }

    /**
     * mode=0  选择完成后加载的音乐
     * mode=1  选择完成后加载的图片
     */
    private var pickMode = -1

    override fun init() {
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle("电子相册制作").setTextColor(Color.WHITE)
        val ib = topBar.addLeftBackImageButton()
        ib.setColorFilter(Color.WHITE)
        ib.setOnClickListener { doOnBackPressed() }

        val rightButton = topBar.addRightImageButton(R.drawable.top_launch_icon, R.id.topbar_right_save_button)
        rightButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        rightButton.setOnClickListener {
            // With ads disabled, saving goes straight through adCloseCallBack; otherwise a video
            // ad is shown first.
            if (!AdConfig.adDisabled) {
                showVideoAd()
            } else {
                adCloseCallBack()
            }
        }
        // Registered before the try block, so the launcher exists even if the player setup below
        // throws.
        pickMediaLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    val selectList = data?.getParcelableArrayListExtra<MediaModel>("data")!!

                    // The initial pickMode of -1 matches neither branch, so a result arriving then
                    // changes nothing.
                    when (pickMode) {
                        0 -> {
                            // Only the first picked item becomes the music, and the existence
                            // check used when loading is not applied here.
                            musicPath = selectList[0].path
                            photoMoviePlayer.z(musicPath)
                            photoMoviePlayer.p()

                        }

                        1 -> {
                            // Picked photos are appended to photoSources, keeping earlier ones,
                            // and the movie is rebuilt from the whole list.
                            photoMoviePlayer.D()
                            for (media in selectList) {
                                photoSources.add(com.hw.photomovie.d.e_2(this, media.path, 2))
                            }
                            loadPhotoMovie()
                        }
                    }
                } else {
                    // On a cancelled or other non-OK result, p is called on the player only when k
                    // returns false.
                    if (!photoMoviePlayer.k()) {
                        photoMoviePlayer.p()
                    }
                }
            }

        // Order matters: the player must exist before loadInitialPhotos uses it and before any
        // list click reaches movieRenderer. Any exception here is shown as its stack trace in a
        // non-cancelable dialog instead of propagating.
        try {
            initPhotoMoviePlayer()
            initRecyclers()
            bindClickListeners()
            loadInitialPhotos()
        } catch (e: Exception) {
            QMUIDialog.MessageDialogBuilder(mContext).setCancelable(false).setCanceledOnTouchOutside(false).setMessage(
                e.stackTraceToString()
            ).addAction(
                "确定"
            ) { dialog: QMUIDialog, index: Int -> dialog.dismiss() }
                .show()
        }
    }

    override fun doOnBackPressed() {

        // Back closes an open panel, filter list first, and leaves the screen only when neither
        // list is visible.
        if (findViewById<RecyclerView>(R.id.recycler_filter).visibility == View.VISIBLE) {
            hidePanel(findViewById<RecyclerView>(R.id.recycler_filter))
        } else if (findViewById<RecyclerView>(R.id.recycler_turn).visibility == View.VISIBLE) {
            hidePanel(findViewById<RecyclerView>(R.id.recycler_turn))
        } else {
            super.doOnBackPressed()
        }

    }

    override fun h() {
    }

    override fun l() {

    }

    override fun f(percent: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared photo list when the screen is destroyed.
        photoSources.clear()
    }

    override fun onPause() {
        super.onPause()
        // onPause calls l on the texture view and D on the player, while onResume calls only m on
        // the view and does not call p on the player.
        findViewById<GLTextureView>(R.id.gl_texture).l()
        photoMoviePlayer.D()
    }

    override fun onResume() {
        super.onResume()
        findViewById<GLTextureView>(R.id.gl_texture).m()
    }
}
