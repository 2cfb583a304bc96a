/*
 * Lets the user start building a new equation for an exercise, either through the standard tests
 * or through the VBT cam in a full or quick variant. The continue button opens the standard tests.
 * The VBT cam button opens a three-row chooser, then a range-of-motion picker. The picked value is
 * converted to centimetres by the view model, saved through it when the rounded value differs from
 * the stored one, and then used to open the full test or the weight entry screen. When a child
 * test activity returns OK, its result is passed up and this screen closes. A successful ROM
 * update replaces the held exercise, and back navigation returns that exercise to the caller.
 */
package fit.vitruve.vitruve.presentation.views.newEquationInfoActivity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityNewEquationInfoBinding
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.VBTEquationCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.enterWeight.EnterWeightActivityIntent
import fit.vitruve.vitruve.presentation.views.equationTests.EquationTestsActivityIntent
import fit.vitruve.vitruve.presentation.views.equationTestsVBTCam.EquationTestsVBTCamActivityIntent
import fit.vitruve.vitruve.presentation.views.forceVelocityProfileInfo.ForceVelocityProfileInfoActivity
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import java.math.BigDecimal
import java.math.RoundingMode

class NewEquationInfoActivity : VitruveActivity() {

    private val binding by lazy { ActivityNewEquationInfoBinding.inflate(layoutInflater) }

    /**
     * Read lazily from the launching intent; its exercise is reassigned after a successful ROM
     * update, so the picker default, the launched tests and the back result all use the latest
     * copy.
     */
    private val intentData by lazy { NewEquationInfoActivityIntent.Data(intent) }

    /**
     * Set only by a successful ROM update; onBackPressed uses it to decide whether to return the
     * exercise with RESULT_OK.
     */
    private var exerciseUpdated: Boolean = false

    private var menu: Menu? = null

