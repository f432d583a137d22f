/*
 * Draws a range selector over a strip of up to eight video frames and lets the user drag two
 * handles to choose a start and an end in milliseconds. Touches are ignored until
 * setCropMaxInterval supplies the clip length, and that call also resets the selection to the
 * whole clip. setVideoUri decodes the frames on a worker thread and publishes them through the
 * volatile frames field for onDraw to read. Every drag move or release reports the current pair to
 * the onChange listener.
 */
package com.velnevia.pic.edit.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Range bar over a strip of video frames: two handles select [leftSlideSecond, rightSlideSecond]
 * in milliseconds of a clip of setCropMaxInterval ms.
 */
class VideoCropSeekBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var leftSlideSecond = 0L
        private set
    var rightSlideSecond = 0L
        private set
    /**
     * Clip length in ms, and the upper bound for both handles; while it is 0, onTouchEvent
     * declines all touches.
     */
    private var maxMs = 0L
    private var onChange: ((Long, Long) -> Unit)? = null
    @Volatile
    private var frames: List<Bitmap> = emptyList()
    /**
     * Set on ACTION_DOWN and kept for the rest of the gesture.
     */
    private var draggingLeft = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Handle width in pixels, 12dp; the track spans from handleW to width - handleW.
     */
    private val handleW = 12 * resources.displayMetrics.density

    /** Selects the whole clip again. */
    fun refreshView() {
        leftSlideSecond = 0
        rightSlideSecond = maxMs
        invalidate()
    }

    fun setCropMaxInterval(ms: Long) {
        maxMs = ms
        refreshView()
    }

    fun setOnSectionChange(listener: (Long, Long) -> Unit) {
        onChange = listener
    }

    /** Loads 8 frames for the strip in the background. */
    fun setVideoUri(uri: Uri) {
        thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                // The duration metadata is in ms and getFrameAtTime expects microseconds, hence
                // the ×1000. When the metadata is missing, the result is 0 and every frame is
                // taken at time 0.
                val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
                // Frame i is taken at i/8 of the duration, so an 8 s clip gives 0 s, 1 s, …, 7 s.
                // Null frames are dropped, so the strip can hold fewer than 8.
                frames = (0 until 8).mapNotNull { retriever.getFrameAtTime(durationUs * it / 8) }
                postInvalidate()
            } catch (e: Exception) {
                // No strip for an unreadable video; the bar still works.
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * Maps ms to x within the track. For example, with width 212, handleW 12, maxMs 10000 and ms
     * 5000: 12 + 188 × 0.5 = 106.
     */
    private fun xOf(ms: Long) = handleW + (width - 2 * handleW) * (if (maxMs > 0) ms.toFloat() / maxMs else 0f)

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val end = width - handleW
        paint.color = 0xFF333333.toInt()
        canvas.drawRect(handleW, 0f, end, h, paint)
        // Reads the volatile list once, so a swap from the loader thread during drawing cannot
        // change the size partway through.
        val f = frames
        // With no frames, dividing by 1 instead of 0 keeps step finite, and the loop below simply
        // draws nothing.
        val step = (end - handleW) / f.size.coerceAtLeast(1)
        f.forEachIndexed { i, frame -> canvas.drawBitmap(frame, null, RectF(handleW + step * i, 0f, handleW + step * (i + 1), h), null) }
        val left = xOf(leftSlideSecond)
        val right = xOf(rightSlideSecond)
        paint.color = 0x99000000.toInt()
        // The unselected parts on either side are dimmed.
        canvas.drawRect(handleW, 0f, left, h, paint)
        canvas.drawRect(right, 0f, end, h, paint)
        paint.color = 0xFF48B0FB.toInt()
        // The handles sit just outside the selection, and thin bars a quarter of a handle wide
        // join them along the top and bottom.
        canvas.drawRect(left - handleW, 0f, left, h, paint)
        canvas.drawRect(right, 0f, right + handleW, h, paint)
        canvas.drawRect(left, 0f, right, handleW / 4, paint)
        canvas.drawRect(left, h - handleW / 4, right, h, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (maxMs <= 0 || width <= 2 * handleW) return false
        // Inverse of xOf, clamped to 0..maxMs. With the example numbers, x = 106 maps back to
        // 5000.
        val ms = ((event.x - handleW) / (width - 2 * handleW) * maxMs).toLong().coerceIn(0L, maxMs)
        when (event.actionMasked) {
            // If both handles sit at 0, the right one moves; if they meet anywhere above 0,
            // including at maxMs, the left one moves. Otherwise an equal distance picks the right
            // handle.
            MotionEvent.ACTION_DOWN -> {
                // The nearer handle moves; when they meet, the one that still has room.
                draggingLeft = if (leftSlideSecond == rightSlideSecond) leftSlideSecond > 0
                else abs(ms - leftSlideSecond) < abs(ms - rightSlideSecond)
                // Keeps a scrolling parent from taking the drag away.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Each handle is clamped at the other one, so the handles never cross.
                if (draggingLeft) leftSlideSecond = ms.coerceAtMost(rightSlideSecond)
                else rightSlideSecond = ms.coerceAtLeast(leftSlideSecond)
                invalidate()
                // Called on every move and on release, but not on the initial press.
                onChange?.invoke(leftSlideSecond, rightSlideSecond)
            }
        }
        return true
    }
}
