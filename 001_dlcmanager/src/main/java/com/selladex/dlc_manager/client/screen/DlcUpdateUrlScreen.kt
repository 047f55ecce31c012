/*
 * Lets the user type or paste a URL, downloads an update archive from it on a background thread
 * into the update directory, validates and imports it, and then moves on to an update prompt or
 * back to parent. The volatile fields carry progress, status and error text between the worker
 * thread and method_25394. Button and screen changes made after a worker step are posted through
 * class_310.method_1551().execute. A second flow applies a resolved update chain on another worker
 * thread inside a pack update session, restoring the session on failure, and routes the result to
 * a missing-files, failure, follow-up download or success screen. While that flow runs,
 * applyingUpdates keeps method_25422 and method_25419 from letting the screen go.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * parent is the screen used by the back button, by the no-updates path and as the parent of every
 * result screen opened here; it may be null.
 */
class DlcUpdateUrlScreen(private val parent: class_437?) : class_437(class_2561.method_43471("dlc_manager.update.import_url_title")) {
    private var urlField: class_342? = null
    private var downloadButton: class_4185? = null
    private var pasteButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * These volatile fields are written by startDownload, by the worker's execute blocks and by
     * the progress callback in downloadToUpdateDir, and method_25394 reads them each frame, so
     * writes must be visible across threads.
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
     * Holds the typed URL across a rebuild of urlField, since method_25426 seeds the new field
     * from it.
     */
    private var urlValue: String = ""
    /**
     * Changed only through setApplyingUpdates, which also flips the buttons so both stay in step.
     */
    private var applyingUpdates = false

