/*
 * Pairs each entry with a UserSport and uses the entry's ordinal as its position in the localized
 * R.array.user_sports_array. An entry can be reached three ways: from a typed name matched against
 * the localized strings, from a list position, or from a UserSport matched by rawValue. Name
 * lookup calls localizedString for each entry in declaration order, so both lookups depend on that
 * order matching the string array.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import android.content.Context
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare

/**
 * Declaration order is part of the contract: ordinal is the string-array index and the value
 * create(Int) accepts, so inserting, removing or reordering entries changes the names shown and
 * the entry picked for a saved index.
 */
enum class SpanishSportByIndex(val sport: UserSport) {
    ALPINISM(UserSport.ALPINISM),
    MARTIAL_ARTS(UserSport.MARTIAL_ARTS),
    ATHLETICS(UserSport.ATHLETICS),
    AUTOMOBILE_RACING(UserSport.AUTOMOBILE_RACING),
    BADMINTON(UserSport.BADMINTON),
    BASKETBALL(UserSport.BASKETBALL),
    HANDBALL(UserSport.HANDBALL),
    BASEBALL(UserSport.BASEBALL),
    BMX(UserSport.BMX),
    BOXING(UserSport.BOXING),
    CALISTHENICS(UserSport.CALISTHENICS),
    RAFTING(UserSport.RAFTING),
    LONG_DISTANCE_RUNNING(UserSport.LONG_DISTANCE_RUNNING),
    MIDDLE_DISTANCE_RUNNING(UserSport.MIDDLE_DISTANCE_RUNNING),
    HURDLE_RACING(UserSport.HURDLE_RACING),
    SPEED_RACING(UserSport.SPEED_RACING),
    HUNTING(UserSport.HUNTING),
    MOUNTAIN_BIKING(UserSport.MOUNTAIN_BIKING),
    TRACK_CYCLING(UserSport.TRACK_CYCLING),
    BICYCLE_RACING(UserSport.BICYCLE_RACING),
    CRICKET(UserSport.CRICKET),
    CROSSFIT(UserSport.CROSSFIT),
    BODYBUILDING(UserSport.BODYBUILDING),
    CURLING(UserSport.CURLING),
    DARTS(UserSport.DARTS),
    DECATHLON(UserSport.DECATHLON),
    EQUESTRIAN(UserSport.EQUESTRIAN),
    HORSEBACK_RIDING(UserSport.HORSEBACK_RIDING),
    CLIMBING(UserSport.CLIMBING),
    FENCING(UserSport.FENCING),
    SKIING(UserSport.SKIING),
    FITNESS(UserSport.FITNESS),
    AMERICAN_FOOTBALL(UserSport.AMERICAN_FOOTBALL),
    BEACH_SOCCER(UserSport.BEACH_SOCCER),
    INDOOR_SOCCER(UserSport.INDOOR_SOCCER),
    FOOTBALL_SOCCER(UserSport.FOOTBALL_SOCCER),
    ARTISTIC_GYMNASTICS(UserSport.ARTISTIC_GYMNASTICS),
    GYMNASTICS(UserSport.GYMNASTICS),
    RHYTHMIC_GYMNASTICS(UserSport.RHYTHMIC_GYMNASTICS),
    GOLF(UserSport.GOLF),
    WEIGHTLIFTING(UserSport.WEIGHTLIFTING),
    HARRIJASOTZEA(UserSport.HARRIJASOTZEA),
    EQUESTRIANISM(UserSport.EQUESTRIANISM),
    /**
     * The entry name differs from its UserSport constant; lookups use the sport field, so
     * create(UserSport.FIELD_HOCKEY) returns GRASS_HOCKEY.
     */
    GRASS_HOCKEY(UserSport.FIELD_HOCKEY),
    ROLLER_HOCKEY(UserSport.ROLLER_HOCKEY),
    ICE_HOCKEY(UserSport.ICE_HOCKEY),
    HOCKEY(UserSport.HOCKEY),
    IRONMAN(UserSport.IRONMAN),
    JUDO(UserSport.JUDO),
    K1(UserSport.K1),
    KARATE(UserSport.KARATE),
    KARTING(UserSport.KARTING),
    KAYAK(UserSport.KAYAK),
    KENDO(UserSport.KENDO),
    KICKBOXING(UserSport.KICKBOXING),
    KITEBOARDING(UserSport.KITEBOARDING),
    KUNG_FU(UserSport.KUNG_FU),
    LACROSSE(UserSport.LACROSSE),
    DISC_THROW(UserSport.DISC_THROW),
    JAVELIN_THROW(UserSport.JAVELIN_THROW),
    HAMMER_THROW(UserSport.HAMMER_THROW),
    SHOT_PUT(UserSport.SHOT_PUT),
    ARM_WRESTLING(UserSport.ARM_WRESTLING),
    OLYMPIC_WRESTLING(UserSport.OLYMPIC_WRESTLING),
    FIGHTING(UserSport.FIGHTING),
    WALKING(UserSport.WALKING),
    MOTORCYCLE_SPORT(UserSport.MOTORCYCLE_SPORT),
    MOTOCROSS(UserSport.MOTOCROSS),
    MOTOR(UserSport.MOTOR),
    MUAY_THAI(UserSport.MUAY_THAI),
    SWIMMING(UserSport.SWIMMING),
    PADEL(UserSport.PADEL),
    PAINTBALL(UserSport.PAINTBALL),
    SKYDIVING(UserSport.SKYDIVING),
    PARAGLIDING(UserSport.PARAGLIDING),
    PARKOUR(UserSport.PARKOUR),
    BASQUE_PELOTA(UserSport.BASQUE_PELOTA),
    BALL(UserSport.BALL),
    MODERN_PENTATHLON(UserSport.MODERN_PENTATHLON),
    PETANQUE(UserSport.PETANQUE),
    PING_PONG(UserSport.PING_PONG),
    CANOEING_2(UserSport.CANOEING_2),
    TRACK_AND_FIELD(UserSport.TRACK_AND_FIELD),
    POLO(UserSport.POLO),
    POWERLIFTING(UserSport.POWERLIFTING),
    ROWING(UserSport.ROWING),
    RODEO(UserSport.RODEO),
    RUGBY(UserSport.RUGBY),
    RUNNING(UserSport.RUNNING),
    POLE_VAULTING(UserSport.POLE_VAULTING),
    HIGH_JUMP(UserSport.HIGH_JUMP),
    LONG_JUMP(UserSport.LONG_JUMP),
    TRAMPOLINE_JUMP(UserSport.TRAMPOLINE_JUMP),
    HURDLE_JUMPING(UserSport.HURDLE_JUMPING),
    TRIPLE_JUMP(UserSport.TRIPLE_JUMP),
    SKATEBOARDING(UserSport.SKATEBOARDING),
    SNOWBOARDING(UserSport.SNOWBOARDING),
    SOFTBALL(UserSport.SOFTBALL),
    SPEEDBALL(UserSport.SPEEDBALL),
    SQUASH(UserSport.SQUASH),
    STREET_WORKOUT(UserSport.STREET_WORKOUT),
    STRONGMAN(UserSport.STRONGMAN),
    SUMO(UserSport.SUMO),
    SUPERBIKE_RACING(UserSport.SUPERBIKE_RACING),
    SURFING(UserSport.SURFING),
    TAEKWONDO(UserSport.TAEKWONDO),
    TABLE_TENNIS(UserSport.TABLE_TENNIS),
    TENNIS(UserSport.TENNIS),
    ARCHERY(UserSport.ARCHERY),
    SHOOTING(UserSport.SHOOTING),
    TRIATHLON(UserSport.TRIATHLON),
    VALE_TUDO(UserSport.VALE_TUDO),
    SAILING(UserSport.SAILING),
    VOLLEYBALL(UserSport.VOLLEYBALL),
    BEACH_VOLLEYBALL(UserSport.BEACH_VOLLEYBALL),
    WAKEBOARDING(UserSport.WAKEBOARDING),
    WATER_POLO(UserSport.WATER_POLO),
    WINDSURFING(UserSport.WINDSURFING),
    WRESTLING(UserSport.WRESTLING),
    /**
     * OTHER is the last of 120 entries, ordinal 119, so the string array is read at index 119 for
     * it and needs at least 120 items.
     */
    OTHER(UserSport.OTHER),
    ;

