/*
 * Scans every subfolder of the DLC root's tmp/pack directory in case-insensitive name order and
 * decides for each installed pack whether it fits the running setup. Each pack's meta.dc and
 * metadata/pack.dc are loaded, and the metadata rules are compared with the target modpack,
 * platform, game version, mod loader and the requested base and DLC versions. Each failed rule
 * adds a readable reason to that pack's PackStatus. CheckResult gathers the statuses and splits
 * them into compatible and incompatible lists.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path

object DlcPackUpdateGuard {

    @JvmStatic
    fun check(dlcRoot: Path?, targetBase: String?, targetDlc: String?): CheckResult {
        val packs = mutableListOf<PackStatus>()
        val packRoot = packRoot(dlcRoot)
        if (packRoot == null || !Files.isDirectory(packRoot)) {
            return CheckResult(packs)
        }
        try {
            Files.list(packRoot).use { stream ->
                stream.filter { Files.isDirectory(it) }
                    .sorted(compareBy { it.fileName.toString().lowercase() })
                    .forEach { checkPack(dlcRoot, it, targetBase, targetDlc)?.let(packs::add) }
            }
        } catch (_: Exception) {
            // If listing or checking a pack throws, the statuses added before the failure are
            // still returned.
            return CheckResult(packs)
        }
        return CheckResult(packs)
    }

    /**
     * For example, a root of /d resolves to /d/tmp/pack.
     */
    private fun packRoot(dlcRoot: Path?): Path? = dlcRoot?.resolve("tmp")?.resolve("pack")

    private fun checkPack(dlcRoot: Path?, packDir: Path, targetBase: String?, targetDlc: String?): PackStatus? {
        // A folder without a loadable meta.dc is left out of the result entirely, while missing or
        // unreadable metadata still gives an incompatible status with a single reason.
        val meta = DlcPackMeta.load(packDir.resolve("meta.dc")) ?: return null
        val metadataPath = packDir.resolve("metadata").resolve("pack.dc")
        if (!Files.isRegularFile(metadataPath)) {
            return PackStatus(packDir, meta, null, false, listOf("missing metadata/pack.dc"))
        }
        val read = DlcPackMetadata.read(metadataPath)
        if (!read.valid || read.metadata == null) {
            return PackStatus(packDir, meta, null, false, listOf(read.error ?: "invalid metadata/pack.dc"))
        }
        val metadata = read.metadata
        val reasons = mutableListOf<String>()
        // The target modpack is read from the update version data under the DLC root, once per
        // pack.
        val targetModpack = DlcUpdateVersion.load(dlcRoot).getModpack()
        val currentPlatform = DlcPackMetadata.currentPlatform()
        val currentGameVersion = CrossPlatformRuntime.mcVersion()
        val currentModLoader = CrossPlatformRuntime.loaderName()

        // Every rule is checked even after one fails, so reasons lists each mismatch, and the pack
        // counts as compatible only when none were added.
        if (!DlcPackMetadata.anyStringMatches(metadata.modpacks, targetModpack, metadata.modpackAnyWildcard)) {
            reasons.add("modpack ${safeText(targetModpack)} not in ${metadata.modpacks.joinToString(", ")}")
        }
        if (!DlcPackMetadata.platformMatches(metadata.platform, currentPlatform)) {
            reasons.add("platform ${safeText(currentPlatform)} not in ${metadata.platform}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.gameVersion, currentGameVersion)) {
            reasons.add("gameVersion ${safeText(currentGameVersion)} not in ${metadata.gameVersion}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.modLoader, currentModLoader)) {
            reasons.add("modLoader ${safeText(currentModLoader)} not in ${metadata.modLoader}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.baseVersions, targetBase)) {
            reasons.add("base ${safe(targetBase)} not in ${metadata.baseVersions.joinToString(", ")}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.dlcVersions, targetDlc)) {
            reasons.add("dlc ${safe(targetDlc)} not in ${metadata.dlcVersions.joinToString(", ")}")
        }
        return PackStatus(packDir, meta, metadata, reasons.isEmpty(), reasons)
    }

    /**
     * A blank version is shown as "1.0.0" in the reason text only; the matching above uses the raw
     * value.
     */
    private fun safe(value: String?): String = if (value.isNullOrBlank()) "1.0.0" else value.trim()

    private fun safeText(value: String?): String = if (value.isNullOrBlank()) "<empty>" else value.trim()

    /**
     * The list is copied and split once at construction, so the compatible and incompatible views
     * never change afterwards.
     */
    class CheckResult(packs: List<PackStatus>?) {
        @JvmField
        val packs: List<PackStatus> = packs?.toList() ?: emptyList()
        @JvmField
        val compatiblePacks: List<PackStatus> = this.packs.filter { it.compatible }
        @JvmField
        val incompatiblePacks: List<PackStatus> = this.packs.filter { !it.compatible }

        fun hasInstalledPacks(): Boolean = packs.isNotEmpty()

        fun hasIncompatiblePacks(): Boolean = incompatiblePacks.isNotEmpty()
    }

    class PackStatus(
        @JvmField val packDir: Path?,
        @JvmField val meta: DlcPackMeta?,
        @JvmField val metadata: DlcPackMetadata?,
        @JvmField val compatible: Boolean,
        reasons: List<String>?
    ) {
        @JvmField
        val reasons: List<String> = reasons?.toList() ?: emptyList()

        /**
         * Falls back to the pack folder name, then to an empty string when both are absent.
         */
        fun identifier(): String = meta?.identifier ?: packDir?.fileName?.toString().orEmpty()
    }
}
