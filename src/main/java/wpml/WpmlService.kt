package wpml

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.simpleframework.xml.core.Persister

import wpml.utils.WpmlMatcher

/**
 * Writes the two WPML documents of a route into a KMZ archive and reads a WPML document back.
 */
object WpmlService {

    /**
     * Zips the template and the waylines under the given entry paths, with an empty resource
     * directory. The archive is complete when this returns; writeTo copies it out.
     */
    fun zipWpmlFiles(
        template: Wpml,
        wayline: Wpml,
        templatePath: String,
        waylinesPath: String,
        resourcesPath: String
    ): ByteArrayOutputStream {
        val serializer = Persister(WpmlMatcher())
        val output = ByteArrayOutputStream()
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry(templatePath))
            serializer.write(template, zip)
            zip.closeEntry()

            zip.putNextEntry(ZipEntry(waylinesPath))
            serializer.write(wayline, zip)
            zip.closeEntry()

            zip.putNextEntry(ZipEntry(resourcesPath.trimEnd('/') + "/"))
            zip.closeEntry()
        }
        return output
    }

    /**
     * Reads one WPML document (template.kml or waylines.wpml); elements the model does not hold are
     * skipped.
     */
    fun deserializeWpmlFile(inputStream: InputStream): Wpml =
        Persister(WpmlMatcher()).read(Wpml::class.java, inputStream, false)
}
