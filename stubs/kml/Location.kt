// Stands in for the maker's small KML model library (kml.*), which no registry serves: only the
// members the app calls, with the simple-xml mapping of the KML 2.2 elements.
package kml

/** A position: latitude and longitude as the caller keeps them, altitude in metres. */
class Location {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var altitude: Double = 0.0
}
