/*
 * Contract for loading the remote config; @Throws exposes RemoteConfigError to Java callers.
 */
package fit.vitruve.vitruve.domain.useCases.remoteConfig

import fit.vitruve.vitruve.domain.models.RemoteConfigError
import fit.vitruve.vitruve.domain.models.VitruveRemoteConfig

interface RemoteConfigUseCase {

    @Throws(RemoteConfigError::class)
    suspend fun execute(): VitruveRemoteConfig
}
