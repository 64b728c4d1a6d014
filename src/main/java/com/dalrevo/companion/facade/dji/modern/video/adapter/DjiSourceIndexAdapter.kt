/*
 * Translates between the DJI SDK's ComponentIndexType and the app's Camera.Index in both
 * directions, using the same five one-to-one pairs each way. Callers converting from DJI choose
 * the throwing or the null-returning variant, depending on whether an unmapped index should stop
 * them.
 */
package com.dalrevo.companion.facade.dji.modern.video.adapter

import com.dalrevo.facade.video.Camera
import dji.sdk.keyvalue.value.common.ComponentIndexType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiSourceIndexAdapter {

    companion object {

        val log: Logger = LoggerFactory.getLogger(DjiSourceIndexAdapter::class.java)

        /**
         * Any DJI index outside the five mapped ones reaches error(), which throws
         * IllegalStateException, so callers must be ready to catch it.
         */
        @Throws(IllegalStateException::class)
        fun getSourceIndex(componentIndexType: ComponentIndexType): Camera.Index {
            return when (componentIndexType) {
                ComponentIndexType.PORT_1 -> Camera.Index.Port1
                ComponentIndexType.LEFT_OR_MAIN -> Camera.Index.LeftOrMain
                ComponentIndexType.RIGHT -> Camera.Index.Right
                ComponentIndexType.FPV -> Camera.Index.FPV
                ComponentIndexType.UP -> Camera.Index.Up
                else -> error("Unknown source index: $componentIndexType.")
            }
        }

        /**
         * Uses the same mapping as getSourceIndex, but a null argument or any unmapped index falls
         * into else, is logged at debug level and yields null instead of throwing.
         */
        fun getSourceIndexOrNull(componentIndexType: ComponentIndexType?): Camera.Index? {
            return when (componentIndexType) {
                ComponentIndexType.PORT_1 -> Camera.Index.Port1
                ComponentIndexType.LEFT_OR_MAIN -> Camera.Index.LeftOrMain
                ComponentIndexType.RIGHT -> Camera.Index.Right
                ComponentIndexType.FPV -> Camera.Index.FPV
                ComponentIndexType.UP -> Camera.Index.Up
                else -> {
                    log.debug("Unknown DJI source index: {}.", componentIndexType);
                    null
                }
            }
        }

        /**
         * The when has no else branch, so adding a new Camera.Index value stops compilation here
         * until it gets a DJI counterpart.
         */
        fun getComponentIndexType(sourceIndex: Camera.Index): ComponentIndexType {
            return when (sourceIndex) {
                Camera.Index.Port1 -> ComponentIndexType.PORT_1
                Camera.Index.LeftOrMain -> ComponentIndexType.LEFT_OR_MAIN
                Camera.Index.Right -> ComponentIndexType.RIGHT
                Camera.Index.FPV -> ComponentIndexType.FPV
                Camera.Index.Up -> ComponentIndexType.UP
            }
        }
    }
}
