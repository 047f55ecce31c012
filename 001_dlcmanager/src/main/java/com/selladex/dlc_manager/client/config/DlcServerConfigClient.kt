/*
 * Holds the client-side server, API, modpack, UI, path and download settings as malilib config
 * options, and exposes them as five read-only lists through the static getters. loadFromJson
 * copies values from a JSON document that has one nested object per section into these options,
 * keeping an option's current value whenever its field is absent or unreadable. toJson builds the
 * same nested layout from the options, writing every field under the key loadFromJson reads first.
 * The three private subclasses replace malilib's plain display name and comment with text looked
 * up from translation keys.
 */
package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonObject

import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.options.ConfigBoolean
import fi.dy.masa.malilib.config.options.ConfigInteger
import fi.dy.masa.malilib.config.options.ConfigString
import fi.dy.masa.malilib.util.StringUtils

/**
 * A singleton: each option below is created once when the object initializes and is shared by
 * every caller, so loadFromJson changes the very values that the getters' lists expose.
 */
object DlcServerConfigClient {
    private val SERVER_SUPPORT = DlcConfigBoolean(
        "serverSupport",
        true,
        "dlc_manager.config.comment.ui.serverSupport",
        "dlc_manager.config.ui.serverSupport"
    )
    /**
     * The server and RCON ports both use a range of 1 to 65535, passed to ConfigInteger as its min
     * and max.
     */
    private val SERVER_PORT = DlcConfigInteger(
        "serverPort",
        29690,
        1,
        65535,
        "dlc_manager.config.comment.ui.serverPort",
        "dlc_manager.config.ui.serverPort"
    )
    private val SERVER_PASSWORD = DlcConfigString(
        "serverPassword",
        "",
        "dlc_manager.config.comment.ui.serverPassword",
        "dlc_manager.config.ui.serverPassword"
    )
    private val RCON_HOST = DlcConfigString(
        "rconHost",
        "",
        "dlc_manager.config.comment.ui.rconHost",
        "dlc_manager.config.ui.rconHost"
    )
    private val RCON_PORT = DlcConfigInteger(
        "rconPort",
        25575,
        1,
        65535,
        "dlc_manager.config.comment.ui.rconPort",
        "dlc_manager.config.ui.rconPort"
    )
    private val RCON_PASSWORD = DlcConfigString(
        "rconPassword",
        "",
        "dlc_manager.config.comment.ui.rconPassword",
        "dlc_manager.config.ui.rconPassword"
    )
    private val API_ENABLED = DlcConfigBoolean(
        "apiEnabled",
        false,
        "dlc_manager.config.comment.ui.apiEnabled",
        "dlc_manager.config.ui.apiEnabled"
    )
    /**
     * Unlike the other two ports, the API port's lower bound is 0 rather than 1.
     */
    private val API_PORT = DlcConfigInteger(
        "apiPort",
        10086,
        0,
        65535,
        "dlc_manager.config.comment.ui.apiPort",
        "dlc_manager.config.ui.apiPort"
    )
    private val API_TOKEN = DlcConfigString(
        "apiToken",
        "",
        "dlc_manager.config.comment.ui.apiToken",
        "dlc_manager.config.ui.apiToken"
    )
    private val UI_ENABLE_ALL = DlcConfigBoolean(
        "isEnableAllButtonShown",
        true,
        "dlc_manager.config.comment.ui.isEnableAllButtonShown",
        "dlc_manager.config.ui.isEnableAllButtonShown"
    )
    private val UI_UPDATE_MANAGER = DlcConfigBoolean(
        "isUpdateManagerOn",
        true,
        "dlc_manager.config.comment.ui.isUpdateManagerOn",
        "dlc_manager.config.ui.isUpdateManagerOn"
    )
    private val UI_SELF_UPDATE = DlcConfigBoolean(
        "isSelfUpdateAutoCheckOn",
        true,
        "dlc_manager.config.comment.ui.isSelfUpdateAutoCheckOn",
        "dlc_manager.config.ui.isSelfUpdateAutoCheckOn"
    )
    private val UI_PRESET = DlcConfigBoolean(
        "isPresetFuncOn",
        true,
        "dlc_manager.config.comment.ui.isPresetFuncOn",
        "dlc_manager.config.ui.isPresetFuncOn"
    )
    /**
     * WaitingTime ranges from 0 to 10, and its default of 0 sits at the lower bound.
     */
    private val UI_WAITING_TIME = DlcConfigInteger(
        "WaitingTime",
        0,
        0,
        10,
        "dlc_manager.config.comment.ui.WaitingTime",
        "dlc_manager.config.ui.WaitingTime"
    )

