/*
 * Parses, formats and orders semantic-style version numbers. parseString fills a VersionNumber
 * from regex groups and leaves absent parts null, while the derived fields default minor and patch
 * to 0 for formatting and comparison.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.presentation.utils.extensions.empty
import java.io.Serializable

/**
 * Represents a semantic version number
 *
 * A valid version number consists of at least a major version, such as "0"
 */
data class VersionNumber(
    val major: Int,
    private val minorOrNull: Int?,
    private val patchOrNull: Int?,
    val preRelease: String?,
    val build: String?,
) : Comparable<VersionNumber>, Serializable {
    /**
     * A missing minor or patch counts as 0, so 1 and 1.0.0 compare equal.
     */
    val minor = minorOrNull ?: 0
    val patch = patchOrNull ?: 0
    val preReleaseOrEmpty = preRelease ?: String.empty
    val buildOrEmpty = build ?: String.empty

    override fun toString(): String = formatToString(useParenthesisForBuildNumber = false)

    fun formatToString(useParenthesisForBuildNumber: Boolean): String {
        return buildString {
            append("v$major")
            // Minor is shown whenever patch is shown: 1.0.3 prints as v1.0.3, while 1.0.0 prints
            // as v1.
            if (patch != 0 || minor != 0) {
                append(".$minor")
            }
            if (patch != 0) {
                append(".$patch")
            }
            preRelease?.let { append("-$it") }
            // Build is written as +7 by default or as (7) for display, and the parenthesised form
            // does not parse back.
            build?.let {
                if (useParenthesisForBuildNumber) {
                    append(" ($it)")
                } else {
                    append("+$it")
                }
            }
        }
    }

    override fun compareTo(other: VersionNumber): Int {
        return when {
            this.major > other.major -> 1
            this.major < other.major -> -1
            this.minor > other.minor -> 1
            this.minor < other.minor -> -1
            this.patch > other.patch -> 1
            this.patch < other.patch -> -1
            // A version without a pre-release ranks above one with it, and otherwise pre-release
            // texts compare lexicographically. Build is never compared.
            this.preRelease == null && other.preRelease != null -> 1
            this.preRelease != null && other.preRelease == null -> -1
            this.preReleaseOrEmpty > other.preReleaseOrEmpty -> 1
            this.preReleaseOrEmpty < other.preReleaseOrEmpty -> -1
            else -> 0
        }
    }

    fun convertVersionToString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        /**
         * Parses a string to a version number, or null, if the string doesn't match the
         * version number syntax
         */
        fun parseString(text: String): VersionNumber? {
            val regex = Regex(
                "V?(?<major>[0-9]+)(?:\\.(?<minor>[0-9]+))?(?:\\.(?<patch>[0-9]+))?(?:-(?<prerelease>[\\w\\d.–]+))?(?:\\+(?<build>[\\w\\d.–]+))?",
                RegexOption.IGNORE_CASE
            )
            val result = regex.matchEntire(text) ?: return null
            // Named groups are numbered in order, so groups 1 to 5 are major to build. Digits too
            // large for Int become null, which rejects the whole string when it happens to major.
            val major = result.groups[1]?.value?.toIntOrNull() ?: return null
            return VersionNumber(
                major,
                result.groups[2]?.value?.toIntOrNull(), // minor
                result.groups[3]?.value?.toIntOrNull(), // patch
                result.groups[4]?.value, // pre-release
                result.groups[5]?.value, // build
            )
        }
    }
}
