package com.dalrevo.facade.diagnostics

import com.dalrevo.facade.vehicle.route.AircraftMission
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps a copy of every native route the application builds, for diagnostics.
 */
object MissionLogger {

    @Volatile
    private var directory: File? = null

    fun initialize(directory: File) {
        this.directory = directory
    }

    /**
     * Writes [mission] in its native format and returns the path of the copy.
     */
    fun log(mission: AircraftMission): String {
        val dir = checkNotNull(directory) { "Mission logger is not initialized." }
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        val safeName = mission.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        var file: File? = null
        mission.writeTo { format ->
            File(dir, "$stamp-${mission.id}-$safeName${format.fileExtension}").also { file = it }.outputStream()
        }
        return checkNotNull(file).path
    }
}
