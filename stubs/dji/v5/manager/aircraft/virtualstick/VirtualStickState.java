/* Stand-in for the DJI Mobile SDK v5: the virtual stick state and who holds flight control. */
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthority;

public class VirtualStickState {
    private final boolean virtualStickEnable;
    private final FlightControlAuthority currentFlightControlAuthorityOwner;
    private final boolean virtualStickAdvancedModeEnabled;

    public VirtualStickState(boolean virtualStickEnable, FlightControlAuthority currentFlightControlAuthorityOwner,
                             boolean virtualStickAdvancedModeEnabled) {
        this.virtualStickEnable = virtualStickEnable;
        this.currentFlightControlAuthorityOwner = currentFlightControlAuthorityOwner;
        this.virtualStickAdvancedModeEnabled = virtualStickAdvancedModeEnabled;
    }

    public boolean isVirtualStickEnable() {
        return virtualStickEnable;
    }

    public FlightControlAuthority getCurrentFlightControlAuthorityOwner() {
        return currentFlightControlAuthorityOwner;
    }

    public boolean isVirtualStickAdvancedModeEnabled() {
        return virtualStickAdvancedModeEnabled;
    }

    @Override
    public String toString() {
        return "VirtualStickState{enable=" + virtualStickEnable + ", owner=" + currentFlightControlAuthorityOwner
                + ", advancedMode=" + virtualStickAdvancedModeEnabled + "}";
    }
}
