package app.weldenia.data.playlist

/**
 * Declares no members, so it holds no state and adds no behaviour.
 */
internal class /* synthetic */ `RecentEntry$$ExternalSyntheticBackport0`
