/*
 * Lets the player type or paste a URL, downloads that file on a background thread into the "pack"
 * folder under DlcPaths.dlcRoot(), then returns to the parent screen and passes it the saved path
 * through importDownloadedPack. startDownload sets the volatile state fields and starts the
 * worker. The worker reports progress through the download callback while drawing reads it.
 * Success, cancel and failure are each posted back with execute, so screen switches and widget
 * changes happen on the client thread. One button starts or cancels depending on downloading, and
 * cancelling only sets cancelRequested, which the download polls.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcPaths
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.round

/**
 * parent is where Back and a finished download return to, and it receives the downloaded file.
 */
class DlcPackUrlScreen(
    private val parent: DlcPackManagerScreen
) : class_437(class_2561.method_43471("dlc_manager.pack.import_url_title")) {
    /**
     * Replaced each time method_25426 rebuilds the widgets, and null before the first build.
     */
    private var urlField: class_342? = null
    private var downloadButton: class_4185? = null
    private var pasteButton: class_4185? = null
    private var backButton: class_4185? = null

    /**
     * The volatile fields below are written by the download thread and read by drawing and click
     * handlers, so writes must be visible across threads.
     */
    @Volatile
    private var downloading = false

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var progress = 0.0f

    @Volatile
    private var errorText: String? = null

    @Volatile
    private var statusText: String? = null

    @Volatile
    private var totalBytes = 0L

    @Volatile
    private var downloadedBytes = 0L

    /**
     * Keeps the typed text across method_25410, which rebuilds the widgets.
     */
    private var urlValue: String = ""

    override fun method_25426() {
        // At most 320 wide, with a 20 pixel margin each side on narrow screens; a width of 300
        // gives a 260 wide field at x 20.
        val fieldWidth = minOf(320, field_22789 - 40)
        val fieldHeight = 18
        val fieldX = field_22789 / 2 - fieldWidth / 2
        val fieldY = field_22790 / 2 - 20

        val field = class_342(field_22793, fieldX, fieldY, fieldWidth, fieldHeight, class_2561.method_43473()).apply {
            // Lifts the length limit so long URLs are not cut off.
            method_1880(Int.MAX_VALUE)
            method_25365(true)
            method_1852(urlValue)
        }
        urlField = field
        method_37063(field)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // Three 90 wide buttons 10 apart around the centre; a width of 400 gives x 55, 155 and
        // 255.
        val leftX = field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = field_22789 / 2 - buttonWidth / 2
        val rightX = field_22789 / 2 + buttonWidth / 2 + 10

        // The same button cancels while downloading and starts otherwise, and its position depends
        // on downloading at build time.
        downloadButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download")) {
                if (downloading) {
                    cancelDownload()
                } else {
                    startDownload()
                }
            }
                .method_46434(if (downloading) centerX else leftX, buttonY, buttonWidth, buttonHeight)
                .method_46431()
        )
        pasteButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste")) {
                pasteClipboard()
            }.method_46434(centerX, buttonY, buttonWidth, buttonHeight).method_46431()
        )
        backButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.back")) {
                class_310.method_1551().method_1507(parent)
            }.method_46434(rightX, buttonY, buttonWidth, buttonHeight).method_46431()
        )

        // A rebuild during a download, such as after a resize, makes fresh widgets that must be
        // put back into download mode.
        if (downloading) {
            setButtonsForDownload()
        }
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = field_22789 / 2
        if (downloading) {
            renderDownloadProgress(guiGraphics, centerX)
        } else {
            var y = field_22790 / 2 - 80
            guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
            y += 18
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.pack.url_prompt"),
                centerX,
                y,
                0xC8C8C8
            )

            // The error shows only when idle, which is where a failed or cancelled download lands.
            if (!errorText.isNullOrBlank()) {
                guiGraphics.method_25300(field_22793, errorText ?: "", centerX, field_22790 / 2 + 60, 0xFF6B6B)
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderDownloadProgress(guiGraphics: class_332, centerX: Int) {
        var y = field_22790 / 2 - 44
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 24
        guiGraphics.method_25300(field_22793, statusText ?: "", centerX, y, 0xE6E6E6)
        y += 18
        drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
        // A percentage appears only when the total size is known; progress 0.456 rounds to 46, and
        // an unknown total stays at 0%.
        val percent = if (totalBytes > 0L) round((progress.coerceIn(0.0f, 1.0f) * 100.0f).toDouble()).toInt() else 0
        guiGraphics.method_25300(field_22793, "$percent%", centerX, y + 14, 0xC8C8C8)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // The field gets keys first, and when it consumes one the screen's own handling is
        // skipped.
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

    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        // Saved before super rebuilds the widgets, then written back into the new field.
        urlField?.also { field -> urlValue = field.method_1882() }
        super.method_25410(minecraft, width, height)
        urlField?.method_1852(urlValue)
    }

    private fun pasteClipboard() {
        val clipboard = class_310.method_1551().field_1774.method_1460()
        if (clipboard != null) {
            // Replaces the whole text with the trimmed clipboard; a null clipboard leaves it
            // unchanged.
            urlField?.method_1852(clipboard.trim())
        }
    }

    private fun startDownload() {
        // Ignores a second start while one is running.
        if (downloading) {
            return
        }
        val url = urlField?.method_1882()?.trim().orEmpty()
        // A blank URL only sets an error and starts nothing.
        if (url.isBlank()) {
            errorText = class_2561.method_43471("dlc_manager.update.url_empty").string
            return
        }

        // State is reset before the thread starts, so the next frame already shows the progress
        // view at 0.
        downloading = true
        cancelRequested = false
        progress = 0.0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = class_2561.method_43471("dlc_manager.pack.url_downloading").string
        setButtonsForDownload()

        Thread({
            var downloaded: Path? = null
            try {
                val outputDir = DlcPaths.dlcRoot().resolve("pack")
                downloaded = downloadToDir(url, outputDir)
                // A val copy is needed for the execute lambda to capture.
                val finalDownloaded = downloaded
                // Switches to the parent first and then hands it the file.
                class_310.method_1551().execute {
                    downloading = false
                    class_310.method_1551().method_1507(parent)
                    parent.importDownloadedPack(finalDownloaded)
                }
            } catch (e: DlcDownloadService.DownloadCanceledException) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (ignored: IOException) {
                    }
                }
                class_310.method_1551().execute {
                    errorText = class_2561.method_43471("dlc_manager.pack.url_canceled").string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            } catch (ex: Exception) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (ignored: IOException) {
                    }
                }
                // Falls back to a fixed message when the exception has none.
                val message = ex.message ?: "download failed"
                class_310.method_1551().execute {
                    errorText = class_2561.method_43469("dlc_manager.update.url_failed", message).string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-pack-url-download").start()
    }

    private fun cancelDownload() {
        if (!downloading) {
            return
        }
        // Cancelling is cooperative: the flag is read by the download's cancel check, and the
        // button is disabled and relabelled so it can't be pressed twice.
        cancelRequested = true
        statusText = class_2561.method_43471("dlc_manager.pack.canceling").string
        downloadButton?.field_22763 = false
        downloadButton?.method_25355(class_2561.method_43471("dlc_manager.pack.canceling"))
    }

    private fun downloadToDir(url: String, outputDir: Path): Path {
        Files.createDirectories(outputDir)
        // Uses the service's suggested name, else a sanitized name taken from the URL; "mods"
        // becomes "mods.zip", and a blank name becomes "pack.zip".
        var fileName = DlcDownloadService.suggestFileName(url)
            .takeIf { !it.isNullOrBlank() }
            ?: DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
        if (fileName.isNullOrBlank()) {
            fileName = "pack.zip"
        } else if (!fileName.lowercase(Locale.ROOT).endsWith(".zip")) {
            fileName = "$fileName.zip"
        }
        // Avoids overwriting an existing file in the folder.
        fileName = uniqueFileName(outputDir, fileName)

        totalBytes = 0L
        downloadedBytes = 0L
        // The second lambda returns cancelRequested for the download to poll.
        return DlcDownloadService.download(
            url,
            outputDir,
            fileName,
            { downloaded, total ->
                statusText = class_2561.method_43471("dlc_manager.pack.url_downloading").string
                // Runs on the download thread; 512 of 2048 bytes gives 0.25, and a total of 0 or
                // less leaves progress at 0.
                downloadedBytes = downloaded
                totalBytes = total
                progress = if (total > 0L) downloaded.toFloat() / total.toFloat() else 0.0f
            },
            { cancelRequested }
        )
    }

    /**
     * Adds a counter before the extension, so an existing pack.zip leads to pack-1.zip, then
     * pack-2.zip and on. A name whose only dot is at index 0 is used whole as the base. After 9999
     * taken names it falls back to a nanoTime suffix.
     */
    private fun uniqueFileName(dir: Path, fileName: String): String {
        if (!Files.exists(dir.resolve(fileName))) {
            return fileName
        }
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        for (i in 1 until 10000) {
            val candidate = "$base-$i$ext"
            if (!Files.exists(dir.resolve(candidate))) {
                return candidate
            }
        }
        return "$base-${System.nanoTime()}$ext"
    }

    /**
     * Returns to idle: every widget becomes visible again, buttons take the given active state,
     * and the label goes back to download.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.field_22763 = active
        downloadButton?.method_25355(class_2561.method_43471("dlc_manager.update.url_download"))
        downloadButton?.field_22764 = true
        urlField?.field_22764 = true
        pasteButton?.field_22763 = active
        pasteButton?.field_22764 = true
        backButton?.field_22763 = active
        backButton?.field_22764 = true
    }

    /**
     * Download mode: the button stays enabled as Cancel unless cancel was already requested, the
     * field and paste button are hidden, and Back stays visible but disabled.
     */
    private fun setButtonsForDownload() {
        downloadButton?.field_22763 = !cancelRequested
        downloadButton?.method_25355(
            if (cancelRequested) class_2561.method_43471("dlc_manager.pack.canceling")
            else class_2561.method_43471("dlc_manager.pack.cancel")
        )
        downloadButton?.field_22764 = true
        urlField?.field_22764 = false
        pasteButton?.field_22763 = false
        pasteButton?.field_22764 = false
        backButton?.field_22763 = false
        backButton?.field_22764 = true
    }

    /**
     * Reports false while downloading, and method_25419 also does nothing then, so neither path
     * leaves the screen mid-download.
     */
    override fun method_25422(): Boolean = !downloading

    override fun method_25419() {
        if (!downloading) {
            class_310.method_1551().method_1507(parent)
        }
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        // The filled width is clamped to the bar, so 240 at 0.25 fills 60 pixels, drawn over the
        // full-width background.
        val filled = (width * progress.coerceIn(0.0f, 1.0f)).toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, -13948117)
        guiGraphics.method_25294(x, y, x + filled, y + height, -11751600)
    }
}
