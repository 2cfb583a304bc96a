/*
 * Supplies a three-page carousel tutorial: onCreate fills the inherited tutorialDataList with the
 * pages in display order, each naming its title, image and description resources, and then calls
 * the base onCreate.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity

class OneRepMaximumCarouselTutorialActivity : CarouselTutorialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // List order is page order, and the list has to be set before super.onCreate below, so
        // that the base class's onCreate already sees these three pages rather than whatever the
        // field held before.
        tutorialDataList = (
            listOf(
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_1rm_1_title,
                    drawableResourceId = R.drawable.image_tutorial_1rm_1,
                    descriptionResourceId = R.string.vitruve_tutorial_1rm_1_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_1rm_2_title,
                    drawableResourceId = R.drawable.image_tutorial_1rm_2,
                    descriptionResourceId = R.string.vitruve_tutorial_1rm_2_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_1rm_3_title,
                    drawableResourceId = R.drawable.image_tutorial_1rm_3,
                    descriptionResourceId = R.string.vitruve_tutorial_1rm_3_description
                ),
            )
        )

        super.onCreate(savedInstanceState)
    }
}
