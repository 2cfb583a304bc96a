/*
 * Lets the user adjust the weight and velocity of one test passed in through the intent, either an
 * EquationTest or a VBTCamEquationTest, and hands the edited test back to the caller. The intent
 * wrapper is built lazily once, and edits are written onto the tests it holds by two paths:
 * picking a repetition in the list, which sets the velocity, or the manual dialog, which converts
 * typed text through the ViewModel. Both paths refresh the screen labels and the dialog hints
 * through setUpWeightAndVelocity. Saving puts whichever test is present into the result Intent and
 * finishes, and analytics events are logged after each kind of edit and on save.
 */
package fit.vitruve.vitruve.presentation.views.editEquations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityEditEquationBinding
import fit.vitruve.vitruve.databinding.LayoutEditEquationManuallyBinding
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.EquationTest
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTest
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal

class EditEquationActivity : VitruveActivity() {

    /* ***** VARIABLES ***** */
    /** EditEquationActivity views binding control */
    private val binding by lazy { ActivityEditEquationBinding.inflate(layoutInflater) }

    /** LayoutEditEquationManuallyBinding views binding control */
    private val editManuallyBinding by lazy { LayoutEditEquationManuallyBinding.inflate(layoutInflater) }

    /** EditEquationRepetitionAdapter repetition adapter control */
    private lateinit var repetitionsAdapter: EditEquationRepetitionAdapter

    /** EditEquationActivityIntent data control */
    private val intentData by lazy { EditEquationActivityIntent.Data(intent) }

    /** EditEquationViewModel edit equation activity ViewModel */
    private val editEquationViewModel: EditEquationViewModel by injectedViewModels()

