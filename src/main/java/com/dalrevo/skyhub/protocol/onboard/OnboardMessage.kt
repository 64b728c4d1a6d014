package com.dalrevo.skyhub.protocol.onboard

/**
 * One frame between this application and the payload's onboard computer: the message [id] in the
 * first byte, and the [payload] in the rest of the frame.
 */
class OnboardMessage(val id: Int, val payload: ByteArray = ByteArray(0)) {

    fun serialize(): ByteArray = byteArrayOf(id.toByte()) + payload

    companion object {
        /** From the payload: a data message (type, then fields). */
        const val DATA = 1

        /** To the payload: start or resume the route of the algorithm whose code is the payload. */
        const val START_MISSION = 2

        /** To the payload: pause the route of the algorithm whose code is the payload. */
        const val PAUSE_MISSION = 3

        /** To the payload: drop the route. */
        const val CLEAR_MISSION = 4

        /**
         * To the payload: one part of a route file; the payload is the part's index and the count
         * of parts (two bytes each, big-endian), then the part's bytes.
         */
        const val ROUTE = 5

        fun parseMessage(bytes: ByteArray): OnboardMessage {
            require(bytes.isNotEmpty()) { "An empty frame holds no message." }
            return OnboardMessage(bytes[0].toInt() and 0xff, bytes.copyOfRange(1, bytes.size))
        }
    }
}
