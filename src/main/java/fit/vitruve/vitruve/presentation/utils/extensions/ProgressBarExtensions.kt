/*
 * Animates a ProgressBar from 0 up to the requested value, clamped to 0..max, on a GlobalScope
 * coroutine that adds one step every duration/target milliseconds, so the whole run lasts about
 * duration.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun ProgressBar.setProgressSmart(progress: Int, duration: Long) {
    GlobalScope.launch(Dispatchers.Default) {
        this@setProgressSmart.progress = 0

        val target = progress.coerceIn(0, this@setProgressSmart.max)

        while (this@setProgressSmart.progress != target) {
            delay(duration / target)
            this@setProgressSmart.progress++
        }
    }
}
