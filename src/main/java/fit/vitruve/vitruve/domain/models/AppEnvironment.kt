/*
 * Constant names for three app environments, as plain strings.
 */
package fit.vitruve.vitruve.domain.models

object AppEnvironment {
    const val MOCK = "MOCK"
    const val PRE  = "PRE"
    const val PRO  = "PRO"
}