    private val MODPACK = DlcConfigString(
        "modpack",
        "",
        "dlc_manager.config.comment.modpack.modpack",
        "dlc_manager.config.modpack.modpack"
    )

    private val MODPACK_URL = DlcConfigString(
        "modpackUrl",
        "",
        "dlc_manager.config.comment.modpack.modpackUrl",
        "dlc_manager.config.modpack.modpackUrl"
    )

    private val UPDATE_GIT_REPO = DlcConfigString(
        "updateGitRepo",
        "",
        "dlc_manager.config.comment.modpack.updateGitRepo",
        "dlc_manager.config.modpack.updateGitRepo"
    )

    /**
     * Path defaults are bare names such as "DLC" with no separators; this object stores them only
     * as text and never resolves them against a directory.
     */
    private val DLC_ROOT = DlcConfigString(
        "dlcRoot",
        "DLC",
        "dlc_manager.config.comment.paths.dlcRoot",
        "dlc_manager.config.paths.dlcRoot"
    )
    private val TACZ_ROOT = DlcConfigString(
        "taczRoot",
        "tacz",
        "dlc_manager.config.comment.paths.taczRoot",
        "dlc_manager.config.paths.taczRoot"
    )
    private val RESOURCEPACK_ROOT = DlcConfigString(
        "resourcepackRoot",
        "resourcepacks",
        "dlc_manager.config.comment.paths.resourcepackRoot",
        "dlc_manager.config.paths.resourcepackRoot"
    )
    private val DATAPACK_ROOT = DlcConfigString(
        "datapackRoot",
        "datapacks",
        "dlc_manager.config.comment.paths.datapackRoot",
        "dlc_manager.config.paths.datapackRoot"
    )
    /**
     * Concurrent downloads and segments per file each range from 1 to 64.
     */
    private val MAX_CONCURRENT = DlcConfigInteger(
        "maxConcurrentDownloads",
        5,
        1,
        64,
        "dlc_manager.config.comment.download.maxConcurrentDownloads",
        "dlc_manager.config.download.maxConcurrentDownloads"
    )
    private val MAX_SEGMENTS = DlcConfigInteger(
        "maxSegmentsPerFile",
        4,
        1,
        64,
        "dlc_manager.config.comment.download.maxSegmentsPerFile",
        "dlc_manager.config.download.maxSegmentsPerFile"
    )
    /**
     * Int.MAX_VALUE is passed as the maximum, so the segment size has a lower bound of 1 and no
     * practical upper bound.
     */
    private val MIN_SEGMENT_MB = DlcConfigInteger(
        "minSegmentMB",
        20,
        1,
        Int.MAX_VALUE,
        "dlc_manager.config.comment.download.minSegmentMB",
        "dlc_manager.config.download.minSegmentMB"
    )
    private val MAX_RETRY = DlcConfigInteger(
        "maxRetryCount",
        2,
        1,
        100,
        "dlc_manager.config.comment.download.maxRetryCount",
        "dlc_manager.config.download.maxRetryCount"
    )
    private val CONNECT_TIMEOUT = DlcConfigInteger(
        "connectTimeoutSeconds",
        5,
        1,
        36000,
        "dlc_manager.config.comment.download.connectTimeoutSeconds",
        "dlc_manager.config.download.connectTimeoutSeconds"
    )
    private val TASK_TIMEOUT = DlcConfigInteger(
        "taskTimeoutSeconds",
        60,
        1,
        36000,
        "dlc_manager.config.comment.download.taskTimeoutSeconds",
        "dlc_manager.config.download.taskTimeoutSeconds"
    )
    /**
     * Mirror mode and probe strategy are free-form strings; loadFromJson and toJson both pass them
     * through DlcConfig's normalize functions.
     */
    private val DOWNLOAD_MIRROR_MODE = DlcConfigString(
        "downloadMirrorMode",
        "smart_precheck",
        "dlc_manager.config.comment.download.downloadMirrorMode",
        "dlc_manager.config.download.downloadMirrorMode"
    )
    /**
     * Probe count ranges from 1 to 10, the same bounds toJson reapplies when it writes the value.
     */
    private val DOWNLOAD_MIRROR_PROBE_COUNT = DlcConfigInteger(
        "downloadMirrorProbeCount",
        3,
        1,
        10,
        "dlc_manager.config.comment.download.downloadMirrorProbeCount",
        "dlc_manager.config.download.downloadMirrorProbeCount"
    )
    private val DOWNLOAD_MIRROR_PROBE_STRATEGY = DlcConfigString(
        "downloadMirrorProbeStrategy",
        "single",
        "dlc_manager.config.comment.download.downloadMirrorProbeStrategy",
        "dlc_manager.config.download.downloadMirrorProbeStrategy"
    )

