/*
 * Maps the sports offered at registration to UserSport values and to localized display names,
 * relying on declaration order throughout. Each constant's ordinal is both its lookup index for
 * create(index) and its position in the user sports string array, so inserting, removing or
 * reordering constants shifts every later sport's index and label. The three create overloads turn
 * an index, a UserSport or typed text back into a constant. The text lookup goes through
 * localizedString, so it needs a Context and compares against the names from that context's
 * resources.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import android.content.Context

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare

enum class EnglishSportByIndex(val sport: UserSport) {

    ALPINISM(UserSport.ALPINISM),
    RODEO(UserSport.RODEO),
    ARCHERY(UserSport.ARCHERY),
    ARM_WRESTLING(UserSport.ARM_WRESTLING),
    ARTISTIC_GYMNASTICS(UserSport.ARTISTIC_GYMNASTICS),
    ATHLETICS(UserSport.ATHLETICS),
    AUTOMOBILE_RACING(UserSport.AUTOMOBILE_RACING),
    BADMINTON(UserSport.BADMINTON),
    BASEBALL(UserSport.BASEBALL),
    BASKETBALL(UserSport.BASKETBALL),
    BASQUE_PELOTA(UserSport.BASQUE_PELOTA),
    BEACH_SOCCER(UserSport.BEACH_SOCCER),
    BEACH_VOLLEYBALL(UserSport.BEACH_VOLLEYBALL),
    BMX(UserSport.BMX),
    BODYBUILDING(UserSport.BODYBUILDING),
    BOXING(UserSport.BOXING),
    CALISTHENICS(UserSport.CALISTHENICS),
    CANOEING_2(UserSport.CANOEING_2),
    CLIMBING(UserSport.CLIMBING),
    CRICKET(UserSport.CRICKET),
    CROSSFIT(UserSport.CROSSFIT),
    CURLING(UserSport.CURLING),
    BICYCLE_RACING(UserSport.BICYCLE_RACING),
    DARTS(UserSport.DARTS),
    DECATHLON(UserSport.DECATHLON),
    DISC_THROW(UserSport.DISC_THROW),
    EQUESTRIAN(UserSport.EQUESTRIAN),
    EQUESTRIANISM(UserSport.EQUESTRIANISM),
    FENCING(UserSport.FENCING),
    /**
     * Holds UserSport.FIELD_HOCKEY rather than a sport matching its own name, so
     * create(UserSport.FIELD_HOCKEY) returns this constant.
     */
    GRASS_HOCKEY(UserSport.FIELD_HOCKEY),
    FIGHTING(UserSport.FIGHTING),
    FITNESS(UserSport.FITNESS),
    AMERICAN_FOOTBALL(UserSport.AMERICAN_FOOTBALL),
    FOOTBALL_SOCCER(UserSport.FOOTBALL_SOCCER),
    GOLF(UserSport.GOLF),
    GYMNASTICS(UserSport.GYMNASTICS),
    HAMMER_THROW(UserSport.HAMMER_THROW),
    HANDBALL(UserSport.HANDBALL),
    HARRIJASOTZEA(UserSport.HARRIJASOTZEA),
    HIGH_JUMP(UserSport.HIGH_JUMP),
    HOCKEY(UserSport.HOCKEY),
    HORSEBACK_RIDING(UserSport.HORSEBACK_RIDING),
    HUNTING(UserSport.HUNTING),
    HURDLE_RACING(UserSport.HURDLE_RACING),
    HURDLE_JUMPING(UserSport.HURDLE_JUMPING),
    ICE_HOCKEY(UserSport.ICE_HOCKEY),
    INDOOR_SOCCER(UserSport.INDOOR_SOCCER),
    IRONMAN(UserSport.IRONMAN),
    JAVELIN_THROW(UserSport.JAVELIN_THROW),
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
    LONG_DISTANCE_RUNNING(UserSport.LONG_DISTANCE_RUNNING),
    LONG_JUMP(UserSport.LONG_JUMP),
    MARTIAL_ARTS(UserSport.MARTIAL_ARTS),
    MIDDLE_DISTANCE_RUNNING(UserSport.MIDDLE_DISTANCE_RUNNING),
    MODERN_PENTATHLON(UserSport.MODERN_PENTATHLON),
    MOTOCROSS(UserSport.MOTOCROSS),
    MOTOR(UserSport.MOTOR),
    MOTORCYCLE_SPORT(UserSport.MOTORCYCLE_SPORT),
    MOUNTAIN_BIKING(UserSport.MOUNTAIN_BIKING),
    MUAY_THAI(UserSport.MUAY_THAI),
    OLYMPIC_WRESTLING(UserSport.OLYMPIC_WRESTLING),
    PADEL(UserSport.PADEL),
    PAINTBALL(UserSport.PAINTBALL),
    PARAGLIDING(UserSport.PARAGLIDING),
    PARKOUR(UserSport.PARKOUR),
    BALL(UserSport.BALL),
    PETANQUE(UserSport.PETANQUE),
    PING_PONG(UserSport.PING_PONG),
    POLE_VAULTING(UserSport.POLE_VAULTING),
    POLO(UserSport.POLO),
    POWERLIFTING(UserSport.POWERLIFTING),
    WALKING(UserSport.WALKING),
    RAFTING(UserSport.RAFTING),
    RHYTHMIC_GYMNASTICS(UserSport.RHYTHMIC_GYMNASTICS),
    ROLLER_HOCKEY(UserSport.ROLLER_HOCKEY),
    ROWING(UserSport.ROWING),
    RUGBY(UserSport.RUGBY),
    RUNNING(UserSport.RUNNING),
    SAILING(UserSport.SAILING),
    SHOOTING(UserSport.SHOOTING),
    SHOT_PUT(UserSport.SHOT_PUT),
    SKATEBOARDING(UserSport.SKATEBOARDING),
    SKIING(UserSport.SKIING),
    SKYDIVING(UserSport.SKYDIVING),
    SNOWBOARDING(UserSport.SNOWBOARDING),
    /**
     * Shares UserSport.FOOTBALL_SOCCER with FOOTBALL_SOCCER; since create(sport) takes the first
     * match in declaration order, converting that sport back always yields FOOTBALL_SOCCER, never
     * SOCCER.
     */
    SOCCER(UserSport.FOOTBALL_SOCCER),
    SOFTBALL(UserSport.SOFTBALL),
    SPEED_RACING(UserSport.SPEED_RACING),
    SPEEDBALL(UserSport.SPEEDBALL),
    SQUASH(UserSport.SQUASH),
    STREET_WORKOUT(UserSport.STREET_WORKOUT),
    STRONGMAN(UserSport.STRONGMAN),
    SUMO(UserSport.SUMO),
    SUPERBIKE_RACING(UserSport.SUPERBIKE_RACING),
    SURFING(UserSport.SURFING),
    SWIMMING(UserSport.SWIMMING),
    TABLE_TENNIS(UserSport.TABLE_TENNIS),
    TAEKWONDO(UserSport.TAEKWONDO),
    TENNIS(UserSport.TENNIS),
    TRACK_AND_FIELD(UserSport.TRACK_AND_FIELD),
    TRACK_CYCLING(UserSport.TRACK_CYCLING),
    TRAMPOLINE_JUMP(UserSport.TRAMPOLINE_JUMP),
    TRIATHLON(UserSport.TRIATHLON),
    TRIPLE_JUMP(UserSport.TRIPLE_JUMP),
    VALE_TUDO(UserSport.VALE_TUDO),
    VOLLEYBALL(UserSport.VOLLEYBALL),
    WAKEBOARDING(UserSport.WAKEBOARDING),
    WATER_POLO(UserSport.WATER_POLO),
    WEIGHTLIFTING(UserSport.WEIGHTLIFTING),
    WINDSURFING(UserSport.WINDSURFING),
    WRESTLING(UserSport.WRESTLING),

    /**
     * OTHER is the last constant, so its ordinal is the number of constants minus one and marks
     * the highest index create(index) accepts.
     */
    OTHER(UserSport.OTHER);

    companion object {

        /**
         * Returns the constant whose ordinal equals index, yielding null for negative or too-large
         * indexes instead of throwing; for example, 3 gives ARM_WRESTLING after ALPINISM, RODEO
         * and ARCHERY.
         */
        fun create(index: Int): EnglishSportByIndex? {
            return values().find { it.ordinal == index }
        }

        /**
         * Matches on rawValue rather than enum identity and uses first, which throws
         * NoSuchElementException when no constant holds a sport with that rawValue; when two
         * constants share a sport, the earlier one wins.
         */
        fun create(sport: UserSport): EnglishSportByIndex {
            return values().first { it.sport.rawValue == sport.rawValue }
        }

        /**
         * Finds the first constant whose localized name matches the input and returns null when
         * none does; every candidate reads the string array again through localizedString, and the
         * input is trimmed and lowercased again for each one.
         */
        fun create(string: String, context: Context): EnglishSportByIndex? {

            return values().find {
                // Only the typed text is trimmed and lowercased; the localized name is passed
                // unchanged, leaving any further case handling to localizedCaseInsensitiveCompare.
                string.trim().lowercase().localizedCaseInsensitiveCompare(
                    it.localizedString(context), false
                ).isEqual
            }
        }
    }

    // The string array entries are ordered like the enum constants.
    fun localizedString(context: Context): String =
        ResourcesCompat(context).getStrings(R.array.user_sports_array)[ordinal]
}
