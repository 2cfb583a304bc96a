/*
 * Supplies a six-page carousel tutorial: onCreate fills the inherited tutorialDataList with six
 * TutorialData entries, numbered 1 to 6 in their resource names and listed in that order, and then
 * calls the base onCreate, which takes over showing the pages.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity

/**
 * Adds no fields or methods; its only difference from CarouselTutorialActivity is the page list
 * set in onCreate.
 */
class VBTEquationCarouselTutorialActivity : CarouselTutorialActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
        // Page order is the order of this list, and each TutorialData keeps the title, image and
        // description for one page, so adding, removing or reordering a page means moving all
        // three resources of that entry together.
        tutorialDataList = (
            listOf(
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_1_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_1,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_1_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_2_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_2,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_2_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_3_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_3,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_3_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_4_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_4,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_4_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_5_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_5,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_5_description
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_vbt_cam_6_title,
                    drawableResourceId = R.drawable.image_tutorial_vbt_cam_6,
                    descriptionResourceId = R.string.vitruve_tutorial_vbt_cam_6_description
                ),
            )
        )

        // Must stay after the assignment above, so the base class's onCreate runs with the six
        // pages already in place.
        super.onCreate(savedInstanceState)
    }
}
