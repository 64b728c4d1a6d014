/*
 * Names four horizontal sensor sides as plain enum constants.
 */
package com.dalrevo.facades.dji.msdk5

enum class HorizontalObstacleSensorDirection {
    Left,
    Right,
    Front,
    Back
}
