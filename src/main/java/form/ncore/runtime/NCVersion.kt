/*
 * Three-part version numbers parsed from free text and ordered field by field, with equality and
 * hashing kept consistent with that ordering.
 */
package form.ncore.runtime

class NCVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<NCVersion> {
    companion object {
        private val versionPattern: Regex = Regex("([0-9]+)\\.([0-9]+)(\\.[0-9]+)?")
        fun parse(versionString: String): NCVersion {
            // find matches anywhere in the text, so "v1.4.2-rc" gives 1.4.2, and text without a
            // major.minor pair yields zero.
            val result = versionPattern.find(versionString) ?: return zero
            val ma = result.groupValues[1].toInt()
            val mi = result.groupValues[2].toInt()
            // the third group includes the leading dot
            val p = result.groupValues[3].removePrefix(".").toIntOrNull() ?: 0
            return NCVersion(ma, mi, p)
        }

        val zero = NCVersion(0, 0, 0)
    }

    override operator fun compareTo(other: NCVersion): Int {
        if (major < other.major) return -1
        if (major > other.major) return 1
        if (minor < other.minor) return -1
        if (minor > other.minor) return 1
        if (patch < other.patch) return -1
        if (patch > other.patch) return 1
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null) return false

        // This is an exact class check, so subclass instances never equal an NCVersion.
        if (NCVersion::class.java != other.javaClass) return false

        return compareTo(other as NCVersion) == 0
    }

    /**
     * Combines the same three fields that compareTo uses, so equal versions hash alike.
     */
    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + patch.hashCode()
        return result
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
