/*
 * Turns short exercise code strings into enum constants and then into Android string resources for
 * display. A caller holding a code passes it to localizedNameOrDefault, which finds the matching
 * constant through createFromExerciseUniqueName, asks that constant for its resource id through
 * getStringResourceId, and reads the text through ResourcesCompat. A code with no matching
 * constant falls back to the caller's default text instead of failing. Apart from the enum, the
 * only shared state is the companion's reassignable genericExerciseIds list. No call order is
 * needed beyond having a Context when the localized text is wanted.
 */
package fit.vitruve.vitruve.presentation.models

import android.content.Context

import androidx.annotation.StringRes

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

/**
 * Each constant carries uniqueName, the code the lookup matches against, and it is independent of
 * the constant's Kotlin name. For example, DEADLIFT has uniqueName "DL", so
 * ExerciseName.valueOf("DL") throws while createFromExerciseUniqueName("DL") returns DEADLIFT.
 * Declaration order matters: the lookup scans values() in this order and returns the first match.
 */
enum class ExerciseName(val uniqueName: String) {

    /**
     * The first fourteen entries, DEADLIFT through TEST, carry exactly the codes listed in
     * genericExerciseIds, though that list orders them differently.
     */
    DEADLIFT("DL"),
    SUMO_DEADLIFT("SDL"),
    HIP_THRUST("HT"),
    SNATCH("SNT"),
    CLEAN("CLE"),
    LOW_BAR_BACK_SQUAT("BSQ"),
    HIGH_BAR_SQUAT("HSQ"),
    FRONT_SQUAT("FSQ"),
    BENCH_PRESS("BP"),
    PUSH_PRESS("PP"),
    ROW("ROW"),
    MILITARY_PRESS("MP"),
    PULL_UPS("PU"),
    TEST("TEST"),
    GLUTE_BRIDGE("GLUTEBRDG"),
    ZERCHER_SQT("ZSQT"),
    STIFF_LEGGED_DEADLIFT("SLDL"),
    CLEAN_AND_JERK("CLNJRK"),
    PIN_FRONT_SQUAT("PINFSQT"),
    GOOD_MORNING("GOODMRNG"),
    BANDED_BENCH_PRESS("BNDBP"),
    SNATCH_DEADLIFT("SNTDL"),
    SMITH_MACHINE_QUARTER_SQUAD("SMTHMACHINEQSQT"),
    HAMSTRING_CURL("HAMSTRNGCRL"),
    BOX_JUMP("BXJMP"),
    SEATED_BEHIND_NECK_PRESS("SEATEDBHNDNECKPRS"),
    BACK_SQUAT_JUMP("BSQJMP"),
    THRUSTER("THRUSTER"),
    BENCH_DIP("BDIP"),
    ROMANIAN_DEADLIFT("RDL"),
    HIGH_PULL("HIGHPULL"),
    SKULL_CRUSHERS("SKLLCRUSHERS"),
    OVERHEAD_SQUAT("OVHEADSQT"),
    JERK("JRK"),
    SINGLE_LEG_ROMANIAN_DEADLIFT("SLEGRDL"),
    SPLIT_SQUAT("SPLITSQT"),
    QUARTER_SQUAT("QUARTERSQT"),
    QUARTER_FRONT_SQUAT("QUARTERFSQT"),
    SMITH_MACHINE_SQUAT("SMTHMACHINESQT"),
    NEUTRAL_GRIP_PULL_UP("NEUTRALGRIPPUP"),
    BARBELL_STEP_UP("BRBSTEPUP"),
    SMITH_MACHINE_HALF_SQUAT("SMTHMACHINEHSQT"),
    BEHIND_NECK_PRESS("BHNDNECKPRS"),
    /**
     * A uniqueName may start with a digit even though a Kotlin identifier cannot, so the code and
     * the constant name can differ in more than letter case.
     */
    ONE_ARM_MILITARY_PRESS("1ARMMP"),
    ONE_ARM_LAT_PULLDOWN("1ARMLATPDWN"),
    POWER_SNATCH("PWSNT"),
    PUSH_UP("PUSHUP"),
    PIN_BACK_SQUAT("PINBSQT"),
    BOARD_PRESS("BOARDPR"),
    COUNTER_MOVEMENT_JUMP("CMJ"),
    FLOOR_PRESS("FLOORP"),
    POWER_CLEAN("PWCLEAN"),
    SQUAT_JUMP("SJ"),
    LEG_PRESS("LEGPRESS"),
    TRAP_BAR_JUMP("HEXJMP"),
    LAT_PULLDOWN("LATPDWN"),
    SEATED_GOOD_MORNING("SEATEDGOODMRNG"),
    BENCH_PULL_ROW("BPRW"),
    HALF_FRONT_SQUAT("HALFFSQT"),
    ONE_ARM_DUMBELL_ROW("1ARMDMBRW"),
    NARROW_STANCE_BACK_SQUAT("NRWSTANCEBSQT"),
    PAUSE_FRONT_SQUAT("PAUSEFSQT"),
    HALF_SQUAT("HALFSQT"),
    LUNGE("LUNGE"),
    LANDMINE("LNDMN"),
    /**
     * The lookup compares with ==, which is case-sensitive, so this entry matches only the
     * mixed-case "BRBTRCPSPress" and not an all-uppercase form.
     */
    BARBELL_TRICEPS_PRESS("BRBTRCPSPress"),
    DROP_JUMP("DJ"),
    TRAP_BAR_DEADLIFT("HEXDL"),
    BARBELL_JUMP("BRBJMP"),
    INCLINE_BENCH_PRESS("INCLBP"),
    BULGARIAN_SPLIT_SQUAT("BLGSPLTSQT"),
    BEHIND_NECK_PULL_UP("BHNDNECKPUP"),
    DECLINE_BENCH_PRESS("DCLNBP"),
    HANG_SNATCH("HANGSNT"),
    SNATCH_FROM_BLOCKS("SNTBLOCKS"),
    SEATED_MILITARY_PRESS("SEATEDMP"),
    KETTLEBELL_SWING("KTBLLSWING"),
    SEATED_CABLE_ROW("SEATEDCABLERW"),
    SNATCH_HIGH_PULL("SNTHIGHPULL"),
    SMITH_MACHINE_BENCH_PRESS("SMITHMACHINEBP"),
    SINGLE_LEG_DEADLIFT("SLEGDL"),
    DIP("DIP"),
    ONE_ARM_BENCH_PRESS("1ARMBP"),
    ATG_SQUAT("ATGSQT"),
    SISSY_SQUAT("SISSYSQT"),
    CMJ_FREE_ARMS("CMJFREEARMS"),
    SMITH_MACHINE_MP("SMITHMACHINEMP"),
    REVERSE_GRIP_LAT_PULL_DOWN("REVERSEGRIPLATPDWN"),
    /**
     * LEG_EXTENSION and the later LEGEXT constant share the code "LEGEXT"; because this one is
     * declared first, a lookup of "LEGEXT" always returns LEG_EXTENSION.
     */
    LEG_EXTENSION("LEGEXT"),
    SMITH_MACHINE_INCLINE_BENCH_PRESS("SMITHMACHINEINCLBP"),
    PAUSE_BACK_SQUAT("PAUSEBSQT"),
    BICEPS_CURL("BICEPSCRL"),
    BEHIND_NECK_LAT_PULL_DOWN("BHNDNECKLATPDWN"),
    HANG_CLEAN("HANGCLN"),
    SEATED_BOX_JUMP("SEATEDBXJUMP"),
    CHAINED_SQUAT("CHNSQT"),
    GLUTE_HAM_RAISE("GLUTEHAMRAISE"),
    CHAINED_BENCH_PRESS("CHNBP"),
    BOX_SQUAT("BXSQT"),
    T_BAR_ROW("TBARRW"),
    CHIN_UP("CNUP"),
    BANDED_BACK_SQUAT("BNDBSQ"),
    NEUTRAL_GRIP_LAT_PULL_DOWN("NEUTRALGRIPLATPDWN"),
    /**
     * From here on, most constants use their code as their Kotlin name. Where the code starts with
     * "1", as "1ARMCBLRW2", the constant name leaves the digit out, because an identifier cannot
     * begin with a digit.
     */
    ARMMP1("ARMMP1"),
    ARMCBLRW2("1ARMCBLRW2"),
    ARMCBLRW("1ARMCBLRW"),
    ARMDMBRW2("1ARMDMBRW2"),
    ARMMP2("1ARMMP2"),
    ARMOVHEADTRCPSEXT1("1ARMOVHEADTRCPSEXT1"),
    ARMOVHEADTRCPSEXT2("1ARMOVHEADTRCPSEXT2"),
    BNDBSQT("BNDBSQT"),
    BRBSHRUG("BRBSHRUG"),
    BDIP1("BDIP1"),
    BDIP2("BDIP2"),
    BP2("BP2"),
    BP1("BP1"),
    BPLLRW("BPLLRW"),
    BICEPSCRL1("BICEPSCRL1"),
    BICEPSCRL2("BICEPSCRL2"),
    BXSQT1("BXSQT1"),
    BXSQT2("BXSQT2"),
    BLGSPSQT("BLGSPSQT"),
    CBLCRSSOVER1("CBLCRSSOVER1"),
    CBLCRSSOVER2("CBLCRSSOVER2"),
    CBLGLUTEKCKBACK1("CBLGLUTEKCKBACK1"),
    CBLGLUTEKCKBACK2("CBLGLUTEKCKBACK2"),
    CBLHIPABDC1("CBLHIPABDC1"),
    CBLHIPABDC2("CBLHIPABDC2"),
    CBLPLLOVER("CBLPLLOVER"),
    CHSTFLYMCHN1("CHSTFLYMCHN1"),
    CHSTFLYMCHN2("CHSTFLYMCHN2"),
    CHSTP1("CHSTP1"),
    CHSTP2("CHSTP2"),
    CLN("CLN"),
    CONCENTRATIONCRL1("CONCENTRATIONCRL1"),
    CONCENTRATIONCRL2("CONCENTRATIONCRL2"),
    DL1("DL1"),
    DL2("DL2"),
    DCLNBP2("DCLNBP2"),
    DCLNPUP1("DCLNPUP1"),
    DCLNPUP2("DCLNPUP2"),
    DIP2("DIP2"),
    DIP1("DIP1"),
    DMBBP1("DMBBP1"),
    DMBBP2("DMBBP2"),
    DMBRW1("DMBRW1"),
    DMBRW2("DMBRW2"),
    DMBBCRL1("DMBBCRL1"),
    DMBBCRL2("DMBBCRL2"),
    DMBBCRL3("DMBBCRL3"),
    DMBINCLBP1("DMBINCLBP1"),
    DMBINCLBP2("DMBINCLBP2"),
    DMBMP("DMBMP"),
    EZBARBCRL1("EZBARBCRL1"),
    EZBARBCRL2("EZBARBCRL2"),
    FP("FP"),
    FRRAISE("FRRAISE"),
    FSQT("FSQT"),
    GLUTEHMRAISE("GLUTEHMRAISE"),
    HPULL("HPULL"),
    HT2("HT2"),
    HT1("HT1"),
    INCLBP1("INCLBP1"),
    INCLBP2("INCLBP2"),
    INCLDMBCRL("INCLDMBCRL"),
    INCLHAMMERCRL1("INCLHAMMERCRL1"),
    INCLHAMMERCRL2("INCLHAMMERCRL2"),
    INCLPUP1("INCLPUP1"),
    INCLPUP2("INCLPUP2"),
    KTBLLSWNG("KTBLLSWNG"),
    KTBLLRW1("KTBLLRW1"),
    KTBLLRW2("KTBLLRW2"),
    LNDMN1("LNDMN1"),
    LNDMN2("LNDMN2"),
    LATPDWN1("LATPDWN1"),
    LATPDWN2("LATPDWN2"),
    LATPDWN3("LATPDWN3"),
    LATRAISE1("LATRAISE1"),
    LATRAISE2("LATRAISE2"),
    LEGCRL1("LEGCRL1"),
    LEGCRL2("LEGCRL2"),
    LEGPRESS1("LEGPRESS1"),
    LEGPRESS2("LEGPRESS2"),
    /**
     * A lookup of "LEGEXT" never reaches this constant, because LEG_EXTENSION, declared earlier
     * with the same code, matches first. This constant is still returned by values() and
     * valueOf("LEGEXT").
     */
    LEGEXT("LEGEXT"),
    LUNGESSPLITSQT("LUNGESSPLITSQT"),
    MCHNSHP1("MCHNSHP1"),
    MACHNSHP2("MACHNSHP2"),
    NECKCRL1("NECKCRL1"),
    NECKCRL2("NECKCRL2"),
    NECKCRL3("NECKCRL3"),
    NECKCRL4("NECKCRL4"),
    NECK1("NECK1"),
    NECK2("NECK2"),
    NRDCFALL1("NRDCFALL1"),
    NRDCFALL2("NRDCFALL2"),
    NRDCFALL3("NRDCFALL3"),
    OVRHEADTRIEXT1("OVRHEADTRIEXT1"),
    OVRHEADTRIEXT2("OVRHEADTRIEXT2"),
    PAUSEFSQ("PAUSEFSQ"),
    PINFSQ("PINFSQ"),
    PISTOLSQT1("PISTOLSQT1"),
    PISTOLSQT2("PISTOLSQT2"),
    STNDMP("STNDMP"),
    PUP2("PUP2"),
    PUP1("PUP1"),
    POVER1("POVER1"),
    POVER2("POVER2"),
    ROPECLMB3("ROPECLMB3"),
    ROPECLMB2("ROPECLMB2"),
    ROPECLMB1("ROPECLMB1"),
    SEALRW1("SEALRW1"),
    SEALRW2("SEALRW2"),
    STDBXJMP("STDBXJMP"),
    STDCBLRW1("STDCBLRW1"),
    STDCBLRW2("STDCBLRW2"),
    STDCALFRAISE1("STDCALFRAISE1"),
    STDCALFRAISE2("STDCALFRAISE2"),
    STDDMBBCRL1("STDDMBBCRL1"),
    STDDMBBCRL2("STDDMBBCRL2"),
    STDFRRAISE("STDFRRAISE"),
    STDMP2("STDMP2"),
    STDMP1("STDMP1"),
    STDNEUTRALMP1("STDNEUTRALMP1"),
    STDNEUTRALMP2("STDNEUTRALMP2"),
    STDSMTHMCHNMP2("STDSMTHMCHNMP2"),
    STDSMTHMCHNMP1("STDSMTHMCHNMP1"),
    STDGOODMRNG("STDGOODMRNG"),
    SHEXTERNROT1("SHEXTERNROT1"),
    SHEXTERNROT2("SHEXTERNROT2"),
    SNGLEGDL("SNGLEGDL"),
    SMITHMACHINEDECLBP("SMITHMACHINEDECLBP"),
    OVRHEADSQT("OVRHEADSQT"),
    SQT1("SQT1"),
    SQT2("SQT2"),
    SQT3("SQT3"),
    SQTJMP("SQTJMP"),
    STNDALTDMBP1("STNDALTDMBP1"),
    STNDALTDMBP2("STNDALTDMBP2"),
    STNDNEUTRALMP1("STNDNEUTRALMP1"),
    STNDNEUTRALMP2("STNDNEUTRALMP2"),
    TBARRW1("TBARRW1"),
    TBARRW2("TBARRW2"),
    VITRUVE("VITRUVE"),
    THGABDUCTMCHN1("THGABDUCTMCHN1"),
    THGABDUCTMCHN2("THGABDUCTMCHN2"),
    TRICPDWN("TRICPDWN"),
    WRSTCRL1("WRSTCRL1"),
    WRSTCRL2("WRSTCRL2"),
    /**
     * ZERCHER_SQT, declared earlier, has the same code "ZSQT", so
     * createFromExerciseUniqueName("ZSQT") returns ZERCHER_SQT rather than this constant.
     */
    ZSQT("ZSQT");