    override fun method_25426() {
        // With field_22789 = 400, fieldWidth = min(320, 360) = 320 and fieldX = 200 - 160 = 40, so
        // the field is centred with at least 20 px on each side.
        val fieldWidth = minOf(320, field_22789 - 40)
        val fieldHeight = 18
        val fieldX = field_22789 / 2 - fieldWidth / 2
        val fieldY = field_22790 / 2 - 20

        val field = class_342(field_22793, fieldX, fieldY, fieldWidth, fieldHeight, class_2561.method_43473())
        field.method_1880(Int.MAX_VALUE)
        field.method_25365(true)
        // Restores text saved by method_25410; on the first call urlValue is "" and the field
        // starts empty.
        field.method_1852(urlValue)
        urlField = field
        method_37063(field)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // With field_22789 = 400 and 90 px buttons: leftX = 55, centerX = 155 and rightX = 255, so
        // each button spans 90 px with a 10 px gap between neighbours.
        val leftX = field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = field_22789 / 2 - buttonWidth / 2
        val rightX = field_22789 / 2 + buttonWidth / 2 + 10

        val download = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download")) {
            startDownload()
        }.method_46434(leftX, buttonY, buttonWidth, buttonHeight).method_46431()
        val paste = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste")) {
            pasteClipboard()
        }.method_46434(centerX, buttonY, buttonWidth, buttonHeight).method_46431()
        val back = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            // Goes straight to parent even while a download runs, but startDownload disables this
            // button for that time.
            class_310.method_1551().method_1507(parent)
        }.method_46434(rightX, buttonY, buttonWidth, buttonHeight).method_46431()

        downloadButton = download
        pasteButton = paste
        backButton = back
        method_37063(download)
        method_37063(paste)
        method_37063(back)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        var y = field_22790 / 2 - 80
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8)

        // Progress and status replace the error line while downloading; errorText is cleared at
        // download start anyway.
        if (downloading) {
            val barY = field_22790 / 2 + 60
            val status = statusText ?: ""
            guiGraphics.method_25300(field_22793, status, centerX, barY - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress)
            // Rounded to the nearest whole percent, e.g. progress 0.456 gives 45.6 and then 46;
            // with no known total the label stays at 0%.
            val percent = if (totalBytes > 0L) {
                Math.rint((progress.coerceIn(0f, 1f) * 100f).toDouble()).toFloat().toInt()
            } else {
                0
            }
            guiGraphics.method_25300(field_22793, "$percent%", centerX, barY + 10, 0xC8C8C8)
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.method_25300(
                field_22793,
                errorText ?: "",
                centerX,
                field_22790 / 2 + 60,
                0xFF6B6B
            )
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // urlField gets the key first, and the superclass sees it only if the field does not
        // consume it.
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
        val field = urlField
        // Saves the current text before the superclass call and writes it back afterwards, so the
        // URL is kept if urlField is replaced in between.
        if (field != null) {
            urlValue = field.method_1882()
        }
        super.method_25410(minecraft, width, height)
        urlField?.method_1852(urlValue)
    }

    private fun pasteClipboard() {
        val clipboard = class_310.method_1551().field_1774.method_1460()
        // Leading and trailing whitespace is stripped so a copied URL with a trailing newline
        // still passes the blank check and downloads.
        if (clipboard != null) {
            urlField?.method_1852(clipboard.trim())
        }
    }

    private fun startDownload() {
        // Ignores repeat presses while a worker thread is already running.
        if (downloading) {
            return
        }
        // A missing field counts as an empty URL and shows url_empty instead of starting a thread.
        val url = urlField?.method_1882()?.trim() ?: ""
        if (url.isBlank()) {
            errorText = class_2561.method_43471("dlc_manager.update.url_empty").string
            return
        }
        // State is reset on the main thread before the worker starts, so the first frame shows 0%
        // and the new status rather than leftovers from an earlier attempt.
        downloading = true
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = class_2561.method_43471("dlc_manager.update.url_downloading").string
        setButtonsActive(false)
        Thread(Runnable {
            // Declared outside try so the catch can delete the file; it stays null if
            // downloadToUpdateDir throws, and then nothing is deleted.
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                if (!validation.isValid()) {
                    // An invalid archive is removed before the error is reported, so it does not
                    // stay in the update directory.
                    Files.deleteIfExists(downloaded)
                    class_310.method_1551().execute {
                        // The validation result is turned into the message once and used both for
                        // the toast and for errorText.
                        val message = DlcUpdateService.toImportValidationComponent(validation)
                        val title = class_2561.method_43471("dlc_manager.update.manager_title")
                        showToast(title, message)
                        errorText = message.string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Runnable
                }
                val imported = DlcUpdateService.importUpdatePackage(downloaded)
                if (!imported) {
                    showToast(
                        class_2561.method_43471("dlc_manager.update.manager_title"),
                        class_2561.method_43471("dlc_manager.update.dlc_root_missing")
                    )
                    class_310.method_1551().execute {
                        errorText = class_2561.method_43471("dlc_manager.update.dlc_root_missing").string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Runnable
                }
                // Buttons are not re-enabled here because promptImportedUpdate always opens
                // another screen.
                class_310.method_1551().execute {
                    downloading = false
                    promptImportedUpdate()
                }
            } catch (error: Exception) {
                // Cleanup errors are swallowed so the original failure message is the one shown.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (ignored: IOException) {
                    }
                }
                // A null exception message falls back to "download failed", which is passed as the
                // argument of the url_failed text.
                val msg = error.message ?: "download failed"
                class_310.method_1551().execute {
                    errorText = class_2561.method_43469("dlc_manager.update.url_failed", msg).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-update-url-download").start()
    }

    private fun promptImportedUpdate() {
        // Runs on the main thread after the import; found updates open the prompt screen with
        // parent as its parent, otherwise a no_updates toast is shown and parent is reopened.
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            class_310.method_1551().method_1507(DlcUpdatePromptScreen(parent, check, false))
            return
        }
        showToast(
            class_2561.method_43471("dlc_manager.update.manager_title"),
            class_2561.method_43471("dlc_manager.update.no_updates")
        )
        class_310.method_1551().method_1507(parent)
    }

    private fun downloadToUpdateDir(url: String): Path? {
        // A missing update dir throws, which startDownload's catch turns into url_failed with
        // "missing dlc root".
        val updateDir = DlcUpdateService.getUpdateDir() ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)
        // Name fallback: suggested name, then the sanitized name taken from the URL, then
        // "update.zip"; e.g. a URL name "pack" becomes "pack.zip", while "Pack.ZIP" is kept as is
        // because the check is case-insensitive.
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
        }
        if (fileName.isNullOrBlank()) {
            fileName = "update.zip"
        } else if (!fileName.lowercase().endsWith(".zip")) {
            fileName += ".zip"
        }
        // Reset again so stale counts from an earlier run do not show before the first callback.
        totalBytes = 0L
        downloadedBytes = 0L
        return DlcDownloadService.download(
            url,
            updateDir,
            fileName,
            { downloaded, total ->
                statusText = class_2561.method_43471("dlc_manager.update.url_downloading").string
                downloadedBytes = downloaded
                totalBytes = total
                // e.g. 512 of 2048 bytes gives 0.25; an unknown total (0) keeps progress at 0, and
                // method_25394 then shows 0%.
                progress = if (total > 0L) {
                    downloaded.toFloat() / total.toFloat()
                } else {
                    0f
                }
            },
            null
        )
    }

    private fun confirmReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        val changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode())
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog)
    }

    private fun confirmReupdateNow(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String, changelog: String) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew, changelog)
        class_310.method_1551().method_1507(class_410({ accepted: Boolean ->
            if (accepted) {
                val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                DlcUpdatePackGuard.confirmBeforeUpdate(parent ?: this, chain) { packCheck, uninstallIncompatible ->
                    startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                }
            } else {
                class_310.method_1551().method_1507(parent)
            }
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    private fun startReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    private fun startReupdate(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean
    ) {
        // An empty chain fails at once on the calling thread without starting a worker or touching
        // packs.
        if (chain.isEmpty()) {
            class_310.method_1551().method_1507(
                DlcUpdateResultScreen(parent, false, class_2561.method_43471("dlc_manager.update.failed"))
            )
            return
        }
        // Buttons are disabled and closing is blocked until handleReupdateResult or the catch
        // below clears the flag.
        setApplyingUpdates(true)
        Thread(Runnable {
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // The session is prepared before any update is applied, so the pack state can be
                // restored if applying fails.
                val session = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                packSession = session
                val result = DlcUpdateService.applyUpdates(chain, false)
                // A null result counts as failure and leads to restoreAfterFailedUpdate.
                if (result != null && result.isSuccess()) {
                    session.finishAfterSuccessfulUpdate()
                } else {
                    session.restoreAfterFailedUpdate()
                }
                class_310.method_1551().execute { handleReupdateResult(result, null) }
            } catch (ex: Exception) {
                // packSession is null if the coordinator or prepareForUpdate threw, and then there
                // is nothing to restore.
                val session = packSession
                if (session != null) {
                    try {
                        session.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        // A failed restore is attached to the original exception instead of
                        // replacing it, so the first cause stays primary.
                        ex.addSuppressed(restoreError)
                    }
                }
                // The exception path opens the failure screen directly instead of going through
                // handleReupdateResult.
                val message = ex.message ?: "Failed to apply update"
                class_310.method_1551().execute {
                    setApplyingUpdates(false)
                    class_310.method_1551().method_1507(
                        DlcUpdateResultScreen(parent, false, class_2561.method_43470(message))
                    )
                }
            }
        }, "dlc-update-url-apply").start()
    }

    /**
     * Cases are checked in order: missing files, then failure, then follow-up downloads, then
     * success.
     */
    private fun handleReupdateResult(result: DlcUpdateService.UpdateApplyResult?, check: DlcUpdateService.UpdateCheckResult?) {
        setApplyingUpdates(false)
        if (result != null && result.isMissing()) {
            // When no check result is passed in, a fresh checkForUpdates(true) is run for the
            // missing-files screen.
            val missingCheck = check ?: DlcUpdateService.checkForUpdates(true)
            class_310.method_1551().method_1507(
                DlcUpdateMissingScreen(parent, missingCheck, result.getMissingPaths())
            )
            return
        }
        if (result == null || !result.isSuccess()) {
            // Also covers a null result, which toFailureComponent receives as is.
            val component = DlcUpdateService.toFailureComponent(result)
            class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, false, component))
            return
        }
        // If a follow-up download screen is opened, the success screen comes later or not from
        // here.
        if (tryShowPostUpdateDownloads(result)) {
            return
        }
        // A scheduled helper gets the deferred_restart text instead of the plain success text.
        val message = if (result.isHelperScheduled()) {
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        } else {
            class_2561.method_43471("dlc_manager.update.success")
        }
        class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, true, message))
    }

    private fun setApplyingUpdates(applying: Boolean) {
        applyingUpdates = applying
        setButtonsActive(!applying)
    }

    /**
     * Both this and method_25419 refuse while applyingUpdates is true, so the screen cannot be
     * left mid-apply.
     */
    override fun method_25422(): Boolean = !applyingUpdates

    override fun method_25419() {
        if (!applyingUpdates) {
            super.method_25419()
        }
    }

    /**
     * Returns true only when it opened a download screen; required downloads are checked before
     * remote ones, and only one screen is opened.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess()) {
            return false
        }
        if (result.hasRequiredAdd()) {
            // hasRequiredAdd alone is not enough: the prompt opens only if something is still
            // missing.
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                class_310.method_1551().method_1507(
                    DlcRequiredDownloadScreen(parent, missing, result)
                )
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                // The success result screen is handed to the remote download screen as a
                // constructor argument, so the success message is not skipped.
                class_310.method_1551().method_1507(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing)
                )
                return true
            }
        }
        return false
    }

    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): class_437 {
        // Same message choice as in handleReupdateResult; a null result gets the plain success
        // text.
        val message = if (result != null && result.isHelperScheduled()) {
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        } else {
            class_2561.method_43471("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    private fun showToast(title: class_2561, desc: class_2561) {
        val minecraft = class_310.method_1551()
        // Shows title and desc through DlcScreenCompat on the client instance returned by
        // method_1551.
        DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.method_1566(), title, desc)
    }

    private fun setButtonsActive(active: Boolean) {
        // All three buttons change together; any that is still null before method_25426 runs is
        // skipped.
        downloadButton?.field_22763 = active
        pasteButton?.field_22763 = active
        backButton?.field_22763 = active
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        // Progress is clamped before scaling, e.g. width 240 at 0.5 fills 120 px, and values above
        // 1 never overdraw the background rectangle.
        val filled = (width * progress.coerceIn(0f, 1f)).toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, -0xd4d4d5)
        guiGraphics.method_25294(x, y, x + filled, y + height, -0xb350b0)
    }
}
