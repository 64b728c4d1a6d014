package com.dalrevo.companion.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Keys of the app's preferences store (Context.dataStore).
 */
object PreferencesConstants {
    /** LogLevel id: 2 trace, 3 debug, 4 info. */
    val logLevelPreference: Preferences.Key<Int> = intPreferencesKey("log_level")

    val metricsSaveToFile: Preferences.Key<Boolean> = booleanPreferencesKey("metrics_save_to_file")
    val metricsSendOnline: Preferences.Key<Boolean> = booleanPreferencesKey("metrics_send_online")
    val metricsEndpoint: Preferences.Key<String> = stringPreferencesKey("metrics_endpoint")
    val metricsDbName: Preferences.Key<String> = stringPreferencesKey("metrics_db_name")

    val userLogin: Preferences.Key<String> = stringPreferencesKey("user_login")
    /** Base64 of the encrypted password. */
    val userPassword: Preferences.Key<String> = stringPreferencesKey("user_password")

    /** Where the app looks for UgCS servers: "host:port" of the discovery datagrams (a broadcast
     * address finds every server of a network); this machine's loopback by default. */
    val ucsDiscoveryAddress: Preferences.Key<String> = stringPreferencesKey("ucs_discovery_address")

    val soundEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("sound_enabled")
    val arrivedAtWaypointEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("arrived_at_waypoint_enabled")
}
