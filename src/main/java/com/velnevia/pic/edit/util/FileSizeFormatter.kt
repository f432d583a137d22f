package com.velnevia.pic.edit.util

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** File sizes and their text, generated file names, and the app's file operations. */
object FileSizeFormatter {
    private val seq = AtomicInteger()

    fun getFileSize(file: File): Long = file.length()

    @JvmStatic
    fun formatFileSize(size: Long): String {
        if (size < 1024) return "${size}B"
        var s = size / 1024.0
        var i = 0
        while (s >= 1024 && i < 3) {
            s /= 1024
            i++
        }
        return String.format(Locale.US, "%.2f%s", s, arrayOf("KB", "MB", "GB", "TB")[i])
    }

    /** Unique file stem without extension. */
    fun createFileName(): String = "${System.currentTimeMillis()}_${seq.incrementAndGet()}"

    fun createFile(path: String): File {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.createNewFile()
        return file
    }

    fun createDir(path: String) {
        File(path).mkdirs()
    }

    fun copyFile(src: String, dst: String): Boolean =
        runCatching { File(src).copyTo(File(dst), true) }.isSuccess

    fun deleteFile(path: String?) {
        if (!path.isNullOrEmpty()) File(path).delete()
    }

    /** Deletes everything under [dir], keeping the folder itself. */
    fun clearDir(dir: String) {
        File(dir).listFiles()?.forEach { it.deleteRecursively() }
    }
}
