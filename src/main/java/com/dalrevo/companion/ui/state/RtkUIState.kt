package com.dalrevo.companion.ui.state

import android.content.Context
import androidx.annotation.StringRes
import com.dalrevo.companion.R
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.rtk.RtkInfo
import com.dalrevo.facade.rtk.RtkMode
import com.dalrevo.facade.rtk.RtkState

/**
 * The RTK correction sources the menu offers, with their labels.
 */
enum class RtkUiMode(@StringRes val labelRes: Int, val rtkMode: RtkMode) {
    DISABLED(R.string.disabled, RtkMode.NONE),
    NTRIP(R.string.custom_network_rtk, RtkMode.NTRIP),
    D_RTK(R.string.d_rtk, RtkMode.D_RTK),
    UNKNOWN(R.string.unknown, RtkMode.UNKNOWN);

    companion object {
        fun of(mode: RtkMode): RtkUiMode = entries.first { it.rtkMode == mode }
    }
}

/**
 * The RTK status line of the menu.
 */
sealed class RtkDisplayState(@StringRes private val textRes: Int) {
    data object Connected : RtkDisplayState(R.string.rtk_connected)

    /**
     * Corrections arrive, but positioning does not use them.
     */
    data object ConnectedDataNotInUse : RtkDisplayState(R.string.rtk_connected_data_not_in_use)

    /**
     * No corrections; [details] says why when the aircraft tells.
     */
    data class NotConnected(val details: String? = null) : RtkDisplayState(R.string.rtk_connection_lost)

    data object Disabled : RtkDisplayState(R.string.rtk_disabled)

    fun getText(context: Context): String {
        val text = context.getString(textRes)
        val reason = (this as? NotConnected)?.details
        return if (reason.isNullOrBlank()) text else "$text $reason"
    }
}

/**
 * The NTRIP caster account as typed in the dialog.
 */
data class NtripUserInput(
    val ntripHost: String = "",
    val port: String = "",
    val user: String = "",
    val password: String = "",
    val mountPoint: String = ""
) {
    fun toNtripSettings(): NtripSettings =
        NtripSettings(url = ntripHost, port = port.toInt(), login = user, password = password, mountPoint = mountPoint)

    companion object {
        fun of(settings: NtripSettings?): NtripUserInput = settings?.let {
            NtripUserInput(it.url, it.port.toString(), it.login, it.password, it.mountPoint)
        } ?: NtripUserInput()
    }
}

/**
 * Which NTRIP fields are wrong. Nothing is judged ([input] null) until the pilot connects once;
 * from then on the fields are judged as they are typed. Every field is required; the host is a
 * name or address without spaces and the port a number from 1 to 65535.
 */
data class NtripValidationState(private val input: NtripUserInput? = null) {
    fun isHostInvalid(): Boolean = input != null && !HOST.matches(input.ntripHost)
    fun isPortInvalid(): Boolean = input != null && input.port.toIntOrNull() !in 1..65535
    fun isUsernameInvalid(): Boolean = input != null && input.user.isEmpty()
    fun isPasswordInvalid(): Boolean = input != null && input.password.isEmpty()
    fun isMountPointInvalid(): Boolean = input != null && input.mountPoint.isEmpty()

    fun isValid(): Boolean =
        !(isHostInvalid() || isPortInvalid() || isUsernameInvalid() || isPasswordInvalid() || isMountPointInvalid())

    private companion object {
        val HOST = Regex("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?")
    }
}

/**
 * The RTK menu: the aircraft's RTK module (null fields while none is connected) and the NTRIP
 * dialog.
 */
data class RtkUIState(
    val rtkConnected: Boolean = false,
    val rtkState: RtkState = RtkState.Other.unknown,
    val rtkUiMode: RtkUiMode = RtkUiMode.UNKNOWN,
    val positioningEnabled: Boolean = false,
    val disconnectAfterTimeOutEnabled: Boolean = false,
    val satelliteCount: Int? = null,
    val rtkInfo: RtkInfo? = null,
    val showNtripSettingsDialog: Boolean = false,
    val savedNtripUserInput: NtripUserInput = NtripUserInput(),
    val ntripValidationState: NtripValidationState = NtripValidationState(),
    val dialogButtonEnabled: Boolean = true,
) {
    val displayState: RtkDisplayState
        get() = when {
            !rtkConnected -> RtkDisplayState.NotConnected()
            rtkUiMode == RtkUiMode.DISABLED || rtkState is RtkState.Disabled -> RtkDisplayState.Disabled
            rtkState is RtkState.Connected ->
                if (positioningEnabled) RtkDisplayState.Connected else RtkDisplayState.ConnectedDataNotInUse
            else -> RtkDisplayState.NotConnected((rtkState as? RtkState.Other)?.details)
        }

    /**
     * The streams of an external receiver: NTRIP corrections while in NTRIP mode, the aircraft's
     * own receiver while positioning is on; GGA reports need a receiver the app has no link to.
     */
    val streamNtripEnabled: Boolean get() = rtkUiMode == RtkUiMode.NTRIP
    val streamRoverEnabled: Boolean get() = positioningEnabled
    val streamGgaEnabled: Boolean get() = false
}
