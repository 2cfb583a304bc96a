/*
 * Converts between a list position and UserGender: MALE 0, FEMALE 1, OTHER 2, so reordering
 * entries changes which gender an index selects.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import fit.vitruve.vitruve.data.models.user.UserGender

enum class UserGenderByIndex (val gender: UserGender) {
    MALE(UserGender.MALE),
    FEMALE(UserGender.FEMALE),
    OTHER(UserGender.OTHER);

    companion object {
        /**
         * Matches on rawValue; first throws NoSuchElementException if none matches.
         */
        fun create(gender: UserGender): UserGenderByIndex {
            return UserGenderByIndex.values().first { userGenderByIndex ->
                userGenderByIndex.gender.rawValue == gender.rawValue
            }
        }

        fun create(index: Int): UserGenderByIndex? {
            for (userGenderByIndex in UserGenderByIndex.values()) {
                if (userGenderByIndex.ordinal == index) return userGenderByIndex
            }
            // Any index outside 0..2, such as -1 or 3, ends here.
            return null
        }

    }
}
