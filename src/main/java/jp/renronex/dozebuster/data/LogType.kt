/*
 * Kinds of log entry: a doze state change or a wake-up.
 */
package jp.renronex.dozebuster.data

enum class LogType {
    DOZE_STATE, WAKE_UP
}
