/*
 * Reads one named entry from a KMZ (zip) archive and turns it into a Wpml object through
 * WpmlService. The file variant loads all bytes into memory and hands them to the stream variant,
 * which walks the entries until one matches the requested path.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import wpml.Wpml
import wpml.WpmlService

object DjiRouteReader {

    @Throws(IOException::class)
    fun readWpmlFileFromKmz(
        file: File,
        fileFromKmz: String,
    ): Wpml = file
        .readBytes()
        .inputStream()
        .use { readWpmlFromInputStream(it, fileFromKmz) }

    fun readWpmlFromInputStream(
        inputStream: InputStream,
        fileFromKmz: String,
    ): Wpml {
        val zipInputStream = ZipInputStream(inputStream)
        while (true) {
            val zipEntry = zipInputStream.nextEntry
            if (zipEntry == null) {
                // error throws IllegalStateException when the entries run out without a match.
                error("KMZ file doesn't contains specified file '$fileFromKmz'.")
            }

            if (fileFromKmz.isSamePathAs(zipEntry.name)) {
                break
            }
        }

        // The zip stream now sits at the matched entry, so only that entry's bytes are read.
        return WpmlService.deserializeWpmlFile(zipInputStream)
    }

    // Compares paths regardless of the separator style
    private fun String.isSamePathAs(path: String?): Boolean {
        return path != null &&
            replace("\\", "/") == path.replace("\\", "/")
    }
}
