/*
 * Keeps each reading's low 16 bits as unsigned: -1 becomes 65535, and 70000 becomes 4464.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

internal val DjiHorizontalSensorsDistanceMapper: (value: Int) -> UShort = { value ->
    value.toShort().toUShort()
}
