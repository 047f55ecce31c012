/*
 * Builds the text shown in DLC confirmation prompts for conflicts, dependencies, pack updates,
 * version transitions and batch toggles, mostly as class_2561 values made from dlc_manager keys
 * with arguments filled in. Conflict and dependency messages resolve each identifier through
 * DlcDisplayNameUtil, turn each pair into one line and join the lines with joinLines. The pack
 * precheck and alarm-tip helpers return plain strings instead. The object keeps no state; its only
 * outside reads are the runtime item lookup behind display names and the lang value read from
 * class_310 in buildBatchAlarmTip.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_5250

object DlcConfirmUtil {
    @JvmStatic
    fun buildConflictLine(left: String, right: String): class_2561 {
        // Both names go through DlcTextFormatter.parse before filling the key's two arguments. The
        // conflict word is then appended as a separate sibling styled with class_124.field_1079,
        // so it sits outside the key's own text.
        return class_2561.method_43469(
            "dlc_manager.batch.conflicts_line_prefix",
            DlcTextFormatter.parse(left),
            DlcTextFormatter.parse(right)
        ).method_10852(class_2561.method_43471("dlc_manager.conflict.word").method_27692(class_124.field_1079))
    }

    @JvmStatic
    fun buildDependencyLine(item: String, dependency: String): class_2561 {
        return class_2561.method_43469(
            "dlc_manager.batch.dependencies_line",
            DlcTextFormatter.parse(item),
            DlcTextFormatter.parse(dependency)
        )
    }

    @JvmStatic
    fun buildConflictPromptMessage(list: String): class_2561 {
        // Uses the same suffix pattern as buildConflictLine: the styled conflict word follows the
        // prompt instead of being one of its arguments.
        return class_2561.method_43469("dlc_manager.conflict.prompt_prefix", DlcTextFormatter.parse(list))
            .method_10852(class_2561.method_43471("dlc_manager.conflict.word").method_27692(class_124.field_1079))
    }

    @JvmStatic
    fun buildConflictPromptMessage(names: List<String>?): class_2561 {
        // joinNames drops blank names. A null or empty list gives an empty string, so the prompt
        // still renders, just with an empty argument.
        return buildConflictPromptMessage(joinNames(names))
    }

    @JvmStatic
    fun buildDependencyPromptMessage(list: String): class_2561 {
        return class_2561.method_43469("dlc_manager.dependency.prompt", DlcTextFormatter.parse(list))
    }

    @JvmStatic
    fun buildDependencyPromptMessage(names: List<String>?): class_2561 {
        // Names are joined by the same rule as in the conflict prompt overload.
        return buildDependencyPromptMessage(joinNames(names))
    }

    @JvmStatic
    fun buildConflictMessage(lines: List<DlcRuntimeState.ConflictLine>): class_2561 {
        val components = ArrayList<class_2561>()
        // Each line in the input gives one output line, in input order. An empty list gives the
        // empty root component from joinLines.
        for (line in lines) {
            components.add(buildConflictLine(
                DlcDisplayNameUtil.resolveDisplayName(line.leftName),
                DlcDisplayNameUtil.resolveDisplayName(line.rightName)
            ))
        }
        return joinLines(components)
    }

    @JvmStatic
    fun buildDependencyMessage(lines: List<DlcRuntimeState.DependencyLine>): class_2561 {
        val components = ArrayList<class_2561>()
        for (line in lines) {
            components.add(buildDependencyLine(
                DlcDisplayNameUtil.resolveDisplayName(line.itemName),
                DlcDisplayNameUtil.resolveDisplayName(line.dependencyName)
            ))
        }
        return joinLines(components)
    }

    fun buildPackUpdateIncompatibleConfirmMessage(check: DlcPackUpdateGuard.CheckResult?): class_2561 {
        val lines = ArrayList<String>()
        if (check != null) {
            for (status in check.incompatiblePacks) {
                val reasons = status.reasons
                // Reasons are added in parentheses, separated by "; ", only when there are any;
                // for example, reasons [a, b] give "id (a; b)". A null check adds no lines, so the
                // key receives an empty string.
                val reason = if (reasons == null || reasons.isEmpty()) "" else " (" + status.reasons!!.joinToString("; ") + ")"
                lines.add(status.identifier() + reason)
            }
        }
        // The lines are joined with newlines into a single plain-string argument, which is not
        // passed through DlcTextFormatter.
        return class_2561.method_43469("dlc_manager.pack.update_incompatible_confirm", lines.joinToString("\n"))
    }

    @JvmStatic
    fun describePackBlockingPrecheck(precheck: DlcPackInstaller.PrecheckResult): String {
        // Each non-empty precheck category adds one line, in this fixed order: incompatible
        // versions, missing dependencies, DLC to enable, presets to enable, DLC to disable,
        // presets to disable. Each line is flattened to plain text with .string.
        val messages = ArrayList<String>()
        if (precheck.incompatibleVersions.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.incompatible_versions", joinLimited(precheck.incompatibleVersions)).string)
        }
        if (precheck.missingDependencies.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.missing_dependencies", joinLimited(precheck.missingDependencies)).string)
        }
        if (precheck.dlcToEnable.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.enable_dlc", joinLimited(precheck.dlcToEnable)).string)
        }
        if (precheck.presetsToEnable.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.enable_presets", joinLimited(precheck.presetsToEnable)).string)
        }
        if (precheck.dlcToDisable.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.disable_dlc", joinLimited(precheck.dlcToDisable)).string)
        }
        if (precheck.presetsToDisable.isNotEmpty()) {
            messages.add(class_2561.method_43469("dlc_manager.pack.disable_presets", joinLimited(precheck.presetsToDisable)).string)
        }
        // When every category is empty, the result is the literal "unknown".
        return if (messages.isNotEmpty()) messages.joinToString("\n") else "unknown"
    }

    @JvmStatic
    fun confirmYes(): class_2561 {
        return class_2561.method_43471("dlc_manager.confirm_yes")
    }

    @JvmStatic
    fun confirmNo(): class_2561 {
        return class_2561.method_43471("dlc_manager.confirm_no")
    }

    @JvmStatic
    fun buildUpdateManagerTitle(): class_2561 {
        return class_2561.method_43471("dlc_manager.update.manager_title")
    }

    @JvmStatic
    fun buildUpdateConfirmApplyMessage(): class_2561 {
        return class_2561.method_43471("dlc_manager.update.confirm_apply")
    }

    @JvmStatic
    fun buildUpdateConfirmRollbackMessage(targetVersion: String?): class_2561 {
        return class_2561.method_43469("dlc_manager.update.confirm_rollback", targetVersion)
    }

    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?
    ): class_2561 {
        // compactTransition returns a two-element from/to pair that fills the key's two arguments.
        val compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew)
        return class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1])
    }

    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        changelog: String?
    ): class_2561 {
        val base = buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew)
        // A null or blank changelog returns the plain reapply message. Otherwise the message, a
        // blank line, the changelog title, a newline and the rendered markdown are appended in
        // that order to an empty root.
        if (changelog.isNullOrBlank()) {
            return base
        }
        return class_2561.method_43473()
            .method_10852(base).method_27693("\n\n")
            .method_10852(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"))
            .method_27693("\n")
            .method_10852(DlcMarkdownRenderer.renderMarkdownComponent(changelog))
    }

    @JvmStatic
    fun buildHeaderConfirmMessage(enable: Boolean, activeFilterLabel: class_2561?): class_2561 {
        // A null label selects the unfiltered enable-all or disable-all key. A label selects the
        // matching _type key, with the label as its argument.
        if (activeFilterLabel == null) {
            val key = if (enable) "dlc_manager.confirm.enable_all" else "dlc_manager.confirm.disable_all"
            return class_2561.method_43471(key)
        }
        val key = if (enable) "dlc_manager.confirm.enable_all_type" else "dlc_manager.confirm.disable_all_type"
        return class_2561.method_43469(key, activeFilterLabel)
    }

    @JvmStatic
    fun buildBatchAlarmTip(alarmItems: Collection<DlcItem>?): String {
        // Null or empty input returns an empty string before lang is read.
        if (alarmItems == null || alarmItems.isEmpty()) {
            return ""
        }
        val sb = StringBuilder()
        val lang: String = class_310.method_1551().field_1690.field_1883
        for (item in alarmItems) {
            // A blank line separates entries. Each entry is the display name, followed on the next
            // line by the tip when the tip isn't blank; for example, two items without tips give
            // "A\n\nB".
            if (sb.length > 0) {
                sb.append("\n\n")
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item))
            val tip = resolveAlarmTip(item, lang)
            if (!tip.isBlank()) {
                sb.append("\n").append(tip)
            }
        }
        return sb.toString()
    }

    @JvmStatic
    fun joinLines(lines: List<class_2561>): class_5250 {
        // Starts from an empty component and adds a literal newline before every line after the
        // first, so n lines get n-1 separators and no trailing newline.
        var result = class_2561.method_43473()
        val size = lines.size
        for (i in 0 until size) {
            if (i > 0) {
                result = result.method_10852(class_2561.method_43470("\n"))
            }
            result = result.method_10852(lines[i])
        }
        return result
    }

    private fun joinNames(names: List<String>?): String {
        if (names == null || names.isEmpty()) {
            return ""
        }
        // Blank entries are filtered out, so ["a", " ", "b"] joins to "a, b".
        return names.filter { !it.isBlank() }.joinToString(", ")
    }

    private fun joinLimited(values: List<String>): String {
        // At most six values are shown. With eight values, the result is the first six followed by
        // ", ...".
        val limit = minOf(values.size, 6)
        var joined = values.subList(0, limit).joinToString(", ")
        if (values.size > limit) {
            joined += ", ..."
        }
        return joined
    }

    private fun normalizeVersion(value: String?): String {
        // A null or blank value becomes "1.0.0"; otherwise the value is trimmed, so surrounding
        // whitespace doesn't count as a change.
        return if (value.isNullOrBlank()) "1.0.0" else value.trim()
    }

    private fun compactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?
    ): Array<String> {
        val sourceBase = normalizeVersion(oldBase)
        val sourceDlc = normalizeVersion(oldDlc)
        // A missing new version falls back to the old one, so that part counts as unchanged.
        val targetBase = normalizeVersion(if (newBase.isNullOrBlank()) sourceBase else newBase)
        val targetDlc = normalizeVersion(if (newDlc.isNullOrBlank()) sourceDlc else newDlc)

        val baseChanged = sourceBase != targetBase
        val dlcChanged = sourceDlc != targetDlc
        // When exactly one part changed, only that part is shown; for example, base 1.0 to 1.1
        // with DLC 2.0 on both sides gives ["1.0", "1.1"]. When both parts or neither changed,
        // each side shows base+DLC, such as "1.0+2.0".
        return when {
            baseChanged && dlcChanged -> arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
            baseChanged -> arrayOf(sourceBase, targetBase)
            dlcChanged -> arrayOf(sourceDlc, targetDlc)
            else -> arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
        }
    }

    private fun resolveAlarmTip(item: DlcItem?, lang: String): String {
        if (item == null || item.tooltips.isEmpty()) {
            return ""
        }
        val tips = item.tooltips
        // The tip is looked up by the given lang, then by en_us, then as the first value in the
        // map's iteration order.
        return when {
            tips.containsKey(lang) -> tips[lang] ?: ""
            tips.containsKey("en_us") -> tips["en_us"] ?: ""
            else -> tips.values.firstOrNull() ?: ""
        }
    }
}
