/*
 * Exception that keeps a DJIError as its cause and carries a separate localized message.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facades.dji.msdk5.DJIError

internal class DjiMissionWrapException(
    msg: String,
    djiError: DJIError,
    private val msgLocalized: String,
): Exception(msg, djiError)
{

    /**
     * Returns msgLocalized instead of msg.
     */
    override fun getLocalizedMessage(): String =
        msgLocalized

}
