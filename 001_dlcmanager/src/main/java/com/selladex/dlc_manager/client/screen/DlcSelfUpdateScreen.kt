/*
 * Shows a self-update check result and runs both the check and the download on background threads.
 * The user can download, skip this version, or go back to parent. Each worker hands its outcome to
 * class_310.method_1551().execute rather than writing fields itself. The checking and downloading
 * flags gate each other and drive both updateButtons and the status line in method_25394. A
 * successful download replaces this screen with a restart prompt.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcSelfUpdateScreen @JvmOverloads constructor(
    private val parent: class_437?,
    preset: DlcSelfUpdateService.SelfUpdateResult?,
    private val showSkipThisUpdateButton: Boolean = false,
) : class_437(class_2561.method_43471("dlc_manager.self_update.title")) {
    /**
     * A non-null preset suppresses the automatic check in method_25426; null starts one.
     */
    private var result: DlcSelfUpdateService.SelfUpdateResult? = preset
    private var downloadButton: class_4185? = null
    private var skipThisUpdateButton: class_4185? = null
    private var backButton: class_4185? = null
    private var checking = false
    private var downloading = false
    /**
     * statusText is only set for a download, and errorText holds the failure message; both are
     * cleared when new work starts.
     */
    private var statusText: String? = null
    private var errorText: String? = null

    override fun method_25426() {
        // Layout example: with the skip button, three 110-wide buttons and two 6-wide gaps give
        // totalWidth 342, so on a 400-wide screen startX is 200 - 171 = 29.
        val buttonWidth = if (showSkipThisUpdateButton) 110 else 140
        val buttonHeight = 20
        val gap = 6
        val y = field_22790 - 40
        val buttonCount = if (showSkipThisUpdateButton) 3 else 2
        val totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1)
        val startX = field_22789 / 2 - totalWidth / 2

        downloadButton = method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.download")) {
            startDownload()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431())
        skipThisUpdateButton = if (showSkipThisUpdateButton) {
            method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update")) {
                skipThisUpdate()
            }.method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431())
        } else {
            null
        }
        // The back button takes slot buttonCount - 1, which is the second slot without the skip
        // button and the third with it.
        backButton = method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(startX + (buttonWidth + gap) * (buttonCount - 1), y, buttonWidth, buttonHeight).method_46431())

        // With no result yet, this leaves download and skip disabled before startCheck also
        // disables back.
        updateButtons()
        if (result == null) {
            startCheck()
        }
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        var y = 30
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF)

        y += 18
        // Each version line moves y down by 14, so the status line shifts by 0, 14 or 28. The
        // latest version is shown only when an update exists.
        result?.let { result ->
            if (!result.currentVersion.isNullOrBlank()) {
                guiGraphics.method_27534(
                    field_22793,
                    class_2561.method_43469("dlc_manager.self_update.current", result.currentVersion),
                    centerX,
                    y,
                    0xC8C8C8,
                )
                y += 14
            }
            if (!result.latestVersion.isNullOrBlank() && result.hasUpdate) {
                guiGraphics.method_27534(
                    field_22793,
                    class_2561.method_43469("dlc_manager.self_update.latest", result.latestVersion),
                    centerX,
                    y,
                    0xC8C8C8,
                )
                y += 14
            }
        }

        when {
            // Only the first matching state is drawn: checking beats downloading, which beats an
            // error. The no-update text needs a result whose hasUpdate is false, so a null result
            // shows nothing here.
            checking -> guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.self_update.checking"),
                centerX,
                y,
                0xE6E6E6,
            )

            downloading -> guiGraphics.method_25300(
                this.field_22793,
                statusText ?: "",
                centerX,
                y,
                0xE6E6E6,
            )

            !errorText.isNullOrBlank() -> guiGraphics.method_25300(
                this.field_22793,
                errorText ?: "",
                centerX,
                y,
                0xFF6B6B,
            )

            result?.hasUpdate == false -> guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.self_update.none"),
                centerX,
                y,
                0xC8C8C8,
            )
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun startCheck() {
        // Repeated calls during a running check return early, so only one check thread is started
        // at a time.
        if (checking) {
            return
        }
        checking = true
        errorText = null
        statusText = null
        updateButtons()

        Thread({
            val check = DlcSelfUpdateService.checkForUpdate()
            class_310.method_1551().execute {
                checking = false
                result = check
                updateButtons()
            }
        }, "dlc-self-update-check").start()
    }

    private fun startDownload() {
        // A click does nothing unless there is a result with hasUpdate true and no check or
        // download is running.
        val current = result ?: return
        if (downloading || checking || !current.hasUpdate) {
            return
        }
        downloading = true
        errorText = null
        statusText = class_2561.method_43471("dlc_manager.self_update.downloading").string
        updateButtons()

        Thread({
            val download = DlcSelfUpdateService.downloadUpdate(current)
            class_310.method_1551().execute {
                downloading = false
                if (download.success) {
                    // On success errorText stays null, and the prompt's later choice goes to
                    // parent, not back to this screen.
                    showRestartPrompt()
                } else {
                    errorText = class_2561.method_43471("dlc_manager.self_update.failed").string
                }
                updateButtons()
            }
        }, "dlc-self-update-download").start()
    }

    private fun showRestartPrompt() {
        // A true choice from the class_410 callback calls method_1592 on the client; false shows
        // parent.
        class_310.method_1551().method_1507(
            class_410(
                { choice ->
                    if (choice) {
                        class_310.method_1551().method_1592()
                    } else {
                        class_310.method_1551().method_1507(parent)
                    }
                },
                class_2561.method_43471("dlc_manager.self_update.title"),
                class_2561.method_43471("dlc_manager.self_update.restart"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later"),
            ),
        )
    }

    private fun skipThisUpdate() {
        // Only a result that has an update is recorded as skipped; in every case the screen then
        // returns to parent.
        result?.takeIf { it.hasUpdate }?.let { DlcSelfUpdateService.skipPromptForUpdate(it) }
        class_310.method_1551().method_1507(parent)
    }

    private fun updateButtons() {
        downloadButton?.let {
            // Download and skip need a finished result that reports an update and no running work;
            // back is only disabled while work runs.
            it.field_22763 = !checking && !downloading && result?.hasUpdate == true
            it.field_22764 = true
        }
        skipThisUpdateButton?.let {
            it.field_22763 = !downloading && !checking && result?.hasUpdate == true
            it.field_22764 = true
        }
        backButton?.let {
            it.field_22763 = !downloading && !checking
        }
    }
}
