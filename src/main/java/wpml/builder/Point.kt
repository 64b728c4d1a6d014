/*
 * A Point turns one waypoint into two placemarks: one for the template file and one for the
 * wayline file. Both methods write the same coordinates, index, speed, heading and turn settings.
 * They differ only in how height is written. Heading is resolved in a fixed order: the given
 * heading action, then an already started POI, then a default.
 */
package wpml.builder

import kml.Location
import wpml.WaypointHeadingParam
import wpml.WaypointTurnParam
import wpml.WpmlPlacemark
import wpml.mapping.WaypointHeadingMode
import wpml.mapping.WaypointHeadingPathMode

/**
 * Latitude and longitude in location are radians, since they are passed through Math.toDegrees.
 * Altitude is treated as above mean sea level, because relative mode subtracts an AMSL origin.
 */
data class Point(
	val location: Location,
	val speed: Double,
	val turnType: WaypointTurnType,
	val cornerRadius: Double?,
	val actions: List<Action>
) {
	/**
	 * This is a placemark that is contained in `template.kml` file.
	 *
	 * It contains additional information about the flight execution (ex. default heading, default speed, heading mode).
	 */
	internal fun toWpmlTemplatePlacemark(
		index: Int,
		altitudeMode: AltitudeMode,
		altitudeOriginAmsl: Double,
		headingAction: Action?,
		startedPoiAction: Action.Poi.Start? = null
	): WpmlPlacemark = WpmlPlacemark()
		.also { placemark ->
			placemark.setGeometryList(kml.Point().also { point ->
				point.setCoordinates(
					Math.toDegrees(location.longitude),
					Math.toDegrees(location.latitude)
				)
			}.let(::listOf))
			placemark.setIndex(index)
			// In relative mode the height is taken above the origin; for example, altitude 120
			// with origin 100 gives 20. In absolute mode the MSL altitude is written unchanged.
			placemark.setHeight(
				when (altitudeMode) {
					AltitudeMode.Relative -> location.altitude - altitudeOriginAmsl
					AltitudeMode.Absolute -> location.altitude
				}
			)
			// In absolute mode the EGM96 geoid offset at this point's position in degrees is added
			// to the MSL altitude to get ellipsoid height; for example, 120 plus an offset of 45
			// gives 165. In relative mode this field gets the same value as height.
			placemark.setEllipsoidHeight(
				when (altitudeMode) {
					AltitudeMode.Absolute -> location.altitude +
						EGM96.mslDatum.resolveOffset(
							Math.toDegrees(location.latitude),
							Math.toDegrees(location.longitude)
						)
					AltitudeMode.Relative -> location.altitude - altitudeOriginAmsl
				}
			)
			placemark.setWaypointSpeed(speed)

			// Only SetHeading and the two POI actions set a heading here; any other action, or
			// null, leaves it unset for the steps below.
			when (headingAction) {
				is Action.SetHeading -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				is Action.Poi.End -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				is Action.Poi.Start -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				else -> Unit
			}
			// An already started POI overrides the heading of this point
			startedPoiAction?.let { placemark.setWaypointHeadingParam(it.toWpmlWaypointHeadingParam()) }

			// If not set before - set with initial defaults
			if (placemark.getWaypointHeadingParam() == null) {
				// This fallback guarantees a heading parameter exists before the path mode is set
				// on it: follow the wayline with angle 0.
				placemark.setWaypointHeadingParam(WaypointHeadingParam().run {
					setWaypointHeadingMode(WaypointHeadingMode.FOLLOW_WAYLINE)
					setWaypointHeadingAngle(0)
					this
				})
			}
			// The path mode is applied to whichever heading parameter won, including a POI or
			// SetHeading one.
			placemark.getWaypointHeadingParam().setWaypointHeadingPathMode(WaypointHeadingPathMode.FOLLOW_BAD_ARC)

			// cornerRadius is passed through as is, including null.
			placemark.setWaypointTurnParam(WaypointTurnParam().run {
				setWaypointTurnMode(turnType.toWpmlModel())
				setWaypointTurnDampingDist(cornerRadius)
				this
			})
			placemark.setUseGlobalHeight(false)
			// Every turn type except Spline flies straight segments.
			placemark.setUseStraightLine(turnType != WaypointTurnType.Spline)
		}

	/**
	 * This is a part of `waylines.wpml` file.
	 *
	 * It is used by drone to fly WPs.
	 */
	internal fun toWpmlWaylinePlacemark(
		index: Int,
		altitudeMode: AltitudeMode,
		altitudeOriginAmsl: Double,
		headingAction: Action?,
		startedPoiAction: Action.Poi.Start? = null
	): WpmlPlacemark = WpmlPlacemark()
		.also { placemark ->
			placemark.setGeometryList(kml.Point().also { point ->
				point.setCoordinates(
					Math.toDegrees(location.longitude),
					Math.toDegrees(location.latitude)
				)
			}.let(::listOf))
			placemark.setIndex(index)
			// Absolute mode writes the ellipsoid value here, matching the template's ellipsoid
			// height rather than its MSL height. Relative mode matches the template's relative
			// height.
			placemark.setExecuteHeight(
				when (altitudeMode) {
					AltitudeMode.Relative -> location.altitude - altitudeOriginAmsl
					AltitudeMode.Absolute ->
						location.altitude + EGM96.mslDatum.resolveOffset(
							Math.toDegrees(location.latitude),
							Math.toDegrees(location.longitude)
						)
				}
			)
			placemark.setUseGlobalHeight(false)
			placemark.setWaypointSpeed(speed)

			// The heading resolution order is the same as in the template placemark, so both files
			// agree on the heading for each index.
			when (headingAction) {
				is Action.SetHeading -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				is Action.Poi.End -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				is Action.Poi.Start -> placemark.setWaypointHeadingParam(headingAction.toWpmlWaypointHeadingParam())
				else -> Unit
			}
			// An already started POI overrides the heading of this point
			startedPoiAction?.let { placemark.setWaypointHeadingParam(it.toWpmlWaypointHeadingParam()) }

			// If not set before - set with initial defaults
			if (placemark.getWaypointHeadingParam() == null) {
				placemark.setWaypointHeadingParam(WaypointHeadingParam().run {
					setWaypointHeadingMode(WaypointHeadingMode.FOLLOW_WAYLINE)
					setWaypointHeadingAngle(0)
					this
				})
			}
			placemark.getWaypointHeadingParam().setWaypointHeadingPathMode(WaypointHeadingPathMode.FOLLOW_BAD_ARC)

			placemark.setWaypointTurnParam(WaypointTurnParam().run {
				setWaypointTurnMode(turnType.toWpmlModel())
				setWaypointTurnDampingDist(cornerRadius)
				this
			})
			placemark.setUseGlobalHeight(false)
			placemark.setUseStraightLine(turnType != WaypointTurnType.Spline)
		}
}
