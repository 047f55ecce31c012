package com.selladex.dlc_manager.client.screen

/**
 * Same as DlcServerListWidget but requires a non-null DlcServerMaLiLibScreen, which it passes to
 * each DlcServerListEntry it builds, sized by getBrowserEntryHeightFor.
 */
class DlcServerMaLiLibScreenCreateListWidgetClosure(
    x: Int,
    y: Int,
    private val screen: DlcServerMaLiLibScreen,
    width: Int,
    height: Int,
    rows: MutableList<DlcServerListRow>,
) : DlcServerListWidget(x, y, width, height, rows, screen) {

    override fun createListEntryWidget(
        x: Int,
        y: Int,
        listIndex: Int,
        isOdd: Boolean,
        entry: DlcServerListRow,
    ): DlcServerListEntry {
        return DlcServerListEntry(
            x,
            y,
            this.browserEntryWidth,
            this.getBrowserEntryHeightFor(entry),
            isOdd,
            entry,
            listIndex,
            screen
        )
    }
}
