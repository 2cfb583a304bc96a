package fit.vitruve.vitruve.presentation.views.carouselTutorial

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import fit.vitruve.vitruve.databinding.FragmentTutorialItemBinding
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

/**
 * A fragment that represents a single page of a [CarouselTutorialActivity].
 *
 * @constructor
 * Create new tutorial fragment with the given title, description and image, kept in its arguments
 * so that the framework can re-create it, after a rotation or a process restore, through the
 * constructor without parameters.
 * @param title The title of the fragment.
 * @param description The main text of the tutorial fragment, describing the step-by-step
 * instructions for the current page of the carousel.
 * @param imageResourceId The drawable resource of the image displayed in the fragment.
 *
 * @see CarouselTutorialActivity
 */
class CarouselTutorialFragment() : Fragment() {

    constructor(title: String, description: String, @DrawableRes imageResourceId: Int) : this() {
        arguments = Bundle().apply {
            putString(TITLE, title)
            putString(DESCRIPTION, description)
            putInt(IMAGE_RESOURCE_ID, imageResourceId)
        }
    }

    private val title get() = requireArguments().getString(TITLE)
    private val description get() = requireArguments().getString(DESCRIPTION)
    private val imageDrawable: Drawable? by lazy {
        ResourcesCompat(requireContext()).getDrawable(requireArguments().getInt(IMAGE_RESOURCE_ID))
    }

    /**
     * The view of the [CarouselTutorialFragment].
     *
     * The binding view of the [CarouselTutorialFragment], which holds the views that display
     * the [title], [description] and image.
     */
    private var _binding: FragmentTutorialItemBinding? = null

    /**
     * Non-null bind view that shouldn't be operated on when Binder is null.
     */
    private val binding get() = _binding!!

    /**
     * @inheritdoc
     * Inflate the view of the [CarouselTutorialFragment].
     *
     * Inflate the view and bind it to the current [CarouselTutorialFragment] to hold the text.
     *
     * @return The inflated bind view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The return value is discarded; the view returned below is the one the fragment uses.
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing the container still lets the root's layout params resolve.
        _binding = FragmentTutorialItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Set up the tutorial page `UI` once the view of this fragment has been created.
     *
     * @param view The created view.
     * @param savedInstanceState The bundle that contains the saved state when it's being resumed.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // setupUi reads binding, which is non-null only after onCreateView has assigned it, so
        // setup must run here or later.
        setupUi()
    }

    /**
     * Set up the tutorial page `UI`. Display the title, description and image.
     */
    private fun setupUi() {
        // Display the title and description text.
        binding.titleTextViewTutorialItem.text = title
        binding.descriptionTextViewTutorialItem.text = description

        // Display the image using `Glide` or hide the view if no image is given.
        if (imageDrawable == null) {
            // INVISIBLE rather than GONE keeps the image's space, so the rest of the page does not
            // shift to fill it.
            binding.imageImageViewTutorialItem.visibility = View.INVISIBLE
        } else {
            // Set explicitly so the image is shown whatever visibility the layout declares.
            binding.imageImageViewTutorialItem.visibility = View.VISIBLE
            
            // requireContext throws when the fragment is detached; from onViewCreated the fragment
            // is attached.
            GlideApp
                .with(requireContext())
                .load(imageDrawable)
                .into(binding.imageImageViewTutorialItem)
        }
    }

    /**
     * @inheritDoc
     * Release the binding of the [CarouselTutorialFragment].
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the references to the views. Any later access through binding throws a
        // NullPointerException from the !! getter.
        _binding = null
    }

    private companion object {
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val IMAGE_RESOURCE_ID = "imageResourceId"
    }
}
