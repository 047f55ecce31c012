/*
 * Feeds a caller-owned list of DlcServerListRow values to a MaLiLib list widget, unsorted and
 * single-select. Each row becomes a DlcServerListEntry sized by getBrowserEntryHeightFor, and
 * filtering searches only ITEM rows that carry an item.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.widgets.WidgetListBase

open class DlcServerListWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val rows: MutableList<DlcServerListRow>,
    private val screen: DlcServerMaLiLibScreen?,
) : WidgetListBase<DlcServerListRow, DlcServerListEntry>(x, y, width, height, null) {

    init {
        this.browserEntryHeight = 22
        this.allowMultiSelection = false
        this.shouldSortList = false
        this.browserPaddingX = 4
        this.browserPaddingY = 0
    }

    override fun getAllEntries(): MutableCollection<DlcServerListRow> {
        // Returns the list passed in, not a copy, so the widget reads whatever the owner has put
        // in it.
        return rows
    }

    override fun createListEntryWidget(
        x: Int,
        y: Int,
        listIndex: Int,
        isOdd: Boolean,
        entry: DlcServerListRow,
    ): DlcServerListEntry {
        return DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, screen)
    }

    /**
     * Group and path headers are 16 px tall; items, any other type and null get the 22 px also set
     * as browserEntryHeight.
     */
    override fun getBrowserEntryHeightFor(entry: DlcServerListRow?): Int {
        if (entry == null) {
            return 22
        }
        if (entry.type == DlcServerListRow.RowType.GROUP_HEADER || entry.type == DlcServerListRow.RowType.PATH_HEADER) {
            return 16
        }
        return 22
    }

    override fun getEntryStringsForFilter(entry: DlcServerListRow): List<String> {
        // Headers and rows without an item give no strings, so a filter cannot match them.
        if (entry.type == DlcServerListRow.RowType.ITEM && entry.item != null) {
            return DlcServerListEntry.getFilterStrings(entry.item)
        }
        return emptyList()
    }
}
