/*
 * Maps a folder's coordinate settings: the coordinate mode may be null, the height mode is
 * required and lateinit, so assign it before writing.
 */
package wpml

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.CoordinateMode
import wpml.mapping.HeightMode

class WaylineCoordinateSysParam {

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var coordinateMode: CoordinateMode? = null

    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    lateinit var heightMode: HeightMode
}
