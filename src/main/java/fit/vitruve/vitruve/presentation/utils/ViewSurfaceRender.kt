/*
 * Shows a View as rendered frames: each frame clears the canvas to black and then draws the view
 * onto it. The render handler is bound to the main looper. The matrix is reset once, either at
 * once or after the view's first layout pass.
 */
package fit.vitruve.vitruve.presentation.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.ViewCompat

class ViewSurfaceRender(private val view: View) : SurfaceRender() {
    private val matrix: Matrix = Matrix()
    init {
        // The handler uses the main looper, so work posted through it runs on the thread that owns
        // the view.
        setRenderHandler(Handler(Looper.getMainLooper()))

        // Defer matrix setup until the view has been laid out
        when {
            // A view with no layout yet, or with a layout pending, waits for the next layout pass
            // before the matrix is set up.
            !ViewCompat.isLaidOut(view) || view.isLayoutRequested -> {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        // The listener removes itself first, so setupMatrix runs only on the first
                        // layout change.
                        view.removeOnLayoutChangeListener(this)
                        setupMatrix()
                    }
                })
            }
            else -> {
                setupMatrix()
            }
        }
    }

    private fun setupMatrix() {
        matrix.reset()
    }

    override fun onDrawFrame(canvas: Canvas) {
        // Black is painted first so any area the view leaves undrawn shows black rather than the
        // previous frame.
        canvas.drawColor(Color.BLACK)
        // save and restore stop canvas state changed by view.draw from carrying over to later
        // drawing on the same canvas.
        canvas.save()
        view.draw(canvas)
        canvas.restore()
    }


}
