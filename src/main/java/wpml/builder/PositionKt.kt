@file:JvmName("PositionKt")

package wpml.builder

import wpml.mapping.PayloadPosition

/**
 * Exhaustive when: a new Position constant will not compile until mapped here.
 */
fun Position.toWpmlModel(): PayloadPosition {
    return when (this) {
        Position.MountPoint0 -> PayloadPosition.MOUNT_0
        Position.MountPoint1 -> PayloadPosition.MOUNT_1
        Position.MountPoint2 -> PayloadPosition.MOUNT_2
    }
}
