/*
 * Wraps a tutorial list so it can be passed as one Serializable object.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.TutorialData
import java.io.Serializable

class TutorialDataList(val tutorialDataList: List<TutorialData>) : Serializable
