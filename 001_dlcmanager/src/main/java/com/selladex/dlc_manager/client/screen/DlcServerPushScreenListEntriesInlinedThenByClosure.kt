/*
 * Wraps another FileEntry comparator and uses it first. When it returns 0, entries are ordered by
 * name ignoring case, so "b.txt" and "B.txt" tie and "a" sorts before "B".
 */
package com.selladex.dlc_manager.client.screen

class DlcServerPushScreenListEntriesInlinedThenByClosure(
    private val previous: Comparator<DlcServerPushScreen.FileEntry>
) : Comparator<DlcServerPushScreen.FileEntry> {
    override fun compare(a: DlcServerPushScreen.FileEntry, b: DlcServerPushScreen.FileEntry): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }
}
