/* Stand-in for the DJI Mobile SDK v5: a value for a payload widget (only passed through). */
package dji.sdk.keyvalue.value.payload;

public class WidgetValue {
}
