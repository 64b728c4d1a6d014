/*
 * Logs DJI Mobile SDK 5 telemetry by subscribing to a fixed set of product, flight controller,
 * battery, camera, gimbal, remote controller and air link keys, plus two virtual stick flows, and
 * writing each reported value through an SLF4J logger. start() calls the listenXxx builders, and
 * each builder returns one Job per key. logKey creates the SDK key, registers a listener with the
 * key manager, suspends until its Job is cancelled, and then unregisters in a finally block. Every
 * Job runs in one coroutine scope on a dedicated single thread. stop() tears down the jobs, scope
 * and thread, and a later start() rebuilds them, so the two calls can alternate repeatedly.
 */
package com.dalrevo.companion.facade.dji.modern

import com.sph.kotlin.logErrors
import com.dalrevo.facade.TelemetryLogger
import com.dalrevo.facades.dji.msdk5.listenChangeReasonUpdate
import com.dalrevo.facades.dji.msdk5.listenState
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.manager.interfaces.IKeyManager
import dji.v5.manager.interfaces.IVirtualStickManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements TelemetryLogger with start() and stop() as its only public operations; every other
 * member builds or tears down the listener jobs those two manage. The key manager receives one
 * listen and one cancelListen per key, and the virtual stick manager is only handed to the
 * listenState and listenChangeReasonUpdate flow helpers.
 */
