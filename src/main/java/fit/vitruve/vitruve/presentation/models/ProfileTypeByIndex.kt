/*
 * Ties each list position to a UserProfileType, so a profile type can be found by type or by
 * ordinal.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.user.UserProfileType

enum class ProfileTypeByIndex(val profileType: UserProfileType) {
    ATHLETE(UserProfileType.ATHLETE),
    TRAINER(UserProfileType.TRAINER),
    PHYSIO(UserProfileType.PHYSIO);

    companion object{
        /**
         * Matches on rawValue and throws if no entry matches.
         */
        fun create(profileType: UserProfileType) = values().first { (it.profileType.rawValue == profileType.rawValue) }
        /**
         * Returns null for any index other than 0, 1 or 2.
         */
        fun create(index: Int) = values().firstOrNull { it.ordinal == index }
    }
}
