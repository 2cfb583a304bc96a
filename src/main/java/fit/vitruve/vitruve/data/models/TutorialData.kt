package fit.vitruve.vitruve.data.models

import java.io.Serializable

/**
 * A class that contains data about a tutorial page.
 *
 * @param titleResourceId A resource ID of the screen's title.
 * @param titleResourceIdArguments Arguments to be passed to the title resource ID if the title has
 * arguments.
 * @param drawableResourceId A drawable resource ID of the screen icon.
 * @param descriptionResourceId A resource ID of the description text which is placed under the
 * screen's title.
 * @param descriptionResourceIdArguments Arguments to be passed to the description resource ID if
 * the description has arguments.
 */
class TutorialData(
    val titleResourceId: Int,
    val titleResourceIdArguments: Array<Any> = emptyArray(),
    val drawableResourceId: Int,
    val descriptionResourceId: Int,
    val descriptionResourceIdArguments: Array<Any> = emptyArray(),
) : Serializable
