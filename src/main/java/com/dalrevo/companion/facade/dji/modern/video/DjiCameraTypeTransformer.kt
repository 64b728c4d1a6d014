/*
 * Turns a camera type into the text of its enum name after the first prefix-constant match; a name
 * without the prefix stays whole, and null gives an empty string.
 */
package com.dalrevo.companion.facade.dji.modern.video

import dji.sdk.keyvalue.value.camera.CameraType
import kotlin.text.substringAfter

object DjiCameraTypeTransformer {

    private const val ZENMUSE_SUBSTRING = "ZENMUSE_"

    fun transform(cameraType: CameraType?): String {
        return cameraType?.name.orEmpty().substringAfter(ZENMUSE_SUBSTRING)
    }
}
