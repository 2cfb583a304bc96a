/*
 * Moves a muscle's id, name, resource id and work group through an Android Parcel using
 * hand-written Parcelable code, so writeToParcel and createFromParcel must handle the same fields
 * in the same order.
 */
package fit.vitruve.vitruve.presentation.models

import android.os.Parcel
import android.os.Parcelable

data class ExerciseMuscleInfo(
    val firebaseID: String,
    val name: String,
    val nameResourceId: Int,
    val workGroup: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firebaseID)
        parcel.writeString(name)
        parcel.writeInt(nameResourceId)
        parcel.writeString(workGroup)
    }

    /**
     * Named CREATOR so the Android framework finds it as this type's Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<ExerciseMuscleInfo> {
        /**
         * Reads the fields back in the order they were written, and each !! throws if a string
         * came back null.
         */
        override fun createFromParcel(parcel: Parcel): ExerciseMuscleInfo {
            return ExerciseMuscleInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<ExerciseMuscleInfo?> = arrayOfNulls(size)
    }
}
