/*
 * Shows a fixed list of DlcListRow values in a MaLiLib scrolling list and builds one DlcListEntry
 * widget per row, sized by the row type. The rows are returned as given, unsorted and with single
 * selection, so their order is the display order.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.widgets.WidgetListBase

open class DlcListWidget(
    x: Int, y: Int, width: Int, height: Int, private val rows: List<DlcListRow>
) :WidgetListBase<DlcListRow, DlcListEntry>(x, y, width, height, null) {
    init {
        this.browserEntryHeight = 22
        this.allowMultiSelection = false
        this.shouldSortList = false
        this.browserPaddingX = 4
        this.browserPaddingY = 0
    }

    override fun getAllEntries(): Collection<DlcListRow> {
        return this.rows
    }

    override fun createListEntryWidget(
        x: Int, y: Int, listIndex: Int, isOdd: Boolean, entry: DlcListRow
    ): DlcListEntry {
        return DlcListEntry(
            x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex
        )
    }

    /**
     * The three header types get 18 pixels. Items, redirect items and null get 22.
     * createListEntryWidget passes this value, so the list and the entry widget agree on the
     * height.
     */
    override fun getBrowserEntryHeightFor(entry: DlcListRow?): Int {
        if (entry == null) {
            return 22
        } else {
            return if (entry.type == DlcListRow.RowType.GROUP_HEADER) {
                18
            } else if (entry.type == DlcListRow.RowType.REDIRECT_HEADER) {
                18
            } else if (entry.type == DlcListRow.RowType.PATH_HEADER) {
                18
            } else 22
        }
    }

    /**
     * An item row with a name yields only that name; any other row yields its label. Rows built by
     * the item or redirectItem factories have no label, so an unnamed item or a redirect item
     * gives an empty list.
     */
    override fun getEntryStringsForFilter(entry: DlcListRow): List<String> {
        if (entry.type == DlcListRow.RowType.ITEM && entry.item != null) {
            val name: String? = entry.item!!.name
            if (name != null) {
                return listOf(name)
            }
        }

        val label = entry.label
        if (label != null) {
            return listOf(label)
        } else {
            return emptyList()
        }
    }
}
