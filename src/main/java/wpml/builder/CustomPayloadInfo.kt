/*
 * Holds a payload's name, focal length, sensor and image sizes, and shooting interval.
 */
package wpml.builder

data class CustomPayloadInfo(
    val name: String,
    val focalLength: Double,
    val sensorW: Double,
    val sensorH: Double,
    val imageW: Int,
    val imageH: Int,
    val minShootInterval: Double,
)
