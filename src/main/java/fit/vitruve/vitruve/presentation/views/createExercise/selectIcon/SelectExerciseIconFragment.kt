/*
 * Shows exercise icons in a two-column grid that loads more pages as the user scrolls, and hands
 * the tapped icon's path back to the screen that opened it. setUpUi asks the view model for the
 * first page, then builds the adapter, grid layout and scroll listener, and finally observes the
 * results. Each successful page is added to itemsCells, passed to the adapter and reported to the
 * scroll listener. Scrolling near the end calls getIcons for the next page, whose result arrives
 * through the same observer.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectIcon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.databinding.FragmentSelectExerciseIconBinding
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo
import fit.vitruve.vitruve.presentation.models.IconRecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.OnLoadMoreListener
import fit.vitruve.vitruve.presentation.utils.RecyclerViewLoadMoreScroll
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError

class SelectExerciseIconFragment : VitruveFragment() {

    /**
     * Set in onCreateView, which runs before onViewCreated calls setUpUi, so every later use finds
     * it initialized.
     */
    private lateinit var binding: FragmentSelectExerciseIconBinding

    private val selectExerciseIconViewModel by injectedViewModels<SelectExerciseIconViewModel>()

    /**
     * The four lateinit fields are assigned inside setUpUi in a fixed order: the adapter first,
     * then the layout manager that uses it, then the scroll listener that casts it, and last the
     * observer that uses all of them.
     */
    lateinit var mLayoutManager: RecyclerView.LayoutManager
    lateinit var scrollListener: RecyclerViewLoadMoreScroll
    lateinit var itemsCells: MutableList<ExerciseIconInfo>
    lateinit var adapterGrid: SelectExerciseIconAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Back always pops this destination, and registering with viewLifecycleOwner removes the
        // callback when the view is destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle the back button event
                findNavController().popBackStack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        binding = FragmentSelectExerciseIconBinding.inflate(inflater)
        return binding.root
    }

    private fun setUpUi() {
        // This replaces the view model's LiveData instance, so it must run before
        // observeExerciseTags, otherwise the observer would stay attached to the discarded
        // instance.
        selectExerciseIconViewModel.startExerciseIcons()
        binding.loadingProgressBarTrainingHistory.show()
        setAdapter()
        setRVLayoutManager()
        setRVScrollListener()
        observeExerciseTags()
        iconRecyclerViewCallback()

    }

    private fun observeExerciseTags() {
        // The spinner is hidden before the null check, so a success, an error or a null value all
        // hide it.
        selectExerciseIconViewModel.iconsLiveData.observe(viewLifecycleOwner) {
            binding.loadingProgressBarTrainingHistory.hide()
            it ?: return@observe

            when (it) {
                is ResultWithError.Success -> {
                    // itemsCells keeps every page received, e.g. two pages of 20 icons make 40
                    // entries handed to addData.
                    itemsCells.addAll(it.successValue.toList())
                    adapterGrid.addData(itemsCells)
                    // Tells the scroll listener that the requested page has arrived.
                    scrollListener.setLoaded()
                    // Posting delays the full refresh until the RecyclerView's current pass is
                    // done.
                    binding.selectExerciseIconRecyclerView.post {
                        adapterGrid.notifyDataSetChanged()
                    }
                }
                is ResultWithError.Error -> {
                    // errorValue is a string resource id chosen by the view model.
                    showError(it.errorValue)
                }
            }
        }
    }


    private fun iconRecyclerViewCallback(): IconRecyclerViewCallback {
        return object : IconRecyclerViewCallback {
            override fun onItemClick(exerciseIconInfo: ExerciseIconInfo) {
                // The path goes into the previous back-stack entry's SavedStateHandle so the
                // opening screen can read it after the pop; it is stored as null when imagePath is
                // null.
                findNavController().previousBackStackEntry?.savedStateHandle?.set(
                    "SELECT_ICON_EXERCISE_KEY",
                    exerciseIconInfo.imagePath?.path
                )
                findNavController().previousBackStackEntry?.savedStateHandle?.set("key2", listOf("1","2","3"))
                // Navigate back
                findNavController().popBackStack()
            }

        }
    }

    private fun setAdapter() {
        // The list starts empty for each new view, so pages from an earlier view are not shown
        // twice.
        itemsCells = ArrayList()
        adapterGrid = SelectExerciseIconAdapter()
        adapterGrid.notifyDataSetChanged()
        binding.selectExerciseIconRecyclerView.adapter = adapterGrid
    }

    private fun setRVLayoutManager() {
        val numberOfColumns = 2
        mLayoutManager = GridLayoutManager(requireContext(), numberOfColumns)
        adapterGrid.setInfo(iconRecyclerViewCallback())
        binding.selectExerciseIconRecyclerView.also {
            it.layoutManager = mLayoutManager
            it.setHasFixedSize(true)
            it.adapter = adapterGrid
        }
        (mLayoutManager as GridLayoutManager).spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View type 0 takes one of the two columns.
                    return when (adapterGrid.getItemViewType(position)) {
                        0 -> 1     // To show the items normally
                        else -> -1    // To Show the progressbar and calculate the size -1
                    }
                }
            }
    }

    private fun setRVScrollListener() {
        scrollListener =
            RecyclerViewLoadMoreScroll(mLayoutManager as GridLayoutManager).apply {
                setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore() {
                        loadMoreData()
                    }

                })
            }
        binding.selectExerciseIconRecyclerView.addOnScrollListener(scrollListener)
    }


    /**
     * Calls getIcons with reload left false, which asks for the following page rather than
     * restarting.
     */
    private fun loadMoreData() {
        selectExerciseIconViewModel.getIcons()
    }
}
