// Stands in for the maker's small KML model library (kml.*), which no registry serves: only the
// members the app calls, with the simple-xml mapping of the KML 2.2 elements.
package kml;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class Placemark extends Feature {

    @ElementList(entry = "Point", type = Point.class, inline = true, required = false)
    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
