package wpml

import kml.Feature

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Root

/**
 * Root of a WPML file (wpmz/template.kml or wpmz/waylines.wpml): a KML 2.2 document with elements
 * of the wpml namespace.
 */
@Root(name = "kml")
@Namespace(reference = Wpml.KML_NAMESPACE)
@NamespaceList(Namespace(reference = Wpml.WPML_NAMESPACE, prefix = "wpml"))
class Wpml {

    @field:Element(name = "Document", type = WpmlDocument::class, required = false)
    var feature: Feature? = null

    companion object {
        const val KML_NAMESPACE = "http://www.opengis.net/kml/2.2"
        const val WPML_NAMESPACE = "http://www.dji.com/wpmz/1.0.2"
    }
}
