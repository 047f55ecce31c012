/*
 * A base screen for MaLiLib list screens that routes the four-argument scroll callback to one
 * abstract method, so each subclass implements scrolling in a single place.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

/**
 * 滚轮事件的兼容层：以 `method_25401`（四个 double 参数）接收滚轮回调，
 * 再统一转交给子类实现的 [handleCompatibleMouseScrolled]。
 *
 * 需要处理列表滚轮行为的界面继承本类并实现 `handleCompatibleMouseScrolled` 即可。
 */
abstract class DlcMaLiLibCompat<TYPE, WIDGET : WidgetListEntryBase<TYPE>, WIDGETLIST : WidgetListBase<TYPE, WIDGET>>(
    listX: Int, listY: Int
) : GuiListBase<TYPE, WIDGET, WIDGETLIST>(listX, listY) {
    /**
     * 以运行期的方法名 `method_25401(DDDD)Z` 接收滚轮事件，并转交给 [handleCompatibleMouseScrolled]。
     */
    override fun method_25401(mouseX: Double, mouseY: Double, deltaX: Double, deltaY: Double): Boolean {
        // The subclass result is returned unchanged and the superclass handler is not called, so
        // any default list scrolling must be done by the subclass itself.
        return this.handleCompatibleMouseScrolled(mouseX, mouseY, deltaX, deltaY)
    }

    protected abstract fun handleCompatibleMouseScrolled(
        mouseX: Double, mouseY: Double, deltaX: Double, deltaY: Double
    ): Boolean
}