    @StringRes
    fun getStringResourceId(): Int {
        // The when is used as an expression over the enum and has no else branch, so the compiler
        // requires a branch for every constant. Adding a constant without adding a branch here
        // stops the build, and the result is never null.
        return when(this) {
            // The entries up to NEUTRAL_GRIP_LAT_PULL_DOWN map to resources named with the
            // vitruve_exercise_ prefix.
            DEADLIFT -> R.string.vitruve_exercise_dead_lift
            SUMO_DEADLIFT -> R.string.vitruve_exercise_sumo_dead_lift
            HIP_THRUST -> R.string.vitruve_exercise_hip_thrust
            SNATCH -> R.string.vitruve_exercise_snatch
            CLEAN -> R.string.vitruve_exercise_clean
            LOW_BAR_BACK_SQUAT -> R.string.vitruve_exercise_low_bar_back_squat
            HIGH_BAR_SQUAT -> R.string.vitruve_exercise_high_bar_squat
            FRONT_SQUAT -> R.string.vitruve_exercise_front_squat
            BENCH_PRESS -> R.string.vitruve_exercise_bench_press
            PUSH_PRESS -> R.string.vitruve_exercise_push_press
            ROW -> R.string.vitruve_exercise_row
            MILITARY_PRESS -> R.string.vitruve_exercise_military_press
            PULL_UPS -> R.string.vitruve_exercise_pull_ups
            TEST -> R.string.vitruve_exercise_test
            GLUTE_BRIDGE -> R.string.vitruve_exercise_glute_bridge
            ZERCHER_SQT -> R.string.vitruve_exercise_zercher_squat
            STIFF_LEGGED_DEADLIFT -> R.string.vitruve_exercise_stiff_legged_deadlift
            CLEAN_AND_JERK -> R.string.vitruve_exercise_clean_and_jerk
            PIN_FRONT_SQUAT -> R.string.vitruve_exercise_pin_front_squat
            GOOD_MORNING -> R.string.vitruve_exercise_good_morning
            BANDED_BENCH_PRESS -> R.string.vitruve_exercise_banded_bench_press
            SNATCH_DEADLIFT -> R.string.vitruve_exercise_snatch_deadlift
            SMITH_MACHINE_QUARTER_SQUAD -> R.string.vitruve_exercise_smith_machine_quarter_squat
            HAMSTRING_CURL -> R.string.vitruve_exercise_hamstring_curl
            BOX_JUMP -> R.string.vitruve_exercise_box_jump
            SEATED_BEHIND_NECK_PRESS -> R.string.vitruve_exercise_seated_behind_neck_press
            BACK_SQUAT_JUMP -> R.string.vitruve_exercise_back_squat_jump
            THRUSTER -> R.string.vitruve_exercise_thruster
            BENCH_DIP -> R.string.vitruve_exercise_bench_dip
            ROMANIAN_DEADLIFT -> R.string.vitruve_exercise_romanian_deadlift
            HIGH_PULL -> R.string.vitruve_exercise_high_pull
            SKULL_CRUSHERS -> R.string.vitruve_exercise_skull_crushers
            OVERHEAD_SQUAT -> R.string.vitruve_exercise_overhead_squat
            JERK -> R.string.vitruve_exercise_jerk
            SINGLE_LEG_ROMANIAN_DEADLIFT -> R.string.vitruve_exercise_single_leg_romanian_deadlift
            SPLIT_SQUAT -> R.string.vitruve_exercise_split_squat
            QUARTER_SQUAT -> R.string.vitruve_exercise_quarter_squat
            QUARTER_FRONT_SQUAT -> R.string.vitruve_exercise_quarter_front_squat
            SMITH_MACHINE_SQUAT -> R.string.vitruve_exercise_smith_machine_squat
            NEUTRAL_GRIP_PULL_UP -> R.string.vitruve_exercise_neutral_grip_pull_up
            BARBELL_STEP_UP -> R.string.vitruve_exercise_barbell_step_up
            SMITH_MACHINE_HALF_SQUAT -> R.string.vitruve_exercise_smith_machine_half_squat
            BEHIND_NECK_PRESS -> R.string.vitruve_exercise_behind_neck_press
            ONE_ARM_MILITARY_PRESS -> R.string.vitruve_exercise_one_arm_military_press
            ONE_ARM_LAT_PULLDOWN -> R.string.vitruve_exercise_one_arm_lat_pulldown
            POWER_SNATCH -> R.string.vitruve_exercise_power_snatch
            PUSH_UP -> R.string.vitruve_exercise_push_up
            PIN_BACK_SQUAT -> R.string.vitruve_exercise_pin_back_squat
            BOARD_PRESS -> R.string.vitruve_exercise_board_press
            COUNTER_MOVEMENT_JUMP -> R.string.vitruve_exercise_counter_movement_jump
            FLOOR_PRESS -> R.string.vitruve_exercise_floor_press
            POWER_CLEAN -> R.string.vitruve_exercise_power_clean
            SQUAT_JUMP -> R.string.vitruve_exercise_squat_jump
            LEG_PRESS -> R.string.vitruve_exercise_leg_press
            TRAP_BAR_JUMP -> R.string.vitruve_exercise_trap_bar_jump
            LAT_PULLDOWN -> R.string.vitruve_exercise_lat_pulldown
            SEATED_GOOD_MORNING -> R.string.vitruve_exercise_seated_good_morning
            BENCH_PULL_ROW -> R.string.vitruve_exercise_bench_pull_row
            HALF_FRONT_SQUAT -> R.string.vitruve_exercise_half_front_squat
            ONE_ARM_DUMBELL_ROW -> R.string.vitruve_exercise_one_arm_dumbell_row
            NARROW_STANCE_BACK_SQUAT -> R.string.vitruve_exercise_narrow_stance_back_squat
            PAUSE_FRONT_SQUAT -> R.string.vitruve_exercise_pause_front_squat
            HALF_SQUAT -> R.string.vitruve_exercise_half_squat
            LUNGE -> R.string.vitruve_exercise_lunge
            LANDMINE -> R.string.vitruve_exercise_landmine
            BARBELL_TRICEPS_PRESS -> R.string.vitruve_exercise_barbell_triceps_press
            DROP_JUMP -> R.string.vitruve_exercise_drop_jump
            TRAP_BAR_DEADLIFT -> R.string.vitruve_exercise_trap_bar_deadlift
            BARBELL_JUMP -> R.string.vitruve_exercise_barbell_jump
            INCLINE_BENCH_PRESS -> R.string.vitruve_exercise_incline_bench_press
            BULGARIAN_SPLIT_SQUAT -> R.string.vitruve_exercise_bulgarian_split_squat
            BEHIND_NECK_PULL_UP -> R.string.vitruve_exercise_behind_neck_pull_up
            DECLINE_BENCH_PRESS -> R.string.vitruve_exercise_decline_bench_press
            HANG_SNATCH -> R.string.vitruve_exercise_hang_snatch
            SNATCH_FROM_BLOCKS -> R.string.vitruve_exercise_snatch_from_blocks
            SEATED_MILITARY_PRESS -> R.string.vitruve_exercise_seated_military_press
            KETTLEBELL_SWING -> R.string.vitruve_exercise_kettlebell_swing
            SEATED_CABLE_ROW -> R.string.vitruve_exercise_seated_cable_row
            SNATCH_HIGH_PULL -> R.string.vitruve_exercise_snatch_high_pull
            SMITH_MACHINE_BENCH_PRESS -> R.string.vitruve_exercise_smith_machine_bench_press
            SINGLE_LEG_DEADLIFT -> R.string.vitruve_exercise_single_leg_deadlift
            DIP -> R.string.vitruve_exercise_dip
            ONE_ARM_BENCH_PRESS -> R.string.vitruve_exercise_one_arm_bench_press
            ATG_SQUAT -> R.string.vitruve_exercise_atg_squat
            SISSY_SQUAT -> R.string.vitruve_exercise_sissy_squat
            CMJ_FREE_ARMS -> R.string.vitruve_exercise_cmj_free_arms
            SMITH_MACHINE_MP -> R.string.vitruve_exercise_smith_machine_mp
            REVERSE_GRIP_LAT_PULL_DOWN -> R.string.vitruve_exercise_reverse_grip_lat_pull_down
            LEG_EXTENSION -> R.string.vitruve_exercise_leg_extension
            SMITH_MACHINE_INCLINE_BENCH_PRESS -> R.string.vitruve_exercise_smith_machine_incline_bench_press
            PAUSE_BACK_SQUAT -> R.string.vitruve_exercise_pause_back_squat
            BICEPS_CURL -> R.string.vitruve_exercise_biceps_curl
            BEHIND_NECK_LAT_PULL_DOWN -> R.string.vitruve_exercise_behind_neck_lat_pull_down
            HANG_CLEAN -> R.string.vitruve_exercise_hang_clean
            SEATED_BOX_JUMP -> R.string.vitruve_exercise_seated_box_jump
            CHAINED_SQUAT -> R.string.vitruve_exercise_chained_squat
            GLUTE_HAM_RAISE -> R.string.vitruve_exercise_glute_ham_raise
            CHAINED_BENCH_PRESS -> R.string.vitruve_exercise_chained_bench_press
            BOX_SQUAT -> R.string.vitruve_exercise_box_squat
            T_BAR_ROW -> R.string.vitruve_exercise_t_bar_row
            CHIN_UP -> R.string.vitruve_exercise_chin_up
            BANDED_BACK_SQUAT -> R.string.vitruve_exercise_banded_back_squat
            NEUTRAL_GRIP_LAT_PULL_DOWN -> R.string.vitruve_exercise_neutral_grip_lat_pulldown
            // For most of the remaining entries, the resource key is the constant name in lower
            // case, for example ARMMP1 maps to R.string.armmp1.
            ARMMP1 -> R.string.armmp1
            ARMCBLRW2 -> R.string.armcblrw2
            ARMCBLRW -> R.string.armcblrw
            ARMDMBRW2 -> R.string.armdmbrw2
            ARMMP2 -> R.string.armmp2
            ARMOVHEADTRCPSEXT1 -> R.string.armovheadtrcpsext1
            ARMOVHEADTRCPSEXT2 -> R.string.armovheadtrcpsext2
            BNDBSQT -> R.string.bndbsqt
            BRBSHRUG -> R.string.brbshrug
            BDIP1 -> R.string.bdip1
            BDIP2 -> R.string.bdip2
            BP2 -> R.string.bp2
            BP1 -> R.string.bp1
            BPLLRW -> R.string.bpllrwp
            BICEPSCRL1 -> R.string.bicepscrl1
            BICEPSCRL2 -> R.string.bicepscrl2
            BXSQT1 -> R.string.bxsqt1
            BXSQT2 -> R.string.bxsqt2
            BLGSPSQT -> R.string.blgspsqt
            CBLCRSSOVER1 -> R.string.cblcrssover1
            CBLCRSSOVER2 -> R.string.cblcrssover2
            CBLGLUTEKCKBACK1 -> R.string.cblglutekckback1
            CBLGLUTEKCKBACK2 -> R.string.cblglutekckback2
            CBLHIPABDC1 -> R.string.cblhipabdc1
            CBLHIPABDC2 -> R.string.cblhipabdc2
            CBLPLLOVER -> R.string.cblpllover
            CHSTFLYMCHN1 -> R.string.chstflymchn1
            CHSTFLYMCHN2 -> R.string.chstflymchn2
            CHSTP1 -> R.string.chstp1
            CHSTP2 -> R.string.chstp2
            CLN -> R.string.cln
            CONCENTRATIONCRL1 -> R.string.concentrationcrl1
            CONCENTRATIONCRL2 -> R.string.concentrationcrl2
            DL1 -> R.string.dl1
            DL2 -> R.string.dl2
            DCLNBP2 -> R.string.dclnbp2
            DCLNPUP1 -> R.string.dclnpup1
            DCLNPUP2 -> R.string.dclnpup2
            DIP2 -> R.string.dip2
            DIP1 -> R.string.dip1
            DMBBP1 -> R.string.dmbbp1
            DMBBP2 -> R.string.dmbbp2
            DMBRW1 -> R.string.dmbrw1
            DMBRW2 -> R.string.dmbrw2
            DMBBCRL1 -> R.string.dmbbcrl1
            DMBBCRL2 -> R.string.dmbbcrl2
            DMBBCRL3 -> R.string.dmbbcrl3
            DMBINCLBP1 -> R.string.dmbinclbp1
            DMBINCLBP2 -> R.string.dmbinclbp2
            DMBMP -> R.string.dmbmp
            EZBARBCRL1 -> R.string.ezbarbcrl1
            EZBARBCRL2 -> R.string.ezbarbcrl2
            FP -> R.string.fp
            FRRAISE -> R.string.frraise
            FSQT -> R.string.fsqt
            GLUTEHMRAISE -> R.string.glutehmraise
            HPULL -> R.string.hpull
            HT2 -> R.string.ht2
            HT1 -> R.string.ht1
            INCLBP1 -> R.string.inclbp1
            INCLBP2 -> R.string.inclbp2
            INCLDMBCRL -> R.string.incldmbcrl
            INCLHAMMERCRL1 -> R.string.inclhammercrl1
            INCLHAMMERCRL2 -> R.string.inclhammercrl2
            INCLPUP1 -> R.string.inclpup1
            INCLPUP2 -> R.string.inclpup2
            KTBLLSWNG -> R.string.ktbllswng
            KTBLLRW1 -> R.string.ktbllrw1
            KTBLLRW2 -> R.string.ktbllrw2
            LNDMN1 -> R.string.lndmn1
            LNDMN2 -> R.string.lndmn2
            LATPDWN1 -> R.string.latpdwn1
            LATPDWN2 -> R.string.latpdwn2
            LATPDWN3 -> R.string.latpdwn3
            LATRAISE1 -> R.string.latraise1
            LATRAISE2 -> R.string.latraise2
            LEGCRL1 -> R.string.legcrl1
            LEGCRL2 -> R.string.legcrl2
            LEGPRESS1 -> R.string.legpress1
            LEGPRESS2 -> R.string.legpress2
            LEGEXT -> R.string.legext
            LUNGESSPLITSQT -> R.string.lungessplitsqt
            MCHNSHP1 -> R.string.mchnshp1
            MACHNSHP2 -> R.string.machnshp2
            NECKCRL1 -> R.string.neckcrl1
            NECKCRL2 -> R.string.neckcrl2
            NECKCRL3 -> R.string.neckcrl3
            NECKCRL4 -> R.string.neckcrl4
            NECK1 -> R.string.neck1
            NECK2 -> R.string.neck2
            NRDCFALL1 -> R.string.nrdcfall1
            NRDCFALL2 -> R.string.nrdcfall2
            NRDCFALL3 -> R.string.nrdcfall3
            OVRHEADTRIEXT1 -> R.string.ovrheadtriext1
            OVRHEADTRIEXT2 -> R.string.ovrheadtriext2
            PAUSEFSQ -> R.string.pausefsq
            PINFSQ -> R.string.pinfsq
            PISTOLSQT1 -> R.string.pistolsqt1
            PISTOLSQT2 -> R.string.pistolsqt2
            STNDMP -> R.string.stndmp
            PUP2 -> R.string.pup2
            PUP1 -> R.string.pup1
            POVER1 -> R.string.pover1
            POVER2 -> R.string.pover2
            ROPECLMB3 -> R.string.ropeclmb3
            ROPECLMB2 -> R.string.ropeclmb2
            ROPECLMB1 -> R.string.ropeclmb1
            SEALRW1 -> R.string.sealrw1
            SEALRW2 -> R.string.sealrw2
            STDBXJMP -> R.string.stdbxjmp
            STDCBLRW1 -> R.string.stdcblrw1
            STDCBLRW2 -> R.string.stdcblrw2
            STDCALFRAISE1 -> R.string.stdcalfraise1
            STDCALFRAISE2 -> R.string.stdcalfraise2
            STDDMBBCRL1 -> R.string.stddmbbcrl1
            STDDMBBCRL2 -> R.string.stddmbbcrl2
            STDFRRAISE -> R.string.stdfrraise
            STDMP2 -> R.string.stdmp2
            STDMP1 -> R.string.stdmp1
            STDNEUTRALMP1 -> R.string.stdneutralmp1
            STDNEUTRALMP2 -> R.string.stdneutralmp2
            STDSMTHMCHNMP2 -> R.string.stdsmthmchnmp2
            STDSMTHMCHNMP1 -> R.string.stdsmthmchnmp1
            STDGOODMRNG -> R.string.stdgoodmrng
            SHEXTERNROT1 -> R.string.shexternrot1
            SHEXTERNROT2 -> R.string.shexternrot2
            SNGLEGDL -> R.string.snglegdl
            SMITHMACHINEDECLBP -> R.string.smithmachinedeclbp
            OVRHEADSQT -> R.string.ovrheadsqt
            SQT1 -> R.string.sqt1
            SQT2 -> R.string.sqt2
            SQT3 -> R.string.sqt3
            SQTJMP -> R.string.sqtjmp
            STNDALTDMBP1 -> R.string.stndaltdmbp1
            STNDALTDMBP2 -> R.string.stndaltdmbp2
            STNDNEUTRALMP1 -> R.string.stndneutralmp1
            STNDNEUTRALMP2 -> R.string.stndneutralmp2
            TBARRW1 -> R.string.tbarrw1
            TBARRW2 -> R.string.tbarrw2
            VITRUVE -> R.string.vitruve
            THGABDUCTMCHN1 -> R.string.thgabductmchn1
            THGABDUCTMCHN2 -> R.string.thgabductmchn2
            TRICPDWN -> R.string.tricpdwn
            WRSTCRL1 -> R.string.wrstcrl1
            WRSTCRL2 -> R.string.wrstcrl2
            ZSQT -> R.string.zsqt
        }
    }

