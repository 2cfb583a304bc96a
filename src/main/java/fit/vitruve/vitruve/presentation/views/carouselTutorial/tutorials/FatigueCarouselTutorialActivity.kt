/*
 * Supplies a one-page carousel tutorial by filling the inherited tutorialDataList with a single
 * TutorialData and then handing control to CarouselTutorialActivity.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity

class FatigueCarouselTutorialActivity: CarouselTutorialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The image resource here is the same one the one-rep-maximum tutorial shows on its third
        // page.
        tutorialDataList = (
            listOf(
                TutorialData(
                    titleResourceId = R.string.vitruve_fatigue,
                    drawableResourceId = R.drawable.image_tutorial_1rm_3,
                    descriptionResourceId = R.string.vitruve_fatigue_description_message
                )
            )
        )

        super.onCreate(savedInstanceState)
    }
}
