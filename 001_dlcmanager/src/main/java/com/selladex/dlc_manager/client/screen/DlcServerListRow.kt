/*
 * Describes one row of a server list as one of three kinds. Rows can be built only through the
 * companion factories, and each factory fills just the fields its kind uses, leaving the rest null
 * or false.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcType

import kotlin.jvm.JvmStatic

class DlcServerListRow private constructor(
    val type: RowType,
    val label: String?,
    val groupType: DlcType?,
    val item: DlcServerItem?,
    val items: List<DlcServerItem>?,
    val isRootPath: Boolean,
    private val hideTopSeparator: Boolean
) {
    enum class RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM
    }

    /**
     * Only pathHeader rows can return true here; the other two factories pass false.
     */
    fun shouldHideTopSeparator(): Boolean = hideTopSeparator

    companion object {
        @JvmStatic
        fun groupHeader(type: DlcType?): DlcServerListRow =
            DlcServerListRow(RowType.GROUP_HEADER, null, type, null, null, false, false)

        /**
         * A path header carries a label and a list of items rather than a single item.
         */
        @JvmStatic
        fun pathHeader(
            label: String?,
            items: List<DlcServerItem>?,
            rootPath: Boolean,
            hideTopSeparator: Boolean
        ): DlcServerListRow =
            DlcServerListRow(RowType.PATH_HEADER, label, null, null, items, rootPath, hideTopSeparator)

        @JvmStatic
        fun item(item: DlcServerItem?): DlcServerListRow =
            DlcServerListRow(RowType.ITEM, null, null, item, null, false, false)
    }
}
