package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity

class OneRepMaximumCarouselTutorialActivity : CarouselTutorialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Three pages. The third image is also the one FatigueCarouselTutorialActivity shows.
        setTutorialDataList(
            listOf(
                TutorialData(
                    titleRes = R.string.vitruve_tutorial_1rm_1_title,
                    imageDrawableRes = R.drawable.image_tutorial_1rm_1,
                    descriptionRes = R.string.vitruve_tutorial_1rm_1_description
                ),
                TutorialData(
                    titleRes = R.string.vitruve_tutorial_1rm_2_title,
                    imageDrawableRes = R.drawable.image_tutorial_1rm_2,
                    descriptionRes = R.string.vitruve_tutorial_1rm_2_description
                ),
                TutorialData(
                    titleRes = R.string.vitruve_tutorial_1rm_3_title,
                    imageDrawableRes = R.drawable.image_tutorial_1rm_3,
                    descriptionRes = R.string.vitruve_tutorial_1rm_3_description
                ),
            )
        )

        super.onCreate(savedInstanceState)
    }
}
