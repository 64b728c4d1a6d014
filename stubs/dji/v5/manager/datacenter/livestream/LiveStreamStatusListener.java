/* Stand-in for the DJI Mobile SDK v5: receives the live stream figures and errors. */
package dji.v5.manager.datacenter.livestream;

import dji.v5.common.error.IDJIError;

public interface LiveStreamStatusListener {
    void onLiveStreamStatusUpdate(LiveStreamStatus status);

    void onError(IDJIError error);
}