    private val newEquationInfoViewModel by injectedViewModels<NewEquationInfoViewModel>()

    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity is started. Only RESULT_OK is handled: the child's data is forwarded unchanged and
     * this screen closes. Any other result leaves the user here.
     */
    private val equationTestsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        setResult(Activity.RESULT_OK, result.data)
        finish()
    }

    /**
     * Same relay as equationTestsLauncher, for the full VBT cam test started by launchFullTest.
     */
    private val equationTestsVBTCamLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        setResult(Activity.RESULT_OK, result.data)
        finish()
    }

    companion object {
        const val TAG = "NewEquationInfo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
        }
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.white)
        setUpUi()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.new_equation_info_menu, menu)
        this.menu = menu
        return true
    }

    /**
     * While the progress bar is showing, a ROM update is still pending. Leaving then would skip
     * the observer that sets exerciseUpdated, so the user is kept here with a snackbar.
     */
    override fun onBackPressed() {
        val waitLoading =
            binding.loadingProgressBarNewEquationInfo.isShowing
        if (waitLoading) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        } else {
            if (exerciseUpdated) {
                val intent = Intent()
                // After a successful update this is the exercise returned by the view model, not
                // the one originally passed in.
                intent.putExtra("updatedExercise", intentData.exercise)
                setResult(Activity.RESULT_OK, intent)
            }
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so it gets the same loading guard
            // and result handling as the system back button.
            android.R.id.home -> onBackPressed()
            R.id.more_info_new_equation -> {
                sendTopCornerInfoClickRecordToAnalytics()
                val intent = Intent(this, ForceVelocityProfileInfoActivity::class.java)
                startActivity(intent)
            }
        }
        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Moves the image guideline to 0 in landscape and 40% in portrait. onCreate does not set it,
     * so before any configuration change the layout's own value applies.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val params = binding.layoutNewEquationInfoContent.imageGuideLineNewEquationInfo.layoutParams
                as ConstraintLayout.LayoutParams
        val per = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            0f
        } else {
            0.4f
        }
        params.guidePercent = per
        binding.layoutNewEquationInfoContent.imageGuideLineNewEquationInfo.layoutParams = params
    }


    /**
     * The observer is attached here, during onCreate, so it is in place before any ROM update can
     * be requested from the picker.
     */
    private fun setUpUi() {
        setUpContinueButtonClick()
        setUpVBTCamButtonClick()
        setUpVBTCamMoreInfoClick()
        setUpTrainingManImage()
        observeUpdateExercise()
    }

    private fun setUpContinueButtonClick() {
        binding.layoutNewEquationInfoContent.continueButtonNewEquationInfo.setOnClickListener {
            // Passing false marks this path as not using the camera. The next call always logs
            // videoImported as "false".
            sendCreateNewEquationClickRecordToAnalytics(false)
            sendVideoImportedRecordToAnalytics()

            EquationTestsActivityIntent(
                this, EquationTestsActivityIntent.Data(
                    intentData.exercise
                )
            ).apply {
                // REORDER_TO_FRONT brings an existing instance of the tests activity to the front
                // instead of stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }.let {
                equationTestsLauncher.launch(it)
            }
        }
    }

    /**
     * A full-width divider 2 pixels high; getVbtCamTestLayout adds one above every row, including
     * the first.
     */
    private fun createSeparateLine(): View =
        View(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2)
            background =
                ResourcesCompat(this@NewEquationInfoActivity).getDrawable(R.color.gray_3)
        }

    /**
     * The dialog is passed in so each row can close it. The row index is the position in texts: 0
     * starts the full test, 1 the quick test, 2 cancels. Reordering the list therefore changes
     * what each row does.
     */
    private fun getVbtCamTestLayout(dialog: AlertDialog): LinearLayout {
        val texts = listOf(
            ResourcesCompat(this).getString(R.string.vitruve_vbt_cam_full_test_selector),
            ResourcesCompat(this).getString(R.string.vitruve_vbt_cam_quick_test_selector),
            ResourcesCompat(this).getString(android.R.string.cancel)
        )
        return LinearLayout(this).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            orientation = LinearLayout.VERTICAL
            repeat(texts.size) { index ->
                addView(createSeparateLine())
                val textView = TextView(this@NewEquationInfoActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // These are raw pixel values, not dp.
                    setPadding(0, 40, 0, 40)
                    gravity = Gravity.CENTER
                    text = texts[index]
                    textSize = 20f
                    background = ResourcesCompat(this@NewEquationInfoActivity).getDrawable(R.drawable.ripple_default)
                    setTextColor(ResourcesCompat(this@NewEquationInfoActivity).getColor(R.color.vitruve_purple_regular))
                    setOnClickListener {
                        when (index) {
                            0 -> {
                                dialog.dismiss()
                                sendCreateNewEquationClickRecordToAnalytics(true)
                                chooseRangeOfMotion(true)
                            }

                            1 -> {
                                dialog.dismiss()
                                sendCreateNewEquationClickRecordToAnalytics(true)
                                chooseRangeOfMotion(false)
                            }

                            2 -> {
                                dialog.cancel()
                            }
                        }
                    }
                }
                addView(textView)
            }
        }
    }

    private fun setUpVBTCamButtonClick() {
        binding.layoutNewEquationInfoContent.vbtCamButtonNewEquationInfo.setOnClickListener {
            VitruveAlertDialogBuilder(this)
                .apply {
                    val titleView = TextView(this@NewEquationInfoActivity).apply {
                        setText(R.string.vitruve_vbt_cam_test_type_explanation)
                        gravity = Gravity.CENTER
                        textSize = 16f
                        setTextColor(ResourcesCompat(this@NewEquationInfoActivity).getColor(R.color.gray_3))
                        val padding = ResourcesCompat(this@NewEquationInfoActivity).pixelsFromDimension(R.dimen.margin_16)
                        setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                    }
                    // The dialog is created before its view is set so that the cancel entry can
                    // hold a reference to it. The full and quick entries dismiss it themselves.
                    setCustomTitle(titleView).create().apply {
                        setView(this@NewEquationInfoActivity.getVbtCamTestLayout(this))
                        window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
                        show()
                    }
                }
        }
    }

    /**
     * The quick test needs at least one formula on the exercise; without one an error dialog is
     * shown and no picker opens. The full test has no such check.
     */
    private fun chooseRangeOfMotion(isItFullTest: Boolean) {
        if (!isItFullTest && intentData.exercise.formulas.isEmpty()) {
            VitruveAlertDialogBuilder(this)
                .setTitle(R.string.vitruve_error)
                .setMessage(R.string.vitruve_vbt_cam_quick_test_missing_formula)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
            return
        }

        // The range is inclusive and measured in centimetres. The picker's index is a position in
        // this list and in stringValues.
        val values = (TrainingConstants.MIN_RANGE_OF_MOTION_IN_CM..TrainingConstants.MAX_RANGE_OF_MOTION_IN_CM).toList()
        
        val stringValues = values.map {
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> it.toString()
                // The feet value keeps two decimals, for example 30 cm gives 30 / 30.48 = 0.984,
                // shown as "0.98".
                SystemOfMeasurement.IMPERIAL -> "%.2f".format(it / 30.48f) // Converting cm to feet
            }
        }.toTypedArray()

        VitruveAlertDialogBuilder(this)
            .apply {
                val numberPickerContainer = ContextThemeWrapper(
                    this@NewEquationInfoActivity,
                    R.style.Theme_Vitruve_DefaultNumberPicker
                ).let {
                    NumberPicker(it).apply {
                        id =
                            R.id.range_of_motion_number_picker_new_equations_info
                        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                        background = ResourcesCompat(this@NewEquationInfoActivity).getDrawable(
                            R.drawable.number_picker_background_big
                        )
                        orientation = NumberPicker.VERTICAL
                        wrapSelectorWheel = false
                        minValue = 0
                        // The picker works on indices, and displayedValues supplies the text shown
                        // for each index.
                        maxValue = stringValues.size - 1
                        displayedValues = stringValues

                        val currentRom = intentData.exercise.vbtCamRangeOfMotionROM

                        // Preselects the position of the exercise's stored ROM in the centimetre
                        // list.
                        value = values.indexOf(currentRom)
                    }
                }
                val title = TextView(this@NewEquationInfoActivity).apply {
                    text = ResourcesCompat(this@NewEquationInfoActivity).getString(
                        R.string.vitruve_select_the_rom_for_this_exercise,
                        when (sessionData.user.preferredSystemOfMeasurement) {
                            SystemOfMeasurement.METRIC -> "cm"
                            SystemOfMeasurement.IMPERIAL -> "ft"
                        }
                    )
                    setPadding(16, 24, 16, 40)
                    setTextColor(android.graphics.Color.BLACK)
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    textSize = 16f
                }
                setCustomTitle(title)
                    .setPositiveButton(R.string.vitruve_continue_action) { _, _ ->
                        launchVBTCamWithSpecifiedRangeOfMotion(stringValues[numberPickerContainer.value], isItFullTest)
                        // Analytics receives the same string, which
                        // sendSelectRomForVBTRecordToAnalytics parses to a double.
                        sendSelectRomForVBTRecordToAnalytics(stringValues[numberPickerContainer.value])
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                    .setView(numberPickerContainer)
                    .show()
                    .window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
            }
    }

    /**
     * The view model turns the entered length into centimetres as a BigDecimal. A null result ends
     * the method, so no update and no test launch happen.
     */
    private fun launchVBTCamWithSpecifiedRangeOfMotion(inputROMText: String, fullTest: Boolean) {
        val romInCm = newEquationInfoViewModel.convertValue(
            UnitWithValue.InputLength(inputROMText)
        ) ?: return

        // The value is rounded to the nearest whole centimetre, for example 29.87 becomes 30. The
        // stored ROM is compared and saved as this whole number.
        val romInCmInt = romInCm.setScale(0, RoundingMode.HALF_UP).toInt()

        val exerciseROM = intentData.exercise.vbtCamRangeOfMotionROM
        // Only a changed whole-centimetre value triggers a save, and the progress bar stays up
        // until observeUpdateExercise receives a result. The test is launched right away without
        // waiting for the save, and it gets the unrounded romInCm.
        if (exerciseROM != romInCmInt) {
            binding.loadingProgressBarNewEquationInfo.show()
            newEquationInfoViewModel.updateExerciseVbtRomUseCase(romInCmInt, intentData.exercise.id)
        }

        if (fullTest) {
            launchFullTest(romInCm)
        } else {
            askLiftWeightAndLaunchQuickTest(romInCm)
        }
    }

    private fun observeUpdateExercise() {
        // The progress bar is hidden for every emitted result, including the cases that fall to
        // else.
        newEquationInfoViewModel.updateExerciseVbtRomResult.observe(this) {
            binding.loadingProgressBarNewEquationInfo.hide()
            when (it) {
                is ResultWithError.Error -> {
                    showToast(it.errorValue)
                }
                is ResultWithError.Success -> {
                    exerciseUpdated = true
                    // Replacing the exercise means a later picker opening preselects the saved
                    // ROM, and a second identical choice does not save again.
                    intentData.exercise = it.successValue
                }
                else -> Unit
            }
        }
    }

    private fun launchFullTest(romInCm: BigDecimal) {
        EquationTestsVBTCamActivityIntent(
            this, EquationTestsVBTCamActivityIntent.Data(
                exercise = intentData.exercise,
                rangeOfMotion = romInCm
            )
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }.let {
            equationTestsVBTCamLauncher.launch(it)
        }
    }

    /**
     * Uses plain startActivity rather than a launcher, so this screen does not receive or relay
     * the weight screen's result.
     */
    private fun askLiftWeightAndLaunchQuickTest(romInCm: BigDecimal) {
        EnterWeightActivityIntent(
            this, EnterWeightActivityIntent.Data(
                exercise = intentData.exercise,
                rangeOfMotion = romInCm
            )
        ).let(::startActivity)
    }

    private fun setUpVBTCamMoreInfoClick() {
        binding.layoutNewEquationInfoContent.vbtCamMoreInfoButtonTrainingSettings.setOnClickListener {
            sendVbtCamInfoClickRecordToAnalytics()
            val intent = Intent(this, VBTEquationCarouselTutorialActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setUpTrainingManImage() {
        // The image is centre-cropped first and then given 16-pixel rounded corners.
        GlideApp
            .with(this)
            .load(R.drawable.ic_man_exercise_1)
            .apply(
                RequestOptions()
                    .transform(CenterCrop(), RoundedCorners(16))
            )
            .into(binding.layoutNewEquationInfoContent.trainingManImageViewNewEquationInfo)
    }

    private fun sendVbtCamInfoClickRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EQUATION_RM_INFO_VBT_CAM_EVENT.title,
            Bundle()
        )
    }

    private fun sendTopCornerInfoClickRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EQUATION_RM_INFO_GO_TO_INFO_EVENT.title,
            Bundle()
        )
    }

    private fun sendSelectRomForVBTRecordToAnalytics(romStringValue: String) {
        val bundle = Bundle().apply {
            putString("exercise", intentData.exercise.id)
            // If the string cannot be parsed as a double, the "rom" key is left out and the event
            // is still logged with only the exercise id.
            kotlin.runCatching {
                putDouble("rom", romStringValue.toDouble())
            }
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EQUATION_RM_INFO_SELECT_ROM_EVENT.title,
            bundle
        )
    }

    private fun sendCreateNewEquationClickRecordToAnalytics(usingCamera: Boolean) {
        val bundle = Bundle().apply {
            // The flag is stored as the text "true" or "false", not as a boolean extra.
            putString("usingCamera", usingCamera.toString())
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EQUATION_RM_INFO_GO_TO_EQUATION_EVENT.title,
            bundle
        )
    }

    private fun sendVideoImportedRecordToAnalytics() {
        val bundle = Bundle().apply {
            // This value is always "false"; the only caller is the continue button.
            putString("videoImported", "false")
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EFFORT_VIEW_VIDEO_IMPORT_EVENT.title, bundle
        )
    }

}
