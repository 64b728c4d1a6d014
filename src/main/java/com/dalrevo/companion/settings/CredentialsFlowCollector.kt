/*
 * Turns each preferences snapshot into HCI credentials and forwards them to the wrapped collector.
 * The login is read as stored, and the password is decoded and decrypted through the manager's
 * cryptography service. Each field falls back to the default credentials independently when its
 * key is absent.
 */
package com.dalrevo.companion.settings

import androidx.datastore.preferences.core.Preferences

import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.ucs.hci.facade.IUcsHciFacade

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.flow.FlowCollector

internal class CredentialsFlowCollector<T: Preferences>(
    private val collector: FlowCollector<IUcsHciFacade.Credentials>,
    private val manager: DataStoreHciCredentialsManager
): FlowCollector<T> {
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun emit(value: T) {
        val credentials: IUcsHciFacade.Credentials = with(value) {
            IUcsHciFacade.Credentials(
                login = get(PreferencesConstants.userLogin)
                    ?: IUcsHciFacade.Credentials.DEFAULT.login,
                // The stored password is Base64 of the encrypted bytes
                password = get(PreferencesConstants.userPassword)
                    ?.let {
                        // An exception from decoding or decryption is not caught here, so it ends
                        // emit and nothing is forwarded for that snapshot.
                        manager.cryptographyService.decryptToString(Base64.decode(it))
                    }
                    ?: IUcsHciFacade.Credentials.DEFAULT.password
            )
        }
        collector.emit(credentials)
    }
}
