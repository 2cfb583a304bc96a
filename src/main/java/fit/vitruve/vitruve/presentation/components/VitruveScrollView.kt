package fit.vitruve.vitruve.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The scrolling root of the app's long screens: a plain vertical ScrollView.
 */
class VitruveScrollView(context: Context, attributeSet: AttributeSet) :
    ScrollView(context, attributeSet)
