/* Stand-in for the DJI Mobile SDK v5: remote controller models. */
package dji.sdk.keyvalue.value.remotecontroller;

public enum RemoteControllerType {
    DJI_RC_PLUS,
}
