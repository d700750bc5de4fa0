/*
 * Defines the three access states: trial, active and expired.
 */
package app.weldenia.data.license

enum class AccessState { TRIAL, ACTIVE, EXPIRED }
