// Stand-in for the RenderScript Intrinsics Replacement Toolkit (native, not published): only the
// YUV to bitmap conversion, done in Kotlin.
package com.google.android.renderscript

import android.graphics.Bitmap

enum class YuvFormat {
    NV21,
}

object Toolkit {
    /**
     * Converts a [sizeX] x [sizeY] NV21 image (a full Y plane, then interleaved V/U samples for
     * each 2x2 block) to an ARGB_8888 bitmap, using the BT.601 limited-range equations.
     */
    fun yuvToRgbBitmap(inputArray: ByteArray, sizeX: Int, sizeY: Int, format: YuvFormat): Bitmap {
        require(format == YuvFormat.NV21) { "Unsupported YUV format: $format" }
        require(inputArray.size >= sizeX * sizeY * 3 / 2) { "NV21 data too short for ${sizeX}x$sizeY" }
        val pixels = IntArray(sizeX * sizeY)
        for (y in 0 until sizeY) {
            val uvRow = sizeX * sizeY + (y shr 1) * sizeX
            for (x in 0 until sizeX) {
                val luma = ((inputArray[y * sizeX + x].toInt() and 0xff) - 16) * 298
                val uvIndex = uvRow + (x and 1.inv())
                val v = (inputArray[uvIndex].toInt() and 0xff) - 128
                val u = (inputArray[uvIndex + 1].toInt() and 0xff) - 128
                val r = ((luma + 409 * v + 128) shr 8).coerceIn(0, 255)
                val g = ((luma - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                val b = ((luma + 516 * u + 128) shr 8).coerceIn(0, 255)
                pixels[y * sizeX + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, sizeX, sizeY, Bitmap.Config.ARGB_8888)
    }
}
