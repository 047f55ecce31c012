/*
 * Presents a modal prompt where a URL is typed or pasted and handed to
 * DlcServerConnection.importPackPackageFromUrl for the given server entry on a background thread.
 * updateButtons disables all three buttons while the working flag is set, and startDownload
 * refuses a second download until the worker posts back to the client thread. Success returns to
 * the parent pack manager screen and asks it to refresh, while failure leaves a red status line
 * here.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcServerPackUrlScreen(
    private val parent: DlcServerPackManagerScreen,
    private val entry: DlcServerEntry
) : class_437(class_2561.method_43471("dlc_manager.pack.import_url_title")) {

    /**
     * Widget references stay null until method_25426 builds them, hence the safe calls in every
     * handler.
     */
    private var urlField: class_342? = null
    private var downloadButton: class_4185? = null
    private var pasteButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * True from the start of a download until the client-thread callback clears it; it blocks
     * re-entry in startDownload and selects the gray status colour.
     */
    private var working = false
    /**
     * Text carried across a rebuild: method_25410 stores the field's text here and method_25426
     * seeds the new field from it.
     */
    private var urlValue: String = ""
    private var statusText: String? = null

    override fun method_25426() {
        // The field is at most 320 wide, keeping 20 of margin per side on narrow windows; at width
        // 400 it is 320 wide starting at x 40.
        val fieldWidth = min(320, field_22789 - 40)
        val fieldX = field_22789 / 2 - fieldWidth / 2
        val fieldY = field_22790 / 2 - 20
        val field = class_342(field_22793, fieldX, fieldY, fieldWidth, 18, class_2561.method_43473())
        field.method_1880(Int.MAX_VALUE)
        field.method_25365(true)
        field.method_1852(urlValue)
        method_37063(field)
        urlField = field

        val buttonWidth = 90
        val buttonY = fieldY + 30
        // Three 90-wide buttons 10 apart with the middle one centred: at width 400 they start at
        // 55, 155 and 255.
        val leftX = field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = field_22789 / 2 - buttonWidth / 2
        val rightX = field_22789 / 2 + buttonWidth / 2 + 10
        val download = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.update.url_download")
        ) {
            startDownload()
        }.method_46434(leftX, buttonY, buttonWidth, 20).method_46431()
        val paste = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.update.url_paste")
        ) {
            pasteClipboard()
        }.method_46434(centerX, buttonY, buttonWidth, 20).method_46431()
        val back = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.pack.back")
        ) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(rightX, buttonY, buttonWidth, 20).method_46431()
        downloadButton = download
        pasteButton = paste
        backButton = back
        method_37063(download)
        method_37063(paste)
        method_37063(back)

        updateButtons()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        val y = field_22790 / 2 - 80
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43471("dlc_manager.pack.url_prompt"),
            centerX,
            y + 18,
            0xC8C8C8
        )
        // Status is gray while a download runs and red otherwise, so any message left after
        // completion reads as an error.
        if (!statusText.isNullOrBlank()) {
            guiGraphics.method_25300(
                field_22793,
                statusText ?: "",
                centerX,
                field_22790 / 2 + 60,
                if (working) 0xE6E6E6 else 0xFF6B6B
            )
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (urlField?.method_25404(keyCode, scanCode, modifiers) == true) return true
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    override fun method_25400(codePoint: Char, modifiers: Int): Boolean {
        if (urlField?.method_25400(codePoint, modifiers) == true) return true
        return super.method_25400(codePoint, modifiers)
    }

    /**
     * The base call can replace the widgets, so the typed text is captured first and written back
     * afterward.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        val field = urlField
        if (field != null) {
            urlValue = field.method_1882()
        }
        super.method_25410(minecraft, width, height)
        urlField?.method_1852(urlValue)
    }

    private fun pasteClipboard() {
        val clipboard = class_310.method_1551().field_1774.method_1460()
        if (clipboard != null) {
            urlField?.method_1852(clipboard.trim())
        }
    }

    private fun startDownload() {
        if (working) return
        // An absent field yields an empty string, which the blank check rejects with a message
        // instead of starting a thread.
        val url = urlField?.method_1882()?.trim().orEmpty()
        if (url.isBlank()) {
            statusText = class_2561.method_43471("dlc_manager.update.url_empty").string
            return
        }
        working = true
        statusText = class_2561.method_43471("dlc_manager.pack.url_downloading").string
        updateButtons()
        // The import runs off the client thread; the result is handed back through execute so the
        // flag, buttons and screen change happen on the client thread.
        Thread({
            val ok = try {
                DlcServerConnection.importPackPackageFromUrl(entry, 8000, url, null)
            } catch (error: Exception) {
                // An exception becomes the failure text, using the exception's class name when it
                // has no message.
                statusText = class_2561.method_43469(
                    "dlc_manager.update.url_failed",
                    error.message ?: error.javaClass.simpleName
                ).string
                false
            }
            class_310.method_1551().execute {
                working = false
                updateButtons()
                if (ok) {
                    class_310.method_1551().method_1507(parent)
                    parent.refresh()
                } else if (statusText.isNullOrBlank() || statusText == class_2561.method_43471("dlc_manager.pack.url_downloading").string) {
                    statusText = class_2561.method_43469("dlc_manager.pack.import_failed", "download failed").string
                }
            }
        }, "dlc-server-pack-url").start()
    }

    private fun updateButtons() {
        downloadButton?.field_22763 = !working
        pasteButton?.field_22763 = !working
        backButton?.field_22763 = !working
    }
}
