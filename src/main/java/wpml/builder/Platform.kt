/*
 * Each supported aircraft is a singleton that carries the internal DroneType used for it, so
 * callers choose a Platform and the builder reads droneType internally. Because the class is
 * sealed, a `when` over Platform can list every case without an else branch.
 */
package wpml.builder

import wpml.mapping.DroneType

sealed class Platform(
	internal val droneType: DroneType
) {
	data object DjiMatrice30 : Platform(droneType = DroneType.M30)
	data object DjiMatrice30Thermal : Platform(droneType = DroneType.M30T)
	data object DjiMatrice300Rtk : Platform(droneType = DroneType.M300_RTK)
	data object DjiMatrice350Rtk : Platform(droneType = DroneType.M350_RTK)
	data object DjiMatrice4D : Platform(droneType = DroneType.M4D)
	data object DjiMatrice4T : Platform(droneType = DroneType.M4T)
	data object DjiMatrice4E : Platform(droneType = DroneType.M4E)
	data object DjiMatrice4TD : Platform(droneType = DroneType.M4TD)
	data object DjiMatrice3D : Platform(droneType = DroneType.M3D)
	data object DjiMatrice3TD : Platform(droneType = DroneType.M3TD)
	data object DjiMatrice400 : Platform(droneType = DroneType.M400)
	data object DjiMini4Pro : Platform(droneType = DroneType.MINI4_PRO)

	data object DjiMavic3Multispectral : Platform(droneType = DroneType.MAVIC_3M)
	data object DjiMavic3Thermal : Platform(droneType = DroneType.MAVIC_3T)
	data object DjiMavic3Enterprise : Platform(droneType = DroneType.MAVIC_3E)

	/**
	 * Autel reuses MAVIC_3E, so it yields the same droneType as DjiMavic3Enterprise.
	 */
	data object Autel : Platform(droneType = DroneType.MAVIC_3E)
}
