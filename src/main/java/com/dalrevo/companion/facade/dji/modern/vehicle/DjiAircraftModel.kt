/*
 * Picks and describes the aircraft model the app drives. resolve reads the product type from SDK
 * keys, and for some series also the remote controller or camera type, then returns one of the
 * nested subclasses or throws UnsupportedVehicleException. Each subclass only passes fixed values
 * to the constructor: platform id, display name, battery and lidar factories, telemetry update
 * frequency, obstacle avoidance and horizontal detector factories, and the Skyhub disconnect flag.
 * The base class turns these into subsystems through its create methods, which callers invoke with
 * a SubsystemOwner. The autopilot is cached, so the mission executor and later callers share one
 * instance.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.mission.DjiMissionExecutor
import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiFlightController
import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiHorizontalSensors
import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiObstacleAvoidance
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.settings.Environment
import com.dalrevo.facade.vehicle.AircraftModel
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.BatterySet
import com.dalrevo.facade.vehicle.Health
import com.dalrevo.facade.vehicle.Lidar
import com.dalrevo.facade.vehicle.PayloadLink
import com.dalrevo.facade.vehicle.RtkLink
import com.dalrevo.facade.vehicle.SubsystemOwner
import com.dalrevo.facade.vehicle.UnsupportedVehicleException
import com.dalrevo.facade.vehicle.batterySet
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.skyhub.Skyhub
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.AvoidanceType
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.DistanceRanges
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.Ranges
import com.dalrevo.facades.dji.msdk5.getDisplayName
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.skyhub.SkyhubChannelDiscoverer
import com.dalrevo.vsm.telemetry.known.subsystems.HorizontalObstacleDetector

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.product.ProductType
import dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType

import java.io.File

import org.koin.java.KoinJavaComponent

import ucs.vsm.sdk.model.VehiclePlatform

/**
 * The constructor is private, so only the classes nested in this body can extend it, and the
 * models are exactly the ones listed below. Factories are stored instead of built objects, so
 * subsystems are only built when a create method is called with an owner to register them on.
 */
