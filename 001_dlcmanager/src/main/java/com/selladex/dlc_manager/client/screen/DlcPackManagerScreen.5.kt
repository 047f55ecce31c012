package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackCFResolver
import com.selladex.dlc_manager.client.pack.DlcPackInstallPlan
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Path
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_410
import net.minecraft.class_437

class DlcPackManagerScreen(private val parent: class_437?) : DlcScreenCompat.MouseScroll() {
    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE
    }

    private enum class OperationDisplayMode {
        APPLYING,
        INSTALLING,
        UNINSTALLING
    }

    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()
    private lateinit var archiveGroups: List<PackArchiveGroup>
    private lateinit var entryArchiveOrder: List<String>
    private lateinit var committedArchiveOrder: List<String>
    private lateinit var currentArchiveOrder: List<String>
    private lateinit var installedByIdentifier: Map<String, DlcPackMeta>
    private var status: class_2561? = null
    @Volatile private var busy = false
    @Volatile private var cancelRequested = false
    @Volatile private var cancelApplyRequested = false
    @Volatile private var paused = false
    @Volatile private var busyOperation = DlcPackManagerScreen.BusyOperation.NONE
    @Volatile private var operationProgress = -1f
    @Volatile private var operationStatus: class_2561? = null
    @Volatile private var operationDetail: class_2561? = null
    private var pausedAllowRuntimeChanges = false
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()
    @Volatile private var activeReinstallIdentifiers: Set<String> = emptySet()

    // Entries missing from the committed order always count as reordered.
    private fun pairOrderChanged(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftIndex = committedOrderIndex(left.key)
        val rightIndex = committedOrderIndex(right.key)
        if (leftIndex >= 0 && rightIndex >= 0) {
            return leftIndex > rightIndex
        }
        return true
    }

    private fun isEntryCurrentlyInstalled(entry: PackArchiveEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val installed = installedByIdentifier[entry.metadata.identifier]
        return installed != null && entry.metadata.version == installed.version
    }

    private fun isInstalledVersion(entry: PackArchiveEntry): Boolean {
        val installed = installedByIdentifier[entry.metadata.identifier]
        return installed?.version == entry.metadata.version
    }

    private fun inspectArchiveFiles(entry: PackArchiveEntry): Set<String> {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val inspection = DlcPackPackage.inspect(staging)
            val pack = inspection.pack
            if (!inspection.valid || pack == null) {
                throw IOException(inspection.error ?: "invalid DLC Pack")
            }
            val declared = DlcPackInstallPlan.build(pack, DlcPaths.gameDir(), DlcPaths.dlcRoot())
            val enriched = DlcPackInstallPlan.merge(declared, DlcPackCFResolver.resolveManifestTargets(pack), DlcPaths.gameDir(), DlcPaths.dlcRoot())
            return enriched.files.mapTo(LinkedHashSet()) { it.relativePath }
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    private fun buildReplacementConfirmText(): String? {
        val lines = ArrayList<String>()
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) {
                continue
            }
            val installed = installedByIdentifier[entry.metadata.identifier] ?: continue
            val versionCompare = DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
            when {
                versionCompare > 0 -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_upgrade",
                        entry.displayNameText, installed.version, entry.metadata.version
                    ).string
                )
                versionCompare < 0 -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_downgrade",
                        entry.displayNameText, installed.version, entry.metadata.version
                    ).string
                )
                else -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_replace",
                        entry.displayNameText, installed.version
                    ).string
                )
            }
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    private fun buildRuntimeConfirmText(): String? {
        val messages = ArrayList<String>()
        val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) {
                continue
            }
            var staging: Path? = null
            try {
                staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
                val inspection = DlcPackPackage.inspect(staging)
                val pack = inspection.pack
                if (!inspection.valid || pack == null) {
                    messages.add(inspection.error ?: "invalid DLC Pack")
                    continue
                }
                val precheck = installer.precheck(pack)
                if (precheck.hasBlockingIssues()) {
                    messages.add(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
                } else if (precheck.requiresRuntimeConfirmation()) {
                    messages.add(
                        class_2561.method_43469(
                            "dlc_manager.pack.runtime_confirm_entry",
                            entry.displayNameText,
                            DlcConfirmUtil.describePackBlockingPrecheck(precheck)
                        ).string
                    )
                }
            } catch (ex: Exception) {
                messages.add(describeFailure(ex))
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
        return if (messages.isEmpty()) null else messages.joinToString("\n\n")
    }

    @Throws(IOException::class)
    private fun installArchive(
        installer: DlcPackInstaller,
        entry: PackArchiveEntry,
        allowRuntimeChanges: Boolean,
        displayMode: OperationDisplayMode,
        installOffset: Float,
        installSpan: Float
    ) {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val inspection = DlcPackPackage.inspect(staging)
            val pack = inspection.pack
            if (!inspection.valid || pack == null) {
                throw IOException(inspection.error ?: "invalid DLC Pack")
            }
            val precheck = installer.precheck(pack)
            if (precheck.hasBlockingIssues() || precheck.requiresRuntimeConfirmation() && !allowRuntimeChanges) {
                throw IOException(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
            }
            val replacingInstalled = installedByIdentifier.containsKey(pack.metadata.identifier)
            var options = if (allowRuntimeChanges) {
                DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges()
            } else {
                DlcPackInstaller.InstallOptions.strict()
            }
            options = options.withCancelChecker { cancelRequested }
            options = options.withProgressListener { message, progress ->
                updateOperationProgress(
                    operationStatusFor(displayMode, entry, message),
                    normalizePhaseProgress(installOffset, installSpan, progress),
                    operationDetailFor(message)
                )
            }
            installer.install(pack, replacingInstalled, options)
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    @Throws(DlcDownloadService.DownloadCanceledException::class)
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DlcDownloadService.DownloadCanceledException("canceled")
        }
    }

    // A negative progress stays indeterminate (-1).
    private fun normalizePhaseProgress(offset: Float, span: Float, progress: Float): Float {
        return if (progress < 0f) -1f else offset + progress.coerceIn(0f, 1f) * span
    }

    private fun operationStatusFor(mode: OperationDisplayMode, entry: PackArchiveEntry, fallback: String? = null): class_2561 {
        if (fallback == "dlc_manager.pack.selecting_source") {
            return class_2561.method_43471("dlc_manager.pack.selecting_source")
        }
        return when (mode) {
            OperationDisplayMode.UNINSTALLING -> class_2561.method_43471("dlc_manager.pack.operation_uninstalling")
            OperationDisplayMode.INSTALLING -> class_2561.method_43471("dlc_manager.pack.operation_installing")
            OperationDisplayMode.APPLYING -> class_2561.method_43471("dlc_manager.pack.operation_applying")
        }
    }

    private fun formatOperationTitle(message: class_2561, progress: Float, progressText: String): class_2561 {
        val base = message.string.trimEnd('.', '\u3002', '\u2026')
        return if (progress >= 0f) {
            class_2561.method_43470(base + "\uff1a" + progressText)
        } else {
            class_2561.method_43470("$base...")
        }
    }

    private fun describeFailure(ex: Exception): String {
        val message = ex.message
        return if (message.isNullOrBlank()) {
            ex.javaClass.simpleName
        } else {
            message
        }
    }

    private fun setBusy(value: Boolean, message: class_2561?, operation: BusyOperation = BusyOperation.NONE) {
        if (value) {
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = operation
            operationProgress = -1f
            operationStatus = message
            operationDetail = null
        } else {
            paused = false
            busyOperation = BusyOperation.NONE
            operationDetail = null
        }
        busy = value
        status = message
        rebuildPackWidgets()
    }

    private fun finishBusy(message: class_2561?, promptRestart: Boolean = false) {
        class_310.method_1551().execute {
            busy = false
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = BusyOperation.NONE
            operationProgress = -1f
            operationStatus = null
            operationDetail = null
            pausedAllowRuntimeChanges = false
            status = message
            refreshEntries()
            rebuildPackWidgets()
            if (promptRestart) {
                showRestartPrompt()
            }
        }
    }

    private fun pauseApplyOperation() {
        class_310.method_1551().execute {
            busy = true
            cancelRequested = false
            cancelApplyRequested = false
            paused = true
            busyOperation = BusyOperation.APPLY
            operationProgress = -1f
            operationStatus = class_2561.method_43471("dlc_manager.pack.paused")
            operationDetail = null
            status = operationStatus
            pausedReinstallIdentifiers.clear()
            pausedReinstallIdentifiers.addAll(activeReinstallIdentifiers)
            refreshEntries()
            rebuildPackWidgets()
        }
    }

    private fun resumePausedApply() {
        if (!paused || busyOperation != BusyOperation.APPLY) {
            return
        }
        val allowRuntimeChanges = pausedAllowRuntimeChanges
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        startApplyPendingChanges(allowRuntimeChanges)
    }

    private fun requestPauseApplyOperation() {
        if (busyOperation != BusyOperation.APPLY || cancelRequested) {
            return
        }
        cancelApplyRequested = false
        cancelRequested = true
        status = class_2561.method_43471("dlc_manager.pack.pausing")
        operationStatus = status
        rebuildPackWidgets()
    }

    private fun requestCancelApplyOperation() {
        if (busyOperation != BusyOperation.APPLY) {
            return
        }
        cancelApplyRequested = true
        if (paused) {
            val canceledMessage = class_2561.method_43471("dlc_manager.pack.canceled")
            finishBusy(canceledMessage, false)
            return
        }
        cancelRequested = true
        status = class_2561.method_43471("dlc_manager.pack.canceling")
        operationStatus = status
        rebuildPackWidgets()
    }

    private fun showRestartPrompt() {
        val minecraft = class_310.method_1551()
        minecraft.method_1507(
            class_410(
                { restart ->
                    if (restart) {
                        minecraft.method_1592()
                    } else {
                        minecraft.method_1507(this)
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                class_2561.method_43471("dlc_manager.pack.restart_prompt"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
            )
        )
    }

    private fun onBackOrCancel() {
        if (busy) {
            if (paused && busyOperation == BusyOperation.APPLY) {
                requestCancelApplyOperation()
                return
            }
            if (busyOperation == BusyOperation.DELETE) {
                return
            }
            cancelRequested = true
            status = if (busyOperation == BusyOperation.APPLY) {
                class_2561.method_43471("dlc_manager.pack.pausing")
            } else {
                class_2561.method_43471("dlc_manager.pack.canceling")
            }
            operationStatus = status
            operationDetail = null
            rebuildPackWidgets()
            return
        }
        if (hasPendingChanges()) {
            pendingInstalls.clear()
            pendingUninstalls.clear()
            currentArchiveOrder = entryArchiveOrder.toList()
            committedArchiveOrder = entryArchiveOrder.toList()
            saveLiveOrder(entryArchiveOrder)
            sortArchiveGroupsByCurrentOrder()
            returnToParent()
            return
        }
        returnToParent()
    }

    private fun returnToParent() {
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        activeReinstallIdentifiers = emptySet()
        releaseIconTextures()
        class_310.method_1551().method_1507(parent)
    }
}
