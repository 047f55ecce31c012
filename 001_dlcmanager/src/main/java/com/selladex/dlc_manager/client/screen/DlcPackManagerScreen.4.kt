package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_410

class DlcPackManagerScreen : DlcScreenCompat.MouseScroll {

    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var entryArchiveOrder: List<String> = emptyList()
    private var committedArchiveOrder: List<String> = emptyList()
    private var currentArchiveOrder: List<String> = emptyList()
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    private var status: class_2561? = null
    @Volatile
    private var busy = false
    @Volatile
    private var cancelApplyRequested = false
    private var pausedAllowRuntimeChanges = false
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()
    @Volatile
    private var activeReinstallIdentifiers: Set<String> = emptySet()

    private enum class OperationDisplayMode {
        APPLYING,
        INSTALLING,
        UNINSTALLING,
    }

    fun importDownloadedPack(zip: Path?) {
        if (zip == null) {
            return
        }
        status = class_2561.method_43469("dlc_manager.pack.import_staged", zip.fileName.toString())
        refreshEntries()
        rebuildPackWidgets()
    }

    @Throws(IOException::class)
    private fun copyArchiveToPackRoot(source: Path): Path {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        Files.createDirectories(packRoot)

        val fileName = source.fileName?.toString() ?: "pack.zip"
        val normalizedName = if (fileName.lowercase(Locale.ROOT).endsWith(".zip")) fileName else "$fileName.zip"
        val target = packRoot.resolve(normalizedName)
        if (source.toAbsolutePath().normalize() == target.toAbsolutePath().normalize()) {
            return target
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    private fun applyPendingChanges() {
        if (!hasPendingChanges() || busy) {
            return
        }
        if (!hasPackOperationChanges()) {
            commitCurrentOrderWithoutRestart()
            return
        }

        val replacementWarning = buildReplacementConfirmText()
        if (replacementWarning != null) {
            class_310.method_1551().method_1507(class_410({ accepted ->
                class_310.method_1551().method_1507(this)
                if (accepted) {
                    continueApplyAfterReplacementConfirm()
                }
            }, class_2561.method_43471("dlc_manager.pack.apply_confirm_title"), class_2561.method_43470(replacementWarning), DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
            return
        }
        continueApplyAfterReplacementConfirm()
    }

    private fun continueApplyAfterReplacementConfirm() {
        val runtimeWarning = buildRuntimeConfirmText()
        if (runtimeWarning != null) {
            class_310.method_1551().method_1507(class_410({ runtimeAccepted ->
                class_310.method_1551().method_1507(this)
                if (runtimeAccepted) {
                    startApplyPendingChanges(allowRuntimeChanges = true)
                }
            }, class_2561.method_43471("dlc_manager.pack.runtime_confirm_title"), class_2561.method_43470(runtimeWarning), DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
            return
        }
        startApplyPendingChanges(allowRuntimeChanges = false)
    }

    private fun commitCurrentOrderWithoutRestart() {
        committedArchiveOrder = currentArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
        status = class_2561.method_43471("dlc_manager.pack.order_applied")
        rebuildPackWidgets()
    }

    private fun startApplyPendingChanges(allowRuntimeChanges: Boolean) {
        pausedAllowRuntimeChanges = allowRuntimeChanges
        setBusy(true, class_2561.method_43471("dlc_manager.pack.applying"), BusyOperation.APPLY)
        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.applying"), 0.0f)
        Thread({
            try {
                val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                applyOrderedChanges(installer, allowRuntimeChanges)
                pendingUninstalls.clear()
                pendingInstalls.clear()
                pausedReinstallIdentifiers.clear()
                activeReinstallIdentifiers = emptySet()
                finishBusy(class_2561.method_43471("dlc_manager.pack.apply_success"), promptRestart = true)
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                if (cancelApplyRequested) {
                    finishBusy(class_2561.method_43471("dlc_manager.pack.canceled"))
                } else {
                    pauseApplyOperation()
                }
            } catch (ex: Exception) {
                finishBusy(class_2561.method_43469("dlc_manager.pack.apply_failed", describeFailure(ex)))
            }
        }, "dlc-pack-apply").start()
    }

    private fun applyOrderedChanges(installer: DlcPackInstaller, allowRuntimeChanges: Boolean) {
        val ordered = archiveGroups.sortedBy { orderIndex(it.orderKey) }.map { effectiveApplyEntry(it) }
        val reinstallIdentifiers = collectAffectedReinstallIdentifiers(ordered).toMutableSet().apply { addAll(pausedReinstallIdentifiers) }.toSet()
        activeReinstallIdentifiers = reinstallIdentifiers
        val operationMode = determineOperationDisplayMode(reinstallIdentifiers)
        val hasUninstallStage = ordered.any { entry ->
            val identifier = entry.metadata.identifier
            isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(identifier) || reinstallIdentifiers.contains(identifier))
        }
        // When uninstalls run, they take the first 35% of the progress bar.
        val installOffset = if (hasUninstallStage) 0.35f else 0.0f
        val installSpan = if (hasUninstallStage) 0.65f else 1.0f
        val uninstalled = mutableSetOf<String>()

        ordered.forEach { entry ->
            val identifier = entry.metadata.identifier
            if (uninstalled.contains(identifier) || !isEntryCurrentlyInstalled(entry) || (!pendingUninstalls.contains(identifier) && !reinstallIdentifiers.contains(identifier))) {
                return@forEach
            }
            checkCanceled()
            updateOperationProgress(operationStatusFor(operationMode, entry), -1.0f)
            installer.uninstall(identifier) { status, progress ->
                updateOperationProgress(
                    operationStatusFor(operationMode, entry, status),
                    normalizePhaseProgress(0.0f, 0.35f, progress),
                    operationDetailFor(status),
                )
            }
            uninstalled.add(identifier)
        }

        // Install in reverse order so the first archive in the list is installed last.
        val installed = mutableSetOf<String>()
        for (index in ordered.indices.reversed()) {
            val entry = ordered[index]
            val identifier = entry.metadata.identifier
            if (installed.contains(identifier) || pendingUninstalls.contains(identifier)) {
                continue
            }
            val shouldInstall = pendingInstalls[identifier] === entry || (reinstallIdentifiers.contains(identifier) && isEntryCurrentlyInstalled(entry))
            if (!shouldInstall) {
                continue
            }
            checkCanceled()
            updateOperationProgress(operationStatusFor(operationMode, entry), installOffset)
            installArchive(installer, entry, allowRuntimeChanges, operationMode, installOffset, installSpan)
            installed.add(identifier)
        }

        checkCanceled()
        committedArchiveOrder = finalAppliedOrder()
        currentArchiveOrder = committedArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
    }

    private fun effectiveApplyEntry(group: PackArchiveGroup): PackArchiveEntry {
        pendingInstalls[group.identifier]?.let { return it }
        val installedVersion = installedByIdentifier[group.identifier]?.version
        if (installedVersion != null) {
            group.versions.firstOrNull { it.metadata.version == installedVersion }?.let { return it }
        }
        return group.displayEntry
    }

    private fun finalAppliedOrder(): List<String> {
        val groupsById = archiveGroups.associateBy { it.identifier }
        val ordered = mutableListOf<String>()
        currentArchiveOrder.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groupsById[identifier] ?: return@forEach
            val finalKey = when {
                pendingInstalls.containsKey(identifier) -> pendingInstalls[identifier]!!.key
                pendingUninstalls.contains(identifier) -> group.versions.first().key
                else -> group.orderKey
            }
            if (!ordered.contains(finalKey)) {
                ordered.add(finalKey)
            }
        }
        archiveGroups.forEach { group ->
            val finalKey = when {
                pendingInstalls.containsKey(group.identifier) -> pendingInstalls[group.identifier]!!.key
                pendingUninstalls.contains(group.identifier) -> group.versions.first().key
                else -> group.orderKey
            }
            if (!ordered.contains(finalKey)) {
                ordered.add(finalKey)
            }
        }
        return ordered
    }

    private fun determineOperationDisplayMode(reinstallIdentifiers: Set<String>): OperationDisplayMode {
        val hasInstallWork = pendingInstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty()
        val hasUninstallWork = pendingUninstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty() || pendingInstalls.keys.any { installedByIdentifier.containsKey(it) }
        return when {
            hasUninstallWork && !hasInstallWork -> OperationDisplayMode.UNINSTALLING
            hasInstallWork && !hasUninstallWork -> OperationDisplayMode.INSTALLING
            else -> OperationDisplayMode.APPLYING
        }
    }

    private fun collectAffectedReinstallIdentifiers(ordered: List<PackArchiveEntry>): Set<String> {
        val finalEntries = ordered.filter { entry ->
            val identifier = entry.metadata.identifier
            !pendingUninstalls.contains(identifier) && (pendingInstalls[identifier] === entry || isEntryCurrentlyInstalled(entry))
        }

        val affected = linkedSetOf<String>()
        for (leftIndex in finalEntries.indices) {
            for (rightIndex in leftIndex + 1 until finalEntries.size) {
                val left = finalEntries[leftIndex]
                val right = finalEntries[rightIndex]
                if (!packsHaveFileConflict(left, right)) {
                    continue
                }
                if (pairOrderChanged(left, right)) {
                    affected += left.metadata.identifier
                    affected += right.metadata.identifier
                }
            }
        }
        return affected
    }

    private fun packsHaveFileConflict(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftFiles = inspectArchiveFiles(left)
        if (leftFiles.isEmpty()) {
            return false
        }
        val rightFiles = inspectArchiveFiles(right)
        return leftFiles.any(rightFiles::contains)
    }
    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE,
    }

}
