/* Stand-in for the DJI Mobile SDK v5: SDK initialisation progress events. */
package dji.v5.common.register;

public enum DJISDKInitEvent {
    INITIALIZE_COMPLETE,
}
