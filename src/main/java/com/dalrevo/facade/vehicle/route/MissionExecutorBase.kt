/*
 * Tracks whether a route of type M is on the vehicle and keeps the last uploaded route in the
 * aircraft's state so it can be read back after a restart. upload wraps the subclass's doUpload:
 * it publishes Uploading progress, ends in Uploaded or rolls back on failure, and then writes a
 * JSON record holding the route's deserializer and its Base64 bytes. onInitialized must be called
 * after the subclass is built; it reads that record and settles the initial Unknown state. clear
 * resets the state and deletes the record, and close cancels the shared scope.
 */
package com.dalrevo.facade.vehicle.route

import com.dalrevo.facade.route.Location
import com.dalrevo.persist_state.AircraftState
import com.sph.kotlin.logErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.GlobalContext
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.UploadResult
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Common part of the mission executors of one mission type [M]: the uploading state, and the
 * uploaded route kept in the aircraft's state so that it is known again after a restart.
 */
abstract class MissionExecutorBase<M : AircraftMission>(
    private val aircraftState: AircraftState
) : MissionExecutor, AutoCloseable {

    class MissionUploadResult(val mission: AircraftMission, val result: UploadResult)

    /**
     * The key depends on the runtime subclass, so each executor class keeps its own record; for
     * example, SkyhubMissionExecutor uses "uploaded_mission.SkyhubMissionExecutor".
     */
    private val UPLOADED_MISSION_KEY = "uploaded_mission.${javaClass.simpleName}"

    /**
     * SupervisorJob keeps one failed child from cancelling the others; close cancels the whole
     * scope.
     */
    protected val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * Stays Unknown only until the restore in onInitialized finishes.
     */
    private val mutableUploadingState = MutableStateFlow<MissionUploadingState>(MissionUploadingState.Unknown)
    final override val uploadingState: StateFlow<MissionUploadingState> = mutableUploadingState.asStateFlow()

    protected abstract suspend fun doUpload(
        mission: M,
        takeoffLocation: Location,
        onProgress: (Float) -> Unit
    ): MissionUploadResult

    protected abstract suspend fun doCancel()

    /**
     * Called once the subclass is fully built: restores the route kept from the last run.
     */
    fun onInitialized() {
        // Runs on IO because it reads the aircraft state and decodes the record.
        coroutineScope.launch(Dispatchers.IO) {
            // Any failure while reading or decoding becomes null, so a corrupt record leads to
            // NotUploaded instead of a crash.
            val restored = runCatching { restore() }
                .onFailure { log.warn("The kept route cannot be read.", it) }
                .getOrNull()
            // Only replaces Unknown, so an upload or clear that has already set a state is not
            // overwritten by the restored route.
            mutableUploadingState.compareAndSet(
                MissionUploadingState.Unknown,
                restored?.let { MissionUploadingState.Uploaded(it) } ?: MissionUploadingState.NotUploaded
            )
        }
    }

    /**
     * The cast to M is not checked here; a mission of another type fails inside doUpload with a
     * ClassCastException, still within the try, so the previous state is put back.
     */
    @Suppress("UNCHECKED_CAST")
    final override suspend fun upload(mission: AircraftMission, takeoffLocation: Location): UploadResult {
        // Kept so that a failure before any progress report can restore the state as it was.
        val previous = uploadingState.value
        var progressed = false
        val uploaded = try {
            doUpload(mission as M, takeoffLocation) { progress ->
                progressed = true
                // Every progress report publishes Uploading with that value, and it marks the
                // transfer as begun.
                mutableUploadingState.value = MissionUploadingState.Uploading(progress)
            }
        } catch (e: Throwable) {
            // Once the transfer has begun, the previous route is gone from the vehicle.
            mutableUploadingState.value = if (progressed) MissionUploadingState.NotUploaded else previous
            // Rethrown after the rollback so the caller still sees the failure.
            throw e
        }
        // The state is set before keep, so a failure to persist cannot undo a successful upload.
        mutableUploadingState.value = MissionUploadingState.Uploaded(uploaded.mission)
        // A write failure is only logged, and the upload result is still returned.
        runCatching { keep(uploaded.mission) }.onFailure { log.warn("The uploaded route is not kept.", it) }
        return uploaded.result
    }

    final override suspend fun cancel() {
        // Only stops the flight; uploadingState and the kept record stay as they are.
        doCancel()
    }

    override suspend fun clear() {
        // Removing the record means nothing is restored on the next start.
        mutableUploadingState.value = MissionUploadingState.NotUploaded
        aircraftState.remove(UPLOADED_MISSION_KEY)
    }

    override fun close() {
        coroutineScope.cancel()
    }

    /**
     * Comes from the Koin global context; when Koin is not started or has no Json, both keep and
     * restore do nothing.
     */
    private fun json(): Json? = GlobalContext.getOrNull()?.getOrNull<Json>()

    private fun keep(mission: AircraftMission) {
        val json = json() ?: return
        // The same stream is returned whatever format is asked for; closing a
        // ByteArrayOutputStream does not stop toByteArray from working.
        val bytes = ByteArrayOutputStream().also { output -> mission.writeTo { output } }.toByteArray()
        // The record has the shape {"deserializer": polymorphic JSON, "data": Base64 of the route
        // bytes}, which restore reads back.
        val record = JsonObject(
            mapOf(
                "deserializer" to json.encodeToJsonElement(PolymorphicSerializer(AircraftMission.Deserializer::class), mission.deserializer),
                "data" to JsonPrimitive(Base64.getEncoder().encodeToString(bytes))
            )
        )
        aircraftState.write(UPLOADED_MISSION_KEY, record.toString())
    }

    private fun restore(): AircraftMission? {
        val json = json() ?: return null
        // With no record there is nothing to restore, so onInitialized sets NotUploaded.
        val text = aircraftState.read(UPLOADED_MISSION_KEY) ?: return null
        // getValue throws when a key is missing; the runCatching in onInitialized turns that into
        // NotUploaded.
        val record = json.parseToJsonElement(text).jsonObject
        val deserializer = json.decodeFromJsonElement(
            PolymorphicSerializer(AircraftMission.Deserializer::class),
            record.getValue("deserializer")
        )
        val bytes = Base64.getDecoder().decode(record.getValue("data").jsonPrimitive.content)
        // The deserializer that was kept rebuilds the mission from the same bytes that keep wrote.
        return deserializer.deserialize(bytes.inputStream())
    }

    companion object {
        private val log = LoggerFactory.getLogger(MissionExecutorBase::class.java)
    }
}
