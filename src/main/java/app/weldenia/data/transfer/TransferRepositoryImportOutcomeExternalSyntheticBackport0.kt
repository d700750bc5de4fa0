package app.weldenia.data.transfer

/**
 * Declares no members, so every instance carries no state.
 */
class TransferRepositoryImportOutcomeExternalSyntheticBackport0
