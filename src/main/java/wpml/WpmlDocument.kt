/*
 * Adds the wpml document-level fields to the KML Feature base: optional timestamps, the mission
 * config, and the route folders written inline.
 */
package wpml

import kml.Feature

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE

class WpmlDocument : Feature() {

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var createTime: Long? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var updateTime: Long? = null

    /**
     * Optional to simple-xml, but Kotlin code reading it before it is set or parsed gets an
     * exception.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    lateinit var missionConfig: MissionConfig

    /**
     * Entries are built as WpmlFolder on read, although the list is typed as Feature.
     */
    @field:ElementList(entry = "Folder", type = WpmlFolder::class, inline = true, required = false)
    var featureList: List<Feature> = ArrayList()
}
