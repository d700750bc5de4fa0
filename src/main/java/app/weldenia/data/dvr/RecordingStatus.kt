/*
 * States of a recording; Recording stores the constant's name as text.
 */
package app.weldenia.data.dvr

enum class RecordingStatus {
    SCHEDULED,
    RECORDING,
    DONE,
    ERROR
}
