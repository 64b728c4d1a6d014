// Stands in for the maker's small KML model library (kml.*), which no registry serves: only the
// members the app calls, with the simple-xml mapping of the KML 2.2 elements.
package kml;

import org.simpleframework.xml.Element;

/** A KML point; its coordinates read "longitude,latitude[,height]" in degrees. */
public class Point extends Geometry {

    @Element(required = false)
    private String coordinates;

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double longitude, double latitude) {
        this.coordinates = longitude + "," + latitude;
    }
}