    /**
     * The three API options are in this server list for callers of getServerConfigs, yet
     * loadFromJson and toJson keep them in a separate "api" JSON section.
     */
    private val SERVER_CONFIGS: List<IConfigBase> = listOf(
        SERVER_SUPPORT,
        SERVER_PORT,
        SERVER_PASSWORD,
        RCON_HOST,
        RCON_PORT,
        RCON_PASSWORD,
        API_ENABLED,
        API_PORT,
        API_TOKEN
    )

    private val MODPACK_CONFIGS: List<IConfigBase> = listOf(
        MODPACK,
        MODPACK_URL,
        UPDATE_GIT_REPO
    )

    private val UI_CONFIGS: List<IConfigBase> = listOf(
        UI_ENABLE_ALL,
        UI_UPDATE_MANAGER,
        UI_SELF_UPDATE,
        UI_PRESET,
        UI_WAITING_TIME
    )

    private val PATH_CONFIGS: List<IConfigBase> = listOf(
        DLC_ROOT,
        TACZ_ROOT,
        RESOURCEPACK_ROOT,
        DATAPACK_ROOT
    )

    private val DOWNLOAD_CONFIGS: List<IConfigBase> = listOf(
        MAX_CONCURRENT,
        MAX_SEGMENTS,
        MIN_SEGMENT_MB,
        MAX_RETRY,
        CONNECT_TIMEOUT,
        TASK_TIMEOUT,
        DOWNLOAD_MIRROR_MODE,
        DOWNLOAD_MIRROR_PROBE_COUNT,
        DOWNLOAD_MIRROR_PROBE_STRATEGY
    )

    /**
     * Each getter returns the same list instance built at initialization, so callers see the
     * options' live values rather than a snapshot.
     */
    @JvmStatic
    fun getServerConfigs(): List<IConfigBase> = SERVER_CONFIGS

    @JvmStatic
    fun getUiConfigs(): List<IConfigBase> = UI_CONFIGS

    @JvmStatic
    fun getModpackConfigs(): List<IConfigBase> = MODPACK_CONFIGS

    @JvmStatic
    fun getPathConfigs(): List<IConfigBase> = PATH_CONFIGS

    @JvmStatic
    fun getDownloadConfigs(): List<IConfigBase> = DOWNLOAD_CONFIGS

