/*
 * Wraps one Context and turns resource ids into strings, colours, drawables, pixel sizes and
 * decoded bitmaps. Callers can then hold this object instead of a Context. Each method is a single
 * lookup through that context or ContextCompat, and nothing else is stored. Only getColorFromAttr
 * takes two steps: it resolves a theme attribute first, then uses getColor when the attribute
 * points at a colour resource.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue

import androidx.annotation.ArrayRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Reads the app's resources through one context, the theme's attributes included.
 */
class ResourcesCompat(private val context: Context) {

    fun getString(@StringRes stringResourceId: Int): String = context.getString(stringResourceId)

    fun getString(@StringRes stringResourceId: Int, vararg formatArgs: Any?): String =
        context.getString(stringResourceId, *formatArgs)

    fun getStrings(@ArrayRes arrayResourceId: Int): Array<String> =
        context.resources.getStringArray(arrayResourceId)

    /**
     * The whole array is read again on every call; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    fun getStringArrayElement(@ArrayRes arrayResourceId: Int, index: Int): String = getStrings(arrayResourceId)[index]

    @ColorInt
    fun getColor(@ColorRes colorResourceId: Int): Int = ContextCompat.getColor(context, colorResourceId)

    /**
     * The colour a theme attribute names, whether it holds a colour or a colour resource.
     */
    @ColorInt
    fun getColorFromAttr(@AttrRes attributeId: Int): Int {
        val typedValue = TypedValue()
        // With resolveRefs true, references are followed to their final value. The boolean result
        // is ignored, so an attribute missing from the theme leaves the fresh TypedValue as it
        // was, and the method returns 0.
        context.theme.resolveAttribute(attributeId, typedValue, true)
        // A nonzero resourceId means the attribute led to a colour resource, which getColor reads
        // for the current configuration; otherwise data already holds the literal ARGB value.
        return if (typedValue.resourceId != 0) getColor(typedValue.resourceId) else typedValue.data
    }

    fun getDrawable(@DrawableRes drawableResourceId: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableResourceId)

    /** The picture a content URI points at, decoded whole. */
    fun getImage(uri: Uri): Bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

    /**
     * getDimensionPixelSize rounds to whole pixels and never turns a nonzero size into 0.
     */
    fun pixelsFromDimension(@DimenRes dimensionResourceId: Int): Int =
        context.resources.getDimensionPixelSize(dimensionResourceId)
}
