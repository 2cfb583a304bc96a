/*
 * Body-region choice that can be placed in a Parcel as its constant name and restored with
 * valueOf.
 */
package fit.vitruve.vitruve.presentation.models

import android.os.Parcel
import android.os.Parcelable

public enum class MuscleWorkGroupInfo(
    public val rawValue: String
) : Parcelable {
    LOWER_BODY("LOWER_BODY"),
    UPPER_BODY("UPPER_BODY"),
    BOTH("BOTH");

    override fun describeContents(): Int = 0

    /**
     * The write relies on name, not rawValue, so it matches the valueOf lookup in Creator.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int): Unit =
        parcel.writeString(name)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MuscleWorkGroupInfo> = Creator()
    }

    class Creator : Parcelable.Creator<MuscleWorkGroupInfo> {
        /**
         * This throws if the string is null or is not one of the three constant names.
         */
        override fun createFromParcel(parcel: Parcel) =
            valueOf(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<MuscleWorkGroupInfo>(size)
    }
}
