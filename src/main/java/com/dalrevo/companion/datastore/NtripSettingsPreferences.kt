/*
 * Reads and writes the NTRIP caster account as five separate keys of a preferences snapshot.
 */
package com.dalrevo.companion.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.facade.rtk.NtripSettings

/**
 * The stored NTRIP caster account (PreferencesConstants.ntrip*); null while none is stored.
 */
fun Preferences.ntripSettings(): NtripSettings? {
    // The host alone decides presence: with no host stored, the account counts as absent even if
    // other keys exist.
    val host = this[PreferencesConstants.ntripHost] ?: return null
    // A missing port becomes 0 and missing text fields become empty strings.
    return NtripSettings(
        url = host,
        port = this[PreferencesConstants.ntripPort] ?: 0,
        login = this[PreferencesConstants.ntripLogin].orEmpty(),
        password = this[PreferencesConstants.ntripPassword].orEmpty(),
        mountPoint = this[PreferencesConstants.ntripMountPoint].orEmpty()
    )
}

/**
 * Writes all five keys at once; call it inside a DataStore edit block.
 */
fun MutablePreferences.setNtripSettings(settings: NtripSettings) {
    this[PreferencesConstants.ntripHost] = settings.url
    this[PreferencesConstants.ntripPort] = settings.port
    this[PreferencesConstants.ntripLogin] = settings.login
    this[PreferencesConstants.ntripPassword] = settings.password
    this[PreferencesConstants.ntripMountPoint] = settings.mountPoint
}
