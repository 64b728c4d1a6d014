package com.dalrevo.companion.route

/**
 * A UgCS mission (a project of the route library), which groups routes; UgCS names it uniquely,
 * so its name is its id.
 */
data class Mission(val name: String) {
    val id: String
        get() = name
}
