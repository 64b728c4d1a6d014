package com.dalrevo.companion.offline.route

/**
 * The last route-library action that may need a UgCS login; the login dialog repeats it after a
 * successful login.
 */
object LoginActionManager {
    var lastCalledFunction: (() -> Unit)? = null
}
