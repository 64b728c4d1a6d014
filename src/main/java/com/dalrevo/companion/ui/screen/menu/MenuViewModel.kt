package com.dalrevo.companion.ui.screen.menu

import android.content.Context
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The pages of the settings menu, in rail order; [route] names a page in the menu's navigation.
 */
enum class MenuPanel(val route: String, @DrawableRes val icon: Int, val isAvailable: Boolean = true) {
    RTK("rtk", R.drawable.base_station_settings),
    DronePrefs("drone_prefs", R.drawable.uav_settings),
    Audio("audio", R.drawable.audio_settings),
    LiveStreamPrefs("live_stream_prefs", R.drawable.live_stream_settings),
    OtherPrefs("other_prefs", R.drawable.other_settings),
    About("about", R.drawable.info),
}

/**
 * What the menu shows: the page it opens on.
 */
data class MenuState(val selectedMenuPanel: MenuPanel = MenuPanel.entries.first())

/**
 * A toast to show while [lifecycleOwner] is at least started.
 */
class ToastMessage(val context: Context, val text: String, val lifecycleOwner: LifecycleOwner)

/**
 * The settings menu: the page it opens on and the messages its pages show (snackbars in the page
 * scaffolds, toasts).
 */
class MenuViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(MenuState())
    val uiState: StateFlow<MenuState> = _uiState.asStateFlow()

    val snackbarHostState = SnackbarHostState()

    /**
     * Opens the menu on [panel] the next time it is shown.
     */
    fun showMenu(panel: MenuPanel) {
        _uiState.update { it.copy(selectedMenuPanel = panel) }
    }

    /**
     * After a drone setting failed, the menu opens on its first page again rather than on the
     * drone settings.
     */
    fun closeDroneDetails() {
        _uiState.update { it.copy(selectedMenuPanel = MenuPanel.entries.first { panel -> panel.isAvailable }) }
    }

    /**
     * Shows [message] in a snackbar; the result tells how it was closed. The snackbar shows while
     * the result is observed.
     */
    fun notify(message: String): LiveData<SnackbarResult> = liveData {
        emit(snackbarHostState.showSnackbar(message))
    }

    fun onException(context: Context, exception: Throwable) {
        Timber.e(exception)
        viewModelScope.launch {
            snackbarHostState.showSnackbar(exception.localizedMessage ?: context.getString(R.string.unknown_error))
        }
    }

    fun showToastMessage(message: ToastMessage) {
        if (message.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Toast.makeText(message.context, message.text, Toast.LENGTH_SHORT).show()
        }
    }
}
