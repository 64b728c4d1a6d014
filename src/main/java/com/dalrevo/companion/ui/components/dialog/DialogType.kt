package com.dalrevo.companion.ui.components.dialog

/** The dialogs that [DialogController] can show. */
enum class DialogType {
    BatteryInfo,
    ServerList,
    HealthDetails,
}
