package wpml.mapping

/**
 * Payload mount position; [key] is the payloadPositionIndex written into WPML.
 */
enum class PayloadPosition(val key: Int) : WpmlEnum {
    MOUNT_0(0),
    MOUNT_1(1),
    MOUNT_2(2);

    override val xmlValue: String
        get() = key.toString()
}
