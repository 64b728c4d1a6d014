/*
 * Defines the Room storage for per-aircraft state: one table of text values keyed by serial number
 * and key, a DAO that reads, writes and deletes one value, and the database that hands out the
 * DAO.
 */
package com.dalrevo.persist_state.database

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase

/**
 * One stored value of an aircraft's state.
 */
@Entity(tableName = "aircraft_state", primaryKeys = ["serial_number", "key"])
data class AircraftStateEntry(
    @ColumnInfo(name = "serial_number") val serialNumber: String,
    @ColumnInfo(name = "key") val key: String,
    @ColumnInfo(name = "value") val value: String
)

/**
 * Methods are not suspend and block their thread; Room rejects them on the main thread unless
 * allowed.
 */
@Dao
interface AircraftStateDao {
    /**
     * key is quoted because it is an SQL keyword; a missing row gives null.
     */
    @Query("SELECT value FROM aircraft_state WHERE serial_number = :serialNumber AND `key` = :key")
    fun read(serialNumber: String, key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun write(entry: AircraftStateEntry)

    /**
     * Deleting a row that is absent changes nothing.
     */
    @Query("DELETE FROM aircraft_state WHERE serial_number = :serialNumber AND `key` = :key")
    fun remove(serialNumber: String, key: String)
}

/**
 * Changing the entity needs a higher version plus a migration or fallback.
 */
@Database(entities = [AircraftStateEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun aircraftStateDao(): AircraftStateDao
}
