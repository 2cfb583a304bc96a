/*
 * Shows a paged tutorial. Each TutorialData becomes one fragment in a ViewPager2, with a TabLayout
 * acting as the page-dot indicator. Toolbar menu items for previous, next and finish are shown or
 * hidden to match the current page. onCreateOptionsMenu sets their first state, and the tab
 * listener updates them on every page change. A subclass must assign tutorialDataList before this
 * onCreate reaches setupUI, or the lateinit read throws.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.TutorialData
import fit.vitruve.vitruve.databinding.ActivityCarouselTutorialBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveActivity

open class CarouselTutorialActivity : VitruveActivity() {

    /**
     * Stays null until onCreateOptionsMenu runs, so button-state calls made before then do
     * nothing.
     */
    private var menu: Menu? = null

    private val binding: ActivityCarouselTutorialBinding by lazy {
        ActivityCarouselTutorialBinding.inflate(layoutInflater)
    }
    private lateinit var viewPagerAdapter: CarouselTutorialAdapter
    /**
     * Filled once in setUpViewPager, one entry per tutorial page. Its lastIndex is what identifies
     * the final page.
     */
    private val fragments = ArrayList<CarouselTutorialFragment>()
    protected lateinit var tutorialDataList: List<TutorialData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupUI()
    }

    private fun setupUI() {
        // onCreate runs on the main thread, so this block executes straight away rather than being
        // posted for later.
        runOnUiThread {
            setUpViewPager()
            setUpOnTabSelectedListener()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the first page, back leaves the screen as usual; on any later page it moves back one
        // page instead.
        when {
            binding.fragmentsViewPagerCarouselTutorial.currentItem == 0 -> super.onBackPressed()
            binding.fragmentsViewPagerCarouselTutorial.currentItem > 0 -> {
                binding.fragmentsViewPagerCarouselTutorial.currentItem -= 1
            }
        }
    }

    private fun setUpViewPager() {
        // Title and description are resolved from resource ids, with their argument arrays spread
        // in as format arguments.
        this.tutorialDataList.forEach { tutorialData ->
            val title = ResourcesCompat(this).getString(
                tutorialData.titleResourceId,
                *tutorialData.titleResourceIdArguments
            )
            val description = ResourcesCompat(this).getString(
                tutorialData.descriptionResourceId,
                *tutorialData.descriptionResourceIdArguments
            )
            fragments.add(CarouselTutorialFragment(title, description, tutorialData.drawableResourceId))
        }

        viewPagerAdapter = CarouselTutorialAdapter(supportFragmentManager, lifecycle, fragments)
        binding.fragmentsViewPagerCarouselTutorial.adapter = viewPagerAdapter
        // The tab configuration callback is empty, so tabs get no text and only serve as dots, one
        // per page.
        TabLayoutMediator(
            binding.dotsTabLayoutIndicatorCarouselTutorial,
            binding.fragmentsViewPagerCarouselTutorial
        ) { _, _ -> }.attach()
    }

    private fun setUpOnTabSelectedListener() {
        binding.dotsTabLayoutIndicatorCarouselTutorial.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Branches are checked in order. With 3 pages, position 0 shows next only,
                // position 2 (lastIndex) shows previous and finish, and position 1 shows previous
                // and next. A null tab falls to else.
                when (tab?.position) {
                    0 -> {
                        setPreviousButtonState(false)
                        setNextButtonState(true)
                        setFinishButtonState(false)
                    }
                    fragments.lastIndex -> {
                        setPreviousButtonState(true)
                        setNextButtonState(false)
                        setFinishButtonState(true)
                    }
                    else -> {
                        setPreviousButtonState(true)
                        setNextButtonState(true)
                        setFinishButtonState(false)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // No-op
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // No-op
            }
        })
    }

    private fun setPreviousButtonState(isEnabled: Boolean) {
        this.menu?.findItem(R.id.previous_button_tutorial_menu)?.isVisible = isEnabled
    }

    private fun setNextButtonState(isEnabled: Boolean) {
        this.menu?.findItem(R.id.next_button_tutorial_menu)?.isVisible = isEnabled
    }

    private fun setFinishButtonState(isEnabled: Boolean) {
        this.menu?.findItem(R.id.finish_button_tutorial_menu)?.isVisible = isEnabled
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.tutorial_menu, menu)
        this.menu = menu
        when {
            // lastIndex is not 0 whenever there is more than one page, so the first page shows
            // only next. With exactly one page, only finish is shown.
            fragments.lastIndex != 0 -> {
                setPreviousButtonState(false)
                setNextButtonState(true)
                setFinishButtonState(false)
            }
            else -> {
                setPreviousButtonState(false)
                setNextButtonState(false)
                setFinishButtonState(true)
            }
        }
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.next_button_tutorial_menu -> {
                binding.fragmentsViewPagerCarouselTutorial.currentItem += 1
                true
            }
            R.id.previous_button_tutorial_menu -> {
                binding.fragmentsViewPagerCarouselTutorial.currentItem -= 1
                true
            }
            R.id.finish_button_tutorial_menu -> {
                // The result is set before finish so the calling screen receives RESULT_OK.
                setResult(RESULT_OK)
                finish()
                true
            }
            else -> {
                // Items not handled here, such as the up button, fall back to default handling.
                super.onOptionsItemSelected(item)
            }
        }
    }
}
