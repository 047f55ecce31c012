/*
 * Runs a server-side DLC pack apply operation from the client and shows its progress until it
 * ends. method_25426 builds the pause and cancel controls and, when no operation has started yet,
 * calls startApply, which asks the server on a pooled thread and then hands off to startPolling.
 * The polling thread writes the volatile fields status, statusText, statusDetail and paused, while
 * button updates and the hand-back to the manager are posted through
 * class_310.method_1551().execute. Pause and cancel clicks send requests without waiting for them,
 * and the next polled status decides what the screen shows. finish clears running, sets finished
 * and returns control to the manager screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerPackApplyStatus
import com.selladex.dlc_manager.core.DlcConfig
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt

/**
 * order, uninstallIdentifiers and installArchives are passed unchanged to
 * DlcServerConnection.startPackApply; manager receives the outcome and is shown again on failure.
 */
class DlcServerPackApplyScreen(
    private val manager: DlcServerPackManagerScreen,
    private val entry: DlcServerEntry,
    private val order: List<String>,
    private val uninstallIdentifiers: List<String>,
    private val installArchives: List<String>,
) : class_437(class_2561.method_43471("dlc_manager.server.pack.manager_title")) {
    /**
     * Null until the start call returns, which makes the progress read as -1 and the bar pulse.
     */
    @Volatile
    private var status: DlcServerPackApplyStatus? = null
    /**
     * Written by both the polling thread and click handlers, so the latest write wins: a poll
     * after a pause click replaces the pausing text with the server's message.
     */
    @Volatile
    private var statusText: class_2561 = class_2561.method_43471("dlc_manager.pack.applying")
    @Volatile
    private var statusDetail: class_2561? = null
    /**
     * Clearing running ends the polling loop; running and finished together keep method_25426 from
     * starting a second operation, and method_25422 returns finished.
     */
    @Volatile
    private var running = false
    @Volatile
    private var finished = false
    @Volatile
    private var canceling = false
    /**
     * paused mirrors the server, while pausing is set locally by a pause click and cleared only
     * when a poll reports paused or on a resume click.
     */
    @Volatile
    private var paused = false
    @Volatile
    private var pausing = false
    private var pauseButton: class_4185? = null
    private var cancelButton: class_4185? = null

    override fun method_25422(): Boolean = finished

    override fun method_25426() {
        // Two 104-wide buttons with an 8 gap are centred: for a width of 400, startX is 200 - 104
        // - 4 = 92 and the second starts at 92 + 112 = 204.
        val buttonWidth = 104
        val gap = 8
        val y = field_22790 - 28
        val startX = field_22789 / 2 - buttonWidth - gap / 2
        pauseButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.pause_install")) {
            togglePauseApply()
        }
            .method_46434(startX, y, buttonWidth, 20)
            .method_46431()
        cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.cancel_install")) {
            cancelApply()
        }
            .method_46434(startX + buttonWidth + gap, y, buttonWidth, 20)
            .method_46431()
        method_37063(pauseButton!!)
        method_37063(cancelButton!!)
        // If method_25426 runs again, this guard keeps it from starting another server operation.
        if (!running && !finished) {
            startApply()
        }
    }

    private fun startApply() {
        // Set before the async start so the polling loop, started afterwards, sees true.
        running = true
        val future = CompletableFuture.supplyAsync {
            try {
                // Any exception becomes null, so a refused start and a thrown error both end in
                // finish(false, "start failed").
                DlcServerConnection.startPackApply(entry, TIMEOUT_MS, order, uninstallIdentifiers, installArchives)
            } catch (_: Exception) {
                null
            }
        }
        // Runs on whichever thread completed the future; updateStatus and finish each post their
        // UI work through execute.
        future.whenComplete { started, _ ->
            if (started == null) {
                finish(false, "start failed")
            } else {
                updateStatus(started)
                startPolling()
            }
        }
    }

    // Polls the server on a background thread until the apply operation reports it has finished.
    private fun startPolling() {
        val thread = Thread({
            // Counts consecutive failures only, since a successful fetch resets it: with a limit
            // of 3, two errors, a success, then two more errors keep polling.
            var failures = 0
            while (running) {
                val next = try {
                    DlcServerConnection.fetchPackApplyStatus(entry, STATUS_TIMEOUT_MS)
                } catch (e: Exception) {
                    // Pre-increment means a limit of 1 or less ends polling on the first error.
                    if (++failures >= DlcConfig.getMaxRetryCount()) {
                        finish(false, e.message ?: "status failed")
                        break
                    }
                    null
                }
                // A null here is a failed fetch still under the limit; the loop sleeps and tries
                // again.
                if (next != null) {
                    failures = 0
                    updateStatus(next)
                    if (next.finished) {
                        // The error text takes precedence over message in what the manager
                        // receives.
                        finish(next.success, next.error ?: next.message)
                        break
                    }
                }
                try {
                    // About four status requests a second, each allowed STATUS_TIMEOUT_MS; an
                    // interrupt stops polling without calling finish.
                    Thread.sleep(250L)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "dlc-server-pack-apply-poll")
        // As a daemon thread it does not keep the JVM running on exit.
        thread.isDaemon = true
        thread.start()
    }

    private fun updateStatus(next: DlcServerPackApplyStatus) {
        status = next
        // Once the server confirms a pause, the local pausing flag is cleared so the label moves
        // from pausing to continue.
        paused = next.paused
        if (paused) {
            pausing = false
        }
        // Overwrites any local pausing or canceling text on each poll.
        statusText = formatRemoteStatus(next.message)
        statusDetail = operationDetailFor(next.detail)
        class_310.method_1551().execute {
            updateButtonState()
        }
    }

    private fun formatRemoteStatus(message: String?): class_2561 {
        // Blank messages fall back to the applying key, strings starting with dlc_manager. are
        // passed to method_43471 as keys, and anything else goes through DlcTextFormatter.parse.
        return if (message.isNullOrBlank()) {
            class_2561.method_43471("dlc_manager.pack.applying")
        } else if (message.startsWith("dlc_manager.")) {
            class_2561.method_43471(message)
        } else {
            DlcTextFormatter.parse(message)
        }
    }

    private fun togglePauseApply() {
        if (canceling || finished) {
            return
        }
        // Local state flips back immediately and request errors are swallowed; if the server stays
        // paused, the next poll sets paused to true again.
        if (paused) {
            paused = false
            pausing = false
            statusText = class_2561.method_43471("dlc_manager.pack.applying")
            updateButtonState()
            CompletableFuture.runAsync {
                try {
                    DlcServerConnection.resumePackApply(entry, TIMEOUT_MS)
                } catch (_: Exception) {
                }
            }
            return
        }
        // pausing holds the button on the pausing label until a poll reports paused.
        pausing = true
        statusText = class_2561.method_43471("dlc_manager.pack.pausing")
        updateButtonState()
        CompletableFuture.runAsync {
            try {
                DlcServerConnection.pausePackApply(entry, TIMEOUT_MS)
            } catch (_: Exception) {
            }
        }
    }

    private fun cancelApply() {
        if (canceling || finished) {
            return
        }
        // canceling stays true for the rest of the screen's life, keeping both buttons disabled;
        // the end of the operation still comes from polling.
        canceling = true
        statusText = class_2561.method_43471("dlc_manager.pack.canceling")
        updateButtonState()
        CompletableFuture.runAsync {
            try {
                DlcServerConnection.cancelPackApply(entry, TIMEOUT_MS)
            } catch (_: Exception) {
            }
        }
    }

    private fun finish(success: Boolean, message: String?) {
        running = false
        finished = true
        // Queued with execute because finish is called from the polling thread or the start
        // future's callback.
        class_310.method_1551().execute {
            pauseButton?.field_22763 = false
            cancelButton?.field_22763 = false
            manager.finishServerPackApply(success, message)
            // Success leads to the manager's restart prompt, and failure to method_1507(manager).
            if (success) {
                manager.showServerRestartPrompt()
            } else {
                class_310.method_1551().method_1507(manager)
            }
        }
    }

    private fun updateButtonState() {
        pauseButton?.method_25355(
            when {
                paused -> class_2561.method_43471("dlc_manager.pack.continue_install")
                pausing -> class_2561.method_43471("dlc_manager.pack.pausing")
                else -> class_2561.method_43471("dlc_manager.pack.pause_install")
            }
        )
        // Both buttons are enabled only while no cancel is pending and the operation has not
        // finished.
        pauseButton?.field_22763 = !canceling && !finished
        cancelButton?.method_25355(
            if (canceling) {
                class_2561.method_43471("dlc_manager.pack.canceling")
            } else {
                class_2561.method_43471("dlc_manager.pack.cancel_install")
            }
        )
        cancelButton?.field_22763 = !canceling && !finished
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF)
        renderOperation(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderOperation(guiGraphics: class_332) {
        val centerX = field_22789 / 2
        var y = field_22790 / 2 - 44
        // -1 marks unknown progress, as before the first status arrives.
        val progress = status?.progress ?: -1f
        // A progress of 0.456 gives 45.6, which rounds to "46%"; values above 1 clamp to "100%",
        // and negative values show "...".
        val progressText = if (progress >= 0f) "${(progress.coerceIn(0f, 1f) * 100f).roundToInt()}%" else "..."
        guiGraphics.method_27534(field_22793, formatOperationTitle(statusText, progress, progressText), centerX, y, 0xE6E6E6)
        y += 24
        drawProgress(guiGraphics, centerX - 120, y, 240, 8, progress)
        guiGraphics.method_27534(field_22793, class_2561.method_43470(progressText), centerX, y + 14, 0xC8C8C8)
        statusDetail?.let {
            guiGraphics.method_27534(field_22793, it, centerX, y + 28, 0x9A9A9A)
        }
    }

    // A negative value means the progress is unknown and draws a moving pulse instead of a fill.
    private fun drawProgress(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, value: Float) {
        // For width 240 and value 0.5, filled is 120.
        val filled = if (value >= 0f) (width * value.coerceIn(0f, 1f)).roundToInt() else 0
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        if (value < 0f) {
            // pulse is (method_658() / 12) mod width; for width 240, 3000 gives 250 mod 240 = 10,
            // so the 24-wide segment spans x+10 to x+34, and at pulse 230 the start caps at 216
            // and the end at 240 so it stays inside the bar.
            val pulse = ((class_156.method_658() / 12L) % width).toInt()
            guiGraphics.method_25294(x + pulse.coerceAtMost(width - 24), y, x + (pulse + 24).coerceAtMost(width), y + height, 0xFF66CCFF.toInt())
        } else {
            guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF66CCFF.toInt())
        }
    }

    private fun formatOperationTitle(message: class_2561, progress: Float, progressText: String): class_2561 {
        // Trailing periods, ideographic full stops and ellipses are stripped so the suffix is not
        // doubled: "Applying..." at 46% becomes "Applying：46%" with a full-width colon, and with
        // unknown progress it becomes "Applying..." again.
        val text = message.string.trimEnd('.', '。', '…')
        return if (progress >= 0f) {
            class_2561.method_43470("$text：$progressText")
        } else {
            class_2561.method_43470("$text...")
        }
    }

    // Maps the server's plain-text progress detail to a translated line.
    private fun operationDetailFor(raw: String?): class_2561? {
        // Null and whitespace-only details both become empty and return null, hiding the detail
        // line; the selecting_source key is hidden too.
        val value = raw?.trim().orEmpty()
        if (value.isEmpty() || value == "dlc_manager.pack.selecting_source") {
            return null
        }
        // Order matters: "Uninstalling installed DLC items" is tested before the general
        // "Uninstalling " prefix, which would otherwise match it; each prefix case passes the
        // remainder as the argument, so "Downloading a.zip" gives downloading_file with "a.zip".
        return when {
            value.startsWith("Downloading ") -> class_2561.method_43469("dlc_manager.pack.downloading_file", value.removePrefix("Downloading "))
            value.startsWith("Resolved ") -> class_2561.method_43469("dlc_manager.pack.resolved_file", value.removePrefix("Resolved "))
            value.startsWith("Installing ") -> class_2561.method_43469("dlc_manager.pack.installing", value.removePrefix("Installing "))
            value.startsWith("Uninstalling installed DLC items") -> class_2561.method_43471("dlc_manager.pack.operation_uninstalling")
            value.startsWith("Uninstalling ") -> class_2561.method_43469("dlc_manager.pack.uninstalling", value.removePrefix("Uninstalling "))
            value.startsWith("Restoring ") -> class_2561.method_43469("dlc_manager.pack.restoring_file", value.removePrefix("Restoring "))
            value.startsWith("Preparing ") -> class_2561.method_43469("dlc_manager.pack.preparing_pack", value.removePrefix("Preparing "))
            value.startsWith("Backing up ") -> class_2561.method_43469("dlc_manager.pack.backing_up_pack", value.removePrefix("Backing up "))
            value == "Applying runtime changes" -> class_2561.method_43471("dlc_manager.pack.applying_runtime")
            value == "Writing metadata" -> class_2561.method_43471("dlc_manager.pack.writing_metadata")
            value.startsWith("Installed ") -> class_2561.method_43469("dlc_manager.pack.installed_pack", value.removePrefix("Installed "))
            value.startsWith("Uninstalled ") -> class_2561.method_43469("dlc_manager.pack.uninstalled_pack", value.removePrefix("Uninstalled "))
            value.startsWith("dlc_manager.") -> class_2561.method_43471(value)
            else -> DlcTextFormatter.parse(value)
        }
    }

    companion object {
        /**
         * TIMEOUT_MS covers start, pause, resume and cancel requests, and STATUS_TIMEOUT_MS covers
         * each status poll.
         */
        private const val TIMEOUT_MS = 8000
        private const val STATUS_TIMEOUT_MS = 3000
    }
}
