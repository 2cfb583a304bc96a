/*
 * Lists the sports a user can pick and maps each between a wire string and a Kotlin constant. Gson
 * reads and writes a constant through its SerializedName value, while create looks up the same
 * string through rawValue, so the two copies on each line must be kept equal. Most wire strings
 * are Spanish words joined without spaces and differ from the constant name, as with BASKETBALL
 * written as BALONCESTO.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The Spanish wire strings would otherwise be flagged by the IDE spell checker; the suppression
 * affects only inspections, not compiled behaviour.
 */
@Suppress("SpellCheckingInspection")
enum class UserSport(val rawValue: String) : Serializable {

    /**
     * Constants run alphabetically by wire string up to WRESTLING; declaration order fixes each
     * ordinal and the order values() returns, so it is also the order in which create checks them.
     */
    @SerializedName(value = "ALPINISMO") ALPINISM("ALPINISMO"),
    @SerializedName(value = "ARTESMARCIALES") MARTIAL_ARTS("ARTESMARCIALES"),
    @SerializedName(value = "ATLETISMO") ATHLETICS("ATLETISMO"),
    @SerializedName(value = "AUTOMOVILISMO") AUTOMOBILE_RACING("AUTOMOVILISMO"),
    @SerializedName(value = "BADMINTON") BADMINTON("BADMINTON"),
    @SerializedName(value = "BALONCESTO") BASKETBALL("BALONCESTO"),
    @SerializedName(value = "BALONMANO") HANDBALL("BALONMANO"),
    @SerializedName(value = "BASEBALL") BASEBALL("BASEBALL"),
    @SerializedName(value = "BMX") BMX("BMX"),
    @SerializedName(value = "BOXEO") BOXING("BOXEO"),
    @SerializedName(value = "CALISTENIA") CALISTHENICS("CALISTENIA"),
    /**
     * RAFTING is written as CANOTAJE and CANOEING_2 as PIRAGUISMO; these are two separate wire
     * values, as are other close groups such as EQUESTRIAN, HORSEBACK_RIDING and EQUESTRIANISM.
     */
    @SerializedName(value = "CANOTAJE") RAFTING("CANOTAJE"),
    @SerializedName(value = "CARRERASDELARGADISTANCIA") LONG_DISTANCE_RUNNING("CARRERASDELARGADISTANCIA"),
    @SerializedName(value = "CARRERASDEMEDIOFONDO") MIDDLE_DISTANCE_RUNNING("CARRERASDEMEDIOFONDO"),
    @SerializedName(value = "CARRERASDEVALLAS") HURDLE_RACING("CARRERASDEVALLAS"),
    @SerializedName(value = "CARRERASDEVELOCIDAD") SPEED_RACING("CARRERASDEVELOCIDAD"),
    @SerializedName(value = "CAZA") HUNTING("CAZA"),
    @SerializedName(value = "CICLISMO") BICYCLE_RACING("CICLISMO"),
    @SerializedName(value = "CICLISMODEMONTANA") MOUNTAIN_BIKING("CICLISMODEMONTANA"),
    @SerializedName(value = "CICLISMOENPISTA") TRACK_CYCLING("CICLISMOENPISTA"),
    @SerializedName(value = "CRIQUET") CRICKET("CRIQUET"),
    @SerializedName(value = "CROSSFIT") CROSSFIT("CROSSFIT"),
    @SerializedName(value = "CULTURISMO") BODYBUILDING("CULTURISMO"),
    @SerializedName(value = "CURLING") CURLING("CURLING"),
    @SerializedName(value = "DARDOS") DARTS("DARDOS"),
    @SerializedName(value = "DECATHLON") DECATHLON("DECATHLON"),
    @SerializedName(value = "ECUESTRE") EQUESTRIAN("ECUESTRE"),
    @SerializedName(value = "EQUITACION") HORSEBACK_RIDING("EQUITACION"),
    @SerializedName(value = "ESCALADA") CLIMBING("ESCALADA"),
    @SerializedName(value = "ESGRIMA") FENCING("ESGRIMA"),
    @SerializedName(value = "ESQUI") SKIING("ESQUI"),
    @SerializedName(value = "FITNESS") FITNESS("FITNESS"),
    /**
     * The wire string FOOTBALL belongs to FOOTBALL_SOCCER, so create("FOOTBALL") returns
     * FOOTBALL_SOCCER, while AMERICAN_FOOTBALL arrives only as FUTBOLAMERICANO.
     */
    @SerializedName(value = "FOOTBALL") FOOTBALL_SOCCER("FOOTBALL"),
    @SerializedName(value = "FUTBOLAMERICANO") AMERICAN_FOOTBALL("FUTBOLAMERICANO"),
    @SerializedName(value = "FUTBOLPLAYA") BEACH_SOCCER("FUTBOLPLAYA"),
    @SerializedName(value = "FUTBOLSALA") INDOOR_SOCCER("FUTBOLSALA"),
    @SerializedName(value = "GIMNASIAARTISTICA") ARTISTIC_GYMNASTICS("GIMNASIAARTISTICA"),
    @SerializedName(value = "GIMNASIADEPORTIVA") GYMNASTICS("GIMNASIADEPORTIVA"),
    @SerializedName(value = "GIMNASIARITMICA") RHYTHMIC_GYMNASTICS("GIMNASIARITMICA"),
    @SerializedName(value = "GOLF") GOLF("GOLF"),
    @SerializedName(value = "HALTEROFILIA") WEIGHTLIFTING("HALTEROFILIA"),
    @SerializedName(value = "HARRIJASOTZEA") HARRIJASOTZEA("HARRIJASOTZEA"),
    @SerializedName(value = "HIPICA") EQUESTRIANISM("HIPICA"),
    @SerializedName(value = "HOCKEY") HOCKEY("HOCKEY"),
    @SerializedName(value = "HOCKEYHIELO") ICE_HOCKEY("HOCKEYHIELO"),
    @SerializedName(value = "HOCKEYHIERBA") FIELD_HOCKEY("HOCKEYHIERBA"),
    @SerializedName(value = "HOCKEYPATINES") ROLLER_HOCKEY("HOCKEYPATINES"),
    @SerializedName(value = "IRONMAN") IRONMAN("IRONMAN"),
    @SerializedName(value = "JUDO") JUDO("JUDO"),
    @SerializedName(value = "K1") K1("K1"),
    @SerializedName(value = "KARATE") KARATE("KARATE"),
    @SerializedName(value = "KARTING") KARTING("KARTING"),
    @SerializedName(value = "KAYAK") KAYAK("KAYAK"),
    @SerializedName(value = "KENDO") KENDO("KENDO"),
    @SerializedName(value = "KITESURF") KITEBOARDING("KITESURF"),
    @SerializedName(value = "KUNGFU") KUNG_FU("KUNGFU"),
    @SerializedName(value = "LACROSSE") LACROSSE("LACROSSE"),
    @SerializedName(value = "LANZAMIENTODISCO") DISC_THROW("LANZAMIENTODISCO"),
    @SerializedName(value = "LANZAMIENTOJABALINA") JAVELIN_THROW("LANZAMIENTOJABALINA"),
    @SerializedName(value = "LANZAMIENTOMARTILLO") HAMMER_THROW("LANZAMIENTOMARTILLO"),
    @SerializedName(value = "LANZAMIENTOPESO") SHOT_PUT("LANZAMIENTOPESO"),
    @SerializedName(value = "LUCHA") FIGHTING("LUCHA"),
    @SerializedName(value = "LUCHADEBRAZOS") ARM_WRESTLING("LUCHADEBRAZOS"),
    @SerializedName(value = "LUCHAOLIMPICA") OLYMPIC_WRESTLING("LUCHAOLIMPICA"),
    @SerializedName(value = "MARCHA") WALKING("MARCHA"),
    @SerializedName(value = "MOTOCICLISMO") MOTORCYCLE_SPORT("MOTOCICLISMO"),
    @SerializedName(value = "MOTOCROSS") MOTOCROSS("MOTOCROSS"),
    @SerializedName(value = "MOTOR") MOTOR("MOTOR"),
    @SerializedName(value = "MUAYTHAI") MUAY_THAI("MUAYTHAI"),
    @SerializedName(value = "NATACION") SWIMMING("NATACION"),
    /**
     * OTHER carries the wire string OTROS; it is an ordinary constant, and create does not fall
     * back to it for an unknown string but returns null.
     */
    @SerializedName(value = "OTROS") OTHER("OTROS"),
    @SerializedName(value = "PADEL") PADEL("PADEL"),
    /**
     * PAINTBALL is written and read as PANTBALL, so a lookup with the string PAINTBALL finds no
     * constant.
     */
    @SerializedName(value = "PANTBALL") PAINTBALL("PANTBALL"),
    @SerializedName(value = "PARACAIDISMO") SKYDIVING("PARACAIDISMO"),
    @SerializedName(value = "PARAPENTE") PARAGLIDING("PARAPENTE"),
    @SerializedName(value = "PARKOUR") PARKOUR("PARKOUR"),
    @SerializedName(value = "PELOTA") BALL("PELOTA"),
    @SerializedName(value = "PELOTAVASCA") BASQUE_PELOTA("PELOTAVASCA"),
    @SerializedName(value = "PENTATLONMODERNO") MODERN_PENTATHLON("PENTATLONMODERNO"),
    @SerializedName(value = "PETANCA") PETANQUE("PETANCA"),
    /**
     * PING_PONG (PINGPONG) and TABLE_TENNIS (TENISDEMESA) are distinct values; a string for one
     * never matches the other.
     */
    @SerializedName(value = "PINGPONG") PING_PONG("PINGPONG"),
    @SerializedName(value = "PIRAGUISMO") CANOEING_2("PIRAGUISMO"),
    @SerializedName(value = "POLO") POLO("POLO"),
    @SerializedName(value = "POWERLIFTING") POWERLIFTING("POWERLIFTING"),
    @SerializedName(value = "REMO") ROWING("REMO"),
    @SerializedName(value = "RODEOESTADOUNIDENSE") RODEO("RODEOESTADOUNIDENSE"),
    @SerializedName(value = "RUGBY") RUGBY("RUGBY"),
    @SerializedName(value = "RUNNING") RUNNING("RUNNING"),
    @SerializedName(value = "SALTOCONPERTIGA") POLE_VAULTING("SALTOCONPERTIGA"),
    @SerializedName(value = "SALTODEALTURA") HIGH_JUMP("SALTODEALTURA"),
    @SerializedName(value = "SALTODELONGITUD") LONG_JUMP("SALTODELONGITUD"),
    @SerializedName(value = "SALTODETRAMPOLIN") TRAMPOLINE_JUMP("SALTODETRAMPOLIN"),
    @SerializedName(value = "SALTODEVALLAS") HURDLE_JUMPING("SALTODEVALLAS"),
    @SerializedName(value = "SALTOTRIPLE") TRIPLE_JUMP("SALTOTRIPLE"),
    @SerializedName(value = "SKATE") SKATEBOARDING("SKATE"),
    @SerializedName(value = "SNOWBOARD") SNOWBOARDING("SNOWBOARD"),
    @SerializedName(value = "SOFTBOL") SOFTBALL("SOFTBOL"),
    @SerializedName(value = "SPEEDBALL") SPEEDBALL("SPEEDBALL"),
    @SerializedName(value = "SQUASH") SQUASH("SQUASH"),
    @SerializedName(value = "STREETWORKOUT") STREET_WORKOUT("STREETWORKOUT"),
    @SerializedName(value = "STRONGMAN") STRONGMAN("STRONGMAN"),
    @SerializedName(value = "SUMO") SUMO("SUMO"),
    @SerializedName(value = "SUPERBIKES") SUPERBIKE_RACING("SUPERBIKES"),
    @SerializedName(value = "SURF") SURFING("SURF"),
    @SerializedName(value = "TAEKWONDO") TAEKWONDO("TAEKWONDO"),
    @SerializedName(value = "TENIS") TENNIS("TENIS"),
    @SerializedName(value = "TIRO") SHOOTING("TIRO"),
    @SerializedName(value = "TIROCONARCO") ARCHERY("TIROCONARCO"),
    /**
     * TRACK_AND_FIELD uses the English string TRACKANDFIELD while ATHLETICS uses ATLETISMO, so
     * callers must send the exact stored spelling whichever language it is in.
     */
    @SerializedName(value = "TRACKANDFIELD") TRACK_AND_FIELD("TRACKANDFIELD"),
    @SerializedName(value = "TRIATLON") TRIATHLON("TRIATLON"),
    @SerializedName(value = "VALETUDO") VALE_TUDO("VALETUDO"),
    @SerializedName(value = "VELA") SAILING("VELA"),
    @SerializedName(value = "VOLEY") VOLLEYBALL("VOLEY"),
    @SerializedName(value = "VOLEYPLAYA") BEACH_VOLLEYBALL("VOLEYPLAYA"),
    @SerializedName(value = "WAKEBOARD") WAKEBOARDING("WAKEBOARD"),
    @SerializedName(value = "WATERPOLO") WATER_POLO("WATERPOLO"),
    @SerializedName(value = "WINDSURF") WINDSURFING("WINDSURF"),
    @SerializedName(value = "WRESTLING") WRESTLING("WRESTLING"),
    /**
     * TABLE_TENNIS and KICKBOXING sit after WRESTLING outside the alphabetical run; adding
     * constants at the end leaves the ordinals of the earlier ones unchanged.
     */
    @SerializedName(value = "TENISDEMESA") TABLE_TENNIS("TENISDEMESA"),
    @SerializedName(value = "KICKBOXING") KICKBOXING("KICKBOXING");


    companion object {
        /**
         * Scans values() in declaration order and returns the first constant whose rawValue equals
         * the argument exactly, case included: create("BALONCESTO") gives BASKETBALL, while
         * create("BASKETBALL") or create("baloncesto") gives null. Each call builds a fresh array
         * and may compare against every constant.
         */
        fun create(rawValue: String): UserSport? = values().firstOrNull { it.rawValue == rawValue }
    }
}
