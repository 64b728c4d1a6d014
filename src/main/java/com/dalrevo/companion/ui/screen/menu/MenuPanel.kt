package com.dalrevo.companion.ui.screen.menu

/** The pages of the settings menu. */
enum class MenuPanel {
    RTK,
    DronePrefs,
    Audio,
    LiveStreamPrefs,
    OtherPrefs,
    About,
}
