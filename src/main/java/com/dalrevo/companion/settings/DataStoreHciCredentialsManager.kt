/*
 * activeCredentials hands every snapshot of the preferences, emitted again on each change, to
 * CredentialsFlowCollector together with this flow's collector and this manager. store and
 * removeStored each change the login and password keys together in a single edit transaction.
 */
package com.dalrevo.companion.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Keeps the saved UgCS credentials in the app's preferences: the login as is, the password
 * encrypted ([cryptographyService]) and Base64-encoded.
 */
class DataStoreHciCredentialsManager(
    private val dataStore: DataStore<Preferences>,
    val cryptographyService: CryptographyService
) : IUcsHciFacade.CredentialsManager {

    override val activeCredentials: Flow<IUcsHciFacade.Credentials> = flow {
        dataStore.data.collect(CredentialsFlowCollector(this, this@DataStoreHciCredentialsManager))
    }

    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun store(credentials: IUcsHciFacade.Credentials) {
        // The encrypted bytes are binary, so they are Base64-encoded to fit a string preference.
        // Reading them back needs the reverse: decode, then decryptToString.
        val password = Base64.encode(cryptographyService.encrypt(credentials.password))
        dataStore.edit {
            it[PreferencesConstants.userLogin] = credentials.login
            it[PreferencesConstants.userPassword] = password
        }
    }

    override suspend fun removeStored() {
        // Both keys are removed in one edit, so a login is never left without its password.
        dataStore.edit {
            it.remove(PreferencesConstants.userLogin)
            it.remove(PreferencesConstants.userPassword)
        }
    }
}
