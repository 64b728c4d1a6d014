/* Stand-in for the DJI Mobile SDK v5: reports the connected pipelines by id. */
package dji.v5.manager.mop;

import java.util.Map;

public interface PipelineConnectionListener {
    void onPipelineConnectionUpdate(Map<Integer, Pipeline> pipelines);
}