abstract class DjiAircraftModel private constructor(
    override val ucsPlatform: VehiclePlatform,
    override val name: String,
    private val batterySetFactory: (SubsystemOwner) -> BatterySet,
    private val lidarFactory: (SubsystemOwner) -> Lidar?,
    private val appSettings: AppSettings,
    override val telemetryUpdateFrequency: Int,
    override val state: AircraftState,
    private val obstacleAvoidanceFactory: (SubsystemOwner) -> ObstacleAvoidance?,
    private val horizontalObstacleDetectorFactory: (SubsystemOwner) -> HorizontalObstacleDetector?,
    override val lostControlWhenSkyhubDisconnected: Boolean
) : AircraftModel() {

    /**
     * Every model here shares this single discoverer object. createSkyhub checks it before it
     * builds a Skyhub.
     */
    override val skyhubChannelDiscoverer: SkyhubChannelDiscoverer
        get() = DjiSkyhubChannelDiscoverer

    /**
     * Cache for createAutopilot. It stays null until the first call, and nothing in this class
     * clears it afterwards.
     */
    private var autopilot: Autopilot? = null

    /**
     * The skyhub argument is ignored. The first call builds a DjiAutopilot from this model's
     * lostControlWhenSkyhubDisconnected flag, and every later call returns that same object.
     * createMissionExecutor therefore gets the instance that any earlier caller already received.
     */
    override fun createAutopilot(skyhub: Skyhub?): Autopilot {
        if (autopilot == null)
            autopilot = DjiAutopilot(lostControlWhenSkyhubDisconnected)

        // Cannot be null here, because the check above assigned it when it was empty.
        return autopilot!!
    }

    /**
     * Calls the factory the subclass chose. For example, DjiMatrice30 passes twoBatteriesSet and
     * DjiMavic3Enterprise passes singleBatterySet.
     */
    override fun createBatterySet(owner: SubsystemOwner): BatterySet = batterySetFactory(owner)

    override fun createHealth(): Health = DjiHealth()

    /**
     * Returns null for models built with unsupportedLidar. supportLidar registers a new Lidar on
     * the owner.
     */
    override fun createLidar(owner: SubsystemOwner): Lidar? = lidarFactory(owner)

    /**
     * Each builder gets this model's platform and the dji-mission-executor temp directory.
     * getMissionExecutorDir creates that directory on demand.
     */
    override fun createAircraftMissionBuilder(): AircraftMission.Builder =
        DjiMission.newBuilder(getMissionExecutorDir(), ucsPlatform)

    /**
     * Goes through createAutopilot, so building a mission executor also creates the cached
     * autopilot if none exists yet.
     */
    override fun createMissionExecutor(skyhub: Skyhub?): MissionExecutor =
        DjiMissionExecutor.create(telemetryUpdateFrequency, createAutopilot(skyhub), state)


    /**
     * Environment is looked up through Koin on every call. The mkdirs result is ignored, so a
     * directory that already exists is used as it is.
     */
    private fun getMissionExecutorDir(): File {
        return File(
            KoinJavaComponent.inject<Environment>(Environment::class.java).value.tempDirectory,
            "dji-mission-executor"
        ).also { it.mkdirs() }
    }

    /**
     * Follows the same pattern as getMissionExecutorDir, but under routeStorageDir. In this class
     * only createSkyhub calls it.
     */
    private fun getRouteStorageDir(): File {
        return File(
            KoinJavaComponent.inject<Environment>(Environment::class.java).value
                .routeStorageDir, "skyhub"
        ).also { it.mkdirs() }
    }

    /**
     * NTRIP settings are read from appSettings at the moment the link is created, not stored in
     * the model.
     */
    override fun createRtkLink(): RtkLink = DjiRtkLink(appSettings.getNtripSettings())

    /**
     * createAircraftMissionBuilder is passed as a method reference. The flight controller can then
     * build new mission builders later, each with this model's platform and temp directory.
     */
    override fun createFlightController(
        batteries: BatterySet,
        missionExecutor: MissionExecutor,
        autopilot: Autopilot
    ): FlightController =
        DjiFlightController(
            batteries,
            missionExecutor,
            autopilot,
            appSettings,
            ucsPlatform,
            state,
            this::createAircraftMissionBuilder
        )


    override fun createPayloadLink(): PayloadLink = DjiPayloadLink()


    /**
     * The discoverer is copied into a local so the null check and the constructor call use the
     * same value. Skyhub gets the shared aircraft state and a route directory that exists before
     * construction.
     */
    override fun createSkyhub(): Skyhub? {
        val channelDiscoverer = this.skyhubChannelDiscoverer
        return if (channelDiscoverer != null) {
            Skyhub(channelDiscoverer, state, getRouteStorageDir())
        } else {
            // no Skyhub support
            null
        }
    }

    /**
     * Returns whatever the subclass lambda returns. For DjiMini4Pro that is always null.
     */
    override fun createHorizontalObstacleDetector(owner: SubsystemOwner): HorizontalObstacleDetector? =
        horizontalObstacleDetectorFactory(owner)

    override fun createObstacleAvoidance(owner: SubsystemOwner): ObstacleAvoidance? =
        obstacleAvoidanceFactory(owner)

    companion object {
        // Builds a plain message and a localized phrase from the same display name. Used for any
        // product type that resolve has no branch for.
        private fun unsupportedException(aircraft: ProductType): UnsupportedVehicleException {
            return UnsupportedVehicleException(
                "${aircraft.getDisplayName()} is not supported by the application.",
                Phrase.AircraftIsUnsupported.createInstance(
                    aircraft.getDisplayName()
                )
            )
        }

        // The product type picks the series. The M300 branch also reads the remote controller
        // type. The M30, Mavic 3 Enterprise, Matrice 4 and Matrice 4D series also read the camera
        // type, and any camera type not named in a branch falls back to that series' base model.
        suspend fun resolve(
            allowExperimentalPlatforms: Boolean = false,
            isM300SupportEnabled: Boolean?,
            appSettings: AppSettings,
            aircraftState: AircraftState
        ): DjiAircraftModel {
            // Read first so the when can dispatch on it. The other keys are read only inside the
            // branches that need them.
            val aircraft = ProductKey.KeyProductType.firstNotNull()

            when (aircraft) {
                ProductType.M300_RTK -> {
                    val remoteControllerType =
                        RemoteControllerKey.KeyRemoteControllerType.firstNotNull()

                    // isM300SupportEnabled is compared with true, so null behaves like false.
                    // Example: RC Plus with true returns DjiMatrice300RTK. Any other controller,
                    // or a false or null flag, throws when allowExperimentalPlatforms is false.
                    // When allowExperimentalPlatforms is true, the model is returned whatever the
                    // controller or the flag.
                    if (remoteControllerType == RemoteControllerType.DJI_RC_PLUS && isM300SupportEnabled == true)
                        return DjiMatrice300RTK(appSettings, aircraftState)
                    else
                        if (!allowExperimentalPlatforms)
                            // Thrown instead of unsupportedException, so the user sees the
                            // M300-specific phrase rather than the generic one.
                            throw UnsupportedVehicleException(
                                "M300 is not supported by the application use UgCS for DJI app instead.",
                                Phrase.M300IsNotSupported.createInstance()
                            )
                        else {
                            return DjiMatrice300RTK(appSettings, aircraftState)
                        }
                }

                ProductType.M30_SERIES -> {
                    val cameraType =
                        CameraKey.KeyCameraType.firstNotNull()

                    // Camera type M30T selects the thermal model. Every other camera type selects
                    // DjiMatrice30.
                    when (cameraType) {
                        CameraType.M30T -> return DjiMatrice30Thermal(appSettings, aircraftState)
                        else -> return DjiMatrice30(appSettings, aircraftState)
                    }
                }

                ProductType.M350_RTK -> return DjiMatrice350RTK(appSettings, aircraftState)

                ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES -> {
                    val cameraType =
                        CameraKey.KeyCameraType.firstNotNull()

                    // M3T and M3M pick the thermal and multispectral models. Any other camera type
                    // gets DjiMavic3Enterprise.
                    when (cameraType) {
                        CameraType.M3T -> return DjiMavic3Thermal(appSettings, aircraftState)
                        CameraType.M3M -> return DjiMavic3Multispectral(appSettings, aircraftState)
                        else -> return DjiMavic3Enterprise(appSettings, aircraftState)
                    }

                }

                ProductType.DJI_MATRICE_400 -> return DjiMatrice400(appSettings, aircraftState)

                ProductType.DJI_MATRICE_4_SERIES -> {
                    val cameraType = CameraKey.KeyCameraType.firstNotNull()

                    // M4T picks DjiMatrice4T. Any other camera type gets DjiMatrice4E.
                    return when (cameraType) {
                        CameraType.M4T -> DjiMatrice4T(appSettings, aircraftState)
                        else -> DjiMatrice4E(appSettings, aircraftState)
                    }
                }

                ProductType.DJI_MATRICE_4D_SERIES -> {
                    val cameraType = CameraKey.KeyCameraType.firstNotNull()

                    // M4TD picks DjiMatrice4TD. Any other camera type gets DjiMatrice4D.
                    return when (cameraType) {
                        CameraType.M4TD -> DjiMatrice4TD(appSettings, aircraftState)
                        else -> DjiMatrice4D(appSettings, aircraftState)
                    }
                }

                ProductType.DJI_MINI_4_PRO -> return DjiMini4Pro(appSettings, aircraftState)

                else -> throw unsupportedException(aircraft)
            }
        }

        // A single battery at LEFT_OR_MAIN. It is passed by reference as the battery factory of
        // every model that is not in the two-battery group.
        internal fun singleBatterySet(owner: SubsystemOwner): BatterySet =
            batterySet(
                owner,
                { DjiAircraft.DjiBattery(ComponentIndexType.LEFT_OR_MAIN) }
            )


        // Two batteries, LEFT_OR_MAIN followed by RIGHT. Used by DjiMatrice30,
        // DjiMatrice30Thermal, DjiMatrice300RTK and DjiMatrice350RTK.
        internal fun twoBatteriesSet(owner: SubsystemOwner): BatterySet =
            batterySet(
                owner,
                { DjiAircraft.DjiBattery(ComponentIndexType.LEFT_OR_MAIN) },
                { DjiAircraft.DjiBattery(ComponentIndexType.RIGHT) }
            )

        // The full avoidance list, including Avoid. Given to the Mavic 3, Matrice 400 and Matrice
        // 4 models.
        private val supportAvoidanceType: List<AvoidanceType> = listOf(
            AvoidanceType.Disabled,
            AvoidanceType.Avoid,
            AvoidanceType.Break
        )

        // The same list without Avoid. The M30 and M300/M350 models receive it, so they are
        // offered only Disabled and Break.
        private val notSupportAvoidanceType: List<AvoidanceType> = listOf(
            AvoidanceType.Disabled,
            AvoidanceType.Break
        )

        // Each Ranges holds LOAS, LOAD and SonarLOAS entries, and each entry is a DistanceRanges
        // built from two closed float ranges. These factories differ only in their bounds. For
        // example, the first LOAS range ends at 33 here, 16 for Mavic 3 and Matrice 4, 40 for M300
        // and 30 for Matrice 400.
        private fun matrice30DistanceRanges(): Ranges {
            return Ranges(
                LOAS = DistanceRanges(1.1f.rangeTo(33f), 1.0f.rangeTo(10.0f)),
                LOAD = DistanceRanges(1.1f.rangeTo(33f), 1.0f.rangeTo(10.0f)),
                SonarLOAS = DistanceRanges(0.6f.rangeTo(33f), 0.5f.rangeTo(3.0f))
            )
        }

        private fun mavic3DistanceRanges(): Ranges {
            return Ranges(
                // FIXME: what is the Line Of Avoidance Disabled (LOAD) range? Same as LOAS?
                LOAS = DistanceRanges(1.1f.rangeTo(16f), 1.0f.rangeTo(10.0f)),
                LOAD = DistanceRanges(1.1f.rangeTo(10f), 1.0f.rangeTo(9.9f)),
                SonarLOAS = DistanceRanges(0.6f.rangeTo(10f), 0.5f.rangeTo(2.0f))
            )
        }

        // Also used by DjiMatrice350RTK, so both models share these bounds.
        private fun matrice300DistanceRanges(): Ranges {
            return Ranges(
                LOAS = DistanceRanges(1.1f.rangeTo(40f), 1.0f.rangeTo(10.0f)),
                LOAD = DistanceRanges(1.1f.rangeTo(30f), 1.0f.rangeTo(10.0f)),
                SonarLOAS = DistanceRanges(0.6f.rangeTo(30f), 0.5f.rangeTo(3.0f))
            )
        }

        // LOAS and LOAD start at 2.1 and 2.0 instead of the 1.1 and 1.0 used by the other
        // factories. SonarLOAS keeps 0.6 and 0.5.
        private fun matrice400DistanceRanges(): Ranges {
            return Ranges(
                LOAS = DistanceRanges(2.1f.rangeTo(30f), 2.0f.rangeTo(10.0f)),
                LOAD = DistanceRanges(2.1f.rangeTo(10f), 2.0f.rangeTo(9.9f)),
                SonarLOAS = DistanceRanges(0.6f.rangeTo(10f), 0.5f.rangeTo(3.0f))
            )
        }

        // Identical to mavic3DistanceRanges except the second LOAS range, which starts at 0.8
        // instead of 1.0.
        private fun matrice4DistanceRanges(): Ranges {
            return Ranges(
                LOAS = DistanceRanges(1.1f.rangeTo(16f), 0.8f.rangeTo(10.0f)),
                LOAD = DistanceRanges(1.1f.rangeTo(10f), 1.0f.rangeTo(9.9f)),
                SonarLOAS = DistanceRanges(0.6f.rangeTo(10f), 0.5f.rangeTo(2.0f))
            )
        }

        // type is a constructor reference, and every model here passes ::DjiObstacleAvoidance. The
        // object is created inside owner.register, and the value register gives back is what the
        // factory returns.
        private fun supportObstacleAvoidance(
            owner: SubsystemOwner,
            avoidanceTypes: List<AvoidanceType>,
            distanceRanges: Ranges,
            type: (
                supportAvoidanceType: List<AvoidanceType>,
                distanceRanges: Ranges
            ) -> ObstacleAvoidance
        ): ObstacleAvoidance = owner.register {
            type(avoidanceTypes, distanceRanges)
        }

        // Registers a DjiHorizontalSensors on the owner, built from the same appSettings the model
        // was constructed with.
        private fun supportHorizontalObstacleDetector(
            owner: SubsystemOwner, appSettings: AppSettings
        ): DjiHorizontalSensors = owner.register {
            DjiHorizontalSensors(appSettings)
        }

        // Registers a plain Lidar on the owner. This is the lidar factory of DjiMatrice300RTK,
        // DjiMatrice350RTK and DjiMatrice400.
        internal fun supportLidar(owner: SubsystemOwner): Lidar =
            owner.register {
                Lidar()
            }

        // The owner is ignored and nothing is registered. Together with noObstacleAvoidance, this
        // gives DjiMini4Pro no obstacle sensing subsystems.
        private fun noHorizontalObstacleDetector(owner: SubsystemOwner): HorizontalObstacleDetector? =
            null

        private fun noObstacleAvoidance(owner: SubsystemOwner): ObstacleAvoidance? = null

        // The Nothing? return type lets this fit the (SubsystemOwner) -> Lidar? factory type while
        // always yielding null.
        internal fun unsupportedLidar(owner: SubsystemOwner): Nothing? = null
    }

    /**
     * Arguments in constructor order: platform, display name, battery factory, lidar factory,
     * settings, telemetry update frequency (10 here), shared state, obstacle avoidance factory,
     * horizontal detector factory, lostControlWhenSkyhubDisconnected.
     */
    class DjiMatrice30(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice30,
        "DJI Matrice 30",
        Companion::twoBatteriesSet,
        Companion::unsupportedLidar,
        appSettings,
        10,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                notSupportAvoidanceType,
                matrice30DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Same values as DjiMatrice30 except the platform and name. resolve returns this model when
     * the M30 series reports camera type M30T.
     */
    class DjiMatrice30Thermal(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice30Thermal,
        "DJI Matrice 30 Thermal",
        Companion::twoBatteriesSet,
        Companion::unsupportedLidar,
        appSettings,
        10,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                notSupportAvoidanceType,
                matrice30DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Unlike the M30 models it has lidar, and it uses matrice300DistanceRanges. It keeps the two
     * batteries and the list without Avoid.
     */
    class DjiMatrice300RTK(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice300RTK,
        "DJI Matrice 300 RTK",
        Companion::twoBatteriesSet,
        Companion::supportLidar,
        appSettings,
        10,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                notSupportAvoidanceType,
                matrice300DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Same values as DjiMatrice300RTK apart from the platform and name, including the M300
     * distance ranges.
     */
    class DjiMatrice350RTK(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice350RTK,
        "DJI Matrice 350 RTK",
        Companion::twoBatteriesSet,
        Companion::supportLidar,
        appSettings,
        10,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                notSupportAvoidanceType,
                matrice300DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Single battery, telemetry frequency 5, no lidar, and the avoidance list with Avoid. The
     * Mavic 3 Thermal and Multispectral models repeat all of these.
     */
    class DjiMavic3Enterprise(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMavic3Enterprise,
        "Dji Mavic 3 Enterprise",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                mavic3DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Differs from DjiMavic3Enterprise only in platform and name. Selected for camera type M3T.
     */
    class DjiMavic3Thermal(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMavic3Thermal,
        "DJI Mavic 3 Thermal",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                mavic3DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Differs from DjiMavic3Enterprise only in platform and name. Selected for camera type M3M.
     */
    class DjiMavic3Multispectral(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMavic3Multispectral,
        "DJI Mavic 3 Multispectral",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                mavic3DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * The only model here that combines a single battery with lidar, frequency 10 and Avoid
     * support. Its lostControlWhenSkyhubDisconnected is false, which the autopilot receives
     * through createAutopilot.
     */
    class DjiMatrice400(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice400,
        "DJI Matrice 400",
        Companion::singleBatterySet,
        Companion::supportLidar,
        appSettings,
        10,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                matrice400DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        false
    )

    /**
     * All four Matrice 4 models share matrice4DistanceRanges, frequency 5 and a single battery.
     * This one is the fallback for the Matrice 4 series.
     */
    class DjiMatrice4E(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice4E,
        "DJI Matrice 4 Enterprise",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                matrice4DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )


    /**
     * Same values as DjiMatrice4E apart from platform and name. Selected for camera type M4T.
     */
    class DjiMatrice4T(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice4T,
        "DJI Matrice 4 Thermal",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                matrice4DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Same values as DjiMatrice4E apart from platform and name. The fallback for the Matrice 4D
     * series.
     */
    class DjiMatrice4D(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice4D,
        "DJI Matrice 4D",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                matrice4DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Same values as DjiMatrice4D apart from platform and name. Selected for camera type M4TD.
     */
    class DjiMatrice4TD(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMatrice4TD,
        "DJI Matrice 4TD",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            supportObstacleAvoidance(
                owner,
                supportAvoidanceType,
                matrice4DistanceRanges(),
                ::DjiObstacleAvoidance
            )
        },
        { owner ->
            supportHorizontalObstacleDetector(
                owner,
                appSettings
            )
        },
        true
    )

    /**
     * Has no lidar, obstacle avoidance or horizontal detector. Together with DjiMatrice400, it is
     * one of the two models whose lostControlWhenSkyhubDisconnected is false.
     */
    class DjiMini4Pro(
        appSettings: AppSettings,
        aircraftState: AircraftState
    ) : DjiAircraftModel(
        VehiclePlatform.DjiMini4Pro,
        "DJI Mini 4 Pro",
        Companion::singleBatterySet,
        Companion::unsupportedLidar,
        appSettings,
        5,
        aircraftState,
        { owner ->
            noObstacleAvoidance(
                owner
            )
        },
        { owner ->
            noHorizontalObstacleDetector(
                owner
            )
        },
        false
    )
}
