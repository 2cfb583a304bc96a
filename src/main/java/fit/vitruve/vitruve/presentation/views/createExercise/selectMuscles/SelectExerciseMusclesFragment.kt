/*
 * Lets the user choose a predominant work group and individual muscles from an upper-body and a
 * lower-body checkbox list, then hands both choices back to the previous screen through back-stack
 * data. Navigation arguments seed the view model when the view is created. The view model's live
 * data then fills the two adapters and checks one toggle button. When an options item is selected,
 * the toggle group and the checked boxes are read into the two fields, converted through the view
 * model, and published under two keys. Back presses are swallowed, so this screen is left only
 * through its options menu or toolbar.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMuscles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.databinding.FragmentSelectExerciseMusclesBinding
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo
import fit.vitruve.vitruve.presentation.models.VitruveCheckBoxModel
import fit.vitruve.vitruve.presentation.models.getMuscleGroupFromButtonResourceId
import fit.vitruve.vitruve.presentation.models.getResourceIdFromMuscleGroup
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveCheckBoxAdapter
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setBackStackData
import fit.vitruve.vitruve.presentation.utils.extensions.showError

class SelectExerciseMusclesFragment : VitruveFragment() {

    private val selectExerciseMusclesViewModel: SelectExerciseMusclesViewModel by injectedViewModels()
    private lateinit var binding: FragmentSelectExerciseMusclesBinding

    /**
     * Kept as the published value whenever no toggle button is checked at save time, so it
     * defaults to upper body on a fresh screen.
     */
    private var predominantGroupMuscle = MuscleWorkGroupInfo.UPPER_BODY
    private var exerciseMuscleInfoList: List<ExerciseMuscleInfo> = emptyList()

    private val fragmentArgs: SelectExerciseMusclesFragmentArgs by navArgs()

    /**
     * Both adapters are assigned in setUpUi before any observer attaches, because the observer
     * callbacks call setList on them.
     */
    lateinit var vitruveUpperCheckBoxAdapter: VitruveCheckBoxAdapter
    lateinit var vitruveLowerCheckBoxAdapter: VitruveCheckBoxAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back navigation is disabled on this screen
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object :
                OnBackPressedCallback(true) {
                // The empty handler consumes the back press because the callback is created
                // enabled. Binding it to viewLifecycleOwner removes it when the view is destroyed.
                override fun handleOnBackPressed() {}
            })
        binding = FragmentSelectExerciseMusclesBinding.inflate(inflater)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this call, onOptionsItemSelected would not be invoked for this fragment.
        setHasOptionsMenu(true)
        setUpUi()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Every options item, including the toolbar's home button, saves and publishes the selection
     * before the result from super is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both saves must run before setBackStackData, so that the published fields reflect the
        // current UI rather than earlier values.
        saveSelectedPredominantMuscle()
        saveSelectedSelectedMuscles()

        // The receiving screen must read these exact key strings to get the predominant group and
        // the muscle list.
        setBackStackData(
            "SELECTED_PREDOMINANT_MUSCLE_EXERCISE_KEY",
            predominantGroupMuscle,
            "SELECTED_EXERCISE_MUSCLES_KEY",
            exerciseMuscleInfoList
        )

        return super.onOptionsItemSelected(item)
    }

    private fun setUpUi() {
        binding.loadingProgressBarExerciseDetail.hide()
        // Adapters are created before the observers, and the view model is seeded before
        // observing, so the first emissions find ready adapters.
        setUpUpperAdapters()
        setUpLowerAdapters()
        updateSelectedMuscle()
        updatePredominantWorkGroup()
        observeUpperMusclesExercise()
        observeLowerMusclesExercise()
        observePredominantWorkMuscle()
    }

    private fun setUpUpperAdapters() {
        // The list stays empty until the upper-muscle result arrives.
        vitruveUpperCheckBoxAdapter = VitruveCheckBoxAdapter(requireContext(), emptyList())
        vitruveUpperCheckBoxAdapter.setList(emptyList())
        binding.recyclerViewUpperMuscleExercise.adapter = vitruveUpperCheckBoxAdapter
        binding.recyclerViewUpperMuscleExercise.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun setUpLowerAdapters() {
        vitruveLowerCheckBoxAdapter = VitruveCheckBoxAdapter(requireContext(), emptyList())
        vitruveLowerCheckBoxAdapter.setList(emptyList())
        binding.recyclerViewLowerMuscleExercise.adapter = vitruveLowerCheckBoxAdapter
        binding.recyclerViewLowerMuscleExercise.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun updateSelectedMuscle() {
        // The navigation argument is converted to a list before it is passed to the view model.
        selectExerciseMusclesViewModel.setSelectedMuscles(fragmentArgs.selectedMuscles.toList())
    }

    private fun updatePredominantWorkGroup() {
        selectExerciseMusclesViewModel.setPredominantWorkGroup(fragmentArgs.selectedMusclePredominant)
    }

    private fun saveSelectedPredominantMuscle() {
        // The group reports -1 when no button is checked. In that case the previous
        // predominantGroupMuscle is left unchanged.
        val checkedButtonId = binding.toggleGroupViewMuscleExercise.checkedButtonId
        if (checkedButtonId != -1) {
            predominantGroupMuscle = getMuscleGroupFromButtonResourceId(checkedButtonId)
        }
    }

    private fun saveSelectedSelectedMuscles() {
        // Only entries whose isChecked is true are kept, from the adapter's current item list.
        val upperMuscles = vitruveUpperCheckBoxAdapter.itemList.filter { it?.isChecked!! }
        val lowerMuscles = vitruveLowerCheckBoxAdapter.itemList.filter { it?.isChecked!! }

        // The union keeps upper items first and drops equal duplicates. For example, upper [A, B]
        // and lower [B, C] give [A, B, C].
        val allMuscles = upperMuscles.union(lowerMuscles)

        // Null results from the view model's conversion are dropped, so this list can be shorter
        // than the number of checked boxes.
        exerciseMuscleInfoList =
            selectExerciseMusclesViewModel.getExerciseMuscles(allMuscles.toList()).filterNotNull()
    }

    private fun setUpUpperMuscleGroups(muscleInfoList: List<VitruveCheckBoxModel>) {
        vitruveUpperCheckBoxAdapter.setList(muscleInfoList)
    }

    private fun setUpLowerMuscleGroups(muscleInfoList: List<VitruveCheckBoxModel>) {
        vitruveLowerCheckBoxAdapter.setList(muscleInfoList)
    }

    private fun observeUpperMusclesExercise() {
        // The progress bar is hidden on every emission, including null, which is otherwise
        // ignored. An Error shows a message and leaves the current list unchanged.
        selectExerciseMusclesViewModel.getUpperMusclesResult.observe(viewLifecycleOwner) { result ->
            binding.loadingProgressBarExerciseDetail.hide()

            result ?: return@observe

            when (result) {
                is ResultWithError.Success -> {
                    setUpUpperMuscleGroups(result.successValue)
                }

                is ResultWithError.Error -> showError(result.errorValue)
            }
        }
    }

    private fun observeLowerMusclesExercise() {
        // Mirrors the upper observer but fills the lower adapter.
        selectExerciseMusclesViewModel.getLowerMusclesResult.observe(viewLifecycleOwner) { result ->
            binding.loadingProgressBarExerciseDetail.hide()

            result ?: return@observe

            when (result) {
                is ResultWithError.Success -> {
                    setUpLowerMuscleGroups(result.successValue)
                }

                is ResultWithError.Error -> showError(result.errorValue)
            }
        }
    }

    private fun observePredominantWorkMuscle() {
        selectExerciseMusclesViewModel.predominantWorkGroup.observe(viewLifecycleOwner) { muscleWorkGroupInfo ->
            binding.toggleGroupViewMuscleExercise.apply {
                // Clearing first ensures that only the button mapped from the new group remains
                // checked after each emission.
                clearChecked()
                check(getResourceIdFromMuscleGroup(muscleWorkGroupInfo))
            }
        }
    }

    companion object
}
