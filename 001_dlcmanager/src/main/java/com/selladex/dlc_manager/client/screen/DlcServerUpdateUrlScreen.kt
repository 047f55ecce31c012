/*
 * Lets the user type or paste a URL, downloads a zip from it into the update directory on a
 * background thread, validates it and imports it for the given server entry. On success it reopens
 * the parent screen. The volatile fields carry progress and status from the download callback to
 * the render method. Every outcome of the worker is posted back to the client thread with execute,
 * where the downloading flag is cleared and the three buttons, disabled for the whole run, are
 * enabled again.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcUpdateService

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.round

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * parent is the screen returned to by Back or after a successful import; entry is passed unchanged
 * to importUpdatePackage and may be null.
 */
class DlcServerUpdateUrlScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
) : class_437(
    class_2561.method_43471("dlc_manager.update.import_url_title")
) {
    private var urlField: class_342? = null
    private var downloadButton: class_4185? = null
    private var pasteButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * These volatile fields are written by the download worker or its progress callback and read
     * by render on the client thread.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var progress = 0f
    @Volatile
    private var errorText: String? = null
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var totalBytes = 0L
    @Volatile
    private var downloadedBytes = 0L
    /**
     * Holds the typed URL across a resize, because init builds a new text field each time.
     */
    private var urlValue: String = ""

    override fun method_25426() {
        // The field is at most 320 wide and keeps a 20px margin on each side in narrow windows;
        // for example a width of 300 gives 260.
        val inputWidth = minOf(320, this.field_22789 - 40)
        val inputHeight = 18
        val inputX = this.field_22789 / 2 - inputWidth / 2
        val inputY = this.field_22790 / 2 - 20
        val field = class_342(
            this.field_22793,
            inputX,
            inputY,
            inputWidth,
            inputHeight,
            class_2561.method_43473()
        )
        // Allows the field to hold up to Int.MAX_VALUE characters.
        field.method_1880(Int.MAX_VALUE)
        field.method_25365(true)
        field.method_1852(urlValue)
        urlField = field
        method_37063(field)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = inputY + 30
        // Three 90px buttons sit centred with 10px gaps; with a width of 400 they start at x 55,
        // 155 and 255.
        val leftX = this.field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = this.field_22789 / 2 - buttonWidth / 2
        val rightX = this.field_22789 / 2 + buttonWidth / 2 + 10

        downloadButton = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.update.url_download")
        ) { startDownload() }
            .method_46434(leftX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        pasteButton = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.update.url_paste")
        ) { pasteClipboard() }
            .method_46434(centerX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        backButton = class_4185.method_46430(
            class_2561.method_43471("gui.back")
        ) { class_310.method_1551().method_1507(parent) }
            .method_46434(rightX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        // All three buttons were assigned just above, so the non-null assertions hold here.
        method_37063(downloadButton!!)
        method_37063(pasteButton!!)
        method_37063(backButton!!)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.field_22789 / 2
        var y = this.field_22790 / 2 - 80
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.method_27534(
            this.field_22793,
            class_2561.method_43471("dlc_manager.update.url_prompt"),
            centerX,
            y,
            0xC8C8C8
        )

        // While a download runs, the status and progress bar take the place of the error line; an
        // error shows only when idle and not blank.
        if (downloading) {
            val barTop = this.field_22790 / 2 + 60
            val current = statusText ?: ""
            guiGraphics.method_25300(this.field_22793, current, centerX, barTop - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, centerX - 120, barTop, 240, 8, progress)
            // The percentage stays at 0 until the total size is known
            val text = if (totalBytes <= 0L) "0%" else "${round(progress.coerceIn(0f, 1f) * 100f).toInt()}%"
            guiGraphics.method_25300(this.field_22793, text, centerX, barTop + 10, 0xC8C8C8)
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.method_25300(this.field_22793, errorText ?: "", centerX, this.field_22790 / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // The text field handles keys first; the screen's default handling runs only when the
        // field does not consume the key.
        if (urlField?.method_25404(keyCode, scanCode, modifiers) == true) {
            return true
        }
        return super.method_25404(keyCode, scanCode, modifiers)
    }

    override fun method_25400(codePoint: Char, modifiers: Int): Boolean {
        if (urlField?.method_25400(codePoint, modifiers) == true) {
            return true
        }
        return super.method_25400(codePoint, modifiers)
    }

    /**
     * The text is saved before super rebuilds the widgets and written back into the new field
     * afterwards.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        urlField?.let { urlValue = it.method_1882() }
        super.method_25410(minecraft, width, height)
        urlField?.method_1852(urlValue)
    }

    private fun pasteClipboard() {
        // Clipboard text is trimmed and replaces the field; a null clipboard leaves the field as
        // it was.
        val clipboard = class_310.method_1551().field_1774.method_1460()
        if (clipboard != null) {
            urlField?.method_1852(clipboard.trim())
        }
    }

    private fun startDownload() {
        // Ignores further clicks while a download is already running.
        if (downloading) {
            return
        }
        val url = urlField?.method_1882()?.trim().orEmpty()
        // A blank URL only sets an error; no thread is started.
        if (url.isBlank()) {
            errorText = class_2561.method_43471("dlc_manager.update.url_empty").string
            return
        }
        // State is reset before the thread starts, so the next frame already shows the status and
        // 0%.
        downloading = true
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = class_2561.method_43471("dlc_manager.update.url_downloading").string
        downloadButton?.field_22763 = false
        pasteButton?.field_22763 = false
        backButton?.field_22763 = false

        // The worker downloads, validates, then imports, and posts every result back to the client
        // thread so UI state changes only there.
        Thread({
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                if (!validation.isValid) {
                    // An invalid package is deleted before its validation message is shown.
                    Files.deleteIfExists(downloaded!!)
                    class_310.method_1551().execute {
                        errorText = DlcUpdateService.toImportValidationComponent(validation).string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }
                // The import runs on this worker thread; only its boolean result is handed to the
                // client thread.
                val imported = DlcServerConnection.importUpdatePackage(entry, 8000, downloaded!!)
                class_310.method_1551().execute {
                    downloading = false
                    setButtonsActive(true)
                    if (!imported) {
                        errorText = class_2561.method_43471("dlc_manager.update.failed").string
                        return@execute
                    }
                    // After a successful import, a manager parent reloads its data before it is
                    // shown again.
                    if (parent is DlcServerUpdateManagerScreen) {
                        parent.refreshData()
                    }
                    class_310.method_1551().method_1507(parent)
                }
            } catch (e: Exception) {
                // If the download itself threw, downloaded is still null and nothing is deleted; a
                // failing delete is ignored so the error message still appears.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {}
                }
                val message = e.message ?: "download failed"
                class_310.method_1551().execute {
                    errorText = class_2561.method_43469("dlc_manager.update.url_failed", message).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-server-update-url-download").start()
    }

    /**
     * A missing update directory throws an IOException here, which the worker reports as a failure
     * message.
     */
    private fun downloadToUpdateDir(url: String): Path? {
        val updateDir = DlcUpdateService.getUpdateDir()
            ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)
        // The name comes from the suggested name, then the sanitised name from the URL, then
        // update.zip; ".zip" is appended unless already present in any case, so "patch" becomes
        // "patch.zip" and "Pack.ZIP" stays as it is.
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            val fallback = DlcDownloadUtil.extractFileNameFromUrl(url)
            fileName = DlcDownloadUtil.sanitizeFileName(fallback)
        }
        if (fileName.isNullOrBlank()) {
            fileName = "update.zip"
        } else if (!fileName.lowercase(Locale.ROOT).endsWith(".zip")) {
            fileName += ".zip"
        }
        totalBytes = 0L
        downloadedBytes = 0L
        // The callback sets the fraction done; 512 of 2048 bytes gives 0.25, and a total of zero
        // or less keeps it at 0.
        val output = DlcDownloadService.download(
            url,
            updateDir,
            fileName,
            { downloadedNow, totalNow ->
                statusText = class_2561.method_43471("dlc_manager.update.url_downloading").string
                downloadedBytes = downloadedNow
                totalBytes = totalNow
                progress = if (totalNow > 0L) downloadedNow.toFloat() / totalNow.toFloat() else 0f
            },
            null
        )
        // A null result is turned into an IOException by startDownload.
        return output
    }

    /**
     * Enables or disables all three buttons together.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.field_22763 = active
        pasteButton?.field_22763 = active
        backButton?.field_22763 = active
    }

    /**
     * Draws a dark track over the full width and a green fill over the clamped fraction; with a
     * width of 240, progress 0.5 fills 120px and anything above 1 fills all of it.
     */
    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val clamped = progress.coerceIn(0f, 1f)
        val fillWidth = (width * clamped).toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(x, y, x + fillWidth, y + height, 0xFF4CAF50.toInt())
    }
}
