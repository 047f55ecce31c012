/*
 * Holds the mod's settings as shared mutable state in one singleton, reads and writes them as
 * JSON-shaped sections through DlcDcConfigIO in config.dc and config-server.dc, and normalizes
 * each value as it comes in. loadClient and loadServer reset every field to its default, read the
 * files on disk, create a file if none exists, and then walk each DLC root to rewrite its info and
 * remote entry files into a normalized shape. Getters, setters and the per-section reader maps
 * each clamp values or fall back to defaults. Path getters turn comma-separated settings into
 * absolute paths under the game directory. The same write and read helpers serve both the disk
 * files and the in-memory JsonObjects from buildServerConfigJson, buildSharedConfigJson and the
 * apply methods.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object DlcConfig {
    const val MOD_ID: String = "dlc_manager"
    /**
     * The manager's own files are config.dc, holding the shared sections, and config-server.dc,
     * holding the server section. Both sit in this subfolder of the platform config directory, and
     * isManagerConfigFile recognizes these two base names.
     */
    private const val CONFIG_DIR = MOD_ID
    private const val CONFIG_NAME = "config"
    private const val CONFIG_SERVER_NAME = "config-server"

    const val DEFAULT_DLC_ROOT: String = "DLC"
    const val DEFAULT_TACZ_DLC_ROOT: String = "tacz"
    const val DEFAULT_RESOURCEPACK_ROOT: String = "resourcepacks"
    const val DEFAULT_DATAPACK_ROOT: String = "datapacks"
    const val DEFAULT_ENABLE_ALL_SHOWN: Boolean = true
    const val DEFAULT_CONFIG_BUTTON_SHOWN: Boolean = false
    const val DEFAULT_U_BUTTON_SHOWN: Boolean = true
    const val DEFAULT_UPDATE_MANAGER_ON: Boolean = true
    const val DEFAULT_SELF_UPDATE_AUTO_CHECK_ON: Boolean = true
    const val DEFAULT_PRESET_FUNC_ON: Boolean = true
    const val DEFAULT_PACK_FUNC_ON: Boolean = true
    const val DEFAULT_P_BUTTON_SHOWN: Boolean = true
    const val DEFAULT_SHOW_ON_FIRST_RUN: Boolean = false
    const val DEFAULT_ALARM_WAITING_TIME: Int = 0
    const val DEFAULT_SERVER_SUPPORT: Boolean = true
    const val DEFAULT_SERVER_PORT: Int = 29690
    const val DEFAULT_SERVER_PASSWORD: String = ""
    const val DEFAULT_API_ENABLED: Boolean = false
    /**
     * The API port accepts 0..65535 in both setApiPort and the api reader. Server and RCON ports
     * accept only 1..65535, so 0 is valid for the API alone.
     */
    const val DEFAULT_API_PORT: Int = 10086
    const val DEFAULT_API_TOKEN: String = ""
    const val DEFAULT_RCON_HOST: String = ""
    const val DEFAULT_RCON_PORT: Int = 25575
    const val DEFAULT_RCON_PASSWORD: String = ""
    const val DEFAULT_TITLE_ANCHOR: String = "auto"
    const val DEFAULT_TITLE_OFFSET_X: Int = 0
    const val DEFAULT_TITLE_OFFSET_Y: Int = 0
    const val DEFAULT_TITLE_UPDATE_ANCHOR: String = "auto"
    const val DEFAULT_TITLE_UPDATE_OFFSET_X: Int = 0
    const val DEFAULT_TITLE_UPDATE_OFFSET_Y: Int = 0
    const val DEFAULT_NOTICE_DISPLAY_MODE: String = "manager_button"
    const val DEFAULT_NOTICE_BUTTON_ANCHOR: String = "bottom_right"
    const val DEFAULT_NOTICE_BUTTON_OFFSET_X: Int = 0
    const val DEFAULT_NOTICE_BUTTON_OFFSET_Y: Int = 0
    const val DEFAULT_NOTICE_PANEL_ANCHOR: String = "top_left"
    const val DEFAULT_NOTICE_PANEL_OFFSET_X: Int = 0
    const val DEFAULT_NOTICE_PANEL_OFFSET_Y: Int = 0
    const val DEFAULT_NOTICE_PANEL_WIDTH: Int = 0
    const val DEFAULT_NOTICE_PANEL_HEIGHT: Int = 0
    /**
     * Notice offsets are kept within -1000..1000 and panel sizes within 0..1000 using coerceIn, so
     * an out-of-range value is pinned to the bound (1500 becomes 1000) instead of falling back to
     * the default as clampInt would.
     */
    const val MAX_NOTICE_OFFSET: Int = 1000
    const val MAX_NOTICE_PANEL_SIZE: Int = 1000
    const val DEFAULT_MAX_CONCURRENT_DOWNLOADS: Int = 5
    const val DEFAULT_MAX_SEGMENTS_PER_FILE: Int = 4
    /**
     * Stored in whole megabytes. getMinSegmentBytes multiplies by 1024*1024, so the default 20
     * becomes 20971520 bytes.
     */
    const val DEFAULT_MIN_SEGMENT_MB: Int = 20
    const val DEFAULT_MAX_RETRY: Int = 2
    const val DEFAULT_CONNECT_TIMEOUT_SECONDS: Int = 5
    const val DEFAULT_TASK_TIMEOUT_SECONDS: Int = 60
    /**
     * These seven strings are the only mirror modes normalizeDownloadMirrorMode keeps. Every other
     * input, null included, collapses to smart_precheck.
     */
    const val DOWNLOAD_MIRROR_SMART_OFFICIAL: String = "smart_official"
    const val DOWNLOAD_MIRROR_SMART_MIRROR: String = "smart_mirror"
    const val DOWNLOAD_MIRROR_SMART_PRECHECK: String = "smart_precheck"
    const val DOWNLOAD_MIRROR_OFFICIAL_ONLY: String = "official_only"
    const val DOWNLOAD_MIRROR_MIRROR_ONLY: String = "mirror_only"
    const val DOWNLOAD_MIRROR_OFFICIAL_FIRST: String = "official_first"
    const val DOWNLOAD_MIRROR_MIRROR_FIRST: String = "mirror_first"
    const val DEFAULT_DOWNLOAD_MIRROR_MODE: String = DOWNLOAD_MIRROR_SMART_PRECHECK
    /**
     * The probe count is kept in 1..10 by the setter, the reader and the getter, so a stored 0
     * reads back as 1 and 15 reads back as 10.
     */
    const val DEFAULT_DOWNLOAD_MIRROR_PROBE_COUNT: Int = 3
    const val DOWNLOAD_MIRROR_PROBE_SINGLE: String = "single"
    const val DOWNLOAD_MIRROR_PROBE_MAJORITY: String = "majority"
    const val DEFAULT_DOWNLOAD_MIRROR_PROBE_STRATEGY: String = DOWNLOAD_MIRROR_PROBE_SINGLE
    const val DEFAULT_MODPACK: String = ""
    const val DEFAULT_MODPACK_URL: String = ""
    const val DEFAULT_UPDATE_GIT_REPO_URL: String = ""

    /**
     * Live settings. Each starts at its DEFAULT_ constant, is put back there by resetDefaults
     * before each disk load, and then changes only through the setters below or the section reader
     * maps.
     */
    private var dlcRoot: String = DEFAULT_DLC_ROOT
    private var taczRoot: String = DEFAULT_TACZ_DLC_ROOT
    private var resourcepackRoot: String = DEFAULT_RESOURCEPACK_ROOT
    private var datapackRoot: String = DEFAULT_DATAPACK_ROOT
    private var enableAllButtonShown: Boolean = DEFAULT_ENABLE_ALL_SHOWN
    private var configButtonShown: Boolean = DEFAULT_CONFIG_BUTTON_SHOWN
    private var uButtonShown: Boolean = DEFAULT_U_BUTTON_SHOWN
    private var updateManagerOn: Boolean = DEFAULT_UPDATE_MANAGER_ON
    private var selfUpdateAutoCheckOn: Boolean = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON
    private var presetFuncOn: Boolean = DEFAULT_PRESET_FUNC_ON
    private var packFuncOn: Boolean = DEFAULT_PACK_FUNC_ON
    private var pButtonShown: Boolean = DEFAULT_P_BUTTON_SHOWN
    private var showOnFirstRun: Boolean = DEFAULT_SHOW_ON_FIRST_RUN
    private var alarmWaitingTime: Int = DEFAULT_ALARM_WAITING_TIME
    /**
     * There are two support flags. The client one is persisted in the ui section and the server
     * one in the server section, both under the key serverSupport, so the two sections never
     * overwrite each other.
     */
    private var serverSupportClient: Boolean = DEFAULT_SERVER_SUPPORT
    private var serverSupportServer: Boolean = DEFAULT_SERVER_SUPPORT
    private var serverPort: Int = DEFAULT_SERVER_PORT
    private var serverPassword: String = DEFAULT_SERVER_PASSWORD
    private var apiEnabled: Boolean = DEFAULT_API_ENABLED
    private var apiPort: Int = DEFAULT_API_PORT
    private var apiToken: String = DEFAULT_API_TOKEN
    /**
     * The three RCON fields are written to the server section only when at least one of them
     * differs from its default; see writeServer.
     */
    private var serverRconHost: String = DEFAULT_RCON_HOST
    private var serverRconPort: Int = DEFAULT_RCON_PORT
    private var serverRconPassword: String = DEFAULT_RCON_PASSWORD
    private var titleAnchor: String = DEFAULT_TITLE_ANCHOR
    private var titleOffsetX: Int = DEFAULT_TITLE_OFFSET_X
    private var titleOffsetY: Int = DEFAULT_TITLE_OFFSET_Y
    private var titleUpdateAnchor: String = DEFAULT_TITLE_UPDATE_ANCHOR
    private var titleUpdateOffsetX: Int = DEFAULT_TITLE_UPDATE_OFFSET_X
    private var titleUpdateOffsetY: Int = DEFAULT_TITLE_UPDATE_OFFSET_Y
    private var noticeDisplayMode: String = DEFAULT_NOTICE_DISPLAY_MODE
    private var noticeButtonAnchor: String = DEFAULT_NOTICE_BUTTON_ANCHOR
    private var noticeButtonOffsetX: Int = DEFAULT_NOTICE_BUTTON_OFFSET_X
    private var noticeButtonOffsetY: Int = DEFAULT_NOTICE_BUTTON_OFFSET_Y
    private var noticePanelAnchor: String = DEFAULT_NOTICE_PANEL_ANCHOR
    private var noticePanelOffsetX: Int = DEFAULT_NOTICE_PANEL_OFFSET_X
    private var noticePanelOffsetY: Int = DEFAULT_NOTICE_PANEL_OFFSET_Y
    private var noticePanelWidth: Int = DEFAULT_NOTICE_PANEL_WIDTH
    private var noticePanelHeight: Int = DEFAULT_NOTICE_PANEL_HEIGHT
    private var modpack: String = DEFAULT_MODPACK
    /**
     * Also assigned by the ui section readers under the modpackUrl and updateGithubRepo keys, not
     * only by the modpack section.
     */
    private var modpackUrlClient: String = DEFAULT_MODPACK_URL
    private var updateGitRepoClient: String = DEFAULT_UPDATE_GIT_REPO_URL
    private var maxConcurrentDownloads: Int = DEFAULT_MAX_CONCURRENT_DOWNLOADS
    private var maxSegmentsPerFile: Int = DEFAULT_MAX_SEGMENTS_PER_FILE
    /**
     * Kept in megabytes and seconds respectively, while the public API speaks bytes and
     * milliseconds; the converting getters and setters round between the two units.
     */
    private var minSegmentMb: Int = DEFAULT_MIN_SEGMENT_MB
    private var maxRetryCount: Int = DEFAULT_MAX_RETRY
    private var connectTimeoutSeconds: Int = DEFAULT_CONNECT_TIMEOUT_SECONDS
    private var taskTimeoutSeconds: Int = DEFAULT_TASK_TIMEOUT_SECONDS
    private var downloadMirrorMode: String = DEFAULT_DOWNLOAD_MIRROR_MODE
    private var downloadMirrorProbeCount: Int = DEFAULT_DOWNLOAD_MIRROR_PROBE_COUNT
    private var downloadMirrorProbeStrategy: String = DEFAULT_DOWNLOAD_MIRROR_PROBE_STRATEGY

    @JvmStatic
    fun load() {
        loadClient()
    }

    @JvmStatic
    fun loadClient() {
        // The order matters. The load resets and fills the fields first, so a newly created file
        // holds the loaded values, and the migration then walks the DLC roots those fields now
        // describe.
        loadClientFromDisk()
        ensureClientConfigFile()
        migrateKnownConfigsToDc()
    }

    @JvmStatic
    fun loadServer() {
        // The same three steps as loadClient, but on server-side files. Migration still runs after
        // loading because getDlcRoots reads the freshly loaded paths section.
        loadServerFromDisk()
        ensureServerConfigFile()
        migrateKnownConfigsToDc()
    }

    @JvmStatic
    fun save() {
        saveClient()
    }

    @JvmStatic
    fun saveClient() {
        saveClientToDisk()
    }

    @JvmStatic
    fun saveServer() {
        saveServerToDisk()
    }

    @JvmStatic
    fun saveShared() {
        // Identical to saveClient: the shared sections go to config.dc and config-server.dc is
        // left untouched.
        saveClientToDisk()
    }

    @JvmStatic
    fun buildServerConfigJson(): JsonObject {
        val root = JsonObject()
        writeShared(root)
        writeServer(root)
        return root
    }

    @JvmStatic
    fun buildSharedConfigJson(): JsonObject {
        val root = JsonObject()
        writeShared(root)
        return root
    }

    @JvmStatic
    fun applyServerConfigJson(root: JsonObject?) {
        if (root == null) {
            return
        }
        readSection(root, "server", buildServerReaders())
    }

    @JvmStatic
    fun applySharedConfigJson(root: JsonObject?) {
        if (root == null) {
            return
        }
        readSection(root, "api", buildApiReaders())
        readSection(root, "paths", buildPathReaders())
        readSection(root, "ui", buildUiReaders())
        readSection(root, "downloads", buildDownloadReaders())
        readSection(root, "modpack", buildModpackReaders())
    }

    @JvmStatic
    fun getDlcRoot(): Path = getDlcRoots()[0]

    @JvmStatic
    fun getTaczRoot(): Path = getTaczDlcRoots()[0]

    @JvmStatic
    fun getResourcepackRoot(): Path = getResourcepackRoots()[0]

    @JvmStatic
    fun getDatapackRoot(): Path = getDatapackRoots()[0]

    /**
     * Resolved anew on every call from the current raw setting and game directory, so changes made
     * by setDlcRoot show up at once.
     */
    @JvmStatic
    fun getDlcRoots(): List<Path> = resolvePaths(getDlcRootRaw(), DEFAULT_DLC_ROOT)

    /**
     * Relative parts resolve against the DLC roots instead of the game directory, and each call
     * checks the disk, so the result can change as folders appear or disappear.
     */
    @JvmStatic
    fun getTaczDlcRoots(): List<Path> = resolvePathsRelativeToDlc(getTaczRootRaw(), DEFAULT_TACZ_DLC_ROOT)

    @JvmStatic
    fun getResourcepackRoots(): List<Path> = resolvePaths(getResourcepackRootRaw(), DEFAULT_RESOURCEPACK_ROOT)

    @JvmStatic
    fun getDatapackRoots(): List<Path> = resolvePaths(getDatapackRootRaw(), DEFAULT_DATAPACK_ROOT)

    /**
     * The raw getters swap a blank stored value for the default. A setter can store blank, but
     * these getters never return it.
     */
    @JvmStatic
    fun getDlcRootRaw(): String = stringOrDefault(dlcRoot, DEFAULT_DLC_ROOT)

    @JvmStatic
    fun getTaczRootRaw(): String = stringOrDefault(taczRoot, DEFAULT_TACZ_DLC_ROOT)

    @JvmStatic
    fun getResourcepackRootRaw(): String = stringOrDefault(resourcepackRoot, DEFAULT_RESOURCEPACK_ROOT)

    @JvmStatic
    fun getDatapackRootRaw(): String = stringOrDefault(datapackRoot, DEFAULT_DATAPACK_ROOT)

    @JvmStatic
    fun isEnableAllButtonShown(): Boolean = enableAllButtonShown

    @JvmStatic
    fun isConfigButtonShown(): Boolean = configButtonShown

    @JvmStatic
    fun isUButtomShown(): Boolean = uButtonShown

    @JvmStatic
    fun isUpdateManagerOn(): Boolean = updateManagerOn

    @JvmStatic
    fun isSelfUpdateAutoCheckOn(): Boolean = selfUpdateAutoCheckOn

    @JvmStatic
    fun isPresetFuncOn(): Boolean = presetFuncOn

    @JvmStatic
    fun isPackFuncOn(): Boolean = packFuncOn

    @JvmStatic
    fun isPButtomShown(): Boolean = pButtonShown

    @JvmStatic
    fun isShowOnFirstRun(): Boolean = showOnFirstRun

    @JvmStatic
    fun getAlarmWaitingTime(): Int = alarmWaitingTime

    /**
     * Returns the client-side flag. isServerSupportOnServer reads the separate flag loaded from
     * the server section.
     */
    @JvmStatic
    fun isServerSupportOn(): Boolean = serverSupportClient

    @JvmStatic
    fun isServerSupportOnServer(): Boolean = serverSupportServer

    @JvmStatic
    fun getServerPort(): Int = serverPort

    @JvmStatic
    fun getServerPassword(): String = serverPassword

    @JvmStatic
    fun isApiEnabled(): Boolean = apiEnabled

    @JvmStatic
    fun getApiPort(): Int = apiPort

    @JvmStatic
    fun getApiToken(): String = apiToken

    @JvmStatic
    fun getServerRconHost(): String = serverRconHost

    @JvmStatic
    fun getServerRconPort(): Int = serverRconPort

    @JvmStatic
    fun getServerRconPassword(): String = serverRconPassword

    @JvmStatic
    fun getTitleAnchor(): String = titleAnchor

    @JvmStatic
    fun getTitleOffsetX(): Int = titleOffsetX

    @JvmStatic
    fun getTitleOffsetY(): Int = titleOffsetY

    @JvmStatic
    fun getTitleUpdateAnchor(): String = titleUpdateAnchor

    @JvmStatic
    fun getTitleUpdateOffsetX(): Int = titleUpdateOffsetX

    @JvmStatic
    fun getTitleUpdateOffsetY(): Int = titleUpdateOffsetY

    /**
     * ifBlank covers values written by the ui reader and by resetDefaults paths that skip
     * normalizeNoticeDisplayMode's blank check.
     */
    @JvmStatic
    fun getNoticeDisplayMode(): String = noticeDisplayMode.ifBlank { DEFAULT_NOTICE_DISPLAY_MODE }

    /**
     * These three tests compare against the canonical names that normalizeNoticeDisplayMode
     * produces, ignoring case, so at most one of them is true at a time.
     */
    @JvmStatic
    fun isNoticeDisplayModeManagerButton(): Boolean =
        getNoticeDisplayMode().equals("manager_button", ignoreCase = true)

    @JvmStatic
    fun isNoticeDisplayModeMainMenuButton(): Boolean =
        getNoticeDisplayMode().equals("main_menu_button", ignoreCase = true)

    @JvmStatic
    fun isNoticeDisplayModeMainMenuPanel(): Boolean =
        getNoticeDisplayMode().equals("main_menu_panel", ignoreCase = true)

    @JvmStatic
    fun getNoticeButtonAnchor(): String = noticeButtonAnchor.ifBlank { DEFAULT_NOTICE_BUTTON_ANCHOR }

    @JvmStatic
    fun getNoticeButtonOffsetX(): Int = noticeButtonOffsetX

    @JvmStatic
    fun getNoticeButtonOffsetY(): Int = noticeButtonOffsetY

    @JvmStatic
    fun getNoticePanelAnchor(): String = noticePanelAnchor.ifBlank { DEFAULT_NOTICE_PANEL_ANCHOR }

    @JvmStatic
    fun getNoticePanelOffsetX(): Int = noticePanelOffsetX

    @JvmStatic
    fun getNoticePanelOffsetY(): Int = noticePanelOffsetY

    /**
     * Never negative, even if a negative value reached the field without passing through the
     * setter or the reader.
     */
    @JvmStatic
    fun getNoticePanelWidth(): Int = max(0, noticePanelWidth)

    @JvmStatic
    fun getNoticePanelHeight(): Int = max(0, noticePanelHeight)

    @JvmStatic
    fun getModpack(): String = modpack

    @JvmStatic
    fun getModpackUrl(): String = modpackUrlClient

    @JvmStatic
    fun getUpdateGitRepoUrl(): String = updateGitRepoClient

    /**
     * The server variants read and write the same fields as the plain URL accessors, so both sides
     * see a single value.
     */
    @JvmStatic
    fun getServerModpackUrl(): String = getModpackUrl()

    @JvmStatic
    fun getServerUpdateGitRepoUrl(): String = getUpdateGitRepoUrl()

    /**
     * Returns a two-element array [x, y] for the title button from its anchor and offsets. This
     * and the three siblings below differ only in which anchor and offset settings they pass on.
     */
    @JvmStatic
    fun computeTitleButtonPosition(
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
        defaultX: Int,
        defaultY: Int,
    ): IntArray = computeAnchoredPosition(
        getTitleAnchor(),
        getTitleOffsetX(),
        getTitleOffsetY(),
        screenWidth,
        screenHeight,
        buttonWidth,
        buttonHeight,
        defaultX,
        defaultY,
    )

    @JvmStatic
    fun computeTitleUpdateButtonPosition(
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
        defaultX: Int,
        defaultY: Int,
    ): IntArray = computeAnchoredPosition(
        getTitleUpdateAnchor(),
        getTitleUpdateOffsetX(),
        getTitleUpdateOffsetY(),
        screenWidth,
        screenHeight,
        buttonWidth,
        buttonHeight,
        defaultX,
        defaultY,
    )

    @JvmStatic
    fun computeNoticeButtonPosition(
        screenWidth: Int,
        screenHeight: Int,
        buttonWidth: Int,
        buttonHeight: Int,
        defaultX: Int,
        defaultY: Int,
    ): IntArray = computeAnchoredPosition(
        getNoticeButtonAnchor(),
        getNoticeButtonOffsetX(),
        getNoticeButtonOffsetY(),
        screenWidth,
        screenHeight,
        buttonWidth,
        buttonHeight,
        defaultX,
        defaultY,
    )

    @JvmStatic
    fun computeNoticePanelPosition(
        screenWidth: Int,
        screenHeight: Int,
        panelWidth: Int,
        panelHeight: Int,
        defaultX: Int,
        defaultY: Int,
    ): IntArray = computeAnchoredPosition(
        getNoticePanelAnchor(),
        getNoticePanelOffsetX(),
        getNoticePanelOffsetY(),
        screenWidth,
        screenHeight,
        panelWidth,
        panelHeight,
        defaultX,
        defaultY,
    )

    /**
     * Blank counts as auto, matching how computeAnchoredPosition treats a blank anchor.
     */
    @JvmStatic
    fun isTitleUpdateAnchorAuto(): Boolean =
        getTitleUpdateAnchor().isBlank() || getTitleUpdateAnchor().equals("auto", ignoreCase = true)

    /**
     * True only when the update button has no anchor of its own and the title anchor, after
     * trimming and lowercasing, is exactly top_right, right or bottom_right. For example, a title
     * anchor of " Right " with update anchor auto gives true, while topright gives false.
     */
    @JvmStatic
    fun shouldPlaceTitleUpdateButtonLeftOfTitle(): Boolean =
        isTitleUpdateAnchorAuto() &&
            when (getTitleAnchor().trim().lowercase()) {
                "top_right",
                "right",
                "bottom_right",
                -> true
                else -> false
            }

    /**
     * Turns an anchor name into a top-left corner inside the screen, then adds the offsets. For
     * example, bottom right on a 320x240 screen with a 100x20 button and offsets -5,-5 gives base
     * (220,220) and returns [215,215].
     */
    private fun computeAnchoredPosition(
        anchor: String?,
        offsetX: Int,
        offsetY: Int,
        screenWidth: Int,
        screenHeight: Int,
        width: Int,
        height: Int,
        defaultX: Int,
        defaultY: Int,
    ): IntArray {
        // Auto or blank keeps the caller's default spot, and the offsets still apply, so auto with
        // offset 10,0 moves the default position 10 to the right.
        if (anchor.isNullOrBlank() || anchor.equals("auto", ignoreCase = true)) {
            return intArrayOf(defaultX + offsetX, defaultY + offsetY)
        }
        // Spaces become underscores, so "Top Center" matches top_center. Hyphens are not
        // converted, which is why only some entries list hyphenated spellings.
        val normalized = anchor.trim().lowercase().replace(' ', '_')
        val (baseX, baseY) = when (normalized) {
            "top_left", "topleft", "top-left" -> 0 to 0
            "top_right", "topright", "top-right" -> screenWidth - width to 0
            "top", "top_center", "topcenter" -> (screenWidth - width) / 2 to 0
            "bottom_left", "bottomleft", "bottom-left" -> 0 to screenHeight - height
            "bottom_right", "bottomright", "bottom-right" -> screenWidth - width to screenHeight - height
            "bottom", "bottom_center", "bottomcenter" -> (screenWidth - width) / 2 to screenHeight - height
            "left", "center_left", "centerleft" -> 0 to (screenHeight - height) / 2
            "right", "center_right", "centerright" -> screenWidth - width to (screenHeight - height) / 2
            "center", "middle" -> (screenWidth - width) / 2 to (screenHeight - height) / 2
            else -> defaultX to defaultY
        }
        // An unrecognized name falls through to the default position and still receives the
        // offsets, just like auto.
        return intArrayOf(baseX + offsetX, baseY + offsetY)
    }

    @JvmStatic
    fun getMaxConcurrentDownloads(): Int = if (maxConcurrentDownloads < 1) DEFAULT_MAX_CONCURRENT_DOWNLOADS else maxConcurrentDownloads

    @JvmStatic
    fun getMaxSegmentsPerFile(): Int = if (maxSegmentsPerFile < 1) DEFAULT_MAX_SEGMENTS_PER_FILE else maxSegmentsPerFile

    /**
     * The arithmetic is done in Long, so large megabyte counts do not overflow an Int. A stored 0
     * reads as the default 20 MB, which is 20971520 bytes.
     */
    @JvmStatic
    fun getMinSegmentBytes(): Long = (if (minSegmentMb < 1) DEFAULT_MIN_SEGMENT_MB else minSegmentMb).toLong() * 1024L * 1024L

    @JvmStatic
    fun getMaxRetryCount(): Int = if (maxRetryCount < 1) DEFAULT_MAX_RETRY else maxRetryCount

    @JvmStatic
    fun getConnectTimeoutMs(): Int =
        (if (connectTimeoutSeconds < 1) DEFAULT_CONNECT_TIMEOUT_SECONDS else connectTimeoutSeconds) * 1000

    @JvmStatic
    fun getTaskTimeoutMs(): Int =
        (if (taskTimeoutSeconds < 1) DEFAULT_TASK_TIMEOUT_SECONDS else taskTimeoutSeconds) * 1000

    /**
     * Normalized on read as well, so a stored value that bypassed the setter still comes back as
     * one of the seven known modes.
     */
    @JvmStatic
    fun getDownloadMirrorMode(): String = normalizeDownloadMirrorMode(downloadMirrorMode)

    @JvmStatic
    fun getDownloadMirrorProbeCount(): Int = downloadMirrorProbeCount.coerceIn(1, 10)

    @JvmStatic
    fun getDownloadMirrorProbeStrategy(): String = normalizeDownloadMirrorProbeStrategy(downloadMirrorProbeStrategy)

    /**
     * Null is ignored and the previous root is kept. A blank string is stored, but getDlcRootRaw
     * and the path getters then substitute the default.
     */
    @JvmStatic
    fun setDlcRoot(value: String?) {
        if (value != null) {
            dlcRoot = value
        }
    }

    @JvmStatic
    fun setTaczRoot(value: String?) {
        if (value != null) {
            taczRoot = value
        }
    }

    @JvmStatic
    fun setResourcepackRoot(value: String?) {
        if (value != null) {
            resourcepackRoot = value
        }
    }

    @JvmStatic
    fun setDatapackRoot(value: String?) {
        if (value != null) {
            datapackRoot = value
        }
    }

    @JvmStatic
    fun setEnableAllButtonShown(value: Boolean) {
        enableAllButtonShown = value
    }

    @JvmStatic
    fun setConfigButtonShown(value: Boolean) {
        configButtonShown = value
    }

    @JvmStatic
    fun setUButtomShown(value: Boolean) {
        uButtonShown = value
    }

    @JvmStatic
    fun setUpdateManagerOn(value: Boolean) {
        updateManagerOn = value
    }

    @JvmStatic
    fun setSelfUpdateAutoCheckOn(value: Boolean) {
        selfUpdateAutoCheckOn = value
    }

    @JvmStatic
    fun setPresetFuncOn(value: Boolean) {
        presetFuncOn = value
    }

    @JvmStatic
    fun setPackFuncOn(value: Boolean) {
        packFuncOn = value
    }

    @JvmStatic
    fun setPButtomShown(value: Boolean) {
        pButtonShown = value
    }

    @JvmStatic
    fun setShowOnFirstRun(value: Boolean) {
        showOnFirstRun = value
    }

    @JvmStatic
    fun setAlarmWaitingTime(value: Int) {
        // clampInt falls back rather than pinning to the nearest bound, so 11 becomes 0 (the
        // default), not 10.
        alarmWaitingTime = clampInt(value, 0, 10, DEFAULT_ALARM_WAITING_TIME)
    }

    @JvmStatic
    fun setServerSupportOn(value: Boolean) {
        serverSupportClient = value
    }

    @JvmStatic
    fun setServerSupportOnServer(value: Boolean) {
        serverSupportServer = value
    }

    @JvmStatic
    fun setServerPort(value: Int) {
        // An out-of-range port resets to the default, so 70000 or 0 both store 29690.
        serverPort = clampInt(value, 1, 65535, DEFAULT_SERVER_PORT)
    }

    @JvmStatic
    fun setServerPassword(value: String?) {
        // Null becomes an empty string; the RCON and API string setters below follow the same
        // rule.
        serverPassword = value ?: ""
    }

    @JvmStatic
    fun setApiEnabled(value: Boolean) {
        apiEnabled = value
    }

    @JvmStatic
    fun setApiPort(value: Int) {
        apiPort = clampInt(value, 0, 65535, DEFAULT_API_PORT)
    }

    @JvmStatic
    fun setApiToken(value: String?) {
        apiToken = value ?: ""
    }

    @JvmStatic
    fun setServerRconHost(value: String?) {
        serverRconHost = value ?: ""
    }

    @JvmStatic
    fun setServerRconPort(value: Int) {
        serverRconPort = clampInt(value, 1, 65535, DEFAULT_RCON_PORT)
    }

    @JvmStatic
    fun setServerRconPassword(value: String?) {
        serverRconPassword = value ?: ""
    }

    @JvmStatic
    fun setTitleAnchor(value: String?) {
        // Null maps to auto, but blank is stored as given. computeAnchoredPosition treats blank
        // the same as auto.
        titleAnchor = value ?: DEFAULT_TITLE_ANCHOR
    }

    @JvmStatic
    fun setTitleOffsetX(value: Int) {
        titleOffsetX = value
    }

    @JvmStatic
    fun setTitleOffsetY(value: Int) {
        titleOffsetY = value
    }

    @JvmStatic
    fun setTitleUpdateAnchor(value: String?) {
        titleUpdateAnchor = value ?: DEFAULT_TITLE_UPDATE_ANCHOR
    }

    @JvmStatic
    fun setTitleUpdateOffsetX(value: Int) {
        titleUpdateOffsetX = value
    }

    @JvmStatic
    fun setTitleUpdateOffsetY(value: Int) {
        titleUpdateOffsetY = value
    }

    @JvmStatic
    fun setNoticeDisplayMode(value: String?) {
        // The value passes through normalizeNoticeDisplayMode, so aliases such as title_panel are
        // stored under their canonical name.
        noticeDisplayMode = normalizeNoticeDisplayMode(value)
    }

    @JvmStatic
    fun setNoticeButtonAnchor(value: String?) {
        // Blank as well as null becomes the default anchor. Unlike the title setters, a notice
        // anchor is never stored blank through this path.
        noticeButtonAnchor = value?.takeIf { it.isNotBlank() } ?: DEFAULT_NOTICE_BUTTON_ANCHOR
    }

    @JvmStatic
    fun setNoticeButtonOffsetX(value: Int) {
        // Pinned to -1000..1000, so -2500 stores -1000.
        noticeButtonOffsetX = value.coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET)
    }

    @JvmStatic
    fun setNoticeButtonOffsetY(value: Int) {
        noticeButtonOffsetY = value.coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET)
    }

    @JvmStatic
    fun setNoticePanelAnchor(value: String?) {
        noticePanelAnchor = value?.takeIf { it.isNotBlank() } ?: DEFAULT_NOTICE_PANEL_ANCHOR
    }

    @JvmStatic
    fun setNoticePanelOffsetX(value: Int) {
        noticePanelOffsetX = value.coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET)
    }

    @JvmStatic
    fun setNoticePanelOffsetY(value: Int) {
        noticePanelOffsetY = value.coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET)
    }

    @JvmStatic
    fun setNoticePanelWidth(value: Int) {
        noticePanelWidth = value.coerceIn(0, MAX_NOTICE_PANEL_SIZE)
    }

    @JvmStatic
    fun setNoticePanelHeight(value: Int) {
        noticePanelHeight = value.coerceIn(0, MAX_NOTICE_PANEL_SIZE)
    }

    @JvmStatic
    fun setModpack(value: String?) {
        modpack = value ?: ""
    }

    @JvmStatic
    fun setModpackUrl(value: String?) {
        modpackUrlClient = value ?: ""
    }

    @JvmStatic
    fun setUpdateGitRepoUrl(value: String?) {
        updateGitRepoClient = value ?: ""
    }

    @JvmStatic
    fun setServerModpackUrl(value: String?) {
        setModpackUrl(value)
    }

    @JvmStatic
    fun setServerUpdateGitRepoUrl(value: String?) {
        setUpdateGitRepoUrl(value)
    }

    @JvmStatic
    fun setMaxConcurrentDownloads(value: Int) {
        // Values below 1 are raised to 1 instead of restoring the default, so 0 stores 1 while the
        // getter would have turned a raw 0 into 5.
        maxConcurrentDownloads = max(1, value)
    }

    @JvmStatic
    fun setMaxSegmentsPerFile(value: Int) {
        maxSegmentsPerFile = max(1, value)
    }

    @JvmStatic
    fun setMinSegmentBytes(value: Long) {
        // Rounds up to whole megabytes and never goes below 1. For example, 1500000 bytes gives
        // (1500000+1048575)/1048576 = 2 MB, and 0 bytes gives 1 MB.
        val mb = max(1L, (value + (1024L * 1024L) - 1L) / (1024L * 1024L))
        // Caps at Int.MAX_VALUE before narrowing, so a huge byte count cannot wrap into a negative
        // field.
        minSegmentMb = min(Int.MAX_VALUE.toLong(), mb).toInt()
    }

    @JvmStatic
    fun setMaxRetryCount(value: Int) {
        maxRetryCount = max(1, value)
    }

    @JvmStatic
    fun setConnectTimeoutMs(value: Int) {
        // Rounds milliseconds up to whole seconds with a minimum of 1, so 1500 stores 2 and 0
        // stores 1. Reading it back gives 2000, not 1500.
        connectTimeoutSeconds = max(1, ceil(value / 1000.0).toInt())
    }

    @JvmStatic
    fun setTaskTimeoutMs(value: Int) {
        taskTimeoutSeconds = max(1, ceil(value / 1000.0).toInt())
    }

    @JvmStatic
    fun setDownloadMirrorMode(value: String?) {
        downloadMirrorMode = normalizeDownloadMirrorMode(value)
    }

    @JvmStatic
    fun setDownloadMirrorProbeCount(value: Int) {
        downloadMirrorProbeCount = value.coerceIn(1, 10)
    }

    @JvmStatic
    fun setDownloadMirrorProbeStrategy(value: String?) {
        downloadMirrorProbeStrategy = normalizeDownloadMirrorProbeStrategy(value)
    }

    /**
     * Puts every settings field back to its DEFAULT_ constant. The disk loaders call this first so
     * that keys missing from a file do not keep values from an earlier load.
     */
    private fun resetDefaults() {
        dlcRoot = DEFAULT_DLC_ROOT
        taczRoot = DEFAULT_TACZ_DLC_ROOT
        resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT
        datapackRoot = DEFAULT_DATAPACK_ROOT
        enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN
        configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN
        uButtonShown = DEFAULT_U_BUTTON_SHOWN
        updateManagerOn = DEFAULT_UPDATE_MANAGER_ON
        selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON
        presetFuncOn = DEFAULT_PRESET_FUNC_ON
        packFuncOn = DEFAULT_PACK_FUNC_ON
        pButtonShown = DEFAULT_P_BUTTON_SHOWN
        showOnFirstRun = DEFAULT_SHOW_ON_FIRST_RUN
        alarmWaitingTime = DEFAULT_ALARM_WAITING_TIME
        serverSupportClient = DEFAULT_SERVER_SUPPORT
        serverSupportServer = DEFAULT_SERVER_SUPPORT
        serverPort = DEFAULT_SERVER_PORT
        serverPassword = DEFAULT_SERVER_PASSWORD
        apiEnabled = DEFAULT_API_ENABLED
        apiPort = DEFAULT_API_PORT
        apiToken = DEFAULT_API_TOKEN
        serverRconHost = DEFAULT_RCON_HOST
        serverRconPort = DEFAULT_RCON_PORT
        serverRconPassword = DEFAULT_RCON_PASSWORD
        titleAnchor = DEFAULT_TITLE_ANCHOR
        titleOffsetX = DEFAULT_TITLE_OFFSET_X
        titleOffsetY = DEFAULT_TITLE_OFFSET_Y
        titleUpdateAnchor = DEFAULT_TITLE_UPDATE_ANCHOR
        titleUpdateOffsetX = DEFAULT_TITLE_UPDATE_OFFSET_X
        titleUpdateOffsetY = DEFAULT_TITLE_UPDATE_OFFSET_Y
        noticeDisplayMode = DEFAULT_NOTICE_DISPLAY_MODE
        noticeButtonAnchor = DEFAULT_NOTICE_BUTTON_ANCHOR
        noticeButtonOffsetX = DEFAULT_NOTICE_BUTTON_OFFSET_X
        noticeButtonOffsetY = DEFAULT_NOTICE_BUTTON_OFFSET_Y
        noticePanelAnchor = DEFAULT_NOTICE_PANEL_ANCHOR
        noticePanelOffsetX = DEFAULT_NOTICE_PANEL_OFFSET_X
        noticePanelOffsetY = DEFAULT_NOTICE_PANEL_OFFSET_Y
        noticePanelWidth = DEFAULT_NOTICE_PANEL_WIDTH
        noticePanelHeight = DEFAULT_NOTICE_PANEL_HEIGHT
        modpack = DEFAULT_MODPACK
        modpackUrlClient = DEFAULT_MODPACK_URL
        updateGitRepoClient = DEFAULT_UPDATE_GIT_REPO_URL
        maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS
        maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE
        minSegmentMb = DEFAULT_MIN_SEGMENT_MB
        maxRetryCount = DEFAULT_MAX_RETRY
        connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS
        taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS
        downloadMirrorMode = DEFAULT_DOWNLOAD_MIRROR_MODE
        downloadMirrorProbeCount = DEFAULT_DOWNLOAD_MIRROR_PROBE_COUNT
        downloadMirrorProbeStrategy = DEFAULT_DOWNLOAD_MIRROR_PROBE_STRATEGY
    }

    /**
     * Touches only the six fields read from the server section, leaving client and shared settings
     * as loaded.
     */
    private fun resetServerDefaults() {
        serverSupportServer = DEFAULT_SERVER_SUPPORT
        serverPort = DEFAULT_SERVER_PORT
        serverPassword = DEFAULT_SERVER_PASSWORD
        serverRconHost = DEFAULT_RCON_HOST
        serverRconPort = DEFAULT_RCON_PORT
        serverRconPassword = DEFAULT_RCON_PASSWORD
    }

    /**
     * Defaults first, then config.dc if it exists. A missing or unreadable file leaves the
     * defaults in place.
     */
    private fun loadClientFromDisk() {
        resetDefaults()
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        val path = resolveManagerConfigPath(configDir, CONFIG_NAME)
        if (path != null && Files.exists(path)) {
            loadFromJson(path)
        }
    }

    /**
     * A server also loads config.dc for the shared sections, then config-server.dc for its own
     * section, so the server file never overwrites shared settings.
     */
    private fun loadServerFromDisk() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        resetDefaults()
        resolveManagerConfigPath(configDir, CONFIG_NAME)?.let { clientPath ->
            if (Files.exists(clientPath)) {
                loadFromJson(clientPath)
            }
        }
        resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME)?.let { path ->
            if (Files.exists(path)) {
                loadFromServerJson(path)
            }
        }
    }

    private fun loadFromJson(path: Path) {
        // A null result from DlcDcConfigIO.read leaves the freshly reset defaults. Any server
        // section inside config.dc is not read here.
        val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return
        readSection(root, "api", buildApiReaders())
        readSection(root, "paths", buildPathReaders())
        readSection(root, "ui", buildUiReaders())
        readSection(root, "downloads", buildDownloadReaders())
        readSection(root, "modpack", buildModpackReaders())
    }

    private fun loadFromServerJson(path: Path) {
        // The server fields are reset again so that they reflect only config-server.dc, even if
        // earlier steps changed them.
        resetServerDefaults()
        val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return
        readSection(root, "server", buildServerReaders())
    }

    /**
     * Writes config.dc only when it is missing, so an existing file is never rewritten by a plain
     * load.
     */
    private fun ensureClientConfigFile() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        val path = resolveManagerConfigPath(configDir, CONFIG_NAME)
        if (path != null && Files.exists(path)) {
            return
        }
        saveClientToDisk()
    }

    private fun ensureServerConfigFile() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        val path = resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME)
        if (path != null && Files.exists(path)) {
            return
        }
        saveServerToDisk()
    }

    /**
     * Writes only the shared sections. If the directory cannot be created, the save is dropped
     * silently and no exception reaches the caller.
     */
    private fun saveClientToDisk() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        val path = managerConfigPath(configDir, CONFIG_NAME)

        try {
            Files.createDirectories(configDir)
        } catch (_: IOException) {
            return
        }

        val root = JsonObject()
        writeShared(root)
        writeJson(root, path)
    }

    /**
     * Writes only the server section to config-server.dc. Shared settings stay in config.dc.
     */
    private fun saveServerToDisk() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        val path = managerConfigPath(configDir, CONFIG_SERVER_NAME)

        try {
            Files.createDirectories(configDir)
        } catch (_: IOException) {
            return
        }

        val root = JsonObject()
        writeServer(root)
        writeJson(root, path)
    }

    private fun writeJson(root: JsonObject, path: Path) {
        DlcDcConfigIO.write(path, root, DlcDcConfigIO.Layout.GENERIC)
    }

    private fun writeShared(root: JsonObject) {
        // The section order here sets the key order in the written file and in
        // buildSharedConfigJson's result.
        writeApi(root)
        writePaths(root)
        writeUi(root)
        writeDownloads(root)
        writeModpack(root)
    }

    /**
     * Returns null for a null directory or blank base name, and callers treat null the same as a
     * missing file. Otherwise the result is <configDir>/<baseName>.dc.
     */
    private fun resolveManagerConfigPath(configDir: Path?, baseName: String): Path? {
        if (configDir == null || baseName.isBlank()) {
            return null
        }
        migrateManagerLegacyJson(configDir, baseName)
        return managerConfigPath(configDir, baseName)
    }

    private fun managerConfigPath(configDir: Path, baseName: String): Path =
        configDir.resolve("$baseName.dc")

    private fun migrateManagerLegacyJson(@Suppress("unused") configDir: Path, @Suppress("unused") baseName: String) {
    }

    /**
     * The raw stored strings are written, including blank or comma-separated lists, not the
     * resolved absolute paths.
     */
    private fun writePaths(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("dlcRoot", dlcRoot)
        obj.addProperty("taczRoot", taczRoot)
        obj.addProperty("resourcepackRoot", resourcepackRoot)
        obj.addProperty("datapackRoot", datapackRoot)
        root.add("paths", obj)
    }

    private fun writeApi(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("apiEnabled", apiEnabled)
        obj.addProperty("apiPort", apiPort)
        obj.addProperty("apiToken", apiToken)
        root.add("api", obj)
    }

    /**
     * Key names, including the isUButtomShown and isPButtomShown spellings and the capitalized
     * ShowOnFirstRun and WaitingTime, must match buildUiReaders exactly, or a saved value will not
     * load back.
     */
    private fun writeUi(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("isEnableAllButtonShown", enableAllButtonShown)
        obj.addProperty("isConfigButtonShown", configButtonShown)
        obj.addProperty("isUButtomShown", uButtonShown)
        obj.addProperty("isUpdateManagerOn", updateManagerOn)
        obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn)
        obj.addProperty("isPresetFuncOn", presetFuncOn)
        obj.addProperty("isPackFuncOn", packFuncOn)
        obj.addProperty("isPButtomShown", pButtonShown)
        obj.addProperty("ShowOnFirstRun", showOnFirstRun)
        obj.addProperty("WaitingTime", alarmWaitingTime)
        obj.addProperty("serverSupport", serverSupportClient)
        obj.addProperty("titleAnchor", titleAnchor)
        obj.addProperty("titleOffsetX", titleOffsetX)
        obj.addProperty("titleOffsetY", titleOffsetY)
        obj.addProperty("titleUpdateAnchor", titleUpdateAnchor)
        obj.addProperty("titleUpdateOffsetX", titleUpdateOffsetX)
        obj.addProperty("titleUpdateOffsetY", titleUpdateOffsetY)
        obj.addProperty("noticeDisplayMode", noticeDisplayMode)
        obj.addProperty("noticeButtonAnchor", noticeButtonAnchor)
        obj.addProperty("noticeButtonOffsetX", noticeButtonOffsetX)
        obj.addProperty("noticeButtonOffsetY", noticeButtonOffsetY)
        obj.addProperty("noticePanelAnchor", noticePanelAnchor)
        obj.addProperty("noticePanelOffsetX", noticePanelOffsetX)
        obj.addProperty("noticePanelOffsetY", noticePanelOffsetY)
        obj.addProperty("noticePanelWidth", noticePanelWidth)
        obj.addProperty("noticePanelHeight", noticePanelHeight)
        root.add("ui", obj)
    }

    private fun writeDownloads(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("maxConcurrentDownloads", maxConcurrentDownloads)
        obj.addProperty("maxSegmentsPerFile", maxSegmentsPerFile)
        obj.addProperty("minSegmentMB", minSegmentMb)
        obj.addProperty("maxRetryCount", maxRetryCount)
        obj.addProperty("connectTimeoutSeconds", connectTimeoutSeconds)
        obj.addProperty("taskTimeoutSeconds", taskTimeoutSeconds)
        // The mirror settings are written through their normalizing getters, so the file only ever
        // holds known modes and a probe count in 1..10, while the numeric limits are written raw.
        obj.addProperty("downloadMirrorMode", getDownloadMirrorMode())
        obj.addProperty("downloadMirrorProbeCount", getDownloadMirrorProbeCount())
        obj.addProperty("downloadMirrorProbeStrategy", getDownloadMirrorProbeStrategy())
        root.add("downloads", obj)
    }

    private fun writeServer(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("serverSupport", serverSupportServer)
        obj.addProperty("serverPort", serverPort)
        obj.addProperty("serverPassword", serverPassword)
        // With host blank, port 25575 and password blank, all three RCON keys are left out.
        // Changing any one of them, such as the port to 25580, writes all three.
        if (serverRconHost != DEFAULT_RCON_HOST || serverRconPort != DEFAULT_RCON_PORT || serverRconPassword != DEFAULT_RCON_PASSWORD) {
            obj.addProperty("rconHost", serverRconHost)
            obj.addProperty("rconPort", serverRconPort)
            obj.addProperty("rconPassword", serverRconPassword)
        }
        root.add("server", obj)
    }

    private fun writeModpack(root: JsonObject) {
        val obj = JsonObject()
        obj.addProperty("modpack", modpack)
        obj.addProperty("modpackUrl", modpackUrlClient)
        obj.addProperty("updateGitRepo", updateGitRepoClient)
        root.add("modpack", obj)
    }

    /**
     * Does nothing for a null root, an empty map or a missing section. Each reader runs in map
     * insertion order, but only for keys that DlcDcConfigIO.getIgnoreCase finds.
     */
    private fun readSection(root: JsonObject?, section: String, keyMap: Map<String, (JsonElement) -> Unit>) {
        if (root == null || keyMap.isEmpty()) {
            return
        }
        val obj = DlcDcConfigIO.getObjectIgnoreCase(root, section) ?: return
        for ((key, consumer) in keyMap) {
            // An absent key leaves its field untouched, whereas a key that is present with the
            // wrong type sets the field to its default through the as* helpers.
            DlcDcConfigIO.getIgnoreCase(obj, key)?.let(consumer)
        }
    }

    /**
     * A non-string or null value in a present key resets that root to its default instead of
     * keeping the previous one.
     */
    private fun buildPathReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "dlcRoot" to { value -> dlcRoot = asString(value, DEFAULT_DLC_ROOT) },
        "taczRoot" to { value -> taczRoot = asString(value, DEFAULT_TACZ_DLC_ROOT) },
        "resourcepackRoot" to { value -> resourcepackRoot = asString(value, DEFAULT_RESOURCEPACK_ROOT) },
        "datapackRoot" to { value -> datapackRoot = asString(value, DEFAULT_DATAPACK_ROOT) },
    )

    private fun buildApiReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "apiEnabled" to { value -> apiEnabled = asBoolean(value, DEFAULT_API_ENABLED) },
        "apiPort" to { value -> apiPort = clampInt(asInt(value, DEFAULT_API_PORT), 0, 65535, DEFAULT_API_PORT) },
        "apiToken" to { value -> apiToken = asString(value, DEFAULT_API_TOKEN) },
    )

    /**
     * These readers also accept modpackUrl and updateGithubRepo inside the ui section and assign
     * the same fields as the modpack readers. Because ui is read before modpack, values from the
     * modpack section win when both are present.
     */
    private fun buildUiReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "isEnableAllButtonShown" to { value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN) },
        "isConfigButtonShown" to { value -> configButtonShown = asBoolean(value, DEFAULT_CONFIG_BUTTON_SHOWN) },
        "isUButtomShown" to { value -> uButtonShown = asBoolean(value, DEFAULT_U_BUTTON_SHOWN) },
        "isUpdateManagerOn" to { value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON) },
        "isSelfUpdateAutoCheckOn" to { value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON) },
        "isPresetFuncOn" to { value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON) },
        "isPackFuncOn" to { value -> packFuncOn = asBoolean(value, DEFAULT_PACK_FUNC_ON) },
        "isPButtomShown" to { value -> pButtonShown = asBoolean(value, DEFAULT_P_BUTTON_SHOWN) },
        "ShowOnFirstRun" to { value -> showOnFirstRun = asBoolean(value, DEFAULT_SHOW_ON_FIRST_RUN) },
        "WaitingTime" to { value -> alarmWaitingTime = clampInt(asInt(value, DEFAULT_ALARM_WAITING_TIME), 0, 10, DEFAULT_ALARM_WAITING_TIME) },
        "serverSupport" to { value -> serverSupportClient = asBoolean(value, DEFAULT_SERVER_SUPPORT) },
        "titleAnchor" to { value -> titleAnchor = asString(value, DEFAULT_TITLE_ANCHOR) },
        "titleOffsetX" to { value -> titleOffsetX = asInt(value, DEFAULT_TITLE_OFFSET_X) },
        "titleOffsetY" to { value -> titleOffsetY = asInt(value, DEFAULT_TITLE_OFFSET_Y) },
        "titleUpdateAnchor" to { value -> titleUpdateAnchor = asString(value, DEFAULT_TITLE_UPDATE_ANCHOR) },
        "titleUpdateOffsetX" to { value -> titleUpdateOffsetX = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_X) },
        "titleUpdateOffsetY" to { value -> titleUpdateOffsetY = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_Y) },
        "noticeDisplayMode" to { value -> noticeDisplayMode = normalizeNoticeDisplayMode(asString(value, DEFAULT_NOTICE_DISPLAY_MODE)) },
        "noticeButtonAnchor" to { value -> noticeButtonAnchor = asString(value, DEFAULT_NOTICE_BUTTON_ANCHOR) },
        "noticeButtonOffsetX" to { value -> noticeButtonOffsetX = asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_X).coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET) },
        "noticeButtonOffsetY" to { value -> noticeButtonOffsetY = asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_Y).coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET) },
        "noticePanelAnchor" to { value -> noticePanelAnchor = asString(value, DEFAULT_NOTICE_PANEL_ANCHOR) },
        "noticePanelOffsetX" to { value -> noticePanelOffsetX = asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_X).coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET) },
        "noticePanelOffsetY" to { value -> noticePanelOffsetY = asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_Y).coerceIn(-MAX_NOTICE_OFFSET, MAX_NOTICE_OFFSET) },
        "noticePanelWidth" to { value -> noticePanelWidth = asInt(value, DEFAULT_NOTICE_PANEL_WIDTH).coerceIn(0, MAX_NOTICE_PANEL_SIZE) },
        "noticePanelHeight" to { value -> noticePanelHeight = asInt(value, DEFAULT_NOTICE_PANEL_HEIGHT).coerceIn(0, MAX_NOTICE_PANEL_SIZE) },
        "modpackUrl" to { value -> modpackUrlClient = asString(value, DEFAULT_MODPACK_URL) },
        "updateGithubRepo" to { value -> updateGitRepoClient = asString(value, DEFAULT_UPDATE_GIT_REPO_URL) },
    )

    /**
     * serverPort and rconPort fall back to their defaults when out of range. String fields fall
     * back to an empty string when the value is not a primitive.
     */
    private fun buildServerReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "serverSupport" to { value -> serverSupportServer = asBoolean(value, DEFAULT_SERVER_SUPPORT) },
        "serverPort" to { value -> serverPort = clampInt(asInt(value, DEFAULT_SERVER_PORT), 1, 65535, DEFAULT_SERVER_PORT) },
        "serverPassword" to { value -> serverPassword = asString(value, DEFAULT_SERVER_PASSWORD) },
        "rconHost" to { value -> serverRconHost = asString(value, DEFAULT_RCON_HOST) },
        "rconPort" to { value -> serverRconPort = clampInt(asInt(value, DEFAULT_RCON_PORT), 1, 65535, DEFAULT_RCON_PORT) },
        "rconPassword" to { value -> serverRconPassword = asString(value, DEFAULT_RCON_PASSWORD) },
    )

    /**
     * Both updateGithubRepo and updateGitRepo fill the same field. If both are present,
     * updateGitRepo runs last and wins, and the writer only ever emits updateGitRepo.
     */
    private fun buildModpackReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "modpack" to { value -> modpack = asString(value, DEFAULT_MODPACK) },
        "modpackUrl" to { value -> modpackUrlClient = asString(value, DEFAULT_MODPACK_URL) },
        "updateGithubRepo" to { value -> updateGitRepoClient = asString(value, DEFAULT_UPDATE_GIT_REPO_URL) },
        "updateGitRepo" to { value -> updateGitRepoClient = asString(value, DEFAULT_UPDATE_GIT_REPO_URL) },
    )

    /**
     * Numeric limits are raised to at least 1 here, so a file value of 0 loads as 1, not as the
     * default. The mirror fields are normalized as they are read.
     */
    private fun buildDownloadReaders(): Map<String, (JsonElement) -> Unit> = mapOf(
        "maxConcurrentDownloads" to { value -> maxConcurrentDownloads = max(1, asInt(value, DEFAULT_MAX_CONCURRENT_DOWNLOADS)) },
        "maxSegmentsPerFile" to { value -> maxSegmentsPerFile = max(1, asInt(value, DEFAULT_MAX_SEGMENTS_PER_FILE)) },
        "minSegmentMB" to { value -> minSegmentMb = max(1, asInt(value, DEFAULT_MIN_SEGMENT_MB)) },
        "maxRetryCount" to { value -> maxRetryCount = max(1, asInt(value, DEFAULT_MAX_RETRY)) },
        "connectTimeoutSeconds" to { value -> connectTimeoutSeconds = max(1, asInt(value, DEFAULT_CONNECT_TIMEOUT_SECONDS)) },
        "taskTimeoutSeconds" to { value -> taskTimeoutSeconds = max(1, asInt(value, DEFAULT_TASK_TIMEOUT_SECONDS)) },
        "downloadMirrorMode" to { value -> downloadMirrorMode = normalizeDownloadMirrorMode(asString(value, DEFAULT_DOWNLOAD_MIRROR_MODE)) },
        "downloadMirrorProbeCount" to { value -> downloadMirrorProbeCount = asInt(value, DEFAULT_DOWNLOAD_MIRROR_PROBE_COUNT).coerceIn(1, 10) },
        "downloadMirrorProbeStrategy" to { value -> downloadMirrorProbeStrategy = normalizeDownloadMirrorProbeStrategy(asString(value, DEFAULT_DOWNLOAD_MIRROR_PROBE_STRATEGY)) },
    )

    @JvmStatic
    fun normalizeDownloadMirrorMode(value: String?): String =
        when (value?.trim()?.lowercase()?.replace('-', '_')) {
            DOWNLOAD_MIRROR_OFFICIAL_ONLY -> DOWNLOAD_MIRROR_OFFICIAL_ONLY
            DOWNLOAD_MIRROR_MIRROR_ONLY -> DOWNLOAD_MIRROR_MIRROR_ONLY
            DOWNLOAD_MIRROR_OFFICIAL_FIRST -> DOWNLOAD_MIRROR_OFFICIAL_FIRST
            DOWNLOAD_MIRROR_MIRROR_FIRST -> DOWNLOAD_MIRROR_MIRROR_FIRST
            DOWNLOAD_MIRROR_SMART_MIRROR -> DOWNLOAD_MIRROR_SMART_MIRROR
            DOWNLOAD_MIRROR_SMART_OFFICIAL -> DOWNLOAD_MIRROR_SMART_OFFICIAL
            DOWNLOAD_MIRROR_SMART_PRECHECK -> DOWNLOAD_MIRROR_SMART_PRECHECK
            else -> DEFAULT_DOWNLOAD_MIRROR_MODE
        }

    @JvmStatic
    fun normalizeDownloadMirrorProbeStrategy(value: String?): String =
        when (value?.trim()?.lowercase()?.replace('-', '_')) {
            DOWNLOAD_MIRROR_PROBE_SINGLE -> DOWNLOAD_MIRROR_PROBE_SINGLE
            DOWNLOAD_MIRROR_PROBE_MAJORITY -> DOWNLOAD_MIRROR_PROBE_MAJORITY
            else -> DEFAULT_DOWNLOAD_MIRROR_PROBE_STRATEGY
        }

    /**
     * Treats whitespace-only strings as missing, so "  " returns the fallback.
     */
    private fun stringOrDefault(value: String?, fallback: String): String =
        if (value.isNullOrBlank()) fallback else value

    /**
     * Null, JSON null, arrays and objects all give the fallback. For a primitive, Gson's
     * conversion applies, so a string "12" reads as 12 and "abc" throws and is caught, returning
     * the fallback.
     */
    private fun asInt(element: JsonElement?, fallback: Int): Int {
        if (element == null || element.isJsonNull) {
            return fallback
        }
        return try {
            if (element.isJsonPrimitive) element.asInt else fallback
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Follows the same pattern as asInt: anything other than a primitive yields the fallback, and
     * a conversion exception is caught and turned into the fallback.
     */
    private fun asBoolean(element: JsonElement?, fallback: Boolean): Boolean {
        if (element == null || element.isJsonNull) {
            return fallback
        }
        return try {
            if (element.isJsonPrimitive) element.asBoolean else fallback
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * For a primitive, Gson's asString applies, so numbers and booleans come back as their text,
     * such as 5 becoming "5".
     */
    private fun asString(element: JsonElement?, fallback: String): String {
        if (element == null || element.isJsonNull) {
            return fallback
        }
        return try {
            if (element.isJsonPrimitive) element.asString ?: fallback else fallback
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * An out-of-range value is replaced by the fallback instead of being pinned to a bound. For
     * example, clampInt(0, 1, 65535, 25575) returns 25575.
     */
    private fun clampInt(value: Int, min: Int, max: Int, fallback: Int): Int =
        if (value < min || value > max) fallback else value

    /**
     * Trims, lowercases and turns spaces and hyphens into underscores, then maps aliases to one of
     * three canonical names. For example, "Title Button" becomes title_button, which maps to
     * main_menu_button. Null, blank or unknown input gives manager_button.
     */
    private fun normalizeNoticeDisplayMode(value: String?): String {
        if (value.isNullOrBlank()) {
            return DEFAULT_NOTICE_DISPLAY_MODE
        }
        return when (value.trim().lowercase().replace(' ', '_').replace('-', '_')) {
            "main_menu_button", "mainmenubutton", "title_button" -> "main_menu_button"
            "main_menu_panel", "mainmenupanel", "title_panel" -> "main_menu_panel"
            "manager_button", "managerbutton", "dlc_manager_button", "manager" -> "manager_button"
            else -> DEFAULT_NOTICE_DISPLAY_MODE
        }
    }

    /**
     * A blank or unparseable value falls back to the fallback string. If that fails too, the
     * absolute game directory is returned. Relative results are resolved against the game
     * directory and normalized.
     */
    private fun resolvePath(value: String, fallback: String): Path {
        var path = DlcPaths.parsePathLenient(if (value.isBlank()) fallback else value)
        if (path == null) {
            path = DlcPaths.parsePathLenient(fallback)
        }
        if (path == null) {
            return CrossPlatformRuntime.gameDir().toAbsolutePath().normalize()
        }
        return if (path.isAbsolute) {
            path.normalize()
        } else {
            CrossPlatformRuntime.gameDir().resolve(path).normalize()
        }
    }

    /**
     * Splits on commas and resolves each non-empty part. For example, "DLC, ../shared" yields
     * [<game>/DLC, <parent of game>/shared]. Duplicates are kept, and a value such as ",," yields
     * just the fallback path.
     */
    private fun resolvePaths(value: String, fallback: String): List<Path> {
        val raw = value.ifBlank { fallback }
        val paths: MutableList<Path> = ArrayList()
        raw.split(",").forEach { part ->
            val trimmed = part.trim()
            if (trimmed.isNotEmpty()) {
                paths.add(resolvePath(trimmed, fallback))
            }
        }
        if (paths.isEmpty()) {
            paths.add(resolvePath(fallback, fallback))
        }
        return paths
    }

    /**
     * Absolute parts are taken as they are. A relative part is kept under every DLC root where it
     * exists, or else under the first root. A linked set drops duplicates while keeping order.
     */
    private fun resolvePathsRelativeToDlc(value: String, fallback: String): List<Path> {
        val raw = value.ifBlank { fallback }
        val paths = linkedSetOf<Path>()
        val dlcRoots = getDlcRoots()
        raw.split(",").forEach { part ->
            val trimmed = part.trim()
            if (trimmed.isEmpty()) {
                return@forEach
            }
            // An unparseable part is skipped instead of replaced, unlike resolvePaths; if every
            // part is skipped, the fallback block below supplies the result.
            val path = DlcPaths.parsePathLenient(trimmed) ?: return@forEach
            if (path.isAbsolute) {
                paths.add(path.normalize())
                return@forEach
            }
            // For example, with roots [<game>/DLC, <game>/DLC2] and only <game>/DLC2/tacz on disk,
            // "tacz" gives [<game>/DLC2/tacz]. If neither exists, it gives [<game>/DLC/tacz].
            var added = false
            for (dlcRoot in dlcRoots) {
                val resolved = dlcRoot.resolve(trimmed).normalize()
                if (Files.exists(resolved)) {
                    paths.add(resolved)
                    added = true
                }
            }
            if (!added && dlcRoots.isNotEmpty()) {
                paths.add(dlcRoots[0].resolve(trimmed).normalize())
            }
        }
        // Reached only when no part produced a path. The fallback name follows the same
        // exists-else-first-root rule, so the result is never empty as long as getDlcRoots is not.
        if (paths.isEmpty()) {
            var added = false
            for (dlcRoot in dlcRoots) {
                val resolved = dlcRoot.resolve(fallback).normalize()
                if (Files.exists(resolved)) {
                    paths.add(resolved)
                    added = true
                }
            }
            if (!added && dlcRoots.isNotEmpty()) {
                paths.add(dlcRoots[0].resolve(fallback).normalize())
            }
        }
        return paths.toList()
    }

    /**
     * Uses the DLC roots as currently loaded, which is why both load methods call this last.
     */
    private fun migrateKnownConfigsToDc() {
        val configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR)
        migrateLocalConfigDirToDc(configDir)
        for (dlcRoot in getDlcRoots()) {
            migrateDlcConfigTreeToDc(dlcRoot)
        }
    }

    private fun migrateLocalConfigDirToDc(configDir: Path?) {
        if (configDir == null || !Files.isDirectory(configDir)) {
            return
        }
        try {
            Files.walk(configDir).use { stream ->
                stream
                    .filter { path -> DlcConfigMigrateLocalConfigDirToDcClosure1x1(path) }
                    .filter { path -> path.fileName != null }
                    .filter { path -> DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .filter { path -> !isManagerConfigFile(path) }
                    .forEach { _ ->
                        // Matching files are walked but left as they are.
                    }
            }
        } catch (_: IOException) {
            // Ignore migration failures.
        }
    }

    /**
     * Strips the config extension through DlcDcFormatUtil and compares the base name, ignoring
     * case, against config and config-server, so CONFIG.dc also matches.
     */
    private fun isManagerConfigFile(path: Path?): Boolean {
        if (path == null || path.fileName == null) {
            return false
        }
        val base = DlcDcFormatUtil.stripConfigExtension(path.fileName.toString())
        return CONFIG_NAME.equals(base, ignoreCase = true) || CONFIG_SERVER_NAME.equals(base, ignoreCase = true)
    }

    /**
     * Visits six fixed subfolders of a DLC root. info and remote get their own handlers, and the
     * other four go through migrateTreeConfigsToDc. Missing roots or subfolders are skipped.
     */
    private fun migrateDlcConfigTreeToDc(dlcRoot: Path?) {
        if (dlcRoot == null || !Files.isDirectory(dlcRoot)) {
            return
        }
        val configDirs = listOf("info", "remote", "required", "preset", "tmp", "update")
        for (dirName in configDirs) {
            val target = dlcRoot.resolve(dirName)
            when (dirName) {
                "info" -> migrateInfoConfigsToDc(target)
                "remote" -> migrateRemoteConfigsToDc(target)
                else -> migrateTreeConfigsToDc(target)
            }
        }
    }

    private fun migrateTreeConfigsToDc(root: Path?) {
        if (root == null || !Files.isDirectory(root)) {
            return
        }
        try {
            Files.walk(root).use { stream ->
                stream
                    .filter { path -> DlcConfigMigrateTreeConfigsToDcClosure1x1(path) }
                    .filter { path -> path.fileName != null }
                    .filter { path -> DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .forEach { _ ->
                        // Matching files are walked but left as they are.
                    }
            }
        } catch (_: IOException) {
            // Ignore migration failures.
        }
    }

    /**
     * Walks the whole info tree, including nested folders, and rewrites each .dc entry file that
     * passes the filters. Any IOException from the walk ends the pass quietly.
     */
    private fun migrateInfoConfigsToDc(infoRoot: Path?) {
        if (infoRoot == null || !Files.isDirectory(infoRoot)) {
            return
        }
        try {
            Files.walk(infoRoot).use { stream ->
                stream
                    .filter { path -> DlcConfigMigrateInfoConfigsToDcClosure1x1(path) }
                    .filter { path -> path.fileName != null }
                    .filter { path -> DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .forEach { path ->
                        val baseName = DlcDcFormatUtil.stripConfigExtension(path.fileName.toString())
                        // version and notice files in the info tree are left as they are; every
                        // other base name is treated as a DLC entry.
                        if (baseName.equals("version", ignoreCase = true) || baseName.equals("notice", ignoreCase = true)) {
                            return@forEach
                        }
                        migrateInfoEntryConfig(path)
                    }
            }
        } catch (_: IOException) {
            // Ignore migration failures.
        }
    }

    /**
     * Reads with the DLC_STRUCTURED layout, normalizes, and writes back to the same path. The file
     * is rewritten on every load, even when nothing changes.
     */
    private fun migrateInfoEntryConfig(path: Path?) {
        if (path == null || !Files.exists(path) || path.fileName == null) {
            return
        }
        val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
        val fallbackName = DlcDcFormatUtil.stripConfigExtension(path.fileName.toString())
        val normalized = normalizeInfoEntry(obj, fallbackName)
        DlcDcConfigIO.write(path, normalized, DlcDcConfigIO.Layout.DLC_STRUCTURED)
    }

    /**
     * Copies every key except blank ones and the legacy isShownInList and isInList flags, then
     * fills in any missing fields. For example, {} in a file whose stripped name is guns becomes
     * file_name guns, identifier guns, type others, isEnabled true, isHidden false,
     * AllowEnableByAll true, empty dependencies and conflicts, alarm false, DisplayName {en_us:
     * guns} and tip {}.
     */
    private fun normalizeInfoEntry(input: JsonObject?, fallbackName: String?): JsonObject {
        val out = JsonObject()
        input?.entrySet()?.forEach { (key, value) ->
            if (!key.isNullOrBlank() && !key.equals("isShownInList", true) && !key.equals("isInList", true)) {
                out.add(key, value)
            }
        }

        // A blank or missing file_name takes the file's base name. Any differently cased key is
        // removed first, so only one file_name remains.
        var fileName = DlcDcConfigIO.getStringIgnoreCase(out, "file_name")
        if (fileName.isNullOrBlank()) {
            fileName = fallbackName ?: ""
            DlcDcConfigIO.removeIgnoreCase(out, "file_name")
            out.addProperty("file_name", fileName)
        }

        // identifier defaults to the file_name settled just above, so it is never blank when
        // file_name is not.
        var identifier = DlcDcConfigIO.getStringIgnoreCase(out, "identifier")
        if (identifier.isNullOrBlank()) {
            identifier = fileName
            DlcDcConfigIO.removeIgnoreCase(out, "identifier")
            out.addProperty("identifier", identifier ?: "")
        }

        if (!DlcDcConfigIO.hasIgnoreCase(out, "type")) {
            out.addProperty("type", "others")
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "isEnabled")) {
            // Only used when isEnabled is absent. isInList takes priority over isShownInList, and
            // with neither present the entry counts as enabled. For example, {isShownInList:
            // false} gives isEnabled false.
            val legacyEnabled = when {
                DlcDcConfigIO.hasIgnoreCase(input, "isInList") ->
                    DlcDcConfigIO.getBooleanIgnoreCase(input, "isInList", true)
                else ->
                    DlcDcConfigIO.getBooleanIgnoreCase(input, "isShownInList", true)
            }
            out.addProperty("isEnabled", legacyEnabled)
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "isHidden")) {
            out.addProperty("isHidden", false)
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "AllowEnableByAll")) {
            out.addProperty("AllowEnableByAll", true)
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "dependencies")) {
            out.addProperty("dependencies", "")
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "conflicts")) {
            out.addProperty("conflicts", "")
        }
        if (!DlcDcConfigIO.hasIgnoreCase(out, "alarm")) {
            out.addProperty("alarm", false)
        }

        // DisplayName falls back to file_name when no text is found. tip has no fallback, so it
        // may end up as an empty object.
        normalizeLocalizedField(out, "DisplayName", fileName)
        normalizeLocalizedField(out, "tip", null)
        return out
    }

    /**
     * Rewrites a field into a language-to-text object. An object value keeps its primitive entries
     * under keys normalized by DlcDcConfigIO.normalizeLangKey, and a plain string moves under
     * en_us. For example, DisplayName "Rifle Pack" becomes {en_us: Rifle Pack}.
     */
    private fun normalizeLocalizedField(obj: JsonObject, key: String, defaultEnUs: String?) {
        val localized = JsonObject()
        val fromObject = DlcDcConfigIO.getObjectIgnoreCase(obj, key)
        if (fromObject != null) {
            fromObject.entrySet().forEach { (langKey, value) ->
                if (value != null && value.isJsonPrimitive) {
                    val lang = DlcDcConfigIO.normalizeLangKey(langKey)
                    if (!lang.isNullOrBlank()) {
                        localized.addProperty(lang, value.asString)
                    }
                }
            }
        } else {
            val single = DlcDcConfigIO.getStringIgnoreCase(obj, key)
            if (!single.isNullOrBlank()) {
                localized.addProperty("en_us", single)
            }
        }
        if (localized.entrySet().isEmpty() && !defaultEnUs.isNullOrBlank()) {
            localized.addProperty("en_us", defaultEnUs)
        }
        // Any differently cased copy of the key is removed before the canonical key is added, so
        // exactly one version of the field remains, always holding an object.
        DlcDcConfigIO.removeIgnoreCase(obj, key)
        obj.add(key, localized)
    }

    /**
     * Walks the whole remote tree and rewrites each .dc file through DlcDcFormatUtil, except files
     * under remote/redirect, which are left untouched.
     */
    private fun migrateRemoteConfigsToDc(remoteRoot: Path?) {
        if (remoteRoot == null || !Files.isDirectory(remoteRoot)) {
            return
        }
        // Path.startsWith compares whole name elements, so remote/redirect/a.dc is skipped while a
        // sibling folder such as remote/redirect2 is not.
        val redirectRoot = remoteRoot.resolve("redirect").normalize()
        try {
            Files.walk(remoteRoot).use { stream ->
                stream
                    .filter { path -> DlcConfigMigrateRemoteConfigsToDcClosure1x1(path) }
                    .filter { path -> path.fileName != null }
                    .filter { path -> DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .forEach { path ->
                        if (path.normalize().startsWith(redirectRoot)) {
                            return@forEach
                        }
                        migrateRemoteEntryConfig(path)
                    }
            }
        } catch (_: IOException) {
            // Ignore migration failures.
        }
    }

    private fun migrateRemoteEntryConfig(path: Path?) {
        if (path == null || !Files.exists(path) || path.fileName == null) {
            return
        }
        val lower = path.fileName.toString().lowercase()
        // The name is lowercased before the check, so a.DC is rewritten too. A failed read,
        // meaning a null object, leaves the file untouched.
        if (lower.endsWith(".dc")) {
            val obj = readRemoteDcObject(path) ?: return
            DlcDcFormatUtil.write(path, obj)
        }
    }

    private fun readRemoteDcObject(path: Path?): JsonObject? {
        if (path == null || !Files.exists(path)) {
            return null
        }
        return DlcDcFormatUtil.read(path)
    }
}
