/*
 * Sets the training options from the summary's settings screen and checks that they are stored.
 * The first test switches eccentric repetitions on, chooses the heavy-load velocity zones, stores
 * a metrics configuration and saves it again from the metrics screen, then reads all three from
 * the preferences and expects a new settings screen to show them. The second test drags the second
 * available metric onto the main list, which holds one metric, saves, and expects the two metrics
 * to swap. Results from child screens are passed to the settings screen by hand with
 * receiveResult.
 */
package fit.vitruve.vitruve.training

import android.content.DialogInterface
import android.view.DragEvent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.presentation.models.MetricsConfiguration
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.VelocityZonesRangeConfiguration
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.VitruveDragAndDropAdapter
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.metricsSettings.MetricsConfigurationActivity
import fit.vitruve.vitruve.presentation.views.trainingSettings.TrainingSettingsActivity
import fit.vitruve.vitruve.presentation.views.velocityZonesSettings.VelocityZonesConfigurationActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog

/** Eccentric repetitions, velocity zones and metrics are set from the summary's settings. */
class SettingsTest : TrainingJourney() {

    @Test
    fun settingsAreSavedAndReadBack() {
        val summary = openTrainingSummary()
        summary.findViewById<View>(R.id.settings_button_training_summary).performClick()
        val settings = next(TrainingSettingsActivity::class.java)
        val screen = settings.get()

        // Pressed, then toggled, as by a touch; the dialog it opens is confirmed on the next line.
        screen.findViewById<SwitchCompat>(R.id.show_eccentric_reps_switch_training_settings).run {
            isPressed = true
            toggle()
        }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        screen.findViewById<View>(R.id.velocity_zones_view_holder_linear_layout_training_settings).performClick()
        val zones = next(VelocityZonesConfigurationActivity::class.java).get()
        // Choosing the heavy-load card is what gives the zone range 50 to 75 asserted below.
        zones.findViewById<View>(R.id.heavy_load_card_view_velocity_zones_settings).performClick()
        shadowOf(zones).clickMenuItem(R.id.save_changes_velocity_zones_settings)
        // The zones screen's result goes back to settings, which turns the velocity-zones switch
        // on.
        shadowOf(screen).receiveResult(zones.intent, shadowOf(zones).resultCode, shadowOf(zones).resultIntent)

        // A configuration stored earlier is what the metrics screen shows and saves again.
        val userId = getInjected<SessionData>().user.id
        val preferences = AppPreferencesFactory.create(screen)
        // Stored before the metrics screen opens, so that screen loads this configuration.
        preferences.setMetricsConfiguration(userId, MetricsConfiguration(listOf(TrainingMetric.MAIN_VELOCITY_METRIC), listOf(TrainingMetric.FATIGUE)))
        screen.findViewById<View>(R.id.metrics_view_holder_relative_layout_training_settings).performClick()
        val metrics = next(MetricsConfigurationActivity::class.java).get()
        // This menu item saves the metrics on screen to the preferences.
        shadowOf(metrics).clickMenuItem(R.id.edit_exercise_detail_menu)

        assertTrue(preferences.showEccentricRepetitionsForUser(userId))
        // The range chosen through the heavy-load card.
        assertEquals(VelocityZonesRangeConfiguration(50, 75), preferences.velocityZones(userId))
        assertEquals(listOf(TrainingMetric.MAIN_VELOCITY_METRIC), preferences.getMetricsConfiguration(userId)?.mainMetric)
        assertEquals(listOf(TrainingMetric.FATIGUE), preferences.getMetricsConfiguration(userId)?.secondaryMetrics)

        // A fresh settings screen from the same intent must read every value back from the
        // preferences.
        val again = launch(TrainingSettingsActivity::class.java, screen.intent).get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.show_eccentric_reps_switch_training_settings).isChecked)
        assertTrue(again.findViewById<SwitchCompat>(R.id.velocity_zones_switch_training_settings).isChecked)
        // The chosen range is shown once zones are switched on.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.selected_velocity_zones_range_text_view_training_settings).visibility)
    }

    @Test
    fun aMetricDroppedOnTheFullMainListTakesThePlaceOfItsMetric() {
        openTrainingSummary().findViewById<View>(R.id.settings_button_training_summary).performClick()
        next(TrainingSettingsActivity::class.java).get()
            .findViewById<View>(R.id.metrics_view_holder_relative_layout_training_settings).performClick()
        val metrics = next(MetricsConfigurationActivity::class.java).get()
        val main = metrics.findViewById<RecyclerView>(R.id.recycler_view_main_metric_exercise)
        val available = metrics.findViewById<RecyclerView>(R.id.recycler_view_available_metrics_exercise)
        var row: View? = null
        // Polls until the available list has laid out a row at position 1: the row that is
        // dragged.
        waitUntil("the available metrics") { row = available.findViewHolderForAdapterPosition(1)?.itemView; row != null }
        // Copied, so it keeps the order from before the drop.
        val availableMetrics = (available.adapter as VitruveDragAndDropAdapter).list.toList()
        // single: the main list starts with exactly one metric.
        val mainMetric = (main.adapter as VitruveDragAndDropAdapter).list.single()

        // The second available metric is dragged and dropped on the main list, beside its one row.
        (main.adapter as VitruveDragAndDropAdapter).dragInstance.onDrag(
            main, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(row).build()
        )
        // Saving writes the main list to the preferences.
        shadowOf(metrics).clickMenuItem(R.id.edit_exercise_detail_menu)

        // The two metrics swap places, and none is lost.
        val userId = getInjected<SessionData>().user.id
        // For example, available [a, b, c] and main [m]: after dropping b, main is [b].
        assertEquals(listOf(availableMetrics[1]), AppPreferencesFactory.create(metrics).getMetricsConfiguration(userId)?.mainMetric)
        // and available is [a, c, m]: b has left and m is added at the end.
        assertEquals(availableMetrics - availableMetrics[1] + mainMetric, (available.adapter as VitruveDragAndDropAdapter).list)
    }
}
