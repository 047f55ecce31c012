/*
 * Builds the rows of the DLC browser list. Each row is one record whose type decides which
 * nullable payload field carries meaning. The constructor is private, so the companion factories
 * are the only way to build a row. Each factory fills one payload and leaves the others null.
 * isRootPath and the separator flag can be true only on path headers. DlcListWidget reads the type
 * to choose the row height and the filter text.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcType

import kotlin.jvm.JvmStatic

/**
 * 用统一的数据行模型把“分组标题 / 路径标题 / DLC 条目 / 重定向行”这些不同语义的 UI 行，全部压成同一种结构来交给 [DlcListWidget] 渲染与滚动。
 */
class DlcListRow private constructor(
    val type: RowType,                    // 行的“语义类型”，列表根据它区分标题行与条目行。
    val label: String?,                  // 显示用的文本标签（仅 header 类行使用）。
    val groupType: DlcType?,             // 当该行为分组标题时，携带对应的 [DlcType]。
    val item: DlcItem?,                  // 当该行为具体 DLC 条目时，携带其对应的 [DlcItem] 数据。
    val items: MutableList<DlcItem?>?,             // 当该行为“路径头”时，携带该路径下所有 [DlcItem] 列表。
    val redirectEntry: DlcRedirectEntry?,// 当该行为“重定向条目”时，携带对应的 RedirectEntry。
    val isRootPath: Boolean,             // 该行是否为根路径。
    @get:JvmName("shouldHideTopSeparator")
    val shouldHideTopSeparator: Boolean  // 是否隐藏该行顶部的分隔线。
) {
    /**
     * Consumers branch on these five values. A new value would fall through to the 22-pixel height
     * in DlcListWidget, and its filter text would come from its label.
     */
    enum class RowType {
        GROUP_HEADER,      // 按 [DlcType] 分组的标题
        PATH_HEADER,       // 按路径分组的标题
        ITEM,              // 分组下的 DLC 项
        REDIRECT_HEADER,   // 重定向分组的标题
        REDIRECT_ITEM      // 重定向项
    }

    companion object {
        @JvmStatic
        fun groupHeader(type: DlcType?): DlcListRow {
            return DlcListRow(RowType.GROUP_HEADER, null, type, null, null, null, false, false)
        }

        @JvmStatic
        fun pathHeader(label: String?, items: MutableList<DlcItem?>?, rootPath: Boolean, hideTopSeparator: Boolean): DlcListRow {
            return DlcListRow(RowType.PATH_HEADER, label, null, null, items, null, rootPath, hideTopSeparator)
        }

        @JvmStatic
        fun item(item: DlcItem?): DlcListRow {
            return DlcListRow(RowType.ITEM, null, null, item, null, null, false, false)
        }

        @JvmStatic
        fun redirectHeader(label: String?): DlcListRow {
            return DlcListRow(RowType.REDIRECT_HEADER, label, null, null, null, null, false, false)
        }

        @JvmStatic
        fun redirectItem(entry: DlcRedirectEntry?): DlcListRow {
            return DlcListRow(RowType.REDIRECT_ITEM, null, null, null, null, entry, false, false)
        }
    }
}
