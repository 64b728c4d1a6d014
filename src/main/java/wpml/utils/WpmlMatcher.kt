/*
 * Plugs into simple-xml's Persister, which calls match for each field type to pick a Transform.
 * Booleans, POI points and enums implementing WpmlEnum get custom text conversions; any other type
 * returns null, so the library's default conversion applies.
 */
package wpml.utils

import org.simpleframework.xml.transform.Matcher
import org.simpleframework.xml.transform.Transform

import wpml.WaypointPoiCoordinate
import wpml.mapping.WpmlEnum

/**
 * Text forms of the WPML values for simple-xml: mapping enums as their WPML names, booleans as
 * 0/1 and a POI point as "latitude,longitude,altitude".
 */
class WpmlMatcher : Matcher {

    override fun match(type: Class<*>): Transform<*>? = when {
        // Covers both the boxed and the primitive boolean, so Kotlin Boolean and Boolean? fields
        // are both written as 0/1.
        type == java.lang.Boolean::class.java || type == java.lang.Boolean.TYPE -> BooleanTransform
        type == WaypointPoiCoordinate::class.java -> PoiCoordinateTransform
        // Only enums that implement WpmlEnum match; other enums return null and keep simple-xml's
        // own handling.
        type.isEnum && WpmlEnum::class.java.isAssignableFrom(type) -> EnumTransform(type.enumConstants)
        else -> null
    }

    private object BooleanTransform : Transform<Boolean> {
        /**
         * Trimmed 1 or true in any case reads as true; anything else, including 0 or yes, reads as
         * false.
         */
        override fun read(value: String): Boolean = value.trim().let { it == "1" || it.equals("true", true) }

        override fun write(value: Boolean): String = if (value) "1" else "0"
    }

    private object PoiCoordinateTransform : Transform<WaypointPoiCoordinate> {
        override fun read(value: String): WaypointPoiCoordinate {
            // Splits on commas, e.g. 1.5, 2.0, 3.0 gives lat 1.5; fewer than three parts or
            // non-numeric text throws, failing the read.
            val parts = value.split(",").map { it.trim().toDouble() }
            return WaypointPoiCoordinate(parts[0], parts[1], parts[2])
        }

        override fun write(value: WaypointPoiCoordinate): String = "${value.lat},${value.lon},${value.alt}"
    }

    private class EnumTransform(private val constants: Array<out Any>) : Transform<Any> {
        /**
         * first throws when no constant has the trimmed text, so an unknown value fails the read
         * instead of becoming null.
         */
        override fun read(value: String): Any = constants.first { (it as WpmlEnum).xmlValue == value.trim() }

        override fun write(value: Any): String = (value as WpmlEnum).xmlValue
    }
}
