/* Stand-in for the DJI Mobile SDK v5: a payload data pipeline (only its type is used). */
package dji.v5.manager.mop;

public class Pipeline {
}
