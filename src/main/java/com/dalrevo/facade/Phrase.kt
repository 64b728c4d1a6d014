/*
 * Defines the texts shown to the operator as singleton objects, each holding its own supplier of a
 * localized template. A phrase asks its supplier on every read, formats arguments into the result
 * through getLocalized, and can bind arguments ahead of time through createInstance so the text is
 * built only when read. The sealed classes group the phrases: Phrase holds route, vehicle and
 * warning texts, with the interruption reasons nested under RouteInterrupted. Lens names, drone
 * SDK texts, camera names and states, and map texts each have their own group.
 */
package com.dalrevo.facade

/**
 * A text shown to the operator. Its localized template is supplied at start-up through [init]
 * (Application.initLocalization reads it from the resources); until then the phrase's own name
 * stands in. Templates take arguments in String.format style.
 */
abstract class LocalizedPhrase {

    /**
     * Volatile so that a supplier set by init on one thread is seen by reads of localized on any
     * other thread.
     */
    @Volatile
    private var supplier: (() -> String)? = null

    /**
     * A later call replaces the supplier; nothing checks whether one was already set.
     */
    fun init(supplier: () -> String) {
        this.supplier = supplier
    }

    /**
     * Until init runs, the text is the object's simple class name, e.g. "RouteUploaded"; once set,
     * the supplier is invoked on every read rather than cached.
     */
    val localized: String
        get() = supplier?.invoke() ?: javaClass.simpleName

    /**
     * Without arguments the template is returned as is, so a "%" in it is not read as a format
     * sign; with arguments, "Battery %d%%" and 20 give "Battery 20%", and too few arguments make
     * String.format throw.
     */
    fun getLocalized(vararg args: Any?): String =
        if (args.isEmpty()) localized else String.format(localized, *args)

    /**
     * The phrase with its arguments, localized when read.
     */
    fun createInstance(vararg args: Any?): Instance = Instance(this, args.toList())

    /**
     * Keeps the arguments as a list and formats them on each read, so the text always uses the
     * phrase's current supplier.
     */
    class Instance(val phrase: LocalizedPhrase, val args: List<Any?>) {
        val localized: String
            get() = phrase.getLocalized(*args.toTypedArray())

        override fun toString(): String = localized
    }

    /**
     * Returning the localized text lets a phrase be placed straight into a string template or log
     * message.
     */
    override fun toString(): String = localized
}

/**
 * Each object is its own singleton with its own supplier, so init has to be called for each object
 * separately.
 */
sealed class Phrase : LocalizedPhrase() {
    object RouteUploaded : Phrase()
    object RouteUploadFailed : Phrase()
    object RouteUploadFailedWithoutReason : Phrase()
    object RouteUploadedToSkyhub : Phrase()
    object RouteUploadedToFlightController : Phrase()
    object UseCustomPayloadMonitorToConfigureAndActivateTtfMission : Phrase()
    object CriticallyLowBatteryWarning : Phrase()
    object LowBatteryWarning : Phrase()
    object SmartRthDisabled : Phrase()
    object UnknownError : Phrase()
    object NotificationManagerStarted : Phrase()
    object NotificationManagerStopped : Phrase()
    object M300IsNotSupported : Phrase()
    object AircraftIsUnsupported : Phrase()
    object RouteCompleted : Phrase()
    object RouteNotUploaded : Phrase()
    object RouteStarted : Phrase()
    object RouteStartFailed : Phrase()
    object RouteCanceled : Phrase()
    object RouteCancelFailed : Phrase()
    object RoutePaused : Phrase()
    object RoutePauseFailed : Phrase()
    object RouteResumed : Phrase()
    object RouteResumeFailed : Phrase()
    object SwitchedToManual : Phrase()
    object SwitchToManualFailed : Phrase()
    object TakeoffFailed : Phrase()
    object TakeoffInProgress : Phrase()
    object LandFailed : Phrase()
    object LandInProgress : Phrase()
    object RthFailed : Phrase()
    object RthInProgress : Phrase()
    object SimulatorEnabled : Phrase()
    object SimulatorEnablingFailed : Phrase()
    object HoldingIllegalState : Phrase()
    object LogsCleared : Phrase()
    object LogsClearingFailed : Phrase()
    object ArchiveSizeExceeded : Phrase()
    object VehicleHasActiveRoute : Phrase()
    object Close : Phrase()
    object UnknownGpsLevel : Phrase()
    object AircraftIsNotConnected : Phrase()
    object WeakGpsSignal : Phrase()
    object RouteDistanceLimitExceeded : Phrase()
    object RouteDistanceLimitWithBufferExceeded : Phrase()
    object RouteHeightLimitExceeded : Phrase()

    object RouteInterrupted : Phrase() {
        // The reasons extend LocalizedPhrase rather than Phrase, so they are not Phrase values;
        // they are only nested under RouteInterrupted by name.
        sealed class Reason : LocalizedPhrase() {
            object MaxDistanceReached : Reason()
            object ObstacleAvoidance : Reason()
            object Unknown : Reason()
        }
    }

    object RouteMaxAltitudeExceedsPlatformMaxAltitude : Phrase()
    object ChangeRcFlightModeToNP : Phrase()
    object TakeoffPointAltitudeLowerWarning : Phrase()
    object TakeoffPointAltitudeHigherWarning : Phrase()
    object ObstacleAvoidanceTurnedOffWarning : Phrase()
    object AircraftOverheated : Phrase()
    object RtkConnectionLost : Phrase()
}

/**
 * Names of camera lenses.
 */
sealed class LensPhrase : LocalizedPhrase() {
    object Wide : LensPhrase()
    object Infrared : LensPhrase()
    object Zoom : LensPhrase()
    object MultispectralNDVI : LensPhrase()
    object VisibleLight : LensPhrase()
    object MultispectralG : LensPhrase()
    object MultispectralR : LensPhrase()
    object MultispectralRE : LensPhrase()
    object MultispectralNIR : LensPhrase()
    object PointCloud : LensPhrase()
    object MultispectralRGB : LensPhrase()
}

/**
 * Texts of the drone SDK integration.
 */
sealed class DjiPhrase : LocalizedPhrase() {
    object RadiusLimitExceeded : DjiPhrase()
    object HeightLimitExceeded : DjiPhrase()
    object IncorrectStatus : DjiPhrase()
    object DroneArmedOnGroundError : DjiPhrase()
    object LiveStreamNetworkError : DjiPhrase()
    object LiveStreamUnknownError : DjiPhrase()
}

/**
 * Names and states of camera feeds.
 */
sealed class CameraPhrase : LocalizedPhrase() {
    /**
     * VideoWidget uses the index names here when a camera reports no name, and uses
     * ConnectionLost, Initializing and NoStream for its feed states.
     */
    object FPV : CameraPhrase()
    object LeftOrMain : CameraPhrase()
    object Right : CameraPhrase()
    object Up : CameraPhrase()
    object ConnectionLost : CameraPhrase()
    object Initializing : CameraPhrase()
    object NoStream : CameraPhrase()
    object Port1 : CameraPhrase()
}

/**
 * Texts of the map widget.
 */
sealed class MapPhrase : LocalizedPhrase() {
    object LockMapRotation : MapPhrase()
    object FocusOnDrone : MapPhrase()
    object MapLayers : MapPhrase()
    object Satellite : MapPhrase()
    object MapboxStreets : MapPhrase()
    object SatelliteStreets : MapPhrase()
    object Outdoors : MapPhrase()
    object MapLayersDialogTitle : MapPhrase()
}
