/* Stand-in for the DJI Mobile SDK v5: how many satellites of one system a receiver tracks. */
package dji.v5.manager.aircraft.rtk;

import dji.sdk.keyvalue.value.rtkmobilestation.GNSSType;

public class RTKReceiverInfo {
    private final GNSSType type;
    private final int count;

    public RTKReceiverInfo(GNSSType type, int count) {
        this.type = type;
        this.count = count;
    }

    public GNSSType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return type + ":" + count;
    }
}
