package fit.vitruve.vitruve.data.models.exercise

import android.content.Context

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

import java.io.Serializable

/**
 * Model of muscle name.
 * Name can be described by response Json key name.
 *
 * @property rawValue is standard name of muscle.
 */
enum class MuscleName(
    val rawValue: String
): Serializable {
    @SerializedName("TRAPS")
    TRAPS("TRAPS"),
    @SerializedName("SHOULDERS")
    SHOULDERS("SHOULDERS"),
    @SerializedName("LATS")
    LATS("LATS"),
    @SerializedName("PECTORAL")
    PECTORAL("PECTORAL"),
    @SerializedName("TRICEPS")
    TRICEPS("TRICEPS"),
    @SerializedName("BICEPS")
    BICEPS("BICEPS"),
    @SerializedName("ABS")
    ABS("ABS"),
    @SerializedName("FOREARMS")
    FOREARMS("FOREARMS"),
    @SerializedName("NECK")
    NECK("NECK"),
    @SerializedName("LOWER_BACK")
    LOWER_BACK("LOWER_BACK"),
    @SerializedName("GLUTES")
    GLUTES("GLUTES"),
    @SerializedName("QUADS")
    QUADS("QUADS"),
    @SerializedName("HAMSTRINGS")
    HAMSTRINGS("HAMSTRINGS"),
    @SerializedName("CALVES")
    CALVES("CALVES");

    /**
     * Find string resource id by muscle name.
     *
     * @return value id of string resources.
     */
    fun getStringResourceId(): Int {
        // This when has no else branch, so a new constant will not compile until it is given a
        // string resource here. Resource ids can change between builds, so store rawValue rather
        // than the returned id.
        return when (this) {
            TRAPS -> R.string.vitruve_muscles_traps
            SHOULDERS -> R.string.vitruve_muscles_shoulders
            LATS -> R.string.vitruve_muscles_lats
            PECTORAL -> R.string.vitruve_muscles_pectoral
            TRICEPS -> R.string.vitruve_muscles_triceps
            BICEPS -> R.string.vitruve_muscles_biceps
            ABS -> R.string.vitruve_muscles_abs
            FOREARMS -> R.string.vitruve_muscles_forearms
            NECK -> R.string.vitruve_muscles_neck
            LOWER_BACK -> R.string.vitruve_muscles_lower_back
            GLUTES -> R.string.vitruve_muscles_glutes
            QUADS -> R.string.vitruve_muscles_quads
            HAMSTRINGS -> R.string.vitruve_muscles_hamstrings
            CALVES -> R.string.vitruve_muscles_calves
        }
    }

    /**
     * Get the localized muscle name.
     *
     * @param context is used to resolve the string resource.
     * @return string value mapped for muscle name.
     */
    fun localizedName(context: Context): String =
        ResourcesCompat(context).getString(getStringResourceId())
}
