/*
 * Turns each velocity sample into a course angle in radians and forwards it; a null sample is
 * forwarded as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.utils.getCourseFromVelocity

import dji.sdk.keyvalue.value.common.Velocity3D

import kotlinx.coroutines.flow.FlowCollector

class CourseCollector(private val collector: FlowCollector<Float?>) : FlowCollector<Velocity3D?> {
  override suspend fun emit(value: Velocity3D?) {
    // Only the x and y components feed the course, which is converted by toRadians, then narrowed
    // to Float.
    collector.emit(value?.let { velocity ->
      Math.toRadians(getCourseFromVelocity(velocity.x, velocity.y)).toFloat()
    })
  }
}
