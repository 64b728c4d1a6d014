/*
 * Suspends until the pipeline manager reports a connected pipeline with the given id, then returns
 * that pipeline.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.manager.interfaces.IPipelineManager
import dji.v5.manager.mop.Pipeline
import dji.v5.manager.mop.PipelineConnectionListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun IPipelineManager.waitForPipeline(id: Int): Pipeline {
    return suspendCancellableCoroutine { continuation ->
        val pipelineListener = object : PipelineConnectionListener {
            override fun onPipelineConnectionUpdate(pipelineMap: MutableMap<Int, Pipeline>) {
                val pipeline = pipelineMap[id]
                if (pipeline != null) {
                    // Unregistering before resuming keeps later connection updates from resuming
                    // the continuation a second time, which would throw.
                    removePipelineConnectionListener(this)
                    continuation.resume(pipeline)
                }
            }
        }
        addPipelineConnectionListener(pipelineListener)
        // If the caller is cancelled before the id shows up, the listener is removed so it does
        // not outlive the wait.
        continuation.invokeOnCancellation {
            removePipelineConnectionListener(pipelineListener)
        }
    }
}
