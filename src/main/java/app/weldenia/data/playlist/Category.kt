package app.weldenia.data.playlist

/**
 * Names are stored as strings in the watch history, so renaming one makes those entries read LIVE.
 */
enum class Category { LIVE, MOVIE, SERIES }
