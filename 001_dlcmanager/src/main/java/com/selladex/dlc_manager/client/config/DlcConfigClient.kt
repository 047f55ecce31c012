/*
 * Keeps a second copy of the DlcConfig settings as malilib options so a config screen can show and
 * edit them, split into path, UI, modpack, server and download lists that the getters hand out.
 * syncFromConfig copies each DlcConfig value into its option, and applyToConfig writes every
 * option back through the matching DlcConfig setter. Edits made on the options therefore reach
 * DlcConfig only when applyToConfig runs, and a later syncFromConfig overwrites edits that were
 * not applied. Two kinds of value change units on the way: the minimum segment size is stored in
 * bytes but edited in megabytes, and both timeouts are stored in milliseconds but edited in
 * seconds. The three private option classes only replace the display name and tooltip with text
 * looked up from translation keys.
 */
package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.options.ConfigBoolean
import fi.dy.masa.malilib.config.options.ConfigInteger
import fi.dy.masa.malilib.config.options.ConfigString
import fi.dy.masa.malilib.util.StringUtils
import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * Singleton holding every option instance. The fields are created once, so each getter returns the
 * same list object and the same options on every call, and a screen built from them edits the
 * values that applyToConfig reads.
 */
object DlcConfigClient {

	/**
	 * Path options are plain strings with no check here. syncFromConfig fills this one from
	 * DlcConfig.getDlcRootRaw, and applyToConfig passes the text unchanged to
	 * DlcConfig.setDlcRoot.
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
	 * Boolean options carry only a default here. The values actually shown come from
	 * syncFromConfig, which reads the matching DlcConfig getter.
	 */
	private val ENABLE_ALL_BUTTON = DlcConfigBoolean(
		"isEnableAllButtonShown",
		true,
		"dlc_manager.config.comment.ui.isEnableAllButtonShown",
		"dlc_manager.config.ui.isEnableAllButtonShown"
	)

	private val CONFIG_BUTTON = DlcConfigBoolean(
		"isConfigButtonShown",
		false,
		"dlc_manager.config.comment.ui.isConfigButtonShown",
		"dlc_manager.config.ui.isConfigButtonShown"
	)

	private val U_BUTTON = DlcConfigBoolean(
		"isUButtomShown",
		true,
		"dlc_manager.config.comment.ui.isUButtomShown",
		"dlc_manager.config.ui.isUButtomShown"
	)

	private val UPDATE_MANAGER_ON = DlcConfigBoolean(
		"isUpdateManagerOn",
		true,
		"dlc_manager.config.comment.ui.isUpdateManagerOn",
		"dlc_manager.config.ui.isUpdateManagerOn"
	)

	private val SELF_UPDATE_AUTO_CHECK_ON = DlcConfigBoolean(
		"isSelfUpdateAutoCheckOn",
		true,
		"dlc_manager.config.comment.ui.isSelfUpdateAutoCheckOn",
		"dlc_manager.config.ui.isSelfUpdateAutoCheckOn"
	)

	private val PRESET_FUNC_ON = DlcConfigBoolean(
		"isPresetFuncOn",
		true,
		"dlc_manager.config.comment.ui.isPresetFuncOn",
		"dlc_manager.config.ui.isPresetFuncOn"
	)

	private val PACK_FUNC_ON = DlcConfigBoolean(
		"isPackFuncOn",
		true,
		"dlc_manager.config.comment.ui.isPackFuncOn",
		"dlc_manager.config.ui.isPackFuncOn"
	)

	private val P_BUTTON = DlcConfigBoolean(
		"isPButtomShown",
		true,
		"dlc_manager.config.comment.ui.isPButtomShown",
		"dlc_manager.config.ui.isPButtomShown"
	)

	private val SHOW_ON_FIRST_RUN = DlcConfigBoolean(
		"ShowOnFirstRun",
		false,
		"dlc_manager.config.comment.ui.ShowOnFirstRun",
		"dlc_manager.config.ui.ShowOnFirstRun"
	)

	/**
	 * Integer options take the default, minimum and maximum in that order; this one defaults to 0
	 * and allows 0 to 10.
	 */
	private val ALARM_WAITING_TIME = DlcConfigInteger(
		"WaitingTime",
		0,
		0,
		10,
		"dlc_manager.config.comment.ui.WaitingTime",
		"dlc_manager.config.ui.WaitingTime"
	)

