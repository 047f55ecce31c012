/*
 * Static helpers for drawing screen backgrounds and children, building a checkbox, posting a toast
 * and forwarding scroll input, plus an abstract screen base that narrows scroll callbacks to a
 * single vertical delta. Callers pass in the screen and graphics context on each call.
 * renderModalBackground runs renderBackground first and then lays a full-screen fill over its
 * output.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_370
import net.minecraft.class_374
import net.minecraft.class_4068
import net.minecraft.class_4286
import net.minecraft.class_437

object DlcScreenCompat {
  @JvmStatic
  fun renderBackground(
    screen: class_437,
    guiGraphics: class_332,
    mouseX: Int,
    mouseY: Int,
    partialTick: Float,
  ) {
    screen.method_25420(guiGraphics)
  }

  @JvmStatic
  fun renderModalBackground(
    screen: class_437,
    guiGraphics: class_332,
    mouseX: Int,
    mouseY: Int,
    partialTick: Float,
  ) {
    renderBackground(screen, guiGraphics, mouseX, mouseY, partialTick)
    // The fill spans from (0,0) to the screen's field_22789 by field_22790 extent with the fixed
    // int argument, and it is drawn after the background so it sits on top.
    guiGraphics.method_25294(0, 0, screen.field_22789, screen.field_22790, -1072689136)
  }

  @JvmStatic
  fun addOrUpdatePeriodicNotification(toasts: Any?, title: class_2561, description: class_2561) {
    // Any value that is not a class_374, including null, throws IllegalStateException instead of
    // skipping the notification.
    val component = toasts as? class_374
      ?: error("Failed to resolve ToastComponent for periodic notification")
    class_370.method_1990(
      component,
      class_370.class_371.field_36445,
      title,
      description,
    )
  }

  @JvmStatic
  fun createCheckbox(
    font: class_327,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    label: class_2561,
    selected: Boolean,
  ): class_4286 {
    return class_4286(
      x,
      y,
      width,
      height,
      label,
      selected,
    )
  }

  @JvmStatic
  fun renderWidgets(
    screen: class_437,
    guiGraphics: class_332,
    mouseX: Int,
    mouseY: Int,
    partialTick: Float,
  ) {
    var renderedAny = false
    // Children are visited in list order, and only those implementing class_4068 are drawn; all
    // others are skipped.
    for (child in screen.method_25396()) {
      if (child is class_4068) {
        child.method_25394(guiGraphics, mouseX, mouseY, partialTick)
        renderedAny = true
      }
    }
  }

  @JvmStatic
  fun invokeCompatibleMouseScroll(
    target: GuiListBase<*, *, *>,
    mouseX: Int,
    mouseY: Int,
    deltaX: Double,
    deltaY: Double,
  ): Boolean {
    // deltaX is dropped and the mouse position stays integer, so only the vertical amount reaches
    // onMouseScrolled.
    return target.onMouseScrolled(mouseX, mouseY, deltaY)
  }

  @Suppress("FUNCTION_NAME_INCORRECT_CASE")
  abstract class MouseScroll(title: class_2561) : class_437(title) {
    override fun method_25401(
      mouseX: Double,
      mouseY: Double,
      delta: Double,
    ): Boolean = handleCompatibleMouseScrolled(mouseX, mouseY, delta)

    // Receives only the vertical scroll amount.
    protected abstract fun handleCompatibleMouseScrolled(
      mouseX: Double,
      mouseY: Double,
      deltaY: Double,
    ): Boolean
  }
}
