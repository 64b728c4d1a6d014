package com.dalrevo.companion.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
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

    /** Whether the simulator starts by itself, at the simulator location, when an aircraft connects. */
    val autoSimulatorEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("auto_simulator_enabled")
    /** The simulator location, in degrees. */
    val simulatorLatitude: Preferences.Key<Double> = doublePreferencesKey("simulator_latitude")
    val simulatorLongitude: Preferences.Key<Double> = doublePreferencesKey("simulator_longitude")
    /** Whether the ground station may start the simulator (read when an aircraft connects). */
    val allowToManageSimulatorFromUgcs: Preferences.Key<Boolean> = booleanPreferencesKey("allow_to_manage_simulator_from_ugcs")

    /** The NTRIP caster account that custom network RTK connects with. */
    val ntripHost: Preferences.Key<String> = stringPreferencesKey("ntrip_host")
    val ntripPort: Preferences.Key<Int> = intPreferencesKey("ntrip_port")
    val ntripLogin: Preferences.Key<String> = stringPreferencesKey("ntrip_login")
    val ntripPassword: Preferences.Key<String> = stringPreferencesKey("ntrip_password")
    val ntripMountPoint: Preferences.Key<String> = stringPreferencesKey("ntrip_mount_point")

    /** Where the live stream goes: the RTMP URL and the stream key appended to it. */
    val liveStreamRtmpUrl: Preferences.Key<String> = stringPreferencesKey("live_stream_rtmp_url")
    val liveStreamKey: Preferences.Key<String> = stringPreferencesKey("live_stream_key")
    /** Whether the main screen shows the live stream widget. */
    val liveStreamWidgetEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("live_stream_widget_enabled")
}
