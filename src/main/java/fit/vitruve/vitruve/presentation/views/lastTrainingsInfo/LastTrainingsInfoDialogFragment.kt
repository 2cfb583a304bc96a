/*
 * Shows a dialog that compares a lift's weight and the current training's best mean propulsive
 * velocity with the most recent earlier trainings of the same exercise. The companion factory
 * writes the inputs straight into fields. onViewCreated then checks that they are set, asks the
 * view model for the last trainings and fills the header. The observer fills up to three history
 * rows when the result arrives. The view model formats dates and SI speeds and weights, and its
 * tasks are cancelled when the fragment is destroyed.
 */
package fit.vitruve.vitruve.presentation.views.lastTrainingsInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.FragmentLastTrainingsInfoBinding
import fit.vitruve.vitruve.presentation.components.MaterialDialogFragment
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setArrow
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SISpeed
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SIWeight
import java.math.BigDecimal

class LastTrainingsInfoDialogFragment : MaterialDialogFragment() {

    /**
     * Inflated on first access, which is the call in onCreateView; the observer later reuses this
     * same binding instead of looking views up again.
     */
    private val binding by lazy {
        FragmentLastTrainingsInfoBinding.inflate(layoutInflater)
    }

    /**
     * These lateinit fields are set only by newInstance and are not stored in a Bundle, so an
     * instance rebuilt by the system finds them unset and closes itself in onViewCreated.
     */
    private lateinit var exerciseUniqueName: String

    private lateinit var exerciseDefaultName: String

    private lateinit var liftWeight: BigDecimal

    private lateinit var systemOfMeasurement: SystemOfMeasurement

    /**
     * Best MPV of the current training; when null, the max MPV value and its arrow are left as the
     * layout defines them.
     */
    private var currentTrainingHighestMPV: BigDecimal? = null

    private val lastTrainingsInfoViewModel: LastTrainingsInfoDialogViewModel by injectedViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Lightly dims the screen behind the dialog; the safe calls make this do nothing when
        // there is no dialog or window.
        setBackgroundAlpha()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to viewLifecycleOwner, so it can only be registered once the view
        // exists, and it is registered before the request is made.
        observeLastTrainingsInfo()

