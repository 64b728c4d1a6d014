package com.dalrevo.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun namedResourcesResolveThroughTheAppContext() {
        assertEquals("UgCS Companion", context.getString(R.string.app_name))
        assertEquals("OK", context.getString(R.string.ok))
        assertEquals(0xFF2EB84B.toInt(), context.getColor(R.color.ugcs_green))
        assertEquals("ic_mission_route_library", context.resources.getResourceEntryName(R.drawable.ic_mission_route_library))
    }
}