    /**
     * Reads each section of root into the options in a fixed order, and a null root leaves every
     * option unchanged. A missing section becomes an empty object through asObject, so its fields
     * fall back to the options' current values, not their defaults. For example,
     * {"server":{"serverPort":30000}} changes only SERVER_PORT and leaves the other 29 options as
     * they were.
     */
    @JvmStatic
    fun loadFromJson(root: JsonObject?) {
        if (root == null) {
            return
        }

        val serverNode = asObject(root, "server")
        SERVER_SUPPORT.setBooleanValue(getBoolean(serverNode, "serverSupport", SERVER_SUPPORT.booleanValue))
        SERVER_PORT.setIntegerValue(getInt(serverNode, "serverPort", SERVER_PORT.integerValue))
        // String options go through setValueFromString, while booleans and integers use their
        // typed setters; each read passes the option's own current value as the fallback.
        SERVER_PASSWORD.setValueFromString(getString(serverNode, "serverPassword", SERVER_PASSWORD.stringValue))
        RCON_HOST.setValueFromString(getString(serverNode, "rconHost", RCON_HOST.stringValue))
        RCON_PORT.setIntegerValue(getInt(serverNode, "rconPort", RCON_PORT.integerValue))
        RCON_PASSWORD.setValueFromString(getString(serverNode, "rconPassword", RCON_PASSWORD.stringValue))

        val apiNode = asObject(root, "api")
        API_ENABLED.setBooleanValue(getBoolean(apiNode, "apiEnabled", API_ENABLED.booleanValue))
        API_PORT.setIntegerValue(getInt(apiNode, "apiPort", API_PORT.integerValue))
        API_TOKEN.setValueFromString(getString(apiNode, "apiToken", API_TOKEN.stringValue))

        val uiNode = asObject(root, "ui")
        UI_ENABLE_ALL.setBooleanValue(getBoolean(uiNode, "isEnableAllButtonShown", UI_ENABLE_ALL.booleanValue))
        UI_UPDATE_MANAGER.setBooleanValue(getBoolean(uiNode, "isUpdateManagerOn", UI_UPDATE_MANAGER.booleanValue))
        UI_SELF_UPDATE.setBooleanValue(getBoolean(uiNode, "isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.booleanValue))
        UI_PRESET.setBooleanValue(getBoolean(uiNode, "isPresetFuncOn", UI_PRESET.booleanValue))
        UI_WAITING_TIME.setIntegerValue(getInt(uiNode, "WaitingTime", UI_WAITING_TIME.integerValue))

        val modpackNode = asObject(root, "modpack")
        MODPACK.setValueFromString(getString(modpackNode, "modpack", MODPACK.stringValue))
        MODPACK_URL.setValueFromString(getString(modpackNode, "modpackUrl", MODPACK_URL.stringValue))
        // The legacy "updateGithubRepo" key is used when "updateGitRepo" is absent
        UPDATE_GIT_REPO.setValueFromString(
            getString(
                modpackNode,
                "updateGitRepo",
                getString(modpackNode, "updateGithubRepo", UPDATE_GIT_REPO.stringValue)
            )
        )

        val pathsNode = asObject(root, "paths")
        DLC_ROOT.setValueFromString(getString(pathsNode, "dlcRoot", DLC_ROOT.stringValue))
        TACZ_ROOT.setValueFromString(getString(pathsNode, "taczRoot", TACZ_ROOT.stringValue))
        RESOURCEPACK_ROOT.setValueFromString(
            getString(
                pathsNode,
                "resourcepackRoot",
                RESOURCEPACK_ROOT.stringValue
            )
        )
        DATAPACK_ROOT.setValueFromString(getString(pathsNode, "datapackRoot", DATAPACK_ROOT.stringValue))

        val downloadsNode = asObject(root, "downloads")
        MAX_CONCURRENT.setIntegerValue(getInt(downloadsNode, "maxConcurrentDownloads", MAX_CONCURRENT.integerValue))
        MAX_SEGMENTS.setIntegerValue(getInt(downloadsNode, "maxSegmentsPerFile", MAX_SEGMENTS.integerValue))
        MIN_SEGMENT_MB.setIntegerValue(getInt(downloadsNode, "minSegmentMB", MIN_SEGMENT_MB.integerValue))
        MAX_RETRY.setIntegerValue(getInt(downloadsNode, "maxRetryCount", MAX_RETRY.integerValue))
        CONNECT_TIMEOUT.setIntegerValue(getInt(downloadsNode, "connectTimeoutSeconds", CONNECT_TIMEOUT.integerValue))
        TASK_TIMEOUT.setIntegerValue(getInt(downloadsNode, "taskTimeoutSeconds", TASK_TIMEOUT.integerValue))
        // The mode read from JSON, or the current value if none is read, is passed through
        // DlcConfig.normalizeDownloadMirrorMode before it is stored.
        DOWNLOAD_MIRROR_MODE.setValueFromString(
            DlcConfig.normalizeDownloadMirrorMode(
                getString(downloadsNode, "downloadMirrorMode", DOWNLOAD_MIRROR_MODE.stringValue)
            )
        )
        // The probe count is stored through setIntegerValue as read; toJson is where it is
        // explicitly coerced into 1 to 10.
        DOWNLOAD_MIRROR_PROBE_COUNT.setIntegerValue(
            getInt(downloadsNode, "downloadMirrorProbeCount", DOWNLOAD_MIRROR_PROBE_COUNT.integerValue)
        )
        DOWNLOAD_MIRROR_PROBE_STRATEGY.setValueFromString(
            DlcConfig.normalizeDownloadMirrorProbeStrategy(
                getString(downloadsNode, "downloadMirrorProbeStrategy", DOWNLOAD_MIRROR_PROBE_STRATEGY.stringValue)
            )
        )
    }

    /**
     * Builds a new JsonObject on every call with six section objects: server, api, ui, modpack,
     * paths and downloads. Key names match the primary keys loadFromJson reads, so feeding the
     * output back to loadFromJson restores the same values.
     */
    @JvmStatic
    fun toJson(): JsonObject {
        val root = JsonObject()

        val serverNode = JsonObject()
        serverNode.addProperty("serverSupport", SERVER_SUPPORT.booleanValue)
        serverNode.addProperty("serverPort", SERVER_PORT.integerValue)
        serverNode.addProperty("serverPassword", SERVER_PASSWORD.stringValue)
        serverNode.addProperty("rconHost", RCON_HOST.stringValue)
        serverNode.addProperty("rconPort", RCON_PORT.integerValue)
        serverNode.addProperty("rconPassword", RCON_PASSWORD.stringValue)
        root.add("server", serverNode)

        val apiNode = JsonObject()
        apiNode.addProperty("apiEnabled", API_ENABLED.booleanValue)
        apiNode.addProperty("apiPort", API_PORT.integerValue)
        apiNode.addProperty("apiToken", API_TOKEN.stringValue)
        root.add("api", apiNode)

        val uiNode = JsonObject()
        uiNode.addProperty("isEnableAllButtonShown", UI_ENABLE_ALL.booleanValue)
        uiNode.addProperty("isUpdateManagerOn", UI_UPDATE_MANAGER.booleanValue)
        uiNode.addProperty("isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.booleanValue)
        uiNode.addProperty("isPresetFuncOn", UI_PRESET.booleanValue)
        uiNode.addProperty("WaitingTime", UI_WAITING_TIME.integerValue)
        root.add("ui", uiNode)

        val modpackNode = JsonObject()
        modpackNode.addProperty("modpack", MODPACK.stringValue)
        modpackNode.addProperty("modpackUrl", MODPACK_URL.stringValue)
        // Only the updateGitRepo key is written, so a value that loadFromJson took from the legacy
        // updateGithubRepo key comes back out under updateGitRepo.
        modpackNode.addProperty("updateGitRepo", UPDATE_GIT_REPO.stringValue)
        root.add("modpack", modpackNode)

        val pathsNode = JsonObject()
        pathsNode.addProperty("dlcRoot", DLC_ROOT.stringValue)
        pathsNode.addProperty("taczRoot", TACZ_ROOT.stringValue)
        pathsNode.addProperty("resourcepackRoot", RESOURCEPACK_ROOT.stringValue)
        pathsNode.addProperty("datapackRoot", DATAPACK_ROOT.stringValue)
        root.add("paths", pathsNode)

        val downloadsNode = JsonObject()
        downloadsNode.addProperty("maxConcurrentDownloads", MAX_CONCURRENT.integerValue)
        downloadsNode.addProperty("maxSegmentsPerFile", MAX_SEGMENTS.integerValue)
        downloadsNode.addProperty("minSegmentMB", MIN_SEGMENT_MB.integerValue)
        downloadsNode.addProperty("maxRetryCount", MAX_RETRY.integerValue)
        downloadsNode.addProperty("connectTimeoutSeconds", CONNECT_TIMEOUT.integerValue)
        downloadsNode.addProperty("taskTimeoutSeconds", TASK_TIMEOUT.integerValue)
        // The mode and strategy are normalized again on output, so a value set directly through
        // the config GUI goes through the same normalizer as one loaded from JSON.
        downloadsNode.addProperty("downloadMirrorMode", DlcConfig.normalizeDownloadMirrorMode(DOWNLOAD_MIRROR_MODE.stringValue))
        // The probe count is coerced into 1 to 10 on output, so a stored 0 is written as 1 and 12
        // as 10; every other integer is written as stored.
        downloadsNode.addProperty("downloadMirrorProbeCount", DOWNLOAD_MIRROR_PROBE_COUNT.integerValue.coerceIn(1, 10))
        downloadsNode.addProperty("downloadMirrorProbeStrategy", DlcConfig.normalizeDownloadMirrorProbeStrategy(DOWNLOAD_MIRROR_PROBE_STRATEGY.stringValue))
        root.add("downloads", downloadsNode)

        return root
    }

    /**
     * Returns an empty object, never null, when root is null or when the key is absent or holds a
     * non-object such as an array or a string. This lets loadFromJson pass any section straight to
     * the field getters without null checks.
     */
    private fun asObject(root: JsonObject?, key: String): JsonObject {
        if (root == null) {
            return JsonObject()
        }
        // Sections are looked up through DlcDcConfigIO.getIgnoreCase, the same helper the field
        // getters use, so section names and field names are matched in the same way.
        val element = DlcDcConfigIO.getIgnoreCase(root, key)
        return if (element != null && element.isJsonObject) element.asJsonObject else JsonObject()
    }

    /**
     * Accepts only JSON primitives: null, arrays and objects give fallback. Gson reads a
     * non-boolean primitive through its text with Boolean.parseBoolean, so "TRUE" gives true,
     * while 1 or "yes" gives false instead of the fallback.
     */
    private fun getBoolean(obj: JsonObject, key: String, fallback: Boolean): Boolean {
        val element = DlcDcConfigIO.getIgnoreCase(obj, key)
        // Any exception thrown by the conversion is caught per field, so one bad value leaves the
        // rest of loadFromJson running.
        return if (element != null && element.isJsonPrimitive) try {
            element.asBoolean
        } catch (_: Exception) {
            fallback
        } else fallback
    }

    /**
     * Gson truncates a numeric primitive, so 3.9 reads as 3. A string that does not parse as an
     * integer, such as "abc" or "3.9", throws and gives fallback, and so does a boolean.
     */
    private fun getInt(obj: JsonObject, key: String, fallback: Int): Int {
        val element = DlcDcConfigIO.getIgnoreCase(obj, key)
        return if (element != null && element.isJsonPrimitive) try {
            element.asInt
        } catch (_: Exception) {
            fallback
        } else fallback
    }

    /**
     * Any primitive is accepted and turned into text, so 29690 becomes "29690" and true becomes
     * "true". JSON null is not a primitive and gives fallback, so a stored null never clears a
     * string option.
     */
    private fun getString(obj: JsonObject, key: String, fallback: String): String {
        val element = DlcDcConfigIO.getIgnoreCase(obj, key)
        return if (element != null && element.isJsonPrimitive) try {
            element.asString
        } catch (_: Exception) {
            fallback
        } else fallback
    }

    /**
     * Passes an empty comment to ConfigString. The GUI display name and the comment are then
     * resolved from translation keys through StringUtils.translate each time they are requested,
     * not once at construction.
     */
    private class DlcConfigString(
        name: String,
        defaultValue: String?,
        private val commentKey: String?,
        private val translationKey: String
    ) : ConfigString(name, defaultValue, "") {
        override fun getConfigGuiDisplayName(): String = StringUtils.translate(translationKey)

        /**
         * A null or blank comment key gives an empty comment instead of being translated; every
         * option in this object passes a non-blank key.
         */
        override fun getComment(): String {
            if (commentKey.isNullOrBlank()) {
                return ""
            }
            return StringUtils.translate(commentKey)
        }
    }

    /**
     * Carries the same translation overrides as DlcConfigString; the option's name is also passed
     * to ConfigBoolean as its fourth argument.
     */
    private class DlcConfigBoolean(
        name: String,
        defaultValue: Boolean,
        private val commentKey: String?,
        private val translationKey: String
    ) : ConfigBoolean(name, defaultValue, "", name) {
        override fun getConfigGuiDisplayName(): String = StringUtils.translate(translationKey)

        override fun getComment(): String {
            if (commentKey.isNullOrBlank()) {
                return ""
            }
            return StringUtils.translate(commentKey)
        }
    }

    /**
     * Forwards minValue and maxValue to ConfigInteger as the option's range, and otherwise adds
     * the same translated name and comment as the other two wrappers.
     */
    private class DlcConfigInteger(
        name: String,
        defaultValue: Int,
        minValue: Int,
        maxValue: Int,
        private val commentKey: String?,
        private val translationKey: String
    ) : ConfigInteger(name, defaultValue, minValue, maxValue, "") {
        override fun getConfigGuiDisplayName(): String = StringUtils.translate(translationKey)

        override fun getComment(): String {
            if (commentKey.isNullOrBlank()) {
                return ""
            }
            return StringUtils.translate(commentKey)
        }
    }
}
