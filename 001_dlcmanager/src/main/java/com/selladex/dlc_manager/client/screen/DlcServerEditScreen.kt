/*
 * Builds a four-input form for creating or editing a DlcServerEntry and writes the inputs back
 * into an entry on save. method_25426 creates the inputs and two buttons, filling them from the
 * entry being edited or, for a new entry, with the configured server port. method_25394 draws the
 * labels and updates the save button's state on every call. Key and character events go to the
 * inputs in a fixed order. handleSave fills in the entry, passes it to onSave and then passes
 * parent to method_1507, which the cancel button also does, without saving.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcConfig

import java.util.function.Consumer

import kotlin.math.min

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * Screen for adding or editing a DLC server entry.
 */
class DlcServerEditScreen(
    private val parent: class_437?,
    private val editing: DlcServerEntry?,
    private val onSave: Consumer<DlcServerEntry>?
) : class_437(class_2561.method_43471("dlc_manager.server.edit_title")) {
    /**
     * All six widget fields stay null until method_25426 assigns them; the !! uses in the event
     * and save methods assume it has already run.
     */
    private var nameField: class_342? = null
    private var hostField: class_342? = null
    private var portField: class_342? = null
    private var passwordField: class_342? = null
    /**
     * Kept so updateSaveButtonState can set its field_22763 flag.
     */
    private var saveButton: class_4185? = null
    private var cancelButton: class_4185? = null

    protected override fun method_25426() {
        // Width is capped at 260 and keeps a 20 px margin on each side: a screen width of 400
        // gives min(260, 360) = 260, and a width of 200 gives 160.
        val fieldW: Int = min(260, field_22789 - 40)
        val fieldH = 18
        val cx = field_22789 / 2
        // Rows start 60 above the vertical centre and are 22 apart, so the four 18-high inputs sit
        // between startY and startY + 84.
        val startY = field_22790 / 2 - 60
        val gap = 22

        nameField = class_342(field_22793, cx - fieldW / 2, startY, fieldW, fieldH, class_2561.method_43473())
        hostField = class_342(field_22793, cx - fieldW / 2, startY + gap, fieldW, fieldH, class_2561.method_43473())
        portField = class_342(field_22793, cx - fieldW / 2, startY + gap * 2, fieldW, fieldH, class_2561.method_43473())
        passwordField = class_342(field_22793, cx - fieldW / 2, startY + gap * 3, fieldW, fieldH, class_2561.method_43473())

        // Only hostField is passed 255 through method_1880.
        hostField!!.method_1880(255)

        if (editing != null) {
            if (editing.name != null) nameField!!.method_1852(editing.name)
            if (editing.host != null) hostField!!.method_1852(editing.host)
            // A port of zero or below is left out, so the input stays empty and handleSave falls
            // back to the configured port.
            if (editing.port > 0) portField!!.method_1852(editing.port.toString())
            if (editing.password != null) passwordField!!.method_1852(editing.password)
        } else {
            portField!!.method_1852(DlcConfig.getServerPort().toString())
        }

        method_37063(nameField!!)
        method_37063(hostField!!)
        method_37063(portField!!)
        method_37063(passwordField!!)

        val btnW = 90
        val btnH = 20
        val btnY = field_22790 / 2 + 40
        val save = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.server.save")
        ) { handleSave() }.method_46434(cx - btnW - 6, btnY, btnW, btnH).method_46431()
        val cancel = class_4185.method_46430(
            class_2561.method_43471("gui.cancel")
        ) { class_310.method_1551().method_1507(parent) }
            .method_46434(cx + 6, btnY, btnW, btnH)
            .method_46431()
        // Stored before the updateSaveButtonState call below, which does nothing while saveButton
        // is null.
        saveButton = save
        cancelButton = cancel

        method_37063(save)
        method_37063(cancel)
        updateSaveButtonState()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val cx = field_22789 / 2
        // The title is drawn 90 above the centre, above the first input row at 60 above.
        guiGraphics.method_27534(field_22793, this.field_22785, cx, field_22790 / 2 - 90, 0xFFFFFF)

        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField)
        // Called on every render, so the save button follows edits to the host text without a
        // change listener.
        updateSaveButtonState()

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Offers key events to each text field before the default handling.
     */
    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // The first input that returns true consumes the event, and the later inputs and super are
        // skipped.
        if (nameField!!.method_25404(keyCode, scanCode, modifiers)) return true
        if (hostField!!.method_25404(keyCode, scanCode, modifiers)) return true
        if (portField!!.method_25404(keyCode, scanCode, modifiers)) return true
        if (passwordField!!.method_25404(keyCode, scanCode, modifiers)) return true
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    override fun method_25400(codePoint: Char, modifiers: Int): Boolean {
        if (nameField!!.method_25400(codePoint, modifiers)) return true
        if (hostField!!.method_25400(codePoint, modifiers)) return true
        if (portField!!.method_25400(codePoint, modifiers)) return true
        if (passwordField!!.method_25400(codePoint, modifiers)) return true
        return super.method_25400(codePoint, modifiers)
    }

    private fun drawFieldLabel(guiGraphics: class_332, key: String, field: class_342?) {
        if (field == null) return
        val tw = field_22793.method_27525(class_2561.method_43471(key))
        // The label ends 8 px left of its input and is clamped to x = 8. For an input at x = 70
        // with an 80-wide label, x = -18 and the label is drawn at 8.
        val x = field.method_46426() - tw - 8
        val lx = if (x < 8) 8 else x
        // Centres the label vertically: half of the input height minus field_2000.
        val ly = field.method_46427() + (field.method_25364() - field_22793.field_2000) / 2
        guiGraphics.method_51439(field_22793, class_2561.method_43471(key), lx, ly, 0xC8C8C8, false)
    }

    private fun updateSaveButtonState() {
        val h = hostField
        val btn = saveButton
        // Enabled only when the host text has a non-whitespace character; name, port and password
        // may be empty.
        if (btn != null) btn.field_22763 = h != null && !h.method_1882().isBlank()
    }

    private fun handleSave() {
        // When editing, the existing entry object is changed in place, so anyone holding it sees
        // the new values even if onSave is null.
        val e = editing ?: DlcServerEntry()
        e.name = nameField!!.method_1882().trim()
        e.host = hostField!!.method_1882().trim()
        e.password = passwordField!!.method_1882().trim()
        // useTcp is set to true whatever its earlier value was.
        e.useTcp = true
        var port: Int = DlcConfig.getServerPort()
        // If the port text does not parse, for example blank or "abc", the configured port is
        // kept; any integer that does parse is stored as it is.
        try {
            port = portField!!.method_1882().trim().toInt()
        } catch (ignore: NumberFormatException) {
        }
        e.port = port

        // The callback runs before the screen switches to parent.
        if (onSave != null) onSave.accept(e)
        class_310.method_1551().method_1507(parent)
    }
}
