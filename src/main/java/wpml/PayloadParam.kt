/*
 * Maps the payload settings of a route folder for simple-xml. Most values are nullable constructor
 * properties that are skipped when null. The image formats are used only at construction and kept
 * as a single joined string, so the list itself is not stored and reading fills only that string.
 */
package wpml

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.FocusMode
import wpml.mapping.ImageFormat
import wpml.mapping.MeteringMode
import wpml.mapping.ReturnMode
import wpml.mapping.SamplingRate
import wpml.mapping.ScanningMode

/**
 * Camera or lidar settings of the route's payload; [imageFormat] is written as one
 * comma-separated element, e.g. "wide,zoom".
 */
class PayloadParam(
    @field:[Element(name = "payloadPositionIndex") Namespace(reference = WPML_NAMESPACE)]
    var positionKey: Int,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var focusMode: FocusMode?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var meteringMode: MeteringMode?,
    @field:[Element(name = "dewarpingEnable", required = false) Namespace(reference = WPML_NAMESPACE)]
    var dewarpingEnabled: Boolean?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var returnMode: ReturnMode?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var samplingRate: SamplingRate?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var scanningMode: ScanningMode?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var modelColoringEnable: Boolean?,
    imageFormat: List<ImageFormat>?,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var photoSize: String?
) {
    /**
     * Read-side constructor: positionKey starts at 0 and imageFormatValue at null until parsed
     * values replace them.
     */
    private constructor() : this(0, null, null, null, null, null, null, null, null, null)

    /**
     * Joins each format's xmlValue with commas, e.g. two VISIBLE entries give visable,visable; a
     * null list leaves the element out.
     */
    @field:[Element(name = "imageFormat", required = false) Namespace(reference = WPML_NAMESPACE)]
    private var imageFormatValue: String? = imageFormat?.joinToString(",") { it.xmlValue }
}
