/* Stand-in for the DJI Mobile SDK v5: the payload widget listener (the app registers none). */
package dji.v5.manager.aircraft.payload.listener;

public interface PayloadWidgetInfoListener {
}