    /**
     * The companion holds the lookups that start from a raw code string, because at that point no
     * constant exists yet to call getStringResourceId on.
     */
    companion object {
        /**
         * This is a var holding a read-only List, so a caller can replace the whole list but not
         * add to the list in place. It is written out by hand rather than built from the enum, so
         * a change to these constants' codes must also be made here. Every string currently in it
         * is the uniqueName of one of the first fourteen constants.
         */
        var genericExerciseIds = listOf(
                "DL", "BP", "HT", "BSQ", "FSQ",
                "MP", "PU", "SDL", "ROW", "HSQ",
                "SNT", "CLE", "PP", "TEST"
        )

        /**
         * Returns the first constant whose uniqueName equals the argument exactly, or null when
         * none does. For example "SDL" gives SUMO_DEADLIFT, while "sdl" and "XYZ" give null,
         * because the match is case-sensitive and has no fallback.
         */
        fun createFromExerciseUniqueName(uniqueName: String): ExerciseName? {
            // values() returns a fresh array on each call and the scan is linear, so each lookup
            // costs one pass over every constant until the first match.
            for (exerciseName in ExerciseName.values()) {
                if (exerciseName.uniqueName == uniqueName) return exerciseName
            }

            // Null is reached only after every constant has been checked without a match. Callers
            // must handle it, as localizedNameOrDefault does below.
            return null
        }

        /**
         * Function that validates an exercise unique name
         * and create a valid exercise name corresponding
         * to its localization. Use default value by default
         */
        fun localizedNameOrDefault(
            context: Context, exerciseUniqueName: String,
            exerciseDefaultName: String
        ): String {
            // An unknown code is not an error here: the null result simply chooses the default
            // branch further down.
            val exerciseName: ExerciseName? = createFromExerciseUniqueName(exerciseUniqueName)
            // The safe call yields null only when the lookup failed, because getStringResourceId
            // itself always returns an id. Trace for "SDL": SUMO_DEADLIFT gives
            // R.string.vitruve_exercise_sumo_dead_lift, which is non-null, so the localized branch
            // runs.
            @StringRes val exerciseStringResId = exerciseName?.getStringResourceId()

            // Trace for an unknown code such as "XYZ": exerciseName is null, so
            // exerciseStringResId is null and the caller's exerciseDefaultName is returned
            // unchanged. No resources are read on that path.
            return if (exerciseStringResId != null) {
                // A ResourcesCompat is built from the given context on every call that finds a
                // match. The returned text therefore follows whatever resources that context
                // resolves to.
                val resources = ResourcesCompat(context)
                resources.getString(exerciseStringResId)
            } else {
                // If no exercise matches the unique name then use default name
                exerciseDefaultName
            }
        }
    }
}
