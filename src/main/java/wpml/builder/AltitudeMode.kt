/*
 * Declares the two altitude modes, Absolute and Relative, as an enum.
 */
package wpml.builder

enum class AltitudeMode {
    Absolute,
    Relative,
}
