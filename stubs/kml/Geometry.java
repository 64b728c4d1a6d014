// Stands in for the maker's small KML model library (kml.*), which no registry serves: only the
// members the app calls, with the simple-xml mapping of the KML 2.2 elements.
package kml;

/** A KML geometry of a placemark. */
public abstract class Geometry {
}
