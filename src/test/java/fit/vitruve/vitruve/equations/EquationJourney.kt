package fit.vitruve.vitruve.equations

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition.VBTCamCaptureRepetitionActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.File

/** The way into the equation screens: from the app's start to the Equation tab, Bench press picked. */
abstract class EquationJourney : AppTest() {

    /** The user's Bench press as the backend keeps it, after giving it [formulas] if any. */
    fun benchPress(vararg formulas: String): JsonObject {
        val exercise = JsonParser.parseString(request("GET", "exercisesCreatingThemIfNecessary")).asJsonArray
            .map { it.asJsonObject }.first { it["exerciseId"].asString == "BP" }
        if (formulas.isEmpty()) return exercise
        return JsonParser.parseString(
            request("PUT", "vitruveExercises/${exercise["_id"].asString}", """{"formulas":[${formulas.joinToString()}]}""")
        ).asJsonObject
    }

    /**
     * An equation of the four loads 20, 40, 60 and 80 kg at 1, 0.8, 0.6 and 0.4 m/s (1RM 100 kg at
     * 0.2 m/s), made on [day] (the app tells equations apart by their dates), with the camera if
     * [camera].
     */
    fun formula(name: String, r2: String, favourite: Boolean, day: Int = 1, camera: Boolean = false) =
        """{"name":"$name","a":0,"b":-100,"c":120,"r2":$r2,"isFavourite":$favourite,"createdWithVBTCam":$camera,
        "date":{"_seconds":${1_700_000_000 + day * 86_400},"_nanoseconds":0},
        "test":{"a1":20,"a2":40,"a3":60,"a4":80,"a5":100,"v1":1.0,"v2":0.8,"v3":0.6,"v4":0.4,"v5":0.2}}"""

    /**
     * The capture screen's controller, once the camera that it starts has recorded a take:
     * Robolectric's camera writes none, so a small file stands where the screen asked for it.
     */
    fun recordATake(): ActivityController<VBTCamCaptureRepetitionActivity> {
        val capture = next(VBTCamCaptureRepetitionActivity::class.java)
        val camera = nextStartedActivity("the camera")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        val video = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(capture.get().cacheDir, video.lastPathSegment!!).writeBytes(ByteArray(1024))
        shadowOf(capture.get()).receiveResult(camera, Activity.RESULT_OK, null)
        return capture
    }

    /** Hands what [child] finished with back to [parent], which started it. */
    fun returnResult(parent: Activity, child: Activity) {
        waitUntil("${child.javaClass.simpleName} to finish") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /**
     * From the app's start to the Equation tab, with Bench press picked in the exercises list;
     * [onNewTrainingTab] runs on the first tab, before.
     */
    fun openEquationTab(onNewTrainingTab: (MainMenuBottomNavigationActivity) -> Unit = {}): MainMenuBottomNavigationActivity {
        startApp()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()
        onNewTrainingTab(mainMenu)
        mainMenu.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId =
            R.id.navigation_equation_rm
        var picker: View? = null
        waitUntil("the Equation tab") { picker = mainMenu.findViewById(R.id.select_exercise_exercise_picker_row_equation_one_rm); picker != null }
        picker!!.performClick()
        val list = next(ExercisesListActivity::class.java)
        var row: View? = null
        waitUntil("Bench press in the list") { row = list.get().window.decorView.textView("Bench press"); row != null }
        generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick()
        returnResult(mainMenu, list.get())
        return mainMenu
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.textView(text: String): TextView? = when {
        this is TextView && isShown && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).textView(text) }
        else -> null
    }
}
