/* Stand-in for the DJI Mobile SDK v5: the payload data pipelines (only its listener is used). */
package dji.v5.manager.interfaces;

import dji.v5.manager.mop.PipelineConnectionListener;

public interface IPipelineManager {
    void addPipelineConnectionListener(PipelineConnectionListener listener);

    void removePipelineConnectionListener(PipelineConnectionListener listener);
}
