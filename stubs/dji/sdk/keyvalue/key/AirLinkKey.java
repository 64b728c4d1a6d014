/* Stand-in for the DJI Mobile SDK v5: the air link keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

public final class AirLinkKey {
    private AirLinkKey() {
    }

    /**
     * Keys here carry only a component name and a key name. The SDK's own keys are built from
     * numeric component types with a value converter and get, set, listen and action flags.
     */
    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("AirLink", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    /**
     * This key is typed Object here, where the SDK's KeyAirLinkType yields an AirLinkType.
     */
    public static final DJIKeyInfo<Object> KeyAirLinkType = key("AirLinkType");
    public static final DJIKeyInfo<Integer> KeySignalQuality = key("SignalQuality");
    public static final DJIKeyInfo<Double> KeyDynamicDataRate = key("DynamicDataRate");
    public static final DJIKeyInfo<Object> KeyFrequencyInterference = key("FrequencyInterference");
    public static final DJIKeyInfo<Object> KeyFrequencyBandRange = key("FrequencyBandRange");
    public static final DJIKeyInfo<Object> KeyFrequencyBand = key("FrequencyBand");
    public static final DJIKeyInfo<Object> KeyChannelSelectionMode = key("ChannelSelectionMode");
    public static final DJIKeyInfo<Object> KeyBandwidth = key("Bandwidth");
    public static final DJIKeyInfo<Object> KeyFrequencyPointRange = key("FrequencyPointRange");
    public static final DJIKeyInfo<Integer> KeyFrequencyPoint = key("FrequencyPoint");
    public static final DJIKeyInfo<Object> KeyWlmLinkQualityLevel = key("WlmLinkQualityLevel");
    public static final DJIKeyInfo<Object> KeyWlmAircraftDongleListInfo = key("WlmAircraftDongleListInfo");
    public static final DJIKeyInfo<Object> KeyWlmRcDongleListInfo = key("WlmRcDongleListInfo");
}
