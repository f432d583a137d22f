/*
 * Finds groups of similar images among the device's images by comparing pairs pixel by pixel on a
 * background thread, and keeps the groups in one shared list. loadData scans only once: scanning
 * and scanDone gate repeat calls, and scanState posts true when the scan ends. getResembles
 * returns that same list object, so later pruning by removeMissingImages changes what callers
 * already hold.
 */
package com.velnevia.pic.edit.util

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.utils.MediaUtils
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.entity.ClearResembleModel
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.min

object SimilarityUtils {

    private val scanState = MutableLiveData<Boolean>()
    @Volatile private var scanning = false
    @Volatile private var scanDone = false

    /**
     * Filled by the scan thread, pruned by removeMissingImages, and handed out as-is by
     * getResembles.
     */
    private val resembleList = ArrayList<ClearResembleModel>()

    /**
     * Returns width*height ints in row-major order; a null bitmap yields an empty array.
     */
    private fun getPixels(bitmap: Bitmap?): IntArray{
        bitmap?.let {
            val pixels = IntArray(it.width * it.height)
            it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            return pixels
        }
        return intArrayOf()
    }

    /**
     * Counts indices where both ARGB ints are equal over the shared prefix, divides by the shorter
     * length and rounds to two decimals. For 100x100 against 100x50, minSize is 5000; if 4000 of
     * those match, the score is 0.80. Pixels are matched by index, not by coordinate.
     */
    private fun computeSimilarity(bitmap1: Bitmap?, bitmap2: Bitmap?): Double {
        bitmap1 ?: return 0.0
        bitmap2 ?: return 0.0
        try {
            val intArray1 = getPixels(bitmap1)
            val intArray2 = getPixels(bitmap2)
            val minSize = min(intArray1.size, intArray2.size)
            if (minSize == 0) return 0.0
            var count = 0//相同像素的个数
            for (index in intArray1.indices){
                if (index >= intArray2.size) break
                if (intArray1[index] == intArray2[index]){
                    count++
                }
            }
            return ("%.2f".format(Locale.US, count.toDouble() / minSize.toDouble())).toDouble()
        }catch (e: Exception){
            e.printStackTrace()
        }
        return 0.0
    }

    fun getResembles(): ArrayList<ClearResembleModel> = resembleList

    fun getScanState():MutableLiveData<Boolean> = scanState

    //找出相似图片
    fun loadData(event: (ArrayList<ClearResembleModel>) -> Unit) {
        // After a scan has started, later calls never rescan: if it has finished they only prune
        // deleted files on the calling thread, as the deletes do; if it is still running, its file
        // walk included, they return without calling event.
        if (scanning){
            if (scanDone) removeMissingImages(event)
            return
        }
        scanning = true
        MediaUtils.loadImage(App.getContext()) { list ->
            resembleList.clear()
            thread {
                // Images already placed in a group are skipped as sources. They can still be added
                // as targets of a later source, so one path can appear in more than one group.
                val sameList = ArrayList<MediaModel>()
                list.forEach { source ->
                    if (sameList.contains(source)) return@forEach
                    val sourceModel = ClearResembleModel().apply {
                        var isNeedToAdd = true
                        // The source bitmap is loaded once per source, but targets are reloaded
                        // for every source, up to n*(n-1) loads and comparisons for n images.
                        val sourceBitmap = BitmapSaver.getBitmap(source.path)
                        list.forEach lit@{ target ->
                            if (source.path == target.path) return@lit
                            val targetBitmap = BitmapSaver.getBitmap(target.path)
                            // The test is strictly greater, so a score of exactly 0.50 does not
                            // group the pair.
                            if (computeSimilarity(sourceBitmap, targetBitmap) > .5) {
                                // The source path is added once, on its first match, so each group
                                // starts with its source followed by its matches.
                                if (isNeedToAdd) {
                                    imgs.add(source.path)
                                    sameList.add(source)
                                    isNeedToAdd = false
                                }
                                imgs.add(target.path)
                                sameList.add(target)
                            }
                        }
                    }
                    // A source with no matches leaves imgs empty and produces no group.
                    if (sourceModel.imgs.isNotEmpty()) {
                        resembleList.add(sourceModel)
                    }
                }
                // event runs on the scan thread, not the main thread; postValue is what delivers
                // scanState to main-thread observers.
                scanDone = true
                scanState.postValue(scanDone)
                event(resembleList)
            }
        }
    }

    /**
     * Drops each path whose file no longer exists, then each group left empty; a group left with a
     * single image is kept. Runs on the caller's thread and passes the shared list to event.
     */
    fun removeMissingImages(event: (ArrayList<ClearResembleModel>) -> Unit){
        val removeModelList = ArrayList<ClearResembleModel>()
        resembleList.forEach {
            val needToRemovePaths = ArrayList<String>()
            it.imgs.forEach {path ->
                if (!File(path).exists()) needToRemovePaths.add(path)
            }
            if (needToRemovePaths.isNotEmpty()) {
                it.imgs.removeAll(needToRemovePaths)
            }
            if (it.imgs.isEmpty()) removeModelList.add(it)
        }
        if (removeModelList.isNotEmpty()) resembleList.removeAll(removeModelList)
        event(resembleList)
    }

}