class Msdk5TelemetryLogger(
    internal val keyManager: IKeyManager,
    private val virtualStickManager: IVirtualStickManager
) : TelemetryLogger {

    companion object {
        /**
         * Shared by every instance. Each key listener writes one info line per value in the form
         * "logName: value", and the virtual stick flows also write error lines when their
         * collection fails.
         */
        internal val log: Logger = LoggerFactory.getLogger(Msdk5TelemetryLogger::class.java)
    }

    /**
     * Read and written only under lock. It is true from a start() that did its work until the next
     * stop(), and it makes repeated calls to either method return without effect.
     */
    private var isStarted: Boolean = false
    /**
     * Every listener coroutine is dispatched onto this one named thread. Key creation,
     * registration and unregistration therefore run one at a time rather than in parallel.
     * stop() closes it and start() opens a new one.
     */
    private var threadContext: ExecutorCoroutineDispatcher = newSingleThreadContext("TelemetryLoggerThread")
    /**
     * Built on threadContext, so every coroutine launched by logKey and listenVirtualStickState
     * runs on that thread. The SupervisorJob keeps one failed child from cancelling its siblings.
     * Once stop() cancels this scope, isActive reads false, and that is the signal start() uses to
     * rebuild it.
     */
    private var coroutineScope = CoroutineScope(threadContext + SupervisorJob() + logErrors())
    /**
     * Holds every Job launched by the current start() so that stop() can cancel them; it is only
     * read or changed while lock is held.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Private monitor for isStarted, jobs, threadContext and coroutineScope; start() and stop()
     * each hold it for their whole body.
     */
    private val lock = Any()

    /**
     * Only the first call after construction or after stop() does any work. The flag is set and
     * the jobs are added under the lock, so concurrent callers cannot both pass the check and
     * stop() cannot run while the list is filled.
     */
    override fun start() {
        synchronized(lock) {
            // A second call returns here without launching anything. Without this check, each key
            // would get a second listener with its own holder, and every value would be logged
            // twice.
            if (isStarted) return
            // Set before any listener is launched, so the flag already reads true while the
            // coroutines are still queued on the logger thread.
            isStarted = true
            // A stopped logger gets a new thread and scope; the old ones are closed for good.
            if (!coroutineScope.isActive) {
                // The thread must be replaced before the scope, because the next statement builds
                // the scope from the current threadContext; reversing the two would bind the new
                // scope to the closed thread.
                threadContext = newSingleThreadContext("TelemetryLoggerThread")
                coroutineScope = CoroutineScope(threadContext + SupervisorJob() + logErrors())
            }

            // Each listenXxx call returns a List<Job>, and += appends every element, so jobs stays
            // a flat list. The launches are not awaited; they are only queued on the logger
            // thread, so start() can return before any key is registered.
            jobs += listenProductKeys()
            jobs += listenFlightControllerKeys()
            // Indices 0 and 1 get the same 15 battery keys, adding 30 jobs in total. Their log
            // lines are told apart only by the Battery[0] and Battery[1] prefixes.
            jobs += listenBatteryKeys(0)
            jobs += listenBatteryKeys(1)
            // The camera key list is built three times, once per index 0, 1 and 2, and each copy
            // logs under its own Camera[n] prefix.
            jobs += listenCameraKeys(0)
            jobs += listenCameraKeys(1)
            jobs += listenCameraKeys(2)
            // Gimbals follow the same pattern: 15 keys for each of indices 0 to 2, giving 45 jobs.
            jobs += listenGimbalKeys(0)
            jobs += listenGimbalKeys(1)
            jobs += listenGimbalKeys(2)
            // Remote controller and air link keys are created without a component index, so logKey
            // takes its no-index branch for them.
            jobs += listenRemoteControllerKeys()
            jobs += listenAirLinkKeys()
            // Virtual stick data comes from flows rather than keys, so this adds two jobs that do
            // not go through logKey.
            jobs += listenVirtualStickState()
        }
    }

    /**
     * Returns at once when the logger is not started, so a second call, or a call before any
     * start(), leaves the thread and scope untouched.
     */
    override fun stop() {
        synchronized(lock) {
            if (!isStarted) return

            // Cancelling a logKey job makes its awaitCancellation throw CancellationException,
            // which runs its finally block and calls cancelListen for that key and holder.
            jobs.forEach { it.cancel() }
            // Emptied so that the next start() begins with a fresh list rather than one still
            // holding cancelled jobs.
            jobs.clear()
            // Cancelling the scope also reaches children that the list does not hold directly,
            // such as the collectors started by launchIn, and leaves isActive false for the next
            // start().
            coroutineScope.cancel()
            // Releases the dispatcher's thread. A closed dispatcher is not reused, which is why
            // start() creates a new one.
            threadContext.close()
            // Cleared last, so a following start() passes its check, finds the scope cancelled and
            // rebuilds both the thread and the scope.
            isStarted = false
        }
    }

    // region ProductKey keys

    private fun listenProductKeys() = listOf(
        logKey(ProductKey.KeyConnection, "Product.Connection"),
        logKey(ProductKey.KeyProductType, "Product.ProductType")
    )

    // endregion ProductKey keys

    // region FlightControllerKey keys

    private fun listenFlightControllerKeys() = listOf(
        logKey(FlightControllerKey.KeyConnection, "FlightController.Connection"),
        logKey(FlightControllerKey.KeyIsFlying, "FlightController.IsFlying"),
        logKey(FlightControllerKey.KeyFlightTimeInSeconds, "FlightController.FlightTimeInSeconds"),
        logKey(
            FlightControllerKey.KeyAircraftTotalFlightDuration,
            "FlightController.AircraftTotalFlightDuration"
        ),
        logKey(
            FlightControllerKey.KeyAircraftTotalFlightDistance,
            "FlightController.AircraftTotalFlightDistance"
        ),
        logKey(
            FlightControllerKey.KeyAircraftTotalFlightTimes,
            "FlightController.AircraftTotalFlightTimes"
        ),
        logKey(
            FlightControllerKey.KeyAircraftLocation3D,
            "FlightController.AircraftLocation3D"
        ),
        logKey(FlightControllerKey.KeyAircraftAttitude, "FlightController.AircraftAttitude"),
        logKey(FlightControllerKey.KeyAircraftVelocity, "FlightController.AircraftVelocity"),
        logKey(
            FlightControllerKey.KeyTakeoffLocationAltitude,
            "FlightController.TakeoffLocationAltitude"
        ),
        logKey(
            FlightControllerKey.KeyIsLandingConfirmationNeeded,
            "FlightController.IsLandingConfirmationNeeded"
        ),
        logKey(FlightControllerKey.KeyFlightLogIndex, "FlightController.FlightLogIndex"),
        logKey(FlightControllerKey.KeySerialNumber, "FlightController.SerialNumber"),
        logKey(FlightControllerKey.KeyGPSSatelliteCount, "FlightController.GPSSatelliteCount"),
        logKey(FlightControllerKey.KeyGPSSignalLevel, "FlightController.GPSSignalLevel"),
        logKey(FlightControllerKey.KeyCompassCount, "FlightController.CompassCount"),
        logKey(FlightControllerKey.KeyCompassHeading, "FlightController.CompassHeading"),
        logKey(FlightControllerKey.KeyCompassHasError, "FlightController.CompassHasError"),
        logKey(
            FlightControllerKey.KeyIsCompassCalibrating,
            "FlightController.IsCompassCalibrating"
        ),
        logKey(
            FlightControllerKey.KeyCompassCalibrationStatus,
            "FlightController.CompassCalibrationStatus"
        ),
        logKey(FlightControllerKey.KeyIMUCount, "FlightController.IMUCount"),
        logKey(FlightControllerKey.KeyIMUCalibrationInfo, "FlightController.IMUCalibrationInfo"),
        logKey(FlightControllerKey.KeyUltrasonicHeight, "FlightController.UltrasonicHeight"),
        logKey(FlightControllerKey.KeyWindWarning, "FlightController.WindWarning"),
        logKey(FlightControllerKey.KeyWindSpeed, "FlightController.WindSpeed"),
        logKey(FlightControllerKey.KeyWindDirection, "FlightController.WindDirection"),
        logKey(
            FlightControllerKey.KeyMultipleFlightModeEnabled,
            "FlightController.MultipleFlightModeEnabled"
        ),
        logKey(
            FlightControllerKey.KeyRemoteControllerFlightMode,
            "FlightController.RemoteControllerFlightMode"
        ),
        logKey(FlightControllerKey.KeyFlightMode, "FlightController.FlightMode"),
        logKey(FlightControllerKey.KeyIsFailSafe, "FlightController.IsFailSafe"),
        logKey(FlightControllerKey.KeyFailsafeAction, "FlightController.FailsafeAction"),
        logKey(
            FlightControllerKey.KeyLowBatteryWarningThreshold,
            "FlightController.LowBatteryWarningThreshold"
        ),
        logKey(FlightControllerKey.KeyIsLowBatteryWarning, "FlightController.IsLowBatteryWarning"),
        logKey(
            FlightControllerKey.KeySeriousLowBatteryWarningThreshold,
            "FlightController.SeriousLowBatteryWarningThreshold"
        ),
        logKey(
            FlightControllerKey.KeyIsSeriousLowBatteryWarning,
            "FlightController.IsSeriousLowBatteryWarning"
        ),
        logKey(FlightControllerKey.KeyLEDsSettings, "FlightController.LEDsSettings"),
        logKey(FlightControllerKey.KeyAreMotorsOn, "FlightController.AreMotorsOn"),
        logKey(FlightControllerKey.KeyESCBeepEnabled, "FlightController.ESCBeepEnabled"),
        logKey(
            FlightControllerKey.KeyCoordinatedTurnEnabled,
            "FlightController.CoordinatedTurnEnabled"
        ),
        logKey(
            FlightControllerKey.KeyNavigationSatelliteSystemSource,
            "FlightController.NavigationSatelliteSystemSource"
        ),
        logKey(FlightControllerKey.KeyIsHomeLocationSet, "FlightController.IsHomeLocationSet"),
        logKey(FlightControllerKey.KeyHomeLocation, "FlightController.HomeLocation"),
        logKey(FlightControllerKey.KeyGoHomeHeight, "FlightController.GoHomeHeight"),
        logKey(FlightControllerKey.KeyGoHomeHeightRange, "FlightController.GoHomeHeightRange"),
        logKey(FlightControllerKey.KeyGoHomeStatus, "FlightController.GoHomeStatus"),
        logKey(FlightControllerKey.KeyGoHomeInfo, "FlightController.GoHomeInfo"),
        logKey(
            FlightControllerKey.KeyLowBatteryRTHEnabled,
            "FlightController.LowBatteryRTHEnabled"
        ),
        logKey(FlightControllerKey.KeyLowBatteryRTHInfo, "FlightController.LowBatteryRTHInfo"),
        logKey(FlightControllerKey.KeyHeightLimitRange, "FlightController.HeightLimitRange"),
        logKey(FlightControllerKey.KeyHeightLimit, "FlightController.HeightLimit"),
        logKey(FlightControllerKey.KeyIsNearHeightLimit, "FlightController.IsNearHeightLimit"),
        logKey(
            FlightControllerKey.KeyDistanceLimitEnabled,
            "FlightController.DistanceLimitEnabled"
        ),
        logKey(FlightControllerKey.KeyDistanceLimitRange, "FlightController.DistanceLimitRange"),
        logKey(FlightControllerKey.KeyDistanceLimit, "FlightController.DistanceLimit"),
        logKey(FlightControllerKey.KeyIsNearDistanceLimit, "FlightController.IsNearDistanceLimit"),
        logKey(
            FlightControllerKey.KeyMultiGimbalSyncStatus,
            "FlightController.MultiGimbalSyncStatus"
        ),
        logKey(
            FlightControllerKey.KeyAccessLockerAllDeviceStatus,
            "FlightController.AccessLockerAllDeviceStatus"
        ),
        logKey(
            FlightControllerKey.KeyAirSenseSystemSupported,
            "FlightController.AirSenseSystemSupported"
        ),
        logKey(
            FlightControllerKey.KeyAirSenseSystemInformation,
            "FlightController.AirSenseSystemInformation"
        )
    )

    // endregion FlightControllerKey keys

    // region BatteryKey keys

    private fun listenBatteryKeys(componentIndex: Int): List<Job> {
        // For componentIndex 1 this gives "Battery[1]", so the voltage key logs as
        // "Battery[1].Voltage: value".
        val logPrefix = "Battery[$componentIndex]"

        // Each logKey call launches its coroutine while the list is being built, so the returned
        // list holds jobs that are already running or queued.
        return listOf(
            logKey(BatteryKey.KeyConnection, "$logPrefix.Connection", componentIndex),
            logKey(BatteryKey.KeyFullChargeCapacity, "$logPrefix.FullChargeCapacity", componentIndex),
            logKey(BatteryKey.KeyChargeRemaining, "$logPrefix.ChargeRemaining", componentIndex),
            logKey(
                BatteryKey.KeyChargeRemainingInPercent,
                "$logPrefix.ChargeRemainingInPercent",
                componentIndex
            ),
            logKey(
                BatteryKey.KeyBatteryHighVoltageStorageTime,
                "$logPrefix.HighVoltageStorageTime",
                componentIndex
            ),
            logKey(BatteryKey.KeyBatteryTemperature, "$logPrefix.Temperature", componentIndex),
            logKey(BatteryKey.KeyVoltage, "$logPrefix.Voltage", componentIndex),
            logKey(BatteryKey.KeyCurrent, "$logPrefix.Current", componentIndex),
            logKey(BatteryKey.KeyNumberOfDischarges, "$logPrefix.NumberOfDischarges", componentIndex),
            logKey(BatteryKey.KeyNumberOfCells, "$logPrefix.NumberOfCells", componentIndex),
            logKey(BatteryKey.KeyCellVoltages, "$logPrefix.CellVoltages", componentIndex),
            logKey(BatteryKey.KeyBatteryManufacturedDate, "$logPrefix.ManufacturedDate", componentIndex),
            logKey(BatteryKey.KeySerialNumber, "$logPrefix.SerialNumber", componentIndex),
            logKey(BatteryKey.KeyFirmwareVersion, "$logPrefix.FirmwareVersion", componentIndex),
            logKey(BatteryKey.KeyBatterySelfDischargeInDays, "$logPrefix.SelfDischargeInDays", componentIndex)
        )
    }

    // endregion BatteryKey keys

    // region CameraKey keys

    private fun listenCameraKeys(componentIndex: Int): List<Job> {
        // For componentIndex 2 this gives "Camera[2]", so the ISO key logs as "Camera[2].ISO:
        // value".
        val logPrefix = "Camera[$componentIndex]"

        // Every entry passes componentIndex, so KeyTools.createKey ties each key to the camera
        // start() asked for; the whole list is rebuilt for each index.
        return listOf(
            logKey(CameraKey.KeyConnection, "$logPrefix.Connection", componentIndex),
            logKey(CameraKey.KeyCameraType, "$logPrefix.CameraType", componentIndex),
            logKey(CameraKey.KeyCameraModeRange, "$logPrefix.CameraModeRange", componentIndex),
            logKey(CameraKey.KeyCameraMode, "$logPrefix.CameraMode", componentIndex),
            logKey(CameraKey.KeyIsShootingPhoto, "$logPrefix.IsShootingPhoto", componentIndex),
            logKey(
                CameraKey.KeyCaptureCameraStreamSettings,
                "$logPrefix.CaptureCameraStreamSettings",
                componentIndex
            ),
            logKey(CameraKey.KeyPhotoFileFormatRange, "$logPrefix.PhotoFileFormatRange", componentIndex),
            logKey(CameraKey.KeyPhotoFileFormat, "$logPrefix.PhotoFileFormat", componentIndex),
            logKey(CameraKey.KeyPhotoCSize, "$logPrefix.PhotoCSize", componentIndex),
            logKey(
                CameraKey.KeyPhotoIntervalShootSettings,
                "$logPrefix.PhotoIntervalShootSettings",
                componentIndex
            ),
            logKey(CameraKey.KeyPhotoIntervalCountdown, "$logPrefix.PhotoIntervalCountdown", componentIndex),
            logKey(CameraKey.KeySuperResolutionInfo, "$logPrefix.SuperResolutionInfo", componentIndex),
            logKey(CameraKey.KeyPhotoPanoramaMode, "$logPrefix.PhotoPanoramaMode", componentIndex),
            logKey(
                CameraKey.KeyIsShootingPhotoPanorama,
                "$logPrefix.IsShootingPhotoPanorama",
                componentIndex
            ),
            logKey(CameraKey.KeyPhotoPanoramaProgress, "$logPrefix.PhotoPanoramaProgress", componentIndex),
            logKey(CameraKey.KeyIsRecording, "$logPrefix.IsRecording", componentIndex),
            logKey(CameraKey.KeyRecordingTime, "$logPrefix.RecordingTime", componentIndex),
            logKey(CameraKey.KeyVideoRecordPlan, "$logPrefix.VideoRecordPlan", componentIndex),
            logKey(
                CameraKey.KeyVideoPreRecordDuration,
                "$logPrefix.VideoPreRecordDuration",
                componentIndex
            ),
            logKey(CameraKey.KeyVideoRecordingStatus, "$logPrefix.VideoRecordingStatus", componentIndex),
            logKey(
                CameraKey.KeyRecordCameraStreamSettings,
                "$logPrefix.RecordCameraStreamSettings",
                componentIndex
            ),
            logKey(CameraKey.KeyVideoFileFormatRange, "$logPrefix.VideoFileFormatRange", componentIndex),
            logKey(CameraKey.KeyVideoFileFormat, "$logPrefix.VideoFileFormat", componentIndex),
            logKey(CameraKey.KeyVideoBitrateMode, "$logPrefix.VideoBitrateMode", componentIndex),
            logKey(CameraKey.KeyVideoMimeType, "$logPrefix.VideoMimeType", componentIndex),
            logKey(
                CameraKey.KeyNewlyGeneratedMediaFile,
                "$logPrefix.NewlyGeneratedMediaFile",
                componentIndex
            ),
            logKey(CameraKey.KeyCameraStorageInfos, "$logPrefix.StorageInfos", componentIndex),
            logKey(
                CameraKey.KeyCameraVideoCaptionEnabled,
                "$logPrefix.VideoCaptionEnabled",
                componentIndex
            ),
            logKey(CameraKey.KeyCameraWatermarkSettings, "$logPrefix.WatermarkSettings", componentIndex),
            logKey(
                CameraKey.KeyWatermarkDisplayContentSettings,
                "$logPrefix.WatermarkDisplayContentSettings",
                componentIndex
            ),
            logKey(CameraKey.KeyWatermarkUserCustomInfo, "$logPrefix.WatermarkUserCustomInfo", componentIndex),
            logKey(
                CameraKey.KeyLockGimbalDuringShootPhotoEnabled,
                "$logPrefix.LockGimbalDuringShootPhotoEnabled",
                componentIndex
            ),
            logKey(CameraKey.KeyAutoTurnOffLEDMode, "$logPrefix.AutoTurnOffLEDMode", componentIndex),
            logKey(CameraKey.KeyLaserWorkMode, "$logPrefix.LaserWorkMode", componentIndex),
            logKey(CameraKey.KeyLaserMeasureEnabled, "$logPrefix.LaserMeasureEnabled", componentIndex),
            logKey(
                CameraKey.KeyLaserMeasureInformation,
                "$logPrefix.LaserMeasureInformation",
                componentIndex
            ),
            logKey(CameraKey.KeyInfinityCalibrationState, "$logPrefix.InfinityCalibrationState", componentIndex),
            logKey(CameraKey.KeyInfinityCalibrationResult, "$logPrefix.InfinityCalibrationResult", componentIndex),
            logKey(CameraKey.KeyLensCalibratedInfinityValue, "$logPrefix.LensCalibratedInfinityValue", componentIndex),
            logKey(CameraKey.KeyAntiFlicker, "$logPrefix.AntiFlicker", componentIndex),
            logKey(CameraKey.KeyCameraWhiteBalanceRange, "$logPrefix.WhiteBalanceRange", componentIndex),
            logKey(CameraKey.KeyWhiteBalance, "$logPrefix.WhiteBalance", componentIndex),
            logKey(CameraKey.KeyCameraNightSceneMode, "$logPrefix.NightSceneMode", componentIndex),
            logKey(CameraKey.KeyCameraDenoiseLevel, "$logPrefix.DenoiseLevel", componentIndex),
            logKey(CameraKey.KeyLaserFillLightEnabled, "$logPrefix.LaserFillLightEnabled", componentIndex),
            logKey(CameraKey.KeyIRCutEnabled, "$logPrefix.IRCutEnabled", componentIndex),
            logKey(CameraKey.KeyDehazeMode, "$logPrefix.DehazeMode", componentIndex),
            logKey(CameraKey.KeyDehazeLevel, "$logPrefix.DehazeLevel", componentIndex),
            logKey(
                CameraKey.KeyCameraVideoStreamSourceRange,
                "$logPrefix.VideoStreamSourceRange",
                componentIndex
            ),
            logKey(
                CameraKey.KeyCameraVideoStreamSource,
                "$logPrefix.VideoStreamSource",
                componentIndex
            ),
            logKey(CameraKey.KeyExposureModeRange, "$logPrefix.ExposureModeRange", componentIndex),
            logKey(CameraKey.KeyExposureMode, "$logPrefix.ExposureMode", componentIndex),
            logKey(
                CameraKey.KeyExposureCompensationRange,
                "$logPrefix.ExposureCompensationRange",
                componentIndex
            ),
            logKey(CameraKey.KeyExposureCompensation, "$logPrefix.ExposureCompensation", componentIndex),
            logKey(CameraKey.KeyAELockEnabled, "$logPrefix.AELockEnabled", componentIndex),
            logKey(CameraKey.KeyCameraMeteringMode, "$logPrefix.MeteringMode", componentIndex),
            logKey(CameraKey.KeySpotMeteringPoint, "$logPrefix.SpotMeteringPoint", componentIndex),
            logKey(CameraKey.KeyRegionMeteringArea, "$logPrefix.RegionMeteringArea", componentIndex),
            logKey(CameraKey.KeyISORange, "$logPrefix.ISORange", componentIndex),
            logKey(CameraKey.KeyISO, "$logPrefix.ISO", componentIndex),
            logKey(CameraKey.KeyShutterSpeedRange, "$logPrefix.ShutterSpeedRange", componentIndex),
            logKey(CameraKey.KeyShutterSpeed, "$logPrefix.ShutterSpeed", componentIndex)
        )
    }

    // endregion CameraKey keys

    // region GimbalKey keys

    private fun listenGimbalKeys(componentIndex: Int): List<Job> {
        // For componentIndex 0 this gives "Gimbal[0]", so the attitude key logs as
        // "Gimbal[0].GimbalAttitude: value".
        val logPrefix = "Gimbal[$componentIndex]"

        // As with batteries and cameras, each entry is a live Job, and the same key on different
        // gimbals is distinguished in the log only by this prefix.
        return listOf(
            logKey(GimbalKey.KeyConnection, "$logPrefix.Connection", componentIndex),
            logKey(GimbalKey.KeyGimbalAttitude, "$logPrefix.GimbalAttitude", componentIndex),
            logKey(GimbalKey.KeyYawRelativeToAircraftHeading, "$logPrefix.YawRelativeToAircraftHeading", componentIndex),
            logKey(GimbalKey.KeyGimbalCMode, "$logPrefix.GimbalCMode", componentIndex),
            logKey(GimbalKey.KeyFineTunePitchTotalDegree, "$logPrefix.FineTunePitchTotalDegree", componentIndex),
            logKey(GimbalKey.KeyFineTuneYawTotalDegree, "$logPrefix.FineTuneYawTotalDegree", componentIndex),
            logKey(GimbalKey.KeyFineTuneRollTotalDegree, "$logPrefix.FineTuneRollTotalDegree", componentIndex),
            logKey(GimbalKey.KeyLightGimbalCalibrationStatus, "$logPrefix.LightGimbalCalibrationStatus", componentIndex),
            logKey(GimbalKey.KeyGimbalCalibrationStatus, "$logPrefix.GimbalCalibrationStatus", componentIndex),
            logKey(GimbalKey.KeyPitchRangeExtensionEnabled, "$logPrefix.PitchRangeExtensionEnabled", componentIndex),
            logKey(GimbalKey.KeyPitchControlMaxSpeed, "$logPrefix.PitchControlMaxSpeed", componentIndex),
            logKey(GimbalKey.KeyYawControlMaxSpeed, "$logPrefix.YawControlMaxSpeed", componentIndex),
            logKey(GimbalKey.KeyPitchSmoothingFactor, "$logPrefix.PitchSmoothingFactor", componentIndex),
            logKey(GimbalKey.KeyYawSmoothingFactor, "$logPrefix.YawSmoothingFactor", componentIndex),
            logKey(GimbalKey.KeyGimbalVerticalShotEnabled, "$logPrefix.GimbalVerticalShotEnabled", componentIndex)
        )
    }

    // endregion GimbalKey keys

    // region RemoteControllerKey keys

    private fun listenRemoteControllerKeys() = listOf(
        logKey(RemoteControllerKey.KeyConnection, "RemoteController.Connection"),
        logKey(RemoteControllerKey.KeyRemoteControllerType, "RemoteController.RemoteControllerType"),
        logKey(RemoteControllerKey.KeyBatteryInfo, "RemoteController.BatteryInfo"),
        logKey(RemoteControllerKey.KeySecondBatteryInfo, "RemoteController.SecondBatteryInfo"),
        logKey(RemoteControllerKey.KeySerialNumber, "RemoteController.SerialNumber"),
        logKey(RemoteControllerKey.KeyStickLeftVertical, "RemoteController.StickLeftVertical"),
        logKey(RemoteControllerKey.KeyStickLeftHorizontal, "RemoteController.StickLeftHorizontal"),
        logKey(RemoteControllerKey.KeyStickRightVertical, "RemoteController.StickRightVertical"),
        logKey(RemoteControllerKey.KeyStickRightHorizontal, "RemoteController.StickRightHorizontal"),
        logKey(RemoteControllerKey.KeyShutterButtonDown, "RemoteController.ShutterButtonDown"),
        logKey(RemoteControllerKey.KeyRecordButtonDown, "RemoteController.RecordButtonDown"),
        logKey(RemoteControllerKey.KeyGoHomeButtonDown, "RemoteController.GoHomeButtonDown"),
        logKey(RemoteControllerKey.KeyPauseButtonDown, "RemoteController.PauseButtonDown"),
        logKey(RemoteControllerKey.KeyRCSwitchButtonDown, "RemoteController.RCSwitchButtonDown"),
        logKey(RemoteControllerKey.KeyLeftDial, "RemoteController.LeftDial"),
        logKey(RemoteControllerKey.KeyRightDial, "RemoteController.RightDial"),
        logKey(RemoteControllerKey.KeyScrollWheel, "RemoteController.ScrollWheel"),
        logKey(RemoteControllerKey.KeyFiveDimensionPressedStatus, "RemoteController.FiveDimensionPressedStatus"),
        logKey(RemoteControllerKey.KeyCustomButton1Down, "RemoteController.CustomButton1Down"),
        logKey(RemoteControllerKey.KeyCustomButton2Down, "RemoteController.CustomButton2Down"),
        logKey(RemoteControllerKey.KeyCustomButton3Down, "RemoteController.CustomButton3Down"),
        logKey(RemoteControllerKey.KeyRcFirmwareInfo, "RemoteController.RcFirmwareInfo"),
        logKey(RemoteControllerKey.KeyMultiControlIsSupported, "RemoteController.MultiControlIsSupported"),
        logKey(RemoteControllerKey.KeyMultiControlChannel, "RemoteController.MultiControlChannel"),
        logKey(RemoteControllerKey.KeyMultiControlOnlineRcCount, "RemoteController.MultiControlOnlineRcCount"),
        logKey(RemoteControllerKey.KeyMultiControlOnlineAppCount, "RemoteController.MultiControlOnlineAppCount"),
        logKey(RemoteControllerKey.KeyMultiControlStatus, "RemoteController.MultiControlStatus"),
        logKey(RemoteControllerKey.KeyMultiControlFlightControlAuthorityOwner, "RemoteController.MultiControlFlightControlAuthorityOwner"),
        logKey(RemoteControllerKey.KeyMultiControlGimbalAuthorityOwner, "RemoteController.MultiControlGimbalAuthorityOwner"),
        logKey(RemoteControllerKey.KeyMultiControlFlightControlAuthorityLockStatus, "RemoteController.MultiControlFlightControlAuthorityLockStatus"),
        logKey(RemoteControllerKey.KeyMultiControlLostControlNotice, "RemoteController.MultiControlLostControlNotice")
    )

    // endregion RemoteControllerKey keys

    // region AirLinkKey keys

    private fun listenAirLinkKeys() = listOf(
        logKey(AirLinkKey.KeyConnection, "AirLink.Connection"),
        logKey(AirLinkKey.KeyAirLinkType, "AirLink.AirLinkType"),
        logKey(AirLinkKey.KeySignalQuality, "AirLink.SignalQuality"),
        logKey(AirLinkKey.KeyDynamicDataRate, "AirLink.DynamicDataRate"),
        logKey(AirLinkKey.KeyFrequencyInterference, "AirLink.FrequencyInterference"),
        logKey(AirLinkKey.KeyFrequencyBandRange, "AirLink.FrequencyBandRange"),
        logKey(AirLinkKey.KeyFrequencyBand, "AirLink.FrequencyBand"),
        logKey(AirLinkKey.KeyChannelSelectionMode, "AirLink.ChannelSelectionMode"),
        logKey(AirLinkKey.KeyBandwidth, "AirLink.Bandwidth"),
        logKey(AirLinkKey.KeyFrequencyPointRange, "AirLink.FrequencyPointRange"),
        logKey(AirLinkKey.KeyFrequencyPoint, "AirLink.FrequencyPoint"),
        logKey(AirLinkKey.KeyWlmLinkQualityLevel, "AirLink.WlmLinkQualityLevel"),
        logKey(AirLinkKey.KeyWlmAircraftDongleListInfo, "AirLink.WlmAircraftDongleListInfo"),
        logKey(AirLinkKey.KeyWlmRcDongleListInfo, "AirLink.WlmRcDongleListInfo")
    )

    // endregion AirLinkKey keys

    // region Virtual stick keys

    private fun listenVirtualStickState() = listOf(
        coroutineScope.launch {
            // The outer launch gives the flow a coroutine to collect in. launchIn(this) starts
            // collection as its child, so the outer Job stays incomplete while collection runs,
            // and cancelling that Job in stop() also ends the collection. The catch operator sees
            // exceptions from listenState and from onEach, logs them and ends the flow; collection
            // does not restart until the next start().
            listenState(virtualStickManager)
                .onEach { state -> log.info("VirtualStick.State: {}", state) }
                .catch { e -> log.error("VirtualStick.State listening failed", e) }
                .launchIn(this)
        },

        coroutineScope.launch {
            // Same structure as the state flow. A failure here is logged once and ends only this
            // collection, while the state flow and the key listeners keep running.
            listenChangeReasonUpdate(virtualStickManager)
                .onEach { reason -> log.info("VirtualStick.ChangeReason: {}", reason) }
                .catch { e -> log.error("VirtualStick.ChangeReason listening failed", e) }
                .launchIn(this)
        }
    )

    // endregion Virtual stick keys

    private fun <T> logKey(
        key: DJIKeyInfo<T>,
        logName: String,
        componentIndex: Int? = null
    ): Job = coroutineScope.launch {
        // A null componentIndex builds a key without an index, as the product, flight controller,
        // remote controller and air link builders do; the battery, camera and gimbal builders pass
        // 0, 1 or 2.
        val djiKey = if (componentIndex != null) {
            KeyTools.createKey(key, componentIndex)
        } else {
            KeyTools.createKey(key)
        }
        // A fresh object for each call serves as the listener's owner. Passing the same djiKey and
        // holder to cancelListen identifies this coroutine's registration and no other.
        val holder = Any()
        // The try opens before listen, so the finally block still runs if listen throws or if
        // cancellation arrives during registration.
        try {
            // The callback ignores the old value and logs only the new one, producing one info
            // line per reported change.
            keyManager.listen(djiKey, holder) { _, newValue ->
                log.info("{}: {}", logName, newValue)
            }
            // Keep listening until the job is cancelled
            awaitCancellation()
        } finally {
            // Runs when awaitCancellation throws on cancellation by stop() or by the scope;
            // without it, the listener would stay registered with the key manager after the logger
            // stopped.
            keyManager.cancelListen(djiKey, holder)
        }
    }
}
