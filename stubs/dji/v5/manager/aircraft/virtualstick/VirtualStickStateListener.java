/* Stand-in for the DJI Mobile SDK v5: receives the virtual stick state and flight control hand-overs. */
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason;

public interface VirtualStickStateListener {
    void onVirtualStickStateUpdate(VirtualStickState stickState);

    void onChangeReasonUpdate(FlightControlAuthorityChangeReason reason);
}
