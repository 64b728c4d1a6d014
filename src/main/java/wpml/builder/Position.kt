package wpml.builder

/**
 * Each constant maps one-to-one to a PayloadPosition through toWpmlModel.
 */
enum class Position {
    MountPoint0,
    MountPoint1,
    MountPoint2
}
