/*
 * Holds one log entry: a time value, its text, and its kind.
 */
package jp.renronex.dozebuster.data

data class DozeLog(
    var time: Long,
    var content: String,
    var type: LogType,
)
