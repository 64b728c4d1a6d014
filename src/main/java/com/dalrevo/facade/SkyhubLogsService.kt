package com.dalrevo.facade

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Keeps the log lines a Skyhub payload reports, one file per day, and packs them for sending.
 */
class SkyhubLogsService(private val directory: File) : AutoCloseable {

    @Volatile
    private var closed = false

    @Synchronized
    fun append(line: String) {
        if (closed) return
        directory.mkdirs()
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        File(directory, "skyhub-$day.log").appendText(line + "\n")
    }

    /**
     * Deletes the kept logs and tells the outcome as an operator text.
     */
    @Synchronized
    fun clear(): String {
        val files = directory.listFiles().orEmpty()
        return if (files.all { it.delete() }) Phrase.LogsCleared.localized else Phrase.LogsClearingFailed.localized
    }

    /**
     * Packs the kept logs into [target]; refuses when they exceed [maxBytes].
     */
    @Synchronized
    fun archive(target: File, maxBytes: Long): File {
        val files = directory.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        val size = files.sumOf { it.length() }
        check(size <= maxBytes) { Phrase.ArchiveSizeExceeded.getLocalized(size / (1024 * 1024)) }
        ZipOutputStream(FileOutputStream(target)).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return target
    }

    override fun close() {
        closed = true
    }
}
