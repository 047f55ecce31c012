/*
 * Holds the data for one DLC entry: its identity, where its files come from, what it depends on or
 * conflicts with, and display and visibility flags. Nullable maps and lists passed in are replaced
 * with empty ones, so readers need no null checks. The secondary constructor takes one source path
 * and passes it on as a list. Some state can change after construction: whether the entry is
 * enabled, a redirect URL, a dirty flag and the applied target paths. JvmName on several getters
 * sets the accessor names Java callers see.
 */
package com.selladex.dlc_manager.core

import java.nio.file.Path

class DlcItem @JvmOverloads constructor(
    val id: String?,
    val identifier: String?,
    val name: String?,
    val type: DlcType?,
    val sourcePath: Path?,
    sourcePaths: List<Path>?,
    val appliedTargetRaw: String?,
    enabled: Boolean,
    tooltips: Map<String, String>?,
    displayNames: Map<String, String>?,
    dependencies: List<String>?,
    conflicts: List<String>?,
    @get:JvmName("AllowEnableByAll") val allowEnableByAll: Boolean,
    @get:JvmName("isHidden") val hidden: Boolean,
    val isConfigType: Boolean = false,
    @get:JvmName("isAlarm") val alarm: Boolean = false
) {
    /**
     * A null sourcePath becomes an empty list and any other value a one-element list, so
     * sourcePath and sourcePaths stay in step.
     */
    @JvmOverloads
    constructor(
        id: String?,
        identifier: String?,
        name: String?,
        type: DlcType?,
        sourcePath: Path?,
        appliedTargetRaw: String?,
        enabled: Boolean,
        tooltips: Map<String, String>?,
        displayNames: Map<String, String>?,
        dependencies: List<String>?,
        conflicts: List<String>?,
        allowEnableByAll: Boolean,
        hidden: Boolean,
        configType: Boolean = false,
        alarm: Boolean = false
    ) : this(
        id,
        identifier,
        name,
        type,
        sourcePath,
        if (sourcePath == null) emptyList() else listOf(sourcePath),
        appliedTargetRaw,
        enabled,
        tooltips,
        displayNames,
        dependencies,
        conflicts,
        allowEnableByAll,
        hidden,
        configType,
        alarm
    )

    // Falls back to the single source path when no explicit list is given.
    val sourcePaths: List<Path> = when {
        // A non-empty list wins and is copied with toList, so later changes to the caller's list
        // do not show here. For example, an empty list with sourcePath /a gives [/a].
        !sourcePaths.isNullOrEmpty() -> sourcePaths.toList()
        sourcePath == null -> emptyList()
        else -> listOf(sourcePath)
    }
    /**
     * Starts empty for every instance, and no constructor fills it.
     */
    val appliedTargets: MutableList<Path> = ArrayList()
    /**
     * Null tooltips, displayNames, dependencies or conflicts become empty collections here.
     */
    val tooltips: Map<String, String> = tooltips ?: emptyMap()
    val displayNames: Map<String, String> = displayNames ?: emptyMap()
    val dependencies: List<String> = dependencies ?: emptyList()
    val conflicts: List<String> = conflicts ?: emptyList()
    /**
     * Set first from the constructor argument and can be changed later. Java sees the getter as
     * isEnabled.
     */
    @get:JvmName("isEnabled") var enabled: Boolean = enabled
    var redirectUrl: String? = null
    @get:JvmName("isDirty") var dirty = false
}
