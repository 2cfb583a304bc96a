/*
 * Supplies a three-page carousel tutorial whose descriptions carry length values. Before the base
 * onCreate runs, each page's argument array is built by passing fixed SILength values through the
 * injected view model's convertAndFormat, so the numbers appear in whatever form the
 * LocalizedUnitConverter produces. The finished list then reaches CarouselTutorialActivity through
 * tutorialDataList.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import android.os.Bundle
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.carouselTutorial.CarouselTutorialActivity
import java.math.BigDecimal

class RangeOfMotionCarouselTutorialActivity : CarouselTutorialActivity() {

    /**
     * View model used to convert and format the lengths shown in the tutorial.
     */
    private val romViewModel by injectedViewModels<RangeOfMotionCarouselTutorialViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every convertAndFormat result is forced with !!, so a null from any of the eight calls
        // throws a NullPointerException here and super.onCreate is never reached. Page 1 converts
        // 22, 21 and 20; page 2 converts 10 with false and 15 with true; page 3 converts 54, 52
        // and 40. BigDecimal.valueOf(20) and BigDecimal("20") both give 20 with scale zero, so
        // page 1's third value matches the string-built ones.
        tutorialDataList = (
            listOf(
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_rom_1_title,
                    drawableResourceId = R.drawable.image_tutorial_rom_1,
                    descriptionResourceId = R.string.vitruve_tutorial_rom_1_description,
                    descriptionResourceIdArguments = arrayOf<Any>(
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("22")), true)!!,
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("21")), true)!!,
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal.valueOf(20)), true)!!
                    )
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_rom_2_title,
                    drawableResourceId = R.drawable.image_tutorial_rom_2,
                    descriptionResourceId = R.string.vitruve_tutorial_rom_2_description,
                    descriptionResourceIdArguments = arrayOf<Any>(
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("10")), false)!!,
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("15")), true)!!
                    )
                ),
                TutorialData(
                    titleResourceId = R.string.vitruve_tutorial_rom_3_title,
                    drawableResourceId = R.drawable.image_tutorial_rom_3,
                    descriptionResourceId = R.string.vitruve_tutorial_rom_3_description,
                    descriptionResourceIdArguments = arrayOf<Any>(
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("54")), true)!!,
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("52")), true)!!,
                        romViewModel.convertAndFormat(UnitWithValue.SILength(BigDecimal("40")), true)!!
                    )
                ),
            )
        )

        // Runs after the list is built, so the base class's onCreate sees the already formatted
        // pages.
        super.onCreate(savedInstanceState)
    }
}
