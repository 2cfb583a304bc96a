package fit.vitruve.vitruve.presentation.models

/**
 * Tag with a mutable name plus default and clicked flags, both initially false.
 */
data class VitruveTag(var tagName: String, var isDefault: Boolean = false, var isClicked: Boolean = false)
