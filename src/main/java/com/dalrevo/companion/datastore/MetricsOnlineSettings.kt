package com.dalrevo.companion.datastore

/**
 * Where metrics are sent online: an InfluxDB endpoint (e.g. http://host:8086) and database name.
 */
data class MetricsOnlineSettings(
    val sendOnline: Boolean = false,
    val endpoint: String = "",
    val dbName: String = "companion_metrics",
) {
    fun isConfigured(): Boolean = endpoint.isNotBlank() && dbName.isNotBlank()
}
