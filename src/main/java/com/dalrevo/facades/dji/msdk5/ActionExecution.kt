/*
 * Records where an action stands. Started holds the action group id and the action id, and
 * Finished adds an error that may be null. Because the constructor is private, only these two
 * nested classes extend it, so a when over them is exhaustive.
 */
package com.dalrevo.facades.dji.msdk5

/**
 * Execution information of an action, along with its result once it has finished.
 */
sealed class ActionExecution private constructor(
    val actionGroupId: Int,
    val actionId: Int
) {
    class Started(
        actionGroupId: Int,
        actionId: Int
    ) : ActionExecution(actionGroupId, actionId) {
        override fun toString(): String {
            return "ActionExecutionStarted(actionGroupId=$actionGroupId, actionId=$actionId)"
        }
    }

    class Finished(
        actionGroupId: Int,
        actionId: Int,
        val error: DJIError?
    ) : ActionExecution(actionGroupId, actionId) {
        /**
         * The error is printed through its own toString, and as null when it is absent.
         */
        override fun toString(): String {
            return "ActionExecutionFinished(" +
                    "actionGroupId=$actionGroupId, " +
                    "actionId=$actionId, " +
                    "error=$error)"
        }
    }

    override fun toString(): String {
        return "ActionExecutionInfo(actionGroupId=$actionGroupId, actionId=$actionId)"
    }
}