	/**
	 * Placed in the server list rather than the UI list, although its keys use the ui prefix.
	 */
	private val SERVER_SUPPORT_CLIENT = DlcConfigBoolean(
		"serverSupport",
		true,
		"dlc_manager.config.comment.ui.serverSupport",
		"dlc_manager.config.ui.serverSupport"
	)

	private val API_ENABLED = DlcConfigBoolean(
		"apiEnabled",
		false,
		"dlc_manager.config.comment.ui.apiEnabled",
		"dlc_manager.config.ui.apiEnabled"
	)

	/**
	 * Port range 0 to 65535, the full range of TCP port numbers.
	 */
	private val API_PORT = DlcConfigInteger(
		"apiPort",
		10086,
		0,
		65535,
		"dlc_manager.config.comment.ui.apiPort",
		"dlc_manager.config.ui.apiPort"
	)

	/**
	 * Edited as plain text like the other string options; applyToConfig passes it to
	 * DlcConfig.setApiToken as entered.
	 */
	private val API_TOKEN = DlcConfigString(
		"apiToken",
		"",
		"dlc_manager.config.comment.ui.apiToken",
		"dlc_manager.config.ui.apiToken"
	)

	/**
	 * Display mode and anchor options are free text with named defaults. ConfigString applies no
	 * list of allowed values here, so whatever is typed reaches the DlcConfig setter on apply.
	 */
	private val NOTICE_DISPLAY_MODE = DlcConfigString(
		"noticeDisplayMode",
		"manager_button",
		"dlc_manager.config.comment.ui.noticeDisplayMode",
		"dlc_manager.config.ui.noticeDisplayMode"
	)

	private val NOTICE_BUTTON_ANCHOR = DlcConfigString(
		"noticeButtonAnchor",
		"bottom_right",
		"dlc_manager.config.comment.ui.noticeButtonAnchor",
		"dlc_manager.config.ui.noticeButtonAnchor"
	)

	/**
	 * Notice offsets allow -1000 to 1000, while the title offsets below allow -10000 to 10000.
	 */
	private val NOTICE_BUTTON_OFFSET_X = DlcConfigInteger(
		"noticeButtonOffsetX",
		0,
		-1000,
		1000,
		"dlc_manager.config.comment.ui.noticeButtonOffsetX",
		"dlc_manager.config.ui.noticeButtonOffsetX"
	)

	private val NOTICE_BUTTON_OFFSET_Y = DlcConfigInteger(
		"noticeButtonOffsetY",
		0,
		-1000,
		1000,
		"dlc_manager.config.comment.ui.noticeButtonOffsetY",
		"dlc_manager.config.ui.noticeButtonOffsetY"
	)

	private val NOTICE_PANEL_ANCHOR = DlcConfigString(
		"noticePanelAnchor",
		"top_left",
		"dlc_manager.config.comment.ui.noticePanelAnchor",
		"dlc_manager.config.ui.noticePanelAnchor"
	)

	private val NOTICE_PANEL_OFFSET_X = DlcConfigInteger(
		"noticePanelOffsetX",
		0,
		-1000,
		1000,
		"dlc_manager.config.comment.ui.noticePanelOffsetX",
		"dlc_manager.config.ui.noticePanelOffsetX"
	)

	private val NOTICE_PANEL_OFFSET_Y = DlcConfigInteger(
		"noticePanelOffsetY",
		0,
		-1000,
		1000,
		"dlc_manager.config.comment.ui.noticePanelOffsetY",
		"dlc_manager.config.ui.noticePanelOffsetY"
	)

	/**
	 * Width and height range from 0 to 1000 and default to 0.
	 */
	private val NOTICE_PANEL_WIDTH = DlcConfigInteger(
		"noticePanelWidth",
		0,
		0,
		1000,
		"dlc_manager.config.comment.ui.noticePanelWidth",
		"dlc_manager.config.ui.noticePanelWidth"
	)

