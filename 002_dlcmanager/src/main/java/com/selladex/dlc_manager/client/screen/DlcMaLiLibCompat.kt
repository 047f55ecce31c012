/*
 * Base list screen whose subclasses implement one scroll handler taking separate horizontal and
 * vertical deltas, while the inherited single-delta callback feeds into that handler.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

/**
 * Forwards the single-delta scroll callback to a handler taking both axes, with no horizontal scroll.
 */
abstract class DlcMaLiLibCompat<TYPE, WIDGET : WidgetListEntryBase<TYPE>, WIDGETLIST : WidgetListBase<TYPE, WIDGET>>(
  listX: Int,
  listY: Int,
) : GuiListBase<TYPE, WIDGET, WIDGETLIST>(listX, listY) {
  /**
   * The incoming delta becomes deltaY and deltaX is fixed at 0.0, so a scroll of 1.0 arrives as
   * (0.0, 1.0).
   */
  override fun method_25401(mouseX: Double, mouseY: Double, delta: Double): Boolean =
    handleCompatibleMouseScrolled(mouseX, mouseY, 0.0, delta)

  @Suppress("FUNCTION_NAME_INCORRECT_CASE")
  protected abstract fun handleCompatibleMouseScrolled(
    mouseX: Double,
    mouseY: Double,
    deltaX: Double,
    deltaY: Double,
  ): Boolean
}
