/*
 * Wraps a JWT string; toString yields it prefixed with "Bearer ".
 */
package fit.vitruve.vitruve.data.models

class BearerToken(private val jwtToken: String) {

    override fun toString() = "Bearer $jwtToken"

}
