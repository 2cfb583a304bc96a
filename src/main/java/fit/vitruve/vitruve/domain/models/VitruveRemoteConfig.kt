/*
 * Remote config values: latest app and encoder versions, each with a URL and a force-update flag.
 */
package fit.vitruve.vitruve.domain.models

import fit.vitruve.vitruve.presentation.models.VersionNumber

data class VitruveRemoteConfig(
    val latestAppVersion: VersionNumber,
    val downloadAppUrl: String,
    val forceUpdate: Boolean,
    val encoderVersion: VersionNumber,
    val encoderUpdateUrl: String,
    val encoderForceUpdate: Boolean,
)
