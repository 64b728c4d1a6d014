package ucs.vsm.sdk

/**
 * Version of a peer of the link (a UgCS server). Versions are ordered by major, minor and patch;
 * the build text is carried along but takes no part in the ordering.
 */
data class PeerVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: String
) : Comparable<PeerVersion> {

    override fun compareTo(other: PeerVersion): Int =
        compareValuesBy(this, other, PeerVersion::major, PeerVersion::minor, PeerVersion::patch)

    override fun toString(): String = if (build.isEmpty()) "$major.$minor.$patch" else "$major.$minor.$patch+$build"
}
