/*
 * Serves a JSON DLC management API: each public endpoint returns an ApiResult whose body is either
 * {"ok": true, "data": …} or {"ok": false, "error": {code, message}} with a matching HTTP status.
 * scanDlcItemsForApi records a baseline for every scanned item and overlays any runtime override
 * onto item.enabled, so listings and toggles see pending choices. setDlcEnabled only writes
 * overrides, cascading to dependencies or dependents. applyDlc hands the overlaid items to
 * DlcApplier, then turns their states into the new baseline and clears the overrides. Both
 * mutating endpoints notify DlcServerApi's client-state listener once state has changed.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Holds no fields of its own; the state it reads and changes lives in DlcRuntimeState, DlcConfig
 * and DlcServerApi.
 */
object DlcApiService {

    /**
     * Pairs an HTTP status with an optional JSON body; the helper accessors tolerate a null or
     * malformed body by returning empty objects.
     */
    class ApiResult(
        val status: Int,
        val body: JsonObject?,
    ) {
        fun status(): Int = status

        fun body(): JsonObject? = body

        fun ok(): Boolean {
            // True only for a 2xx status whose body carries "ok": true, so ApiResult(200, null)
            // and every 409 or 400 result from error() count as failures.
            return status in 200..299 && body != null && body.has("ok") && body["ok"].asBoolean
        }

        fun data(): JsonObject {
            // A missing or non-object "data" yields a fresh empty JsonObject, so callers need no
            // null check; writes to that empty object are not stored back into body.
            return if (body != null && body.has("data") && body["data"].isJsonObject) {
                body.getAsJsonObject("data")
            } else {
                JsonObject()
            }
        }

        fun error(): JsonObject {
            // Same fallback as data(): a missing or non-object "error" gives a detached empty
            // object.
            return if (body != null && body.has("error") && body["error"].isJsonObject) {
                body.getAsJsonObject("error")
            } else {
                JsonObject()
            }
        }
    }

    /**
     * Registration is delegated to DlcServerApi, whose notifyClientStateChanged is called by
     * setDlcEnabled and applyDlc after they change state.
     */
    @JvmStatic
    fun setClientStateChangedListener(listener: Runnable?) {
        DlcServerApi.setClientStateChangedListener(listener)
    }

    @JvmStatic
    fun ping(): ApiResult {
        // This check comes first here and in each other endpoint, so a disabled API answers 503
        // api_disabled before any scan or state change.
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        val data = JsonObject()
        val server = DlcServerApi.currentServer()
        data.addProperty("service", "dlc-api")
        data.addProperty("running", true)
        // "running" is constant true while "httpRunning" reflects DlcServerApi.isRunning(), so the
        // two can differ.
        data.addProperty("httpRunning", DlcServerApi.isRunning())
        // A null current server yields "client"; "server" needs both a server and a true
        // method_3816().
        data.addProperty("mode", if (server != null && server.method_3816()) "server" else "client")
        return ok(data)
    }

