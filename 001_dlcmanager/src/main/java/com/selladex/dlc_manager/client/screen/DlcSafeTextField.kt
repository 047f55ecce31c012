/*
 * A text field that sets its cursor by writing straight into an int field of class_342, found once
 * by reflection when the class loads. It falls back to the inherited method_1875 when no field
 * matched or the write throws IllegalAccessException.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric

import java.lang.reflect.Field

import net.minecraft.class_327
import net.minecraft.class_342
import net.minecraft.class_3532

class DlcSafeTextField(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    textRenderer: class_327
) : GuiTextFieldGeneric(x, y, width, height, textRenderer) {
    override fun method_1875(position: Int) {
        val field = CURSOR_POS_FIELD
        if (field == null) {
            super.method_1875(position)
            return
        }

        try {
            // The stored value is class_3532.method_15340 applied to the position, with 0 and the
            // length of method_1882() as its other arguments.
            field.setInt(this, class_3532.method_15340(position, 0, method_1882().length))
        } catch (e: IllegalAccessException) {
            super.method_1875(position)
        }
    }

    companion object {
        private val CURSOR_POS_FIELD = findIntField(
            "cursorPos",
            "field_2102",
            "f_94093_",
            "A"
        )

        /**
         * Tries each name in order and returns the first that class_342 declares with primitive
         * int type, made accessible. A same-named field of another type is skipped, and null means
         * nothing matched.
         */
        private fun findIntField(vararg names: String): Field? {
            for (name in names) {
                try {
                    val field = class_342::class.java.getDeclaredField(name)
                    if (field.type == Int::class.javaPrimitiveType) {
                        field.isAccessible = true
                        return field
                    }
                } catch (e: NoSuchFieldException) {
                    // Try the next name.
                }
            }
            return null
        }
    }
}