    // The entry order matches the order of R.array.user_sports_array
    fun localizedString(context: Context): String {
        // A new ResourcesCompat is built and the array requested on every call; BADMINTON, ordinal
        // 4, yields the array's fifth item.
        return ResourcesCompat(context).getStrings(R.array.user_sports_array)[this.ordinal]
    }

    companion object {
        /**
         * Resolves a typed name to an entry, returning the first entry whose localized name
         * compares equal, or null when none does.
         */
        fun create(strToCompare: String, context: Context): SpanishSportByIndex? {
            val trimmedStrToCompare = strToCompare.trim()
            // Only the input is trimmed and lowercased; each localized name is passed to the
            // comparison unchanged.
            val lowercasedStrToCompare = trimmedStrToCompare.lowercase()
            // Each iteration calls localizedString, so one lookup may fetch the string array up to
            // 120 times.
            for (spanishSportByIndex in SpanishSportByIndex.values()) {
                // Declaration order decides ties: if two entries share a localized name, the
                // earlier one is returned.
                if (lowercasedStrToCompare.localizedCaseInsensitiveCompare(spanishSportByIndex.localizedString(context), false).isEqual) {
                    return spanishSportByIndex
                }
            }
            return null
        }

        /**
         * Linear scan for the entry whose ordinal equals index, e.g. 5 gives BASKETBALL after
         * ALPINISM 0 through BADMINTON 4.
         */
        fun create(index: Int): SpanishSportByIndex? {
            for (spanishSportByIndex in SpanishSportByIndex.values()) {
                if (spanishSportByIndex.ordinal == index) return spanishSportByIndex
            }
            // Reached for any index below 0 or above 119.
            return null
        }

        /**
         * Unlike the other overloads this is non-nullable: first throws NoSuchElementException
         * when no entry's sport has an equal rawValue.
         */
        fun create(sport: UserSport): SpanishSportByIndex {
            return SpanishSportByIndex.values().first { spanishSportByIndex ->
                spanishSportByIndex.sport.rawValue == sport.rawValue
            }
        }
    }


}
