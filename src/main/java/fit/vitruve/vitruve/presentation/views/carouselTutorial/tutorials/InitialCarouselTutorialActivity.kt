package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity

/**
 * Class that provides the `UI` to display the app tutorial pages.
 *
 * This class extends the [CarouselTutorialActivity] implementation to provide data to the carousel
 * activity by feeding the super class with a list of [TutorialData] objects containing
 * the necessary data for each page.
 *
 * @see CarouselTutorialActivity
 */
class InitialCarouselTutorialActivity : CarouselTutorialActivity() {

    /**
     * @inheritDoc
     * Show the activity and set up the tutorial.
     *
     * This class provides the tutorial data to the super class.
     *
     * @param savedInstanceState The bundle that contains the saved state when it's being resumed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Four pages, given to the base class in this order. Each entry holds only resource IDs
        // for title, image and description.
        tutorialDataList = (
            listOf(
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_initial_1_title,
                    drawableResourceId = R.drawable.image_tutorial_initial_1,
                    descriptionResourceId = R.string.vitruve_tutorial_initial_1_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_initial_2_title,
                    drawableResourceId = R.drawable.image_tutorial_initial_2,
                    descriptionResourceId = R.string.vitruve_tutorial_initial_2_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_initial_3_title,
                    drawableResourceId = R.drawable.image_tutorial_initial_3,
                    descriptionResourceId = R.string.vitruve_tutorial_initial_3_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_initial_4_title,
                    drawableResourceId = R.drawable.image_tutorial_initial_4,
                    descriptionResourceId = R.string.vitruve_tutorial_initial_4_description
                ),
            )
        )

        super.onCreate(savedInstanceState)

        // Marked idle only after super.onCreate has returned, so anything waiting on
        // VitruveIdlingResource goes on only once the base setup with these pages is done.
        VitruveIdlingResource.setIdle(true)
    }
}