    /* ***** OVERRIDE METHODS ***** */
    /** override onCreate method | Inflate activity view and initialize fields */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs after setContentView, so the binding's views are already attached when labels, list
        // and clicks are set up.
        setUpUi()
    }

    /* ***** METHODS ***** */
    /** setUpUi method | Initialize views, click's and info */
    private fun setUpUi() {
        setUpWeightAndVelocity()
        setUpRepetitionsRecyclerView()
        setUpSaveButtonClick()
        setUpManualButtonClick()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // when action bar item is selected
        if (item.itemId == android.R.id.home) {
            // call onBackPressed to "move back" in the activity stack
            onBackPressed()
        }
        // The home item is handled by going back, but the result of super is still returned for
        // every item.
        return super.onOptionsItemSelected(item)
    }

    /** setUpRepetitionsRecyclerView method | Initialize repetitions recyclerView and set adapter and info */
    private fun setUpRepetitionsRecyclerView() {
        // The adapter must be assigned here, before setInfoToRepetitionsRecyclerView uses it, or
        // the lateinit access would throw.
        repetitionsAdapter = getInjected<EditEquationRepetitionAdapter>()
        setInfoToRepetitionsRecyclerView()
        binding.repetitionRecyclerViewEditEquation.layoutManager = LinearLayoutManager(this)
        binding.repetitionRecyclerViewEditEquation.adapter = repetitionsAdapter
    }

    /** setInfoToRepetitionsRecyclerView method | Initialize repetitionsAdapter with info */
    private fun setInfoToRepetitionsRecyclerView() {
        // The list is filled only for whichever test is present; the callback receives the
        // velocity of the repetition the user picked.
        intentData.equationTest?.repetitions?.let { repetitions ->
            repetitionsAdapter.setInfo(
                repetitionsAdapter.convertDataToEditRepetitionItemList(repetitions),
                sessionData.user.mainVelocityMetric,
                sessionData.user.preferredSystemOfMeasurement
            ) { selectedVelocity ->
                setUpWeightAndVelocity(selectedVelocity)
                // The labels are refreshed from the picked value itself, and the value is stored
                // on the EquationTest as meanPropulsiveVelocity before the adapter redraws.
                intentData.equationTest?.meanPropulsiveVelocity = selectedVelocity
                repetitionsAdapter.update()
                sendNewEquationVelocitySelectedToAnalytics()
            }
        }
        // The VBTCamEquationTest path does the same, but stores the picked value as
        // averageVelocity.
        intentData.equationVbtTest?.let { equationVbtTest ->
            repetitionsAdapter.setInfo(
                repetitionsAdapter.convertDataToEditRepetitionItemList(equationVbtTest),
                sessionData.user.mainVelocityMetric,
                sessionData.user.preferredSystemOfMeasurement
            ) { selectedVelocity ->
                setUpWeightAndVelocity(selectedVelocity)
                intentData.equationVbtTest?.averageVelocity = selectedVelocity
                repetitionsAdapter.update()
                sendNewEquationVelocitySelectedToAnalytics()
            }
        }
    }

    /** setUpSaveButtonClick method | Initialize saveButton and set click action */
    private fun setUpSaveButtonClick() {
        binding.saveButtonEditEquation.setOnClickListener {
            // finish() inside saveEquation does not stop this handler, so the records event is
            // still logged after the result is set.
            saveEquation()
            sendNewEquationEditRecordsToAnalytics()
        }
    }

    /** saveEquation method | Save EquationTest/VBTCamEquationTest edit data and close activity */
    private fun saveEquation() {
        val data = Intent()
        // When an EquationTest is present it wins; when neither test is present the caller still
        // gets RESULT_OK with an Intent carrying no extras.
        if (intentData.equationTest != null) data.putExtra("equationTest", intentData.equationTest as EquationTest)
        else if (intentData.equationVbtTest != null) data.putExtra(
            "equationVbtTest",
            intentData.equationVbtTest as VBTCamEquationTest
        )
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /** setUpWeightAndVelocity method | Initialize weightTextView and velocityTextView with info */
    private fun setUpWeightAndVelocity(
        initialVelocity: BigDecimal? = null,
        initialWeight: BigDecimal? = null
    ) {
        // Velocity comes from the argument first, then the EquationTest's velocity, then the
        // VBTCamEquationTest's averageVelocity; with no argument and only a VBT test whose
        // averageVelocity is 0.8, the label shows 0.8 converted and formatted.
        var velocity = initialVelocity
        if (velocity == null) {
            velocity = intentData.equationTest?.velocity
            if (velocity == null) velocity = intentData.equationVbtTest?.averageVelocity
        }
        // Values are wrapped as SI units for the ViewModel to convert and format; a missing value
        // shows the no-data string.
        val v = velocity?.let {
            editEquationViewModel.convertAndFormat(
                UnitWithValue.SISpeed(it),
                true,
                2,
                2,
            )
        } ?: getString(R.string.vitruve_no_data)
        // Weight follows the same order: the argument, then the EquationTest's liftWeight, then
        // the VBTCamEquationTest's liftWeight.
        var weight = initialWeight
        if (weight == null) {
            weight = intentData.equationTest?.liftWeight
            if (weight == null) weight = intentData.equationVbtTest?.liftWeight
        }
        val w = weight?.let {
            editEquationViewModel.convertAndFormat(
                UnitWithValue.SIWeight(it),
                true,
                2,
                2,
            )
        } ?: getString(R.string.vitruve_no_data)
        binding.velocityTextViewEditEquation.text = v
        binding.weightTextViewEditEquation.text = w
        // The dialog fields get the current values as hints, so an empty field shows what will be
        // kept.
        editManuallyBinding.velocityEditTextEditEquationManuallyDialog.hint = v
        editManuallyBinding.weightEditTextEditEquationManuallyDialog.hint = w
    }

    /** setUpManualButtonClick method | Initialize manualButton and set click action */
    private fun setUpManualButtonClick() {
        binding.manualButtonEditEquation.setOnClickListener {
            // Both inputs are reconfigured as single-line decimal fields each time the button is
            // clicked, before the dialog is shown.
            editManuallyBinding.weightEditTextEditEquationManuallyDialog.apply {
                setSingleLine()
                setUpForDecimalNumbersInput()
            }
            editManuallyBinding.velocityEditTextEditEquationManuallyDialog.apply {
                setSingleLine()
                setUpForDecimalNumbersInput()
            }
            editManuallyDialog()
        }
    }

    /** editManuallyDialog method | Initialize manually dialog views and set actions */
    private fun editManuallyDialog() {
        // The same layout from editManuallyBinding is reused for every dialog, so the dismiss
        // listener detaches it from its parent; otherwise the next setView would fail, because
        // Android rejects adding a view that already has a parent.
        val manuallyDialog = VitruveAlertDialogBuilder(this)
            .setView(editManuallyBinding.root)
            .setOnDismissListener { dialog ->
                dialog.cancel()
                editManuallyBinding.root.let { layout ->
                    val parent = layout.parent as ViewGroup
                    parent.removeView(layout)
                }
            }
            .show()

        // Cancelling dismisses the dialog, which runs the dismiss listener that detaches the
        // layout.
        editManuallyBinding.cancelTextViewEditEquationManuallyDialog.setOnClickListener {
            manuallyDialog.cancel()
        }

        // The listeners are set again each time a dialog is shown, so they close the most recent
        // dialog.
        editManuallyBinding.saveTextViewEditEquationManuallyDialog.setOnClickListener {
            // Get weight
            val weight =
                editManuallyBinding.weightEditTextEditEquationManuallyDialog.text.toString()
            // An empty field leaves that value unchanged. If conversion yields null, the handler
            // returns and the dialog stays open, and a weight already applied in this click stays
            // applied.
            if (weight.isNotEmpty()) {
                val weightValue = editEquationViewModel.convertValue(
                    UnitWithValue.InputWeight(weight)
                ) ?: return@setOnClickListener

                // Only one test is updated, with the EquationTest taking precedence.
                if (intentData.equationTest != null)
                    intentData.equationTest?.liftWeight = weightValue
                else if (intentData.equationVbtTest != null)
                    intentData.equationVbtTest?.liftWeight = weightValue

                // Only the weight is passed, so the velocity label is read again from the stored
                // test values.
                setUpWeightAndVelocity(
                    initialWeight = weightValue
                )
            }

            // Get velocity
            val velocity =
                editManuallyBinding.velocityEditTextEditEquationManuallyDialog.text.toString()
            // Velocity goes through the same empty check and conversion as weight, but is stored
            // as meanPropulsiveVelocity or averageVelocity.
            if (velocity.isNotEmpty()) {
                val velocityValue = editEquationViewModel.convertValue(
                    UnitWithValue.InputSpeed(velocity)
                ) ?: return@setOnClickListener

                if (intentData.equationTest != null)
                    intentData.equationTest?.meanPropulsiveVelocity = velocityValue
                else if (intentData.equationVbtTest != null)
                    intentData.equationVbtTest?.averageVelocity = velocityValue

                setUpWeightAndVelocity(
                    initialVelocity = velocityValue
                )
                // The manual-record event is logged only when a velocity was entered, not for a
                // weight-only edit.
                sendNewEquationEditManualRecordToAnalytics()
            }


            // The dialog closes and the adapter's selection is cleared even when both fields were
            // left empty.
            manuallyDialog.cancel()
            repetitionsAdapter.resetSelectedItem()
        }
    }

    /** sendNewEquationEditRecordsToAnalytics method | Send NEW_EQUATION_EDIT_RECORDS event to analytics */
    private fun sendNewEquationEditRecordsToAnalytics() {
        // Every analytics event here is logged under its enum title with an empty Bundle, so no
        // parameters are sent.
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.NEW_EQUATION_EDIT_RECORDS.title, Bundle())
    }

    /** sendNewEquationVelocitySelectedToAnalytics method | Send NEW_EQUATION_VELOCITY_SELECTED event to analytics */
    private fun sendNewEquationVelocitySelectedToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.NEW_EQUATION_VELOCITY_SELECTED.title, Bundle())
    }

    /** sendNewEquationEditManualRecordToAnalytics method | Send NEW_EQUATION_EDIT_MANUAL_RECORDS event to analytics */
    private fun sendNewEquationEditManualRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.NEW_EQUATION_EDIT_MANUAL_RECORDS.title, Bundle())
    }
}