        // If any required field is unset, nothing is requested and the dialog closes;
        // dismissAllowingStateLoss does not throw when the state has already been saved.
        if (checkVariablesIsInitialized()) {
            lastTrainingsInfoViewModel.getLastTrainingsInfo(exerciseUniqueName, liftWeight)

            binding.exerciseNameTextViewLastTrainingsInfo.text =
                ExerciseName.localizedNameOrDefault(
                    requireContext(),
                    exerciseUniqueName,
                    exerciseDefaultName
                )

            binding.weightValueTextViewLastTrainingsInfo.text =
                lastTrainingsInfoViewModel.convertAndFormat(
                    SIWeight(liftWeight), true
                )

            // The header max MPV is filled only when the caller passed a current best value.
            currentTrainingHighestMPV?.let {
                binding.trainingMaxMpvValueTextViewLastTrainingsInfo.text =
                    lastTrainingsInfoViewModel.convertAndFormat(
                        SISpeed(it), true
                    )
            }
        } else dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the view model's pending work, such as a lookup still running when the dialog goes
        // away.
        lastTrainingsInfoViewModel.cancelTasks()
    }

    private fun observeLastTrainingsInfo() {
        lastTrainingsInfoViewModel.lastTrainingInfo.observe(viewLifecycleOwner) {
            // A null value carries no result yet, so the progress bar stays visible until a real
            // result arrives.
            if (it == null) return@observe

            // Any real result, success or error, ends the loading state.
            binding.loadingProgressBarLastTrainingsInfo.visibility = View.GONE

            when (it) {
                is ResultWithError.Success -> {
                    val lastThreeTrainingsInfo = it.successValue

                    // An empty success list is shown as the empty-state message instead of the
                    // rows.
                    if (lastThreeTrainingsInfo.isNotEmpty()) {
                        // Entries map to the three rows by index. Entries past index 2 match no
                        // branch and are ignored, and rows for missing indices are never made
                        // visible here.
                        lastThreeTrainingsInfo.forEachIndexed { index, lastThreeMPVRepsData ->
                            when (index) {
                                0 -> {
                                    binding.firstRepetitionDateTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.formatDate(date = lastThreeMPVRepsData.date)
                                    binding.firstRepetitionMpvTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.convertAndFormat(
                                            SISpeed(lastThreeMPVRepsData.meanPropulsiveVelocity),
                                            true
                                        )
                                    // Each row's arrow compares its MPV with the following entry,
                                    // so it is drawn only when that entry exists. With two
                                    // entries, row 0 compares [0] with [1], row 1 gets no arrow
                                    // and row 2 stays hidden.
                                    if (lastThreeTrainingsInfo.size > 1)
                                        binding.firstRepetitionMpvTextViewLastTrainingsInfo.setArrow(
                                            velocity1 = lastThreeMPVRepsData.meanPropulsiveVelocity,
                                            velocity2 = lastThreeTrainingsInfo[1].meanPropulsiveVelocity
                                        )
                                    binding.firstRepetitionFlowLastTrainingsInfo.visibility = View.VISIBLE
                                }
                                1 -> {
                                    binding.secondRepetitionDateTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.formatDate(date = lastThreeMPVRepsData.date)
                                    binding.secondRepetitionMpvTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.convertAndFormat(
                                            SISpeed(lastThreeMPVRepsData.meanPropulsiveVelocity),
                                            true
                                        )
                                    if (lastThreeTrainingsInfo.size > 2)
                                        binding.secondRepetitionMpvTextViewLastTrainingsInfo.setArrow(
                                            velocity1 = lastThreeMPVRepsData.meanPropulsiveVelocity,
                                            velocity2 = lastThreeTrainingsInfo[2].meanPropulsiveVelocity
                                        )
                                    binding.secondRepetitionFlowLastTrainingsInfo.visibility = View.VISIBLE
                                }
                                2 -> {
                                    binding.thirdRepetitionDateTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.formatDate(date = lastThreeMPVRepsData.date)
                                    binding.thirdRepetitionMpvTextViewLastTrainingsInfo.text =
                                        lastTrainingsInfoViewModel.convertAndFormat(
                                            SISpeed(lastThreeMPVRepsData.meanPropulsiveVelocity),
                                            true
                                        )
                                    // The third row has no following entry to compare with, so it
                                    // never gets an arrow.
                                    binding.thirdRepetitionFlowLastTrainingsInfo.visibility = View.VISIBLE
                                }
                            }
                        }

                        // The current training's best MPV is compared against entry 0, which is
                        // present because this branch requires a non-empty list.
                        currentTrainingHighestMPV?.let { currentTrainingMaxMPV ->
                            binding.trainingMaxMpvValueTextViewLastTrainingsInfo.setArrow(
                                velocity1 = currentTrainingMaxMPV,
                                velocity2 = lastThreeTrainingsInfo[0].meanPropulsiveVelocity
                            )
                        }

                        binding.lastTrainingsConstraintLayoutTrainingsInfo.visibility = View.VISIBLE
                        binding.loadingStateTextViewLastTrainingsInfo.visibility = View.GONE
                    } else {
                        // Hides the rows and reuses the loading text view for the empty-state
                        // message in the theme's secondary text color.
                        binding.lastTrainingsConstraintLayoutTrainingsInfo.visibility = View.GONE
                        binding.loadingStateTextViewLastTrainingsInfo.setText(R.string.vitruve_empty_state)
                        binding.loadingStateTextViewLastTrainingsInfo.setTextColor(
                            ResourcesCompat(requireContext()).getColorFromAttr(R.attr.secondaryTextColor)
                        )
                        binding.loadingStateTextViewLastTrainingsInfo.visibility = View.VISIBLE
                    }
                }
                is ResultWithError.Error -> {
                    binding.lastTrainingsConstraintLayoutTrainingsInfo.visibility = View.GONE
                    // The error is reported through showError, and the status text switches to the
                    // error message in red.
                    showError(it.errorValue)
                    binding.loadingStateTextViewLastTrainingsInfo.setText(R.string.vitruve_error)
                    binding.loadingStateTextViewLastTrainingsInfo.setTextColor(
                        ResourcesCompat(requireContext()).getColor(R.color.red)
                    )
                    binding.loadingStateTextViewLastTrainingsInfo.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setBackgroundAlpha() {
        dialog?.window?.setDimAmount(0.2F)
    }

    private fun checkVariablesIsInitialized(): Boolean {
        // Only the four lateinit fields are checked; currentTrainingHighestMPV is nullable and is
        // simply skipped when absent.
        return (::exerciseUniqueName.isInitialized
                && ::exerciseDefaultName.isInitialized
                && ::liftWeight.isInitialized
                && ::systemOfMeasurement.isInitialized)
    }

    companion object {
        /**
         * Builds the dialog and assigns every input directly to its field. The caller is
         * responsible for showing the returned fragment.
         */
        fun newInstance(
            exerciseUniqueName: String,
            exerciseDefaultName: String,
            liftWeight: BigDecimal,
            systemOfMeasurement: SystemOfMeasurement,
            currentTrainingHighestMPV: BigDecimal?,
        ): MaterialDialogFragment {
            val fragment = LastTrainingsInfoDialogFragment()
            fragment.exerciseUniqueName = exerciseUniqueName
            fragment.exerciseDefaultName = exerciseDefaultName
            fragment.liftWeight = liftWeight
            fragment.systemOfMeasurement = systemOfMeasurement
            fragment.currentTrainingHighestMPV = currentTrainingHighestMPV
            return fragment
        }

        private const val TAG = "LastTrainingsInfo"
    }
}
