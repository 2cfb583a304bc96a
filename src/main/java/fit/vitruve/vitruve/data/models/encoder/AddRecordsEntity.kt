/*
 * Bundles location, user-record and training-record lists into one object that Gson maps to the
 * matching JSON keys.
 */
package fit.vitruve.vitruve.data.models.encoder

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.LocationsEntity
import fit.vitruve.vitruve.data.models.TrainingRecordsEntity
import fit.vitruve.vitruve.data.models.UserRecordsEntity

/**
 * Each list is required at construction, so pass an empty list when there is nothing to send.
 */
data class AddRecordsEntity(

    @SerializedName("locations")
    val locations: ArrayList<LocationsEntity>,
    @SerializedName("userRecords")
    val userRecords: ArrayList<UserRecordsEntity>,
    @SerializedName("trainingRecords")
    val trainingRecords: ArrayList<TrainingRecordsEntity>
)
