/*
 * Menu entry whose equality and hash depend only on id, so two items with the same id but
 * different labels are equal; toString returns the label.
 */
package fit.vitruve.vitruve.presentation.models

data class DropDownMenuItem(
    val label: String,
    val id: Int,
) {
    override fun toString(): String {
        return label
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DropDownMenuItem

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
