package wpml.mapping

/**
 * Aircraft model as WPML names it in droneInfo: droneEnumValue and droneSubEnumValue.
 */
enum class DroneType(val wpmlValue: Int, val wpmlSubEnumValue: Int) {
    M300_RTK(60, 0),
    M30(67, 0),
    M30T(67, 1),
    MINI4_PRO(68, 0),
    MAVIC_3E(77, 0),
    MAVIC_3T(77, 1),
    MAVIC_3M(77, 2),
    M350_RTK(89, 0),
    M3D(91, 0),
    M3TD(91, 1),
    M4E(99, 0),
    M4T(99, 1),
    M4D(100, 0),
    M4TD(100, 1),
    M400(103, 0)
}
