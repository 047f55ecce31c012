/*
 * Orders directory entries before file entries: false sorts before true, so an entry with isDir
 * true (key false) comes first; entries of the same kind compare as equal.
 */
package com.selladex.dlc_manager.client.screen

class DlcServerPushScreenListEntriesInlinedCompareByClosure : Comparator<DlcServerPushScreen.FileEntry> {
    override fun compare(a: DlcServerPushScreen.FileEntry, b: DlcServerPushScreen.FileEntry): Int {
        return compareValues(!a.isDir, !b.isDir)
    }
}
