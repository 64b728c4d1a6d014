package wpml

/**
 * Point of interest in degrees; written by WpmlMatcher as "lat,lon,alt".
 */
class WaypointPoiCoordinate(
    val lat: Double,
    val lon: Double,
    val alt: Double
)
