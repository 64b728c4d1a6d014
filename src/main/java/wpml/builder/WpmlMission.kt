/*
 * Pairs the wayline and template Wpml documents forming one mission.
 */
package wpml.builder

import wpml.Wpml

data class WpmlMission(
    val wayline: Wpml,
    val template: Wpml
)
