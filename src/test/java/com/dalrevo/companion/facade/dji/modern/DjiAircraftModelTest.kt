/*
 * Checks how DjiAircraftModel.resolve picks a model from the product type and camera type reported
 * through StandInApp, and when it refuses a product. Before each test the link's aircraft has
 * connected. Each call to resolve reports a product type, registers an aircraft with the Koin
 * StateManager and resolves with the given flags. A camera type report stays in effect across
 * resolve calls, so each case sets the camera before it resolves.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiAircraftModel
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.UnsupportedVehicleException
import com.dalrevo.persist_state.ArmState
import com.dalrevo.persist_state.StateManager
import com.dalrevo.persist_state.StatefulAircraft
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.product.ProductType
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiAircraftModelTest {

    @get:Rule
    val standIn = StandInApp()

    private val settings = AppSettings("test", null)

    /** The link's own aircraft has connected; the other products are then resolved by the tests. */
    @Before
    fun connect() {
        // The tests report keys to the connected product, so the aircraft must be up before the
        // first report.
        standIn.aircraft()
    }

    /**
     * experimental and m300Supported go straight to DjiAircraftModel.resolve; m300Supported is
     * null unless a test sets it.
     */
    private fun resolve(product: ProductType, experimental: Boolean = false, m300Supported: Boolean? = null): DjiAircraftModel {
        standIn.report(ProductKey.KeyProductType, product)
        // Every call registers an aircraft with the same serial number, "MODEL-TEST", and an arm
        // state flow that never emits.
        val state = GlobalContext.get().get<StateManager>().registerAircraft(object : StatefulAircraft {
            override val serialNumber = "MODEL-TEST"
            override val armState = emptyFlow<ArmState>()
        })
        return runBlocking { DjiAircraftModel.resolve(experimental, m300Supported, settings, state) }
    }

    @Test
    fun theCameraTellsTheModelOfASeries() {
        standIn.report(CameraKey.KeyCameraType, CameraType.M30T)
        // One series gives different models by camera: on M30_SERIES, the M30T camera gives the
        // thermal model and ZENMUSE_H20T gives the plain Matrice 30.
        assertTrue(resolve(ProductType.M30_SERIES) is DjiAircraftModel.DjiMatrice30Thermal)
        standIn.report(CameraKey.KeyCameraType, CameraType.M3M)
        assertTrue(resolve(ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES) is DjiAircraftModel.DjiMavic3Multispectral)
        standIn.report(CameraKey.KeyCameraType, CameraType.ZENMUSE_H20T)
        assertTrue(resolve(ProductType.M30_SERIES) is DjiAircraftModel.DjiMatrice30)
    }

    @Test
    fun anUnsupportedProductIsRefused() {
        val error = assertThrows(UnsupportedVehicleException::class.java) { resolve(ProductType.DJI_MINI_3) }
        // The message names the product with its underscores turned into spaces: DJI_MINI_3
        // becomes "DJI MINI 3".
        assertEquals("DJI MINI 3 is not supported by the application.", error.message)
    }

    @Test
    fun theM300NeedsTheFeatureUnlessTheBuildIsExperimental() {
        // M300_RTK resolves when the feature is on, or in an experimental build even with
        // m300Supported null; a non-experimental build with the feature off refuses it.
        assertTrue(resolve(ProductType.M300_RTK, m300Supported = true) is DjiAircraftModel.DjiMatrice300RTK)
        assertThrows(UnsupportedVehicleException::class.java) { resolve(ProductType.M300_RTK, m300Supported = false) }
        assertTrue(resolve(ProductType.M300_RTK, experimental = true) is DjiAircraftModel.DjiMatrice300RTK)
    }
}
