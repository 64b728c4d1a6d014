/* Stand-in for the DJI Mobile SDK v5: the payload managers, one per payload port. */
package dji.v5.manager.interfaces;

import dji.v5.manager.aircraft.payload.PayloadIndexType;
import java.util.Map;

public interface IPayloadCenter {
    Map<PayloadIndexType, IPayloadManager> getPayloadManager();
}