	private val NOTICE_PANEL_HEIGHT = DlcConfigInteger(
		"noticePanelHeight",
		0,
		0,
		1000,
		"dlc_manager.config.comment.ui.noticePanelHeight",
		"dlc_manager.config.ui.noticePanelHeight"
	)

	private val TITLE_ANCHOR = DlcConfigString(
		"titleAnchor",
		"auto",
		"dlc_manager.config.comment.ui.titleAnchor",
		"dlc_manager.config.ui.titleAnchor"
	)

	private val TITLE_OFFSET_X = DlcConfigInteger(
		"titleOffsetX",
		0,
		-10000,
		10000,
		"dlc_manager.config.comment.ui.titleOffsetX",
		"dlc_manager.config.ui.titleOffsetX"
	)

	private val TITLE_OFFSET_Y = DlcConfigInteger(
		"titleOffsetY",
		0,
		-10000,
		10000,
		"dlc_manager.config.comment.ui.titleOffsetY",
		"dlc_manager.config.ui.titleOffsetY"
	)

	private val TITLE_UPDATE_ANCHOR = DlcConfigString(
		"titleUpdateAnchor",
		"auto",
		"dlc_manager.config.comment.ui.titleUpdateAnchor",
		"dlc_manager.config.ui.titleUpdateAnchor"
	)

	private val TITLE_UPDATE_OFFSET_X = DlcConfigInteger(
		"titleUpdateOffsetX",
		0,
		-10000,
		10000,
		"dlc_manager.config.comment.ui.titleUpdateOffsetX",
		"dlc_manager.config.ui.titleUpdateOffsetX"
	)

