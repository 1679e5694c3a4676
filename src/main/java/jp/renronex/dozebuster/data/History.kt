/*
 * Wraps a mutable list of DozeLog entries as one history record.
 */
package jp.renronex.dozebuster.data

data class History(
    var dozelogs: MutableList<DozeLog>
)
