package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.rtk.RtkState

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOf

/**
 * RTK fix state, or null when there is no RTK or it is not connected.
 * */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun gpsFixFlow(rtk: Rtk?): Flow<Boolean?> = rtk?.state
  ?.flatMapConcat { state ->
    when (state) {
      is RtkState.Connected -> flowOf(state.isFixed)
      // Each state maps to a one-value flow, so every RTK state emits exactly one value, in order.
      // Disabled and other states read the same as having no RTK.
      RtkState.Disabled, is RtkState.Other -> flowOf(null)
    }
  }
  ?: flowOf(null)
