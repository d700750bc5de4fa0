package app.weldenia.ui.channels

/** Groupe affiché dans la liste des chaînes. */
sealed interface GroupSel {
    data object All : GroupSel
    data object Favorites : GroupSel
    data object Recents : GroupSel
    data class Named(val name: String) : GroupSel
}
