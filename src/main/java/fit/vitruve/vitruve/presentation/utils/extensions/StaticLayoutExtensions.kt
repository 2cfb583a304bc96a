/*
 * Draws a StaticLayout with its top-left corner at (x, y) by translating the canvas, which
 * withTranslation restores afterwards.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.graphics.Canvas
import android.text.StaticLayout
import androidx.core.graphics.withTranslation

fun StaticLayout.draw(canvas: Canvas, x: Float, y: Float) {
    canvas.withTranslation(x, y) {
        draw(canvas)
    }
}
