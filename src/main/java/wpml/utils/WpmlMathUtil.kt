package wpml.utils

object WpmlMathUtil {

    /**
     * Brings an angle in degrees into (-180, 180], e.g. 270 becomes -90 and -190 becomes 170.
     */
    fun toPlusMinus180(angle: Double): Double {
        val positive = ((angle % 360.0) + 360.0) % 360.0
        return if (positive > 180.0) positive - 360.0 else positive
    }
}
