/* Stand-in for the DJI Mobile SDK v5: the payload managers of the aircraft's ports. */
package dji.v5.manager.aircraft.payload;

import dji.v5.manager.interfaces.IPayloadCenter;
import dji.v5.manager.interfaces.IPayloadManager;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class PayloadCenter implements IPayloadCenter {
    private static final PayloadCenter INSTANCE = new PayloadCenter();

    private final Map<PayloadIndexType, IPayloadManager> managers = new EnumMap<>(PayloadIndexType.class);

    private PayloadCenter() {
        for (PayloadIndexType port : PayloadIndexType.values()) managers.put(port, new PayloadManager(port));
    }

    public static PayloadCenter getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<PayloadIndexType, IPayloadManager> getPayloadManager() {
        return Collections.unmodifiableMap(managers);
    }

    /** Device side: the aircraft connects with no payload on its ports. */
    public void reset() {
        for (IPayloadManager manager : managers.values()) ((PayloadManager) manager).reset();
    }
}
