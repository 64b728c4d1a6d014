/*
 * Maps each of the builder's three mount points one to one onto its PayloadPosition value in the
 * wpml mapping layer.
 */
package wpml.builder

import wpml.mapping.PayloadPosition

enum class Position {
    MountPoint0,
    MountPoint1,
    MountPoint2
}

fun Position.toWpmlModel(): PayloadPosition {
    return when (this) {
        Position.MountPoint0 -> PayloadPosition.MOUNT_0
        Position.MountPoint1 -> PayloadPosition.MOUNT_1
        Position.MountPoint2 -> PayloadPosition.MOUNT_2
    }
}
