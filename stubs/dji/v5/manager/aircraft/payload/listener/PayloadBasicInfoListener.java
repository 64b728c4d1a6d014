/* Stand-in for the DJI Mobile SDK v5: reports the basic info of a payload port. */
package dji.v5.manager.aircraft.payload.listener;

import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo;

public interface PayloadBasicInfoListener {
    void onPayloadBasicInfoUpdate(PayloadBasicInfo info);
}