	private val TITLE_UPDATE_OFFSET_Y = DlcConfigInteger(
		"titleUpdateOffsetY",
		0,
		-10000,
		10000,
		"dlc_manager.config.comment.ui.titleUpdateOffsetY",
		"dlc_manager.config.ui.titleUpdateOffsetY"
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
	 * Download options are passed to DlcConfig as edited, apart from the unit changes for the
	 * segment size and the two timeouts.
	 */
	private val MAX_CONCURRENT_DOWNLOADS = DlcConfigInteger(
		"maxConcurrentDownloads",
		5,
		1,
		64,
		"dlc_manager.config.comment.download.maxConcurrentDownloads",
		"dlc_manager.config.download.maxConcurrentDownloads"
	)

	private val MAX_SEGMENTS_PER_FILE = DlcConfigInteger(
		"maxSegmentsPerFile",
		4,
		1,
		64,
		"dlc_manager.config.comment.download.maxSegmentsPerFile",
		"dlc_manager.config.download.maxSegmentsPerFile"
	)

	/**
	 * Edited in megabytes with an upper bound of Int.MAX_VALUE. DlcConfig keeps bytes, so
	 * syncFromConfig converts with toMb and applyToConfig multiplies by 1024 * 1024.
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

	/**
	 * Edited in whole seconds while DlcConfig keeps milliseconds. The 36000 maximum keeps the
	 * applied value at no more than 36,000,000 ms, inside Int range.
	 */
	private val CONNECT_TIMEOUT_SECONDS = DlcConfigInteger(
		"connectTimeoutSeconds",
		5,
		1,
		36000,
		"dlc_manager.config.comment.download.connectTimeoutSeconds",
		"dlc_manager.config.download.connectTimeoutSeconds"
	)

	private val TASK_TIMEOUT_SECONDS = DlcConfigInteger(
		"taskTimeoutSeconds",
		60,
		1,
		36000,
		"dlc_manager.config.comment.download.taskTimeoutSeconds",
		"dlc_manager.config.download.taskTimeoutSeconds"
	)

	private val DOWNLOAD_MIRROR_MODE = DlcConfigString(
		"downloadMirrorMode",
		"smart_precheck",
		"dlc_manager.config.comment.download.downloadMirrorMode",
		"dlc_manager.config.download.downloadMirrorMode"
	)

	/**
	 * Probe count ranges from 1 to 10, with a default of 3.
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
	 * These five lists decide which group an option appears in. Each of the 45 options above sits
	 * in exactly one list, so a new option must be added to a list and to both syncFromConfig and
	 * applyToConfig to be shown and saved.
	 */
	private val PATH_CONFIGS: List<IConfigBase> = listOf(
		DLC_ROOT,
		TACZ_ROOT,
		RESOURCEPACK_ROOT,
		DATAPACK_ROOT
	)

	/**
	 * Order within a list is the order handed to the caller.
	 */
	private val UI_CONFIGS: List<IConfigBase> = listOf(
		ENABLE_ALL_BUTTON,
		CONFIG_BUTTON,
		U_BUTTON,
		UPDATE_MANAGER_ON,
		SELF_UPDATE_AUTO_CHECK_ON,
		PRESET_FUNC_ON,
		PACK_FUNC_ON,
		P_BUTTON,
		SHOW_ON_FIRST_RUN,
		ALARM_WAITING_TIME,
		NOTICE_DISPLAY_MODE,
		NOTICE_BUTTON_ANCHOR,
		NOTICE_BUTTON_OFFSET_X,
		NOTICE_BUTTON_OFFSET_Y,
		NOTICE_PANEL_ANCHOR,
		NOTICE_PANEL_OFFSET_X,
		NOTICE_PANEL_OFFSET_Y,
		NOTICE_PANEL_WIDTH,
		NOTICE_PANEL_HEIGHT,
		TITLE_ANCHOR,
		TITLE_OFFSET_X,
		TITLE_OFFSET_Y,
		TITLE_UPDATE_ANCHOR,
		TITLE_UPDATE_OFFSET_X,
		TITLE_UPDATE_OFFSET_Y
	)

	private val MODPACK_CONFIGS: List<IConfigBase> = listOf(
		MODPACK,
		MODPACK_URL,
		UPDATE_GIT_REPO
	)

	private val SERVER_CONFIGS: List<IConfigBase> = listOf(
		SERVER_SUPPORT_CLIENT,
		API_ENABLED,
		API_PORT,
		API_TOKEN
	)

	private val DOWNLOAD_CONFIGS: List<IConfigBase> = listOf(
		MAX_CONCURRENT_DOWNLOADS,
		MAX_SEGMENTS_PER_FILE,
		MIN_SEGMENT_MB,
		MAX_RETRY,
		CONNECT_TIMEOUT_SECONDS,
		TASK_TIMEOUT_SECONDS,
		DOWNLOAD_MIRROR_MODE,
		DOWNLOAD_MIRROR_PROBE_COUNT,
		DOWNLOAD_MIRROR_PROBE_STRATEGY
	)

	@JvmStatic
	fun getPathConfigs(): List<IConfigBase> = PATH_CONFIGS

	@JvmStatic
	fun getUiConfigs(): List<IConfigBase> = UI_CONFIGS

	@JvmStatic
	fun getModpackConfigs(): List<IConfigBase> = MODPACK_CONFIGS

	@JvmStatic
	fun getServerConfigs(): List<IConfigBase> = SERVER_CONFIGS

	@JvmStatic
	fun getDownloadConfigs(): List<IConfigBase> = DOWNLOAD_CONFIGS

	/**
	 * Overwrites every option with the current DlcConfig value. Call it before showing the options
	 * so the screen starts from stored settings rather than the defaults above.
	 */
	@JvmStatic
	fun syncFromConfig() {
		// Strings go through setValueFromString, booleans through setBooleanValue and integers
		// through setIntegerValue, matching each option's type.
		DLC_ROOT.setValueFromString(DlcConfig.getDlcRootRaw())
		TACZ_ROOT.setValueFromString(DlcConfig.getTaczRootRaw())
		RESOURCEPACK_ROOT.setValueFromString(DlcConfig.getResourcepackRootRaw())
		DATAPACK_ROOT.setValueFromString(DlcConfig.getDatapackRootRaw())
		ENABLE_ALL_BUTTON.setBooleanValue(DlcConfig.isEnableAllButtonShown())
		CONFIG_BUTTON.setBooleanValue(DlcConfig.isConfigButtonShown())
		U_BUTTON.setBooleanValue(DlcConfig.isUButtomShown())
		UPDATE_MANAGER_ON.setBooleanValue(DlcConfig.isUpdateManagerOn())
		SELF_UPDATE_AUTO_CHECK_ON.setBooleanValue(DlcConfig.isSelfUpdateAutoCheckOn())
		PRESET_FUNC_ON.setBooleanValue(DlcConfig.isPresetFuncOn())
		PACK_FUNC_ON.setBooleanValue(DlcConfig.isPackFuncOn())
		P_BUTTON.setBooleanValue(DlcConfig.isPButtomShown())
		SHOW_ON_FIRST_RUN.setBooleanValue(DlcConfig.isShowOnFirstRun())
		ALARM_WAITING_TIME.setIntegerValue(DlcConfig.getAlarmWaitingTime())
		SERVER_SUPPORT_CLIENT.setBooleanValue(DlcConfig.isServerSupportOn())
		MODPACK.setValueFromString(DlcConfig.getModpack())
		MODPACK_URL.setValueFromString(DlcConfig.getModpackUrl())
		UPDATE_GIT_REPO.setValueFromString(DlcConfig.getUpdateGitRepoUrl())
		API_ENABLED.setBooleanValue(DlcConfig.isApiEnabled())
		API_PORT.setIntegerValue(DlcConfig.getApiPort())
		API_TOKEN.setValueFromString(DlcConfig.getApiToken())
		NOTICE_DISPLAY_MODE.setValueFromString(DlcConfig.getNoticeDisplayMode())
		NOTICE_BUTTON_ANCHOR.setValueFromString(DlcConfig.getNoticeButtonAnchor())
		NOTICE_BUTTON_OFFSET_X.setIntegerValue(DlcConfig.getNoticeButtonOffsetX())
		NOTICE_BUTTON_OFFSET_Y.setIntegerValue(DlcConfig.getNoticeButtonOffsetY())
		NOTICE_PANEL_ANCHOR.setValueFromString(DlcConfig.getNoticePanelAnchor())
		NOTICE_PANEL_OFFSET_X.setIntegerValue(DlcConfig.getNoticePanelOffsetX())
		NOTICE_PANEL_OFFSET_Y.setIntegerValue(DlcConfig.getNoticePanelOffsetY())
		NOTICE_PANEL_WIDTH.setIntegerValue(DlcConfig.getNoticePanelWidth())
		NOTICE_PANEL_HEIGHT.setIntegerValue(DlcConfig.getNoticePanelHeight())
		TITLE_ANCHOR.setValueFromString(DlcConfig.getTitleAnchor())
		TITLE_OFFSET_X.setIntegerValue(DlcConfig.getTitleOffsetX())
		TITLE_OFFSET_Y.setIntegerValue(DlcConfig.getTitleOffsetY())
		TITLE_UPDATE_ANCHOR.setValueFromString(DlcConfig.getTitleUpdateAnchor())
		TITLE_UPDATE_OFFSET_X.setIntegerValue(DlcConfig.getTitleUpdateOffsetX())
		TITLE_UPDATE_OFFSET_Y.setIntegerValue(DlcConfig.getTitleUpdateOffsetY())
		MAX_CONCURRENT_DOWNLOADS.setIntegerValue(DlcConfig.getMaxConcurrentDownloads())
		MAX_SEGMENTS_PER_FILE.setIntegerValue(DlcConfig.getMaxSegmentsPerFile())
		// Bytes are rounded up to whole megabytes. For example, 1,048,577 bytes shows as 2, and
		// applying writes back 2,097,152 bytes, so a sync followed by an apply can change a value
		// that was not a whole megabyte.
		MIN_SEGMENT_MB.setIntegerValue(toMb(DlcConfig.getMinSegmentBytes()))
		MAX_RETRY.setIntegerValue(DlcConfig.getMaxRetryCount())
		// Integer division drops the sub-second part and max keeps the result at least 1. For
		// example, 2500 ms shows as 2 and applies back as 2000 ms, while 400 ms shows as 1 and
		// applies back as 1000 ms.
		CONNECT_TIMEOUT_SECONDS.setIntegerValue(max(1, DlcConfig.getConnectTimeoutMs() / 1000))
		TASK_TIMEOUT_SECONDS.setIntegerValue(max(1, DlcConfig.getTaskTimeoutMs() / 1000))
		DOWNLOAD_MIRROR_MODE.setValueFromString(DlcConfig.getDownloadMirrorMode())
		DOWNLOAD_MIRROR_PROBE_COUNT.setIntegerValue(DlcConfig.getDownloadMirrorProbeCount())
		DOWNLOAD_MIRROR_PROBE_STRATEGY.setValueFromString(DlcConfig.getDownloadMirrorProbeStrategy())
	}

	/**
	 * Writes every option into DlcConfig through its setter, in the same order that syncFromConfig
	 * reads them.
	 */
	@JvmStatic
	fun applyToConfig() {
		DlcConfig.setDlcRoot(DLC_ROOT.stringValue)
		DlcConfig.setTaczRoot(TACZ_ROOT.stringValue)
		DlcConfig.setResourcepackRoot(RESOURCEPACK_ROOT.stringValue)
		DlcConfig.setDatapackRoot(DATAPACK_ROOT.stringValue)
		DlcConfig.setEnableAllButtonShown(ENABLE_ALL_BUTTON.booleanValue)
		DlcConfig.setConfigButtonShown(CONFIG_BUTTON.booleanValue)
		DlcConfig.setUButtomShown(U_BUTTON.booleanValue)
		DlcConfig.setUpdateManagerOn(UPDATE_MANAGER_ON.booleanValue)
		DlcConfig.setSelfUpdateAutoCheckOn(SELF_UPDATE_AUTO_CHECK_ON.booleanValue)
		DlcConfig.setPresetFuncOn(PRESET_FUNC_ON.booleanValue)
		DlcConfig.setPackFuncOn(PACK_FUNC_ON.booleanValue)
		DlcConfig.setPButtomShown(P_BUTTON.booleanValue)
		DlcConfig.setShowOnFirstRun(SHOW_ON_FIRST_RUN.booleanValue)
		DlcConfig.setAlarmWaitingTime(ALARM_WAITING_TIME.integerValue)
		DlcConfig.setServerSupportOn(SERVER_SUPPORT_CLIENT.booleanValue)
		DlcConfig.setModpack(MODPACK.stringValue)
		DlcConfig.setModpackUrl(MODPACK_URL.stringValue)
		DlcConfig.setUpdateGitRepoUrl(UPDATE_GIT_REPO.stringValue)
		DlcConfig.setApiEnabled(API_ENABLED.booleanValue)
		DlcConfig.setApiPort(API_PORT.integerValue)
		DlcConfig.setApiToken(API_TOKEN.stringValue)
		DlcConfig.setNoticeDisplayMode(NOTICE_DISPLAY_MODE.stringValue)
		DlcConfig.setNoticeButtonAnchor(NOTICE_BUTTON_ANCHOR.stringValue)
		DlcConfig.setNoticeButtonOffsetX(NOTICE_BUTTON_OFFSET_X.integerValue)
		DlcConfig.setNoticeButtonOffsetY(NOTICE_BUTTON_OFFSET_Y.integerValue)
		DlcConfig.setNoticePanelAnchor(NOTICE_PANEL_ANCHOR.stringValue)
		DlcConfig.setNoticePanelOffsetX(NOTICE_PANEL_OFFSET_X.integerValue)
		DlcConfig.setNoticePanelOffsetY(NOTICE_PANEL_OFFSET_Y.integerValue)
		DlcConfig.setNoticePanelWidth(NOTICE_PANEL_WIDTH.integerValue)
		DlcConfig.setNoticePanelHeight(NOTICE_PANEL_HEIGHT.integerValue)
		DlcConfig.setTitleAnchor(TITLE_ANCHOR.stringValue)
		DlcConfig.setTitleOffsetX(TITLE_OFFSET_X.integerValue)
		DlcConfig.setTitleOffsetY(TITLE_OFFSET_Y.integerValue)
		DlcConfig.setTitleUpdateAnchor(TITLE_UPDATE_ANCHOR.stringValue)
		DlcConfig.setTitleUpdateOffsetX(TITLE_UPDATE_OFFSET_X.integerValue)
		DlcConfig.setTitleUpdateOffsetY(TITLE_UPDATE_OFFSET_Y.integerValue)
		DlcConfig.setMaxConcurrentDownloads(MAX_CONCURRENT_DOWNLOADS.integerValue)
		DlcConfig.setMaxSegmentsPerFile(MAX_SEGMENTS_PER_FILE.integerValue)
		// max guards against a value below 1, and toLong before multiplying keeps the product in
		// 64 bits. For example, 20 MB becomes 20,971,520 bytes, and even Int.MAX_VALUE megabytes
		// fits in a Long.
		DlcConfig.setMinSegmentBytes(max(1, MIN_SEGMENT_MB.integerValue).toLong() * 1024L * 1024L)
		DlcConfig.setMaxRetryCount(MAX_RETRY.integerValue)
		// Converts seconds back to milliseconds in Int arithmetic, so 5 s gives 5000 ms.
		DlcConfig.setConnectTimeoutMs(CONNECT_TIMEOUT_SECONDS.integerValue * 1000)
		DlcConfig.setTaskTimeoutMs(TASK_TIMEOUT_SECONDS.integerValue * 1000)
		DlcConfig.setDownloadMirrorMode(DOWNLOAD_MIRROR_MODE.stringValue)
		DlcConfig.setDownloadMirrorProbeCount(DOWNLOAD_MIRROR_PROBE_COUNT.integerValue)
		DlcConfig.setDownloadMirrorProbeStrategy(DOWNLOAD_MIRROR_PROBE_STRATEGY.stringValue)
	}

	// Bytes to whole megabytes, rounded up and kept within 1..Int.MAX_VALUE.
	private fun toMb(bytes: Long): Int {
		// Adding one byte less than a megabyte before dividing makes integer division round up: 1
		// byte gives 1, 1,048,576 gives 1 and 1,048,577 gives 2.
		val mb = (bytes + 1024L * 1024L - 1L) / (1024L * 1024L)
		// Zero or negative byte counts land here. For example, 0 gives (0 + 1,048,575) / 1,048,576
		// = 0, which is raised to 1.
		if (mb < 1L) {
			return 1
		}
		// Values above Int.MAX_VALUE megabytes are capped there, matching the option's maximum.
		return if (mb > Int.MAX_VALUE.toLong()) Int.MAX_VALUE else mb.toInt()
	}

	/**
	 * Passes an empty comment to ConfigString and supplies the tooltip through getComment instead,
	 * so the text is translated each time it is requested.
	 */
	private class DlcConfigString(
		name: String,
		defaultValue: String?,
		private val commentKey: String?,
		private val translationKey: String
	) : ConfigString(name, defaultValue, "") {
		/**
		 * The label in the config screen is translated from translationKey rather than taken from
		 * the option name.
		 */
		override fun getConfigGuiDisplayName(): String {
			return StringUtils.translate(translationKey)
		}

		override fun getComment(): String {
			// A null or blank key yields an empty tooltip instead of a translation of an empty
			// key. Every option in this object passes a non-blank key.
			if (commentKey == null || commentKey.isBlank()) {
				return ""
			}
			return StringUtils.translate(commentKey)
		}
	}

	/**
	 * Follows the same pattern as DlcConfigString for booleans, and also passes the option name as
	 * ConfigBoolean's fourth argument.
	 */
	private class DlcConfigBoolean(
		name: String,
		defaultValue: Boolean,
		private val commentKey: String?,
		private val translationKey: String
	) : ConfigBoolean(name, defaultValue, "", name) {
		override fun getConfigGuiDisplayName(): String {
			return StringUtils.translate(translationKey)
		}

		override fun getComment(): String {
			if (commentKey == null || commentKey.isBlank()) {
				return ""
			}
			return StringUtils.translate(commentKey)
		}
	}

	/**
	 * Integer variant that forwards min and max to ConfigInteger, which holds the range for each
	 * option.
	 */
	private class DlcConfigInteger(
		name: String,
		defaultValue: Int,
		min: Int,
		max: Int,
		private val commentKey: String?,
		private val translationKey: String
	) : ConfigInteger(name, defaultValue, min, max, "") {
		override fun getConfigGuiDisplayName(): String {
			return StringUtils.translate(translationKey)
		}

		override fun getComment(): String {
			if (commentKey == null || commentKey.isBlank()) {
				return ""
			}
			return StringUtils.translate(commentKey)
		}
	}
}
