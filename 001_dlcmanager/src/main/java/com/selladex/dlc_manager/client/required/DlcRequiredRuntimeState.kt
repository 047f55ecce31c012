/*
 * Keeps per-identifier flags in two maps: a baseline recorded the first time an identifier is
 * queried, and an optional override. A change is pending when the override differs from its
 * baseline. Null or blank identifiers are never stored.
 */
package com.selladex.dlc_manager.client.required

import kotlin.jvm.JvmStatic

object DlcRequiredRuntimeState {
    private val BASELINE = HashMap<String, Boolean>()
    private val OVERRIDE = HashMap<String, Boolean>()

    @JvmStatic
    fun getBaseline(identifier: String?, current: Boolean): Boolean {
        if (identifier.isNullOrBlank()) return current
        BASELINE.putIfAbsent(identifier, current)
        return BASELINE.getOrDefault(identifier, current)
    }

    @JvmStatic
    fun getOverride(identifier: String?): Boolean? {
        if (identifier.isNullOrBlank()) return null
        return OVERRIDE.get(identifier)
    }

    @JvmStatic
    fun setOverride(identifier: String?, value: Boolean?) {
        if (identifier.isNullOrBlank()) return
        if (value == null) {
            OVERRIDE.remove(identifier)
        } else {
            OVERRIDE.put(identifier, value)
        }
    }

    @JvmStatic
    fun isPending(identifier: String?, baseline: Boolean): Boolean {
        val override = getOverride(identifier)
        return override != null && override != baseline
    }

    @JvmStatic
    fun getDesired(identifier: String?, current: Boolean): Boolean {
        val override = getOverride(identifier)
        return override ?: current
    }

    @JvmStatic
    fun hasPendingChanges(): Boolean {
        for (entry in OVERRIDE.entries) {
            val id: String = entry.key
            val value: Boolean = entry.value
            val base: Boolean? = BASELINE.get(id)
            if (base == null || value != base) return true
        }
        return false
    }
}