    @JvmStatic
    fun version(): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        val dlcRoot = DlcConfig.getDlcRoot()
        // version may be null; every field then falls back to an empty string, while the label
        // comes from DlcServerService independently.
        val version = DlcUpdateVersion.load(dlcRoot)
        val data = JsonObject()
        data.addProperty("base", version?.base ?: "")
        data.addProperty("dlc", version?.dlc ?: "")
        data.addProperty("rollback_from", blank(version?.rollbackFrom))
        data.addProperty("changelog_shown", blank(version?.changelogShown))
        data.addProperty("label", DlcServerService.getServerVersionLabel())
        return ok(data)
    }

    @JvmStatic
    fun state(): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        val server = DlcServerApi.currentServer()
        // Uses the plain scan rather than scanDlcItemsForApi, so this call neither overlays
        // runtime overrides nor records baselines.
        val grouped = scanDlcItems()
        var total = 0
        var enabled = 0
        val counts = JsonObject()
        // Every DlcType gets a count under its lowercase name, including zero; e.g. types holding
        // 3 and 0 items give counts 3 and 0 and totalItems 3.
        for (type in DlcType.values()) {
            val items = grouped[type] ?: emptyList()
            val count = items.size
            counts.addProperty(type.name.lowercase(Locale.ROOT), count)
            total += count
            for (item in items) {
                if (item.enabled) {
                    enabled += 1
                }
            }
        }

        val data = JsonObject()
        // Both flags are false when there is no current server; otherwise they come from
        // method_3806() and method_3816() respectively.
        data.addProperty("serverRunning", server != null && server.method_3806())
        data.addProperty("dedicatedServer", server != null && server.method_3816())
        data.addProperty("totalItems", total)
        data.addProperty("enabledItems", enabled)
        data.add("counts", counts)
        return ok(data)
    }

    @JvmStatic
    fun listDlc(): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        // The overlaid scan makes "enabled" show the override where one exists, while
        // "baselineEnabled" shows the recorded baseline, and "pending" reports whether they
        // differ.
        val grouped = scanDlcItemsForApi()
        val data = JsonObject()
        val groups = JsonArray()
        // Groups follow DlcType declaration order and are emitted even when empty.
        for (type in DlcType.values()) {
            val group = JsonObject()
            group.addProperty("type", type.name.lowercase(Locale.ROOT))
            val items = JsonArray()
            for (item in grouped[type] ?: emptyList()) {
                val json = JsonObject()
                json.addProperty("id", blank(item.id))
                json.addProperty("identifier", blank(item.identifier))
                json.addProperty("name", blank(item.name))
                json.addProperty("type", item.type?.name?.lowercase(Locale.ROOT) ?: "")
                json.addProperty("enabled", item.enabled)
                // Comparing with == true maps a missing (null) baseline to false.
                json.addProperty("baselineEnabled", DlcRuntimeState.getBaselineEnabled(item.id) == true)
                json.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.id, item.enabled))
                json.addProperty("hidden", item.hidden)
                json.addProperty("configType", item.isConfigType)
                json.addProperty("alarm", item.alarm)
                json.addProperty("allowEnableByAll", item.allowEnableByAll)
                json.addProperty("appliedTarget", blank(item.appliedTargetRaw))
                json.addProperty("sourcePath", item.sourcePath?.toString() ?: "")
                json.add("sourcePaths", toStringArray(item.sourcePaths))
                json.add("displayNames", toJsonObject(item.displayNames))
                json.add("tips", toJsonObject(item.tooltips))
                json.add("dependencies", toStringArray(item.dependencies))
                json.add("conflicts", toStringArray(item.conflicts))
                items.add(json)
            }
            group.add("items", items)
            groups.add(group)
        }
        data.add("groups", groups)
        return ok(data)
    }

    @JvmStatic
    fun listPendingDlc(): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        val grouped = scanDlcItemsForApi()
        val items = JsonArray()
        for (type in DlcType.values()) {
            for (item in grouped[type] ?: emptyList()) {
                // Items without an id are skipped because baselines and overrides are keyed by id.
                if (item.id.isNullOrBlank()) {
                    continue
                }
                if (!DlcRuntimeState.isBaselineDifferent(item.id, item.enabled)) {
                    continue
                }
                val json = JsonObject()
                json.addProperty("id", blank(item.id))
                json.addProperty("identifier", blank(item.identifier))
                // Unlike listDlc, the name here goes through resolveApiDisplayName, preferring a
                // localized display name.
                json.addProperty("name", resolveApiDisplayName(item))
                json.addProperty("type", item.type?.name?.lowercase(Locale.ROOT) ?: "")
                json.addProperty("enabled", item.enabled)
                json.addProperty("baselineEnabled", DlcRuntimeState.getBaselineEnabled(item.id) == true)
                // Always true, since only items differing from their baseline reach this point.
                json.addProperty("pending", true)
                items.add(json)
            }
        }

        val data = JsonObject()
        data.add("items", items)
        data.addProperty("count", items.size())
        return ok(data)
    }

    @JvmStatic
    fun setDlcEnabled(request: JsonObject?, enabled: Boolean): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        // itemById keeps the last item scanned for a repeated id; itemsByIdentifier keeps every
        // item sharing an identifier, in scan order, so ambiguity can be detected.
        val grouped = scanDlcItemsForApi()
        val itemById = LinkedHashMap<String, DlcItem>()
        val itemsByIdentifier = LinkedHashMap<String, MutableList<DlcItem>>()
        for (group in grouped.values) {
            for (item in group) {
                if (item.id != null) {
                    itemById[item.id] = item
                }
                val identifier = blank(item.identifier)
                if (identifier.isNotBlank()) {
                    itemsByIdentifier.getOrPut(identifier) { ArrayList() }.add(item)
                }
            }
        }

        val changed = JsonArray()
        val unknownIds = JsonArray()
        val unknownIdentifiers = JsonArray()
        val ids = ArrayList<String>()
        val identifiers = ArrayList<String>()
        // Single "id"/"identifier" fields and "ids"/"identifiers" arrays are merged; e.g.
        // {"id":"a","ids":["b","a"]} gives ids [a, b, a], and the repeat collapses later through
        // putIfAbsent.
        val singleId = if (request == null) "" else getString(request, "id")
        if (blank(singleId).isNotBlank()) {
            ids.add(singleId)
        }
        val singleIdentifier = if (request == null) "" else getString(request, "identifier")
        if (blank(singleIdentifier).isNotBlank()) {
            identifiers.add(singleIdentifier)
        }
        ids.addAll(readStringArray(request, "ids"))
        identifiers.addAll(readStringArray(request, "identifiers"))
        // readStringArray already drops blank entries, so a request holding only blanks also ends
        // here with 400.
        if (ids.isEmpty() && identifiers.isEmpty()) {
            return error(400, "ids_empty", "No DLC id or identifier was provided.")
        }

        // An identifier shared by several items cannot be resolved to a single entry
        val ambiguousIdentifiers = JsonArray()
        for (identifier in identifiers) {
            if (identifier.isBlank()) {
                continue
            }
            val matches = itemsByIdentifier[identifier]
            if (matches != null && matches.size > 1) {
                val ambiguous = JsonObject()
                ambiguous.addProperty("identifier", identifier)
                val matchedIds = JsonArray()
                val matchedNames = JsonArray()
                for (match in matches) {
                    matchedIds.add(blank(match.id))
                    matchedNames.add(blank(match.name))
                }
                ambiguous.add("ids", matchedIds)
                ambiguous.add("names", matchedNames)
                ambiguousIdentifiers.add(ambiguous)
            }
        }
        // The ambiguity check runs before any lookup or state change, so one ambiguous identifier
        // fails the whole request with 409 and lists each candidate's id and name.
        if (ambiguousIdentifiers.size() > 0) {
            val root = JsonObject()
            root.addProperty("ok", false)
            val error = JsonObject()
            error.addProperty("code", "ambiguous_identifier")
            error.addProperty("message", "One or more identifiers matched multiple DLC entries.")
            error.add("ambiguousIdentifiers", ambiguousIdentifiers)
            root.add("error", error)
            return ApiResult(409, root)
        }

        // Keyed by id in request order, so an item named both by id and by identifier is changed
        // and reported once.
        val requestedItems = LinkedHashMap<String?, DlcItem>()
        for (id in ids) {
            if (id.isBlank()) {
                continue
            }
            val item = itemById[id]
            // Unknown ids are collected for the response rather than failing the request; the
            // remaining ids are still processed.
            if (item == null) {
                unknownIds.add(id)
                continue
            }
            requestedItems.putIfAbsent(id, item)
        }
        for (identifier in identifiers) {
            if (identifier.isBlank()) {
                continue
            }
            val matches = itemsByIdentifier[identifier]
            if (matches == null || matches.isEmpty()) {
                unknownIdentifiers.add(identifier)
                continue
            }
            // The ambiguity check already returned for more than one match, so here matches holds
            // exactly one item.
            val item = matches[0]
            val id = item.id
            // An item without an id cannot be keyed, so it is skipped without being reported as
            // unknown.
            if (id != null) {
                requestedItems.putIfAbsent(id, item)
            }
        }
        val linkedChanges = JsonArray()

        // When enabling, the requested items plus the missing dependencies from
        // collectMissingDependencies are checked for conflicts together, before any override is
        // written, so a conflict returns 409 with nothing changed.
        if (enabled) {
            val dependencyResult = DlcRuntimeState.collectMissingDependencies(requestedItems.values)
            // A separate copy keeps requestedItems unchanged, so direct and dependency-driven
            // changes can still be told apart below.
            val plannedItems = LinkedHashMap<String?, DlcItem>(requestedItems)
            for (item in dependencyResult.itemsToEnable) {
                plannedItems.putIfAbsent(item.id, item)
            }

            val conflictResult = DlcRuntimeState.collectConflicts(plannedItems.values)
            if (!conflictResult.lines.isEmpty()) {
                val root = JsonObject()
                root.addProperty("ok", false)
                val error = JsonObject()
                error.addProperty("code", "conflicts_detected")
                error.addProperty("message", "One or more DLC conflicts prevent enabling the requested items.")
                val conflicts = JsonArray()
                for (line in conflictResult.lines) {
                    val conflict = JsonObject()
                    // Conflict lines carry names that are looked up by identifier; when a lookup
                    // returns null, toConflictItemJson reports the raw name with an empty id.
                    val left = DlcRuntimeState.getItemByIdentifier(line.leftName)
                    val right = DlcRuntimeState.getItemByIdentifier(line.rightName)
                    conflict.add("left", toConflictItemJson(left, line.leftName))
                    conflict.add("right", toConflictItemJson(right, line.rightName))
                    conflicts.add(conflict)
                }
                error.add("conflicts", conflicts)
                error.add("unknownIds", unknownIds.deepCopy())
                error.add("unknownIdentifiers", unknownIdentifiers.deepCopy())
                root.add("error", error)
                return ApiResult(409, root)
            }

            // Requested items are reported in "changes" with linked=false; dependencies pulled in
            // are reported in "linkedChanges" with linked=true.
            for (item in requestedItems.values) {
                applyOverrideState(item, true)
                changed.add(toChangeJson(item, true, false))
            }
            for (item in dependencyResult.itemsToEnable) {
                if (requestedItems.containsKey(item.id)) {
                    continue
                }
                applyOverrideState(item, true)
                linkedChanges.add(toChangeJson(item, true, true))
            }
        } else {
            // Disabling cascades: dependents of each requested item are gathered recursively, then
            // the hidden dependencies returned for those dependents, all deduplicated by id in
            // first-seen order.
            val linkedToDisable = LinkedHashMap<String?, DlcItem>()
            for (item in requestedItems.values) {
                for (dependent in DlcRuntimeState.collectDependentsRecursive(item)) {
                    val id = dependent.id
                    if (id != null) {
                        linkedToDisable.putIfAbsent(id, dependent)
                    }
                }
            }
            // Only the collected dependents are passed here, not the requested items themselves.
            val hiddenDependencies = DlcRuntimeState.collectHiddenDependenciesToDisable(linkedToDisable.values)
            for (item in hiddenDependencies) {
                val id = item.id
                if (id != null) {
                    linkedToDisable.putIfAbsent(id, item)
                }
            }

            // Disabling runs no conflict check, so overrides are written straight away.
            for (item in requestedItems.values) {
                applyOverrideState(item, false)
                changed.add(toChangeJson(item, false, false))
            }
            for (item in linkedToDisable.values) {
                // Items also requested directly are skipped so each item appears in only one of
                // the two lists.
                if (requestedItems.containsKey(item.id)) {
                    continue
                }
                applyOverrideState(item, false)
                linkedChanges.add(toChangeJson(item, false, true))
            }
        }

        val data = JsonObject()
        data.addProperty("enabled", enabled)
        data.add("changes", changed)
        data.add("linkedChanges", linkedChanges)
        data.add("unknownIds", unknownIds)
        data.add("unknownIdentifiers", unknownIdentifiers)
        // Reached only on success, after every override has been written; the 400 and 409 returns
        // above send no notification.
        DlcServerApi.notifyClientStateChanged()
        return ok(data)
    }

    @JvmStatic
    fun applyDlc(request: JsonObject?): ApiResult {
        val disabled = ensureEnabled()
        if (disabled != null) {
            return disabled
        }

        // A missing or blank mode defaults to restart and matching ignores case; e.g. "RELOAD"
        // selects TRY_HOT_RELOAD, while "hot" returns 400 invalid_mode.
        val normalizedMode = blank(getString(request, "mode")).lowercase(Locale.ROOT)
        val applyMode: DlcApplyMode
        val responseMode: String
        if (normalizedMode.isBlank() || normalizedMode == "restart") {
            applyMode = DlcApplyMode.RESTART_ONLY
            responseMode = "restart"
        } else if (normalizedMode == "reload") {
            applyMode = DlcApplyMode.TRY_HOT_RELOAD
            responseMode = "reload"
        } else {
            return error(400, "invalid_mode", "mode must be either 'restart' or 'reload'.")
        }

        // The flattened list follows DlcType order and carries overlaid enabled flags.
        val grouped = scanDlcItemsForApi()
        val items = ArrayList<DlcItem>()
        for (group in grouped.values) {
            items.addAll(group)
        }

        val appliedChanges = JsonArray()
        var changedCount = 0
        for (item in items) {
            // Only items whose overlaid state differs from their baseline are counted and listed
            // in appliedChanges.
            if (item.id == null || !DlcRuntimeState.isBaselineDifferent(item.id, item.enabled)) {
                continue
            }
            changedCount += 1
            val applied = JsonObject()
            applied.addProperty("id", item.id)
            applied.addProperty("enabled", item.enabled)
            appliedChanges.add(applied)
        }

        // Returning here, before DlcApplier runs, leaves baselines and overrides untouched when
        // nothing is pending.
        if (changedCount == 0) {
            return error(400, "changes_empty", "No pending DLC changes were provided.")
        }

        // DlcApplier receives every scanned item, not only the pending ones, each with its current
        // overlaid enabled flag.
        val result = DlcApplier.apply(items, applyMode)

        // The applied state becomes the new baseline, so pending overrides are dropped
        for (item in items) {
            if (item.id == null) {
                continue
            }
            // This runs for every item with an id whatever result reports, including when
            // requiresRestart is true.
            DlcRuntimeState.updateBaseline(item.id, item.enabled)
            DlcRuntimeState.clearOverride(item.id)
        }
        DlcServerApi.notifyClientStateChanged()

        val data = JsonObject()
        data.addProperty("mode", responseMode)
        data.addProperty("changedCount", changedCount)
        // requiresRestart, hotReloaded and messages are passed through from DlcApplier's result
        // unchanged.
        data.addProperty("requiresRestart", result.requiresRestart())
        data.addProperty("hotReloaded", result.hotReloaded())
        data.add("appliedChanges", appliedChanges)
        data.add("messages", toStringArray(result.messages()))
        return ok(data)
    }

    /**
     * Builds a new DlcScanner on each call; every DlcType key is present, null lists become empty
     * and null entries are dropped.
     */
    private fun scanDlcItems(): Map<DlcType, List<DlcItem>> {
        val raw = DlcScanner().scan()
        val grouped = LinkedHashMap<DlcType, List<DlcItem>>()
        for (type in DlcType.values()) {
            val list = raw[type]
            grouped[type] = list?.filterNotNull() ?: emptyList()
        }
        return grouped
    }

    // Scans items and applies the runtime overrides on top of their recorded baseline
    private fun scanDlcItemsForApi(): Map<DlcType, List<DlcItem>> {
        // The map is copied but the items are the same objects, so writing an override into
        // item.enabled changes the scanned items returned to callers.
        val grouped = LinkedHashMap(scanDlcItems())
        val allItems = ArrayList<DlcItem>()
        for (group in grouped.values) {
            for (item in group) {
                allItems.add(item)
                // Called before the override is applied, so the baseline is taken from the scanned
                // enabled value rather than the overridden one.
                DlcRuntimeState.ensureBaseline(item.id, item.enabled)
                val override = DlcRuntimeState.getOverride(item.id)
                if (override != null) {
                    item.enabled = override
                }
            }
        }
        // The index is refreshed after the overlay, so it receives items with their override
        // states applied.
        DlcRuntimeState.updateItemIndex(allItems)
        return grouped
    }

    /**
     * Stores an override only when the target differs from the baseline; e.g. baseline true and
     * target true clears the override, baseline false and target true sets one, and a null
     * baseline always sets one. Null items or blank ids are ignored.
     */
    private fun applyOverrideState(item: DlcItem?, enabled: Boolean) {
        if (item == null || item.id.isNullOrBlank()) {
            return
        }
        val baseline = DlcRuntimeState.getBaselineEnabled(item.id)
        if (baseline != null && baseline == enabled) {
            DlcRuntimeState.clearOverride(item.id)
        } else {
            DlcRuntimeState.setOverride(item.id, enabled)
        }
    }

    /**
     * "pending" is computed against the target state after the override is written; a null item
     * still yields an entry holding just enabled and linked.
     */
    private fun toChangeJson(item: DlcItem?, enabled: Boolean, linked: Boolean): JsonObject {
        val entry = JsonObject()
        if (item == null) {
            entry.addProperty("enabled", enabled)
            entry.addProperty("linked", linked)
            return entry
        }
        entry.addProperty("id", blank(item.id))
        entry.addProperty("identifier", blank(item.identifier))
        entry.addProperty("name", resolveApiDisplayName(item))
        entry.addProperty("enabled", enabled)
        entry.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.id, enabled))
        entry.addProperty("linked", linked)
        return entry
    }

    /**
     * With no resolved item, the conflict line's name fills both identifier and name, and id stays
     * empty.
     */
    private fun toConflictItemJson(item: DlcItem?, fallbackIdentifier: String?): JsonObject {
        val json = JsonObject()
        json.addProperty("id", if (item == null) "" else blank(item.id))
        json.addProperty(
            "identifier",
            if (item == null) blank(fallbackIdentifier) else blank(item.identifier),
        )
        json.addProperty(
            "name",
            if (item == null) blank(fallbackIdentifier) else resolveApiDisplayName(item),
        )
        return json
    }

    /**
     * Order of preference: the "en_us" display name, then the first non-blank display name in map
     * order, then name, then identifier; e.g. {"de_de": "X"} with no en_us gives "X".
     */
    private fun resolveApiDisplayName(item: DlcItem?): String {
        if (item == null) {
            return ""
        }
        if (item.displayNames.isNotEmpty()) {
            val english = blank(item.displayNames["en_us"])
            if (english.isNotBlank()) {
                return english
            }
            for (value in item.displayNames.values) {
                if (!value.isNullOrBlank()) {
                    return value
                }
            }
        }
        val name = blank(item.name)
        return if (name.isBlank()) blank(item.identifier) else name
    }

    /**
     * Missing or non-array keys give an empty list; non-primitive and blank elements are skipped
     * and numbers are kept as text, so [1, " ", "a"] becomes ["1", "a"].
     */
    private fun readStringArray(obj: JsonObject?, key: String): List<String> {
        if (obj == null || !obj.has(key) || !obj[key].isJsonArray) {
            return emptyList()
        }
        val values = ArrayList<String>()
        val array = obj.getAsJsonArray(key)
        for (element in array) {
            if (element != null && element.isJsonPrimitive) {
                val value = blank(element.asString)
                if (value.isNotBlank()) {
                    values.add(value)
                }
            }
        }
        return values
    }

    /**
     * Missing keys and JSON null give ""; a value that asString cannot convert, such as an object,
     * throws and is caught to "" as well.
     */
    private fun getString(obj: JsonObject?, key: String): String {
        if (obj == null || !obj.has(key) || obj[key].isJsonNull) {
            return ""
        }
        return try {
            blank(obj[key].asString)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Each element is rendered with toString, and null elements become empty strings.
     */
    private fun toStringArray(values: List<*>?): JsonArray {
        val array = JsonArray()
        if (values == null) {
            return array
        }
        for (value in values) {
            array.add(value?.toString() ?: "")
        }
        return array
    }

    /**
     * Null map values become empty strings so every key is still emitted.
     */
    private fun toJsonObject(values: Map<String, String>?): JsonObject {
        val obj = JsonObject()
        if (values == null) {
            return obj
        }
        for ((key, value) in values) {
            obj.addProperty(key, blank(value))
        }
        return obj
    }

    /**
     * Always status 200; a null data argument is replaced by an empty object so "data" is always
     * present.
     */
    private fun ok(data: JsonObject?): ApiResult {
        val root = JsonObject()
        root.addProperty("ok", true)
        root.add("data", data ?: JsonObject())
        return ApiResult(200, root)
    }

    /**
     * Null means the API is enabled; a non-null result is the 503 response callers return
     * unchanged.
     */
    private fun ensureEnabled(): ApiResult? {
        if (DlcConfig.isApiEnabled()) {
            return null
        }
        return error(503, "api_disabled", "API is disabled.")
    }

    /**
     * Internal visibility lets code elsewhere in the module build the same error envelope with a
     * chosen status.
     */
    internal fun error(status: Int, code: String, message: String): ApiResult {
        val root = JsonObject()
        root.addProperty("ok", false)
        val error = JsonObject()
        error.addProperty("code", code)
        error.addProperty("message", message)
        root.add("error", error)
        return ApiResult(status, root)
    }

    /**
     * Maps only null to ""; whitespace is left as is, which is why callers still test isNotBlank
     * or isBlank.
     */
    private fun blank(value: String?): String {
        return value ?: ""
    }
}
