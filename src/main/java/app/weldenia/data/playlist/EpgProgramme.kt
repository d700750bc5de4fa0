package app.weldenia.data.playlist

/** Programme EPG décodé (titre en clair, horaires tels que le serveur les donne). */
data class EpgProgramme(val title: String, val start: String, val end: String)
