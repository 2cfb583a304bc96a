/*
 * Carries the fields of a new or edited exercise as an Android Parcelable, so it can travel
 * between components inside a Parcel. writeToParcel writes every field in a fixed order, and the
 * private Parcel constructor reads them back in that same order, so any field change must be made
 * in both places together. Nullable primitives, enums and the formula list are preceded by an int
 * flag, 0 for null and 1 for present. Enums are stored by name and formulas through Java
 * serialization.
 */
package fit.vitruve.vitruve.domain.models.exercise

import android.os.Parcel
import android.os.Parcelable
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup

data class NewExercise(
  val name: String? = null,
  val uniqueName: String? = null,
  val comments: String? = null,
  val imagePath: String? = null,
  val vitruveTags: List<String>? = null,
  val customTags: List<String>? = null,
  val isFavourite: Boolean? = false,
  val rom: Int? = null,
  val thresholdRM: Double? = null,
  val predominantWorkGroup: MuscleWorkGroup? = null,
  val muscles: List<String>? = null,
  val videoUrl: String? = null,
  val formula: ExerciseFormula? = null,
  val formulas: List<ExerciseFormula>? = null,
  val isGenericAthleteExercise: Boolean? = null,
  val templateId: String? = null,
  val firebaseId: String? = null,
  val createFrom: CreateFrom? = null,
  val editFrom: EditFrom? = null
) : Parcelable {
  /**
   * Fields are read by position alone, so one read out of step with writeToParcel corrupts every
   * later field. valueOf throws if a stored enum name no longer matches a constant.
   */
  private constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.createStringArrayList(),
      parcel.createStringArrayList(),
      if (parcel.readInt() == 0) null else parcel.readInt() != 0,
      if (parcel.readInt() == 0) null else parcel.readInt(),
      if (parcel.readInt() == 0) null else parcel.readDouble(),
      if (parcel.readInt() == 0) null else MuscleWorkGroup.valueOf(parcel.readString()!!),
      parcel.createStringArrayList(),
      parcel.readString(),
      parcel.readSerializable() as ExerciseFormula?,
      if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
        ArrayList<ExerciseFormula>(size).apply {
          // The formula list arrives as its flag, then its size, then each item. For example, two
          // formulas are read as 1, 2, then two serialized objects.
          repeat(size) {
            add(parcel.readSerializable() as ExerciseFormula)
          }
        }
      },
      if (parcel.readInt() == 0) null else parcel.readInt() != 0,
    parcel.readString(),
    parcel.readString(),
    if (parcel.readInt() == 0) null else CreateFrom.valueOf(parcel.readString()!!),
    if (parcel.readInt() == 0) null else EditFrom.valueOf(parcel.readString()!!),
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeString(uniqueName)
    parcel.writeString(comments)
    parcel.writeString(imagePath)
    parcel.writeStringList(vitruveTags)
    parcel.writeStringList(customTags)
    // Null is kept distinct from false. Null writes a single 0, true writes 1 then 1, and false
    // writes 1 then 0.
    if (isFavourite == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeInt(if (isFavourite == true) 1 else 0)
    }
    if (rom == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeInt(rom)
    }
    if (thresholdRM == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeDouble(thresholdRM)
    }
    if (predominantWorkGroup == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeString(predominantWorkGroup.name)
    }
    parcel.writeStringList(muscles)
    parcel.writeString(videoUrl)
    // No flag is written here because Parcel's serializable encoding records null itself. The
    // constructor casts the result to a nullable type to match.
    parcel.writeSerializable(formula)
    if (formulas == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeInt(formulas.size)
      formulas.forEach { parcel.writeSerializable(it) }
    }
    if (isGenericAthleteExercise == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeInt(if (isGenericAthleteExercise == true) 1 else 0)
    }
    parcel.writeString(templateId)
    parcel.writeString(firebaseId)
    if (createFrom == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeString(createFrom.name)
    }
    if (editFrom == null) parcel.writeInt(0) else {
      parcel.writeInt(1)
      parcel.writeString(editFrom.name)
    }
  }

  /**
   * Returning 0 declares that the flattened contents hold no file descriptors.
   */
  override fun describeContents(): Int = 0

  class Creator : Parcelable.Creator<NewExercise> {
    override fun createFromParcel(parcel: Parcel): NewExercise = NewExercise(parcel)
    override fun newArray(size: Int): Array<NewExercise?> = arrayOfNulls<NewExercise?>(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<NewExercise> = Creator()
  }
}
