/*
 * Checks, before an update is applied, whether installed packs clash with the versions the update
 * targets, and asks the user only when they do. resolveTargetVersion derives a base and a dlc
 * version from the package manifests. confirmBeforeUpdate passes these to DlcPackUpdateGuard.check
 * and then calls the DecisionHandler. uninstallIncompatible is true only after the user confirms.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcPaths

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_410
import net.minecraft.class_437

object DlcUpdatePackGuard {
    /**
     * Receives the check result and whether incompatible packs should be uninstalled during the
     * update.
     */
    fun interface DecisionHandler {
        fun proceed(
            check: DlcPackUpdateGuard.CheckResult?,
            uninstallIncompatible: Boolean
        )
    }

    data class TargetVersion(
        val base: String,
        val dlc: String
    )

    fun confirmBeforeUpdate(
        returnScreen: class_437,
        packages: List<DlcUpdatePackage>?,
        handler: DecisionHandler
    ) {
        val target = resolveTargetVersion(packages)
        val check = DlcPackUpdateGuard.check(DlcPaths.dlcRoot(), target.base, target.dlc)
        /**
         * No prompt is shown when nothing is installed or every pack is compatible; the handler
         * runs at once with false.
         */
        if (!check.hasInstalledPacks() || !check.hasIncompatiblePacks()) {
            handler.proceed(check, false)
            return
        }

        val title = class_2561.method_43471("dlc_manager.pack.manager_title")
        val message = DlcConfirmUtil.buildPackUpdateIncompatibleConfirmMessage(check)
        class_310.method_1551().method_1507(
            class_410(
                { confirmed ->
                    if (confirmed) {
                        // The return screen is shown again before the handler runs. If the user
                        // declines, the handler is never called.
                        class_310.method_1551().method_1507(returnScreen)
                        handler.proceed(check, true)
                    } else {
                        class_310.method_1551().method_1507(returnScreen)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    fun resolveTargetVersion(packages: List<DlcUpdatePackage>?): TargetVersion {
        var targetBase: String? = null
        var targetDlc: String? = null
        if (packages != null) {
            for (pkg in packages) {
                if (pkg == null) {
                    continue
                }
                val manifest = pkg.manifest ?: continue
                val version = manifest.version
                if (version == null) {
                    continue
                }
                val base = normalize(version.base)
                val dlcOld = normalize(version.dlcOld)
                val baseNew = normalize(version.baseNew)
                val dlcNew = normalize(version.dlcNew)
                // Later packages override earlier ones, and a new version wins over an old one. A
                // package with neither keeps the earlier value. Example: baseNew "2.0" followed by
                // a package with only base "1.5" yields "1.5".
                targetBase = if (baseNew != null) baseNew else base ?: targetBase
                targetDlc = if (dlcNew != null) dlcNew else dlcOld ?: targetDlc
            }
        }
        return TargetVersion(safeVersion(targetBase), safeVersion(targetDlc))
    }

    private fun normalize(value: String?): String? {
        if (value == null) {
            return null
        }
        val trimmed = value.trim()
        return if (trimmed.isEmpty()) null else trimmed
    }

    /**
     * Falls back to "1.0.0" when no usable version was found, so check always receives non-blank
     * strings.
     */
    private fun safeVersion(value: String?): String {
        if (value == null) {
            return "1.0.0"
        }
        val trimmed = value.trim()
        return if (trimmed.isEmpty()) "1.0.0" else trimmed
    }
}
