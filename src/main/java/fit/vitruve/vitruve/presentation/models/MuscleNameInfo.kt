/*
 * Muscle names that can be passed in a Parcel and turned into localized display text. Each entry
 * maps to a string resource id, which localizedName resolves through ResourcesCompat for the given
 * Context. When the enum is written to a Parcel, only the constant name goes in, and Creator reads
 * it back with valueOf. The parcel round trip therefore depends on constant names, not on
 * rawValue, so renaming a constant breaks reading of previously written parcels.
 */
package fit.vitruve.vitruve.presentation.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

public enum class MuscleNameInfo(
    public var rawValue: String
) : Parcelable {
    TRAPS("TRAPS"),
    SHOULDERS("SHOULDERS"),
    LATS("LATS"),
    PECTORAL("PECTORAL"),
    TRICEPS("TRICEPS"),
    BICEPS("BICEPS"),
    ABS("ABS"),
    FOREARMS("FOREARMS"),
    NECK("NECK"),
    LOWER_BACK("LOWER_BACK"),
    GLUTES("GLUTES"),
    QUADS("QUADS"),
    HAMSTRINGS("HAMSTRINGS"),
    CALVES("CALVES");

    /**
     * Computed on every access, and the exhaustive when makes adding a constant fail to compile
     * until it gets a string resource.
     */
    public val stringResourceId: Int
        get() {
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

    public fun localizedName(context: Context): String {
        return ResourcesCompat(
            context
        )
            .getString(stringResourceId)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) =
        parcel.writeString(name)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MuscleNameInfo> = Creator()
    }

    class Creator : Parcelable.Creator<MuscleNameInfo> {
        /**
         * The non-null assertion throws on a null string, and valueOf throws
         * IllegalArgumentException for a name not declared here.
         */
        override fun createFromParcel(parcel: Parcel) =
            valueOf(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<MuscleNameInfo>(size)
    }
}
