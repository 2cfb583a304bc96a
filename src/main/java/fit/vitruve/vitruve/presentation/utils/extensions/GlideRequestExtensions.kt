/*
 * Makes Glide drawable requests decode at full source size in 32-bit ARGB, scaled with fitCenter.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import fit.vitruve.vitruve.presentation.utils.GlideRequest

fun GlideRequest<Drawable>.fixImageQuality(): GlideRequest<Drawable> {
    // SIZE_ORIGINAL skips downsampling, so large images use more memory.
    return apply(RequestOptions()
            .fitCenter()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .override(Target.SIZE_ORIGINAL))
}
