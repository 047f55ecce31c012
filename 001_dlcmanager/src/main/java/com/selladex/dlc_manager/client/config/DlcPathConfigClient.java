/*
 * Holds the client-side malilib options that mirror the settings kept in DlcPathConfig, grouped
 * into four lists (paths, UI, server, download) that are handed out to whoever builds the config
 * screen. syncFromConfig copies the current DlcPathConfig values into the options, and
 * applyToConfig writes the option values back through the matching setters. Both methods convert
 * the download settings between units: megabytes here against bytes in DlcPathConfig, and seconds
 * here against milliseconds there. The options are static and shared, so they hold only their
 * constructor defaults until syncFromConfig runs. Each option subclass takes its display name and
 * tooltip from translation keys instead of fixed text.
 */
package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.DlcPathConfig;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.List;

/**
 * All state is static, so every screen and every caller of syncFromConfig or applyToConfig reads
 * and edits the same option objects.
 */
public final class DlcPathConfigClient {
    private DlcPathConfigClient() {}

    /**
     * The arguments run as name, default value, comment key, translation key, which is the order
     * the DlcConfigString constructor expects. The comment key comes before the translation key,
     * so swapping them would show the tooltip text as the option title.
     */
    private static final ConfigString DLC_ROOT = new DlcConfigString(
            "dlcRoot",
            "DLC",
            "dlc_manager.config.comment.paths.dlcRoot",
            "dlc_manager.config.paths.dlcRoot"
    );
    private static final ConfigString TACZ_ROOT = new DlcConfigString(
            "taczRoot",
            "tacz",
            "dlc_manager.config.comment.paths.taczRoot",
            "dlc_manager.config.paths.taczRoot"
    );
    private static final ConfigString RESOURCEPACK_ROOT = new DlcConfigString(
            "resourcepackRoot",
            "resourcepacks",
            "dlc_manager.config.comment.paths.resourcepackRoot",
            "dlc_manager.config.paths.resourcepackRoot"
    );
    private static final ConfigString DATAPACK_ROOT = new DlcConfigString(
            "datapackRoot",
            "datapacks",
            "dlc_manager.config.comment.paths.datapackRoot",
            "dlc_manager.config.paths.datapackRoot"
    );

    /**
     * Boolean options follow the same argument order as the string options, with the comment key
     * before the translation key.
     */
    private static final ConfigBoolean ENABLE_ALL_BUTTON = new DlcConfigBoolean(
            "isEnableAllButtonShown",
            true,
            "dlc_manager.config.comment.ui.isEnableAllButtonShown",
            "dlc_manager.config.ui.isEnableAllButtonShown"
    );
    private static final ConfigBoolean CONFIG_BUTTON = new DlcConfigBoolean(
            "isConfigButtonShown",
            false,
            "dlc_manager.config.comment.ui.isConfigButtonShown",
            "dlc_manager.config.ui.isConfigButtonShown"
    );
    /**
     * The spelling "isUButtomShown" is kept as it stands. It matches the translation keys and the
     * DlcPathConfig accessors isUButtomShown and setUButtomShown used below.
     */
    private static final ConfigBoolean U_BUTTON = new DlcConfigBoolean(
            "isUButtomShown",
            true,
            "dlc_manager.config.comment.ui.isUButtomShown",
            "dlc_manager.config.ui.isUButtomShown"
    );
    private static final ConfigBoolean UPDATE_MANAGER_ON = new DlcConfigBoolean(
            "isUpdateManagerOn",
            true,
            "dlc_manager.config.comment.ui.isUpdateManagerOn",
            "dlc_manager.config.ui.isUpdateManagerOn"
    );
    private static final ConfigBoolean SELF_UPDATE_AUTO_CHECK_ON = new DlcConfigBoolean(
            "isSelfUpdateAutoCheckOn",
            true,
            "dlc_manager.config.comment.ui.isSelfUpdateAutoCheckOn",
            "dlc_manager.config.ui.isSelfUpdateAutoCheckOn"
    );
    private static final ConfigBoolean PRESET_FUNC_ON = new DlcConfigBoolean(
            "isPresetFuncOn",
            true,
            "dlc_manager.config.comment.ui.isPresetFuncOn",
            "dlc_manager.config.ui.isPresetFuncOn"
    );
    private static final ConfigBoolean SHOW_ON_FIRST_RUN = new DlcConfigBoolean(
            "ShowOnFirstRun",
            false,
            "dlc_manager.config.comment.ui.ShowOnFirstRun",
            "dlc_manager.config.ui.ShowOnFirstRun"
    );
    /**
     * The range allows 0 to 10 and the default is 0, the lower bound. The value passes through
     * unchanged in both directions.
     */
    private static final ConfigInteger ALARM_WAITING_TIME = new DlcConfigInteger(
            "WaitingTime",
            0,
            0,
            10,
            "dlc_manager.config.comment.ui.WaitingTime",
            "dlc_manager.config.ui.WaitingTime"
    );
    /**
     * Although its keys sit under the ui prefix, this option is listed in SERVER_CONFIGS, not
     * UI_CONFIGS.
     */
    private static final ConfigBoolean SERVER_SUPPORT_CLIENT = new DlcConfigBoolean(
            "serverSupport",
            false,
            "dlc_manager.config.comment.ui.serverSupport",
            "dlc_manager.config.ui.serverSupport"
    );
    /**
     * Empty by default. Both URL-like strings are copied as plain text with no format check here.
     */
    private static final ConfigString MODPACK_URL = new DlcConfigString(
            "modpackUrl",
            "",
            "dlc_manager.config.comment.ui.modpackUrl",
            "dlc_manager.config.ui.modpackUrl"
    );
    private static final ConfigString UPDATE_GITHUB_REPO = new DlcConfigString(
            "updateGithubRepo",
            "",
            "dlc_manager.config.comment.ui.updateGithubRepo",
            "dlc_manager.config.ui.updateGithubRepo"
    );

    /**
     * The API options appear only in SERVER_CONFIGS. Their values reach DlcPathConfig only through
     * applyToConfig.
     */
    private static final ConfigBoolean API_ENABLED = new DlcConfigBoolean(
            "apiEnabled",
            false,
            "dlc_manager.config.comment.ui.apiEnabled",
            "dlc_manager.config.ui.apiEnabled"
    );
    /**
     * The range 0 to 65535 covers the whole TCP port number space, and the default is 10086.
     */
    private static final ConfigInteger API_PORT = new DlcConfigInteger(
            "apiPort",
            10086,
            0,
            65535,
            "dlc_manager.config.comment.ui.apiPort",
            "dlc_manager.config.ui.apiPort"
    );
    /**
     * Empty by default and handled like every other string option, so it is copied verbatim in
     * both directions.
     */
    private static final ConfigString API_TOKEN = new DlcConfigString(
            "apiToken",
            "",
            "dlc_manager.config.comment.ui.apiToken",
            "dlc_manager.config.ui.apiToken"
    );

    /**
     * Display mode and anchors are free-text strings with no list of allowed values in this class.
     * Whatever is typed is passed to DlcPathConfig as is.
     */
    private static final ConfigString NOTICE_DISPLAY_MODE = new DlcConfigString(
            "noticeDisplayMode",
            "manager_button",
            "dlc_manager.config.comment.ui.noticeDisplayMode",
            "dlc_manager.config.ui.noticeDisplayMode"
    );
    private static final ConfigString NOTICE_BUTTON_ANCHOR = new DlcConfigString(
            "noticeButtonAnchor",
            "bottom_right",
            "dlc_manager.config.comment.ui.noticeButtonAnchor",
            "dlc_manager.config.ui.noticeButtonAnchor"
    );
    /**
     * Button offsets are limited to plus or minus 1000, while the title offsets further down allow
     * plus or minus 10000.
     */
    private static final ConfigInteger NOTICE_BUTTON_OFFSET_X = new DlcConfigInteger(
            "noticeButtonOffsetX",
            0,
            -1000,
            1000,
            "dlc_manager.config.comment.ui.noticeButtonOffsetX",
            "dlc_manager.config.ui.noticeButtonOffsetX"
    );
    private static final ConfigInteger NOTICE_BUTTON_OFFSET_Y = new DlcConfigInteger(
            "noticeButtonOffsetY",
            0,
            -1000,
            1000,
            "dlc_manager.config.comment.ui.noticeButtonOffsetY",
            "dlc_manager.config.ui.noticeButtonOffsetY"
    );
    private static final ConfigString NOTICE_PANEL_ANCHOR = new DlcConfigString(
            "noticePanelAnchor",
            "top_left",
            "dlc_manager.config.comment.ui.noticePanelAnchor",
            "dlc_manager.config.ui.noticePanelAnchor"
    );
    private static final ConfigInteger NOTICE_PANEL_OFFSET_X = new DlcConfigInteger(
            "noticePanelOffsetX",
            0,
            -1000,
            1000,
            "dlc_manager.config.comment.ui.noticePanelOffsetX",
            "dlc_manager.config.ui.noticePanelOffsetX"
    );
    private static final ConfigInteger NOTICE_PANEL_OFFSET_Y = new DlcConfigInteger(
            "noticePanelOffsetY",
            0,
            -1000,
            1000,
            "dlc_manager.config.comment.ui.noticePanelOffsetY",
            "dlc_manager.config.ui.noticePanelOffsetY"
    );
    /**
     * Width and height accept 0 to 1000 and both default to 0, the lowest allowed value.
     */
    private static final ConfigInteger NOTICE_PANEL_WIDTH = new DlcConfigInteger(
            "noticePanelWidth",
            0,
            0,
            1000,
            "dlc_manager.config.comment.ui.noticePanelWidth",
            "dlc_manager.config.ui.noticePanelWidth"
    );
    private static final ConfigInteger NOTICE_PANEL_HEIGHT = new DlcConfigInteger(
            "noticePanelHeight",
            0,
            0,
            1000,
            "dlc_manager.config.comment.ui.noticePanelHeight",
            "dlc_manager.config.ui.noticePanelHeight"
    );
    /**
     * Both title anchors default to the string "auto". Like the notice anchors, they are not
     * checked here.
     */
    private static final ConfigString TITLE_ANCHOR = new DlcConfigString(
            "titleAnchor",
            "auto",
            "dlc_manager.config.comment.ui.titleAnchor",
            "dlc_manager.config.ui.titleAnchor"
    );
    /**
     * Offset range is plus or minus 10000, ten times wider than the notice offsets.
     */
    private static final ConfigInteger TITLE_OFFSET_X = new DlcConfigInteger(
            "titleOffsetX",
            0,
            -10000,
            10000,
            "dlc_manager.config.comment.ui.titleOffsetX",
            "dlc_manager.config.ui.titleOffsetX"
    );
    private static final ConfigInteger TITLE_OFFSET_Y = new DlcConfigInteger(
            "titleOffsetY",
            0,
            -10000,
            10000,
            "dlc_manager.config.comment.ui.titleOffsetY",
            "dlc_manager.config.ui.titleOffsetY"
    );
    private static final ConfigString TITLE_UPDATE_ANCHOR = new DlcConfigString(
            "titleUpdateAnchor",
            "auto",
            "dlc_manager.config.comment.ui.titleUpdateAnchor",
            "dlc_manager.config.ui.titleUpdateAnchor"
    );
    private static final ConfigInteger TITLE_UPDATE_OFFSET_X = new DlcConfigInteger(
            "titleUpdateOffsetX",
            0,
            -10000,
            10000,
            "dlc_manager.config.comment.ui.titleUpdateOffsetX",
            "dlc_manager.config.ui.titleUpdateOffsetX"
    );
    private static final ConfigInteger TITLE_UPDATE_OFFSET_Y = new DlcConfigInteger(
            "titleUpdateOffsetY",
            0,
            -10000,
            10000,
            "dlc_manager.config.comment.ui.titleUpdateOffsetY",
            "dlc_manager.config.ui.titleUpdateOffsetY"
    );

    /**
     * The concurrency and segment limits are bounded to 1 through 64, so the config screen cannot
     * set zero or a negative count.
     */
    private static final ConfigInteger MAX_CONCURRENT_DOWNLOADS = new DlcConfigInteger(
            "maxConcurrentDownloads",
            5,
            1,
            64,
            "dlc_manager.config.comment.download.maxConcurrentDownloads",
            "dlc_manager.config.download.maxConcurrentDownloads"
    );
    private static final ConfigInteger MAX_SEGMENTS_PER_FILE = new DlcConfigInteger(
            "maxSegmentsPerFile",
            4,
            1,
            64,
            "dlc_manager.config.comment.download.maxSegmentsPerFile",
            "dlc_manager.config.download.maxSegmentsPerFile"
    );
    /**
     * This option is in megabytes, while DlcPathConfig stores bytes. toMb converts on sync and a
     * multiply by 1024 * 1024 converts back on apply. The upper bound is Integer.MAX_VALUE, which
     * applyToConfig handles in long arithmetic.
     */
    private static final ConfigInteger MIN_SEGMENT_MB = new DlcConfigInteger(
            "minSegmentMB",
            20,
            1,
            Integer.MAX_VALUE,
            "dlc_manager.config.comment.download.minSegmentMB",
            "dlc_manager.config.download.minSegmentMB"
    );
    private static final ConfigInteger MAX_RETRY = new DlcConfigInteger(
            "maxRetryCount",
            5,
            1,
            100,
            "dlc_manager.config.comment.download.maxRetryCount",
            "dlc_manager.config.download.maxRetryCount"
    );
    /**
     * The timeouts here are in seconds, but DlcPathConfig stores milliseconds. The 36000-second
     * cap keeps the later multiply by 1000 at 36,000,000, well inside int range.
     */
    private static final ConfigInteger CONNECT_TIMEOUT_SECONDS = new DlcConfigInteger(
            "connectTimeoutSeconds",
            5,
            1,
            36000,
            "dlc_manager.config.comment.download.connectTimeoutSeconds",
            "dlc_manager.config.download.connectTimeoutSeconds"
    );
    private static final ConfigInteger TASK_TIMEOUT_SECONDS = new DlcConfigInteger(
            "taskTimeoutSeconds",
            60,
            1,
            36000,
            "dlc_manager.config.comment.download.taskTimeoutSeconds",
            "dlc_manager.config.download.taskTimeoutSeconds"
    );

    /**
     * List.of gives unmodifiable lists, so callers of the getters cannot add or remove entries.
     * The option objects inside stay mutable.
     */
    private static final List<IConfigBase> PATH_CONFIGS = List.of(
            DLC_ROOT,
            TACZ_ROOT,
            RESOURCEPACK_ROOT,
            DATAPACK_ROOT
    );

    /**
     * The order of this list is the order in which the entries are handed out.
     * SERVER_SUPPORT_CLIENT and the API options are left out here and grouped in SERVER_CONFIGS.
     */
    private static final List<IConfigBase> UI_CONFIGS = List.of(
            ENABLE_ALL_BUTTON,
            CONFIG_BUTTON,
            U_BUTTON,
            UPDATE_MANAGER_ON,
            SELF_UPDATE_AUTO_CHECK_ON,
            PRESET_FUNC_ON,
            SHOW_ON_FIRST_RUN,
            ALARM_WAITING_TIME,
            MODPACK_URL,
            UPDATE_GITHUB_REPO,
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
    );

    private static final List<IConfigBase> SERVER_CONFIGS = List.of(
            SERVER_SUPPORT_CLIENT,
            API_ENABLED,
            API_PORT,
            API_TOKEN
    );

    private static final List<IConfigBase> DOWNLOAD_CONFIGS = List.of(
            MAX_CONCURRENT_DOWNLOADS,
            MAX_SEGMENTS_PER_FILE,
            MIN_SEGMENT_MB,
            MAX_RETRY,
            CONNECT_TIMEOUT_SECONDS,
            TASK_TIMEOUT_SECONDS
    );

    /**
     * Every call returns the same shared list. An edit made to an option through it is what
     * applyToConfig later reads.
     */
    public static List<IConfigBase> getPathConfigs() {
        return PATH_CONFIGS;
    }

    public static List<IConfigBase> getUiConfigs() {
        return UI_CONFIGS;
    }

    public static List<IConfigBase> getServerConfigs() {
        return SERVER_CONFIGS;
    }

    public static List<IConfigBase> getDownloadConfigs() {
        return DOWNLOAD_CONFIGS;
    }

    /**
     * Overwrites every option with the current DlcPathConfig value, undoing any unsaved edits in
     * the options. The four roots come from the raw getters. Download values are converted, for
     * example 20971520 bytes becomes 20 MB and 5000 ms becomes 5 s.
     */
    public static void syncFromConfig() {
        DLC_ROOT.setValueFromString(DlcPathConfig.getDlcRootRaw());
        TACZ_ROOT.setValueFromString(DlcPathConfig.getTaczRootRaw());
        RESOURCEPACK_ROOT.setValueFromString(DlcPathConfig.getResourcepackRootRaw());
        DATAPACK_ROOT.setValueFromString(DlcPathConfig.getDatapackRootRaw());

        ENABLE_ALL_BUTTON.setBooleanValue(DlcPathConfig.isEnableAllButtonShown());
        CONFIG_BUTTON.setBooleanValue(DlcPathConfig.isConfigButtonShown());
        U_BUTTON.setBooleanValue(DlcPathConfig.isUButtomShown());
        UPDATE_MANAGER_ON.setBooleanValue(DlcPathConfig.isUpdateManagerOn());
        SELF_UPDATE_AUTO_CHECK_ON.setBooleanValue(DlcPathConfig.isSelfUpdateAutoCheckOn());
        PRESET_FUNC_ON.setBooleanValue(DlcPathConfig.isPresetFuncOn());
        SHOW_ON_FIRST_RUN.setBooleanValue(DlcPathConfig.isShowOnFirstRun());
        ALARM_WAITING_TIME.setIntegerValue(DlcPathConfig.getAlarmWaitingTime());
        SERVER_SUPPORT_CLIENT.setBooleanValue(DlcPathConfig.isServerSupportOn());
        MODPACK_URL.setValueFromString(DlcPathConfig.getModpackUrl());
        UPDATE_GITHUB_REPO.setValueFromString(DlcPathConfig.getUpdateGithubRepoUrl());
        API_ENABLED.setBooleanValue(DlcPathConfig.isApiEnabled());
        API_PORT.setIntegerValue(DlcPathConfig.getApiPort());
        API_TOKEN.setValueFromString(DlcPathConfig.getApiToken());
        NOTICE_DISPLAY_MODE.setValueFromString(DlcPathConfig.getNoticeDisplayMode());
        NOTICE_BUTTON_ANCHOR.setValueFromString(DlcPathConfig.getNoticeButtonAnchor());
        NOTICE_BUTTON_OFFSET_X.setIntegerValue(DlcPathConfig.getNoticeButtonOffsetX());
        NOTICE_BUTTON_OFFSET_Y.setIntegerValue(DlcPathConfig.getNoticeButtonOffsetY());
        NOTICE_PANEL_ANCHOR.setValueFromString(DlcPathConfig.getNoticePanelAnchor());
        NOTICE_PANEL_OFFSET_X.setIntegerValue(DlcPathConfig.getNoticePanelOffsetX());
        NOTICE_PANEL_OFFSET_Y.setIntegerValue(DlcPathConfig.getNoticePanelOffsetY());
        NOTICE_PANEL_WIDTH.setIntegerValue(DlcPathConfig.getNoticePanelWidth());
        NOTICE_PANEL_HEIGHT.setIntegerValue(DlcPathConfig.getNoticePanelHeight());
        TITLE_ANCHOR.setValueFromString(DlcPathConfig.getTitleAnchor());
        TITLE_OFFSET_X.setIntegerValue(DlcPathConfig.getTitleOffsetX());
        TITLE_OFFSET_Y.setIntegerValue(DlcPathConfig.getTitleOffsetY());
        TITLE_UPDATE_ANCHOR.setValueFromString(DlcPathConfig.getTitleUpdateAnchor());
        TITLE_UPDATE_OFFSET_X.setIntegerValue(DlcPathConfig.getTitleUpdateOffsetX());
        TITLE_UPDATE_OFFSET_Y.setIntegerValue(DlcPathConfig.getTitleUpdateOffsetY());

        MAX_CONCURRENT_DOWNLOADS.setIntegerValue(DlcPathConfig.getMaxConcurrentDownloads());
        MAX_SEGMENTS_PER_FILE.setIntegerValue(DlcPathConfig.getMaxSegmentsPerFile());
        // toMb rounds up to whole megabytes, so 20971521 bytes shows as 21 MB and applying it back
        // stores 22020096 bytes.
        MIN_SEGMENT_MB.setIntegerValue(toMb(DlcPathConfig.getMinSegmentBytes()));
        MAX_RETRY.setIntegerValue(DlcPathConfig.getMaxRetryCount());
        // Integer division truncates, so 1500 ms shows as 1 s, and 500 ms gives 0, which Math.max
        // raises to 1 to stay inside the option's minimum of 1.
        CONNECT_TIMEOUT_SECONDS.setIntegerValue(Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000));
        TASK_TIMEOUT_SECONDS.setIntegerValue(Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000));
    }

    /**
     * Pushes every option value into DlcPathConfig in the same order that syncFromConfig reads
     * them. Only the download values are converted; the rest go through unchanged.
     */
    public static void applyToConfig() {
        DlcPathConfig.setDlcRoot(DLC_ROOT.getStringValue());
        DlcPathConfig.setTaczRoot(TACZ_ROOT.getStringValue());
        DlcPathConfig.setResourcepackRoot(RESOURCEPACK_ROOT.getStringValue());
        DlcPathConfig.setDatapackRoot(DATAPACK_ROOT.getStringValue());

        DlcPathConfig.setEnableAllButtonShown(ENABLE_ALL_BUTTON.getBooleanValue());
        DlcPathConfig.setConfigButtonShown(CONFIG_BUTTON.getBooleanValue());
        DlcPathConfig.setUButtomShown(U_BUTTON.getBooleanValue());
        DlcPathConfig.setUpdateManagerOn(UPDATE_MANAGER_ON.getBooleanValue());
        DlcPathConfig.setSelfUpdateAutoCheckOn(SELF_UPDATE_AUTO_CHECK_ON.getBooleanValue());
        DlcPathConfig.setPresetFuncOn(PRESET_FUNC_ON.getBooleanValue());
        DlcPathConfig.setShowOnFirstRun(SHOW_ON_FIRST_RUN.getBooleanValue());
        DlcPathConfig.setAlarmWaitingTime(ALARM_WAITING_TIME.getIntegerValue());
        DlcPathConfig.setServerSupportOn(SERVER_SUPPORT_CLIENT.getBooleanValue());
        DlcPathConfig.setModpackUrl(MODPACK_URL.getStringValue());
        DlcPathConfig.setUpdateGithubRepoUrl(UPDATE_GITHUB_REPO.getStringValue());
        DlcPathConfig.setApiEnabled(API_ENABLED.getBooleanValue());
        DlcPathConfig.setApiPort(API_PORT.getIntegerValue());
        DlcPathConfig.setApiToken(API_TOKEN.getStringValue());
        DlcPathConfig.setNoticeDisplayMode(NOTICE_DISPLAY_MODE.getStringValue());
        DlcPathConfig.setNoticeButtonAnchor(NOTICE_BUTTON_ANCHOR.getStringValue());
        DlcPathConfig.setNoticeButtonOffsetX(NOTICE_BUTTON_OFFSET_X.getIntegerValue());
        DlcPathConfig.setNoticeButtonOffsetY(NOTICE_BUTTON_OFFSET_Y.getIntegerValue());
        DlcPathConfig.setNoticePanelAnchor(NOTICE_PANEL_ANCHOR.getStringValue());
        DlcPathConfig.setNoticePanelOffsetX(NOTICE_PANEL_OFFSET_X.getIntegerValue());
        DlcPathConfig.setNoticePanelOffsetY(NOTICE_PANEL_OFFSET_Y.getIntegerValue());
        DlcPathConfig.setNoticePanelWidth(NOTICE_PANEL_WIDTH.getIntegerValue());
        DlcPathConfig.setNoticePanelHeight(NOTICE_PANEL_HEIGHT.getIntegerValue());
        DlcPathConfig.setTitleAnchor(TITLE_ANCHOR.getStringValue());
        DlcPathConfig.setTitleOffsetX(TITLE_OFFSET_X.getIntegerValue());
        DlcPathConfig.setTitleOffsetY(TITLE_OFFSET_Y.getIntegerValue());
        DlcPathConfig.setTitleUpdateAnchor(TITLE_UPDATE_ANCHOR.getStringValue());
        DlcPathConfig.setTitleUpdateOffsetX(TITLE_UPDATE_OFFSET_X.getIntegerValue());
        DlcPathConfig.setTitleUpdateOffsetY(TITLE_UPDATE_OFFSET_Y.getIntegerValue());

        DlcPathConfig.setMaxConcurrentDownloads(MAX_CONCURRENT_DOWNLOADS.getIntegerValue());
        DlcPathConfig.setMaxSegmentsPerFile(MAX_SEGMENTS_PER_FILE.getIntegerValue());
        // Math.max keeps at least 1 MB, and the 1024L factors make the multiply long. Even
        // Integer.MAX_VALUE MB fits, and 20 MB becomes 20971520 bytes.
        DlcPathConfig.setMinSegmentBytes(Math.max(1, MIN_SEGMENT_MB.getIntegerValue()) * 1024L * 1024L);
        DlcPathConfig.setMaxRetryCount(MAX_RETRY.getIntegerValue());
        // The multiply is in int and stays in range because of the 36000 cap. A sync followed by
        // an apply turns 1500 ms into 1000 ms, since the seconds option cannot hold the fraction.
        DlcPathConfig.setConnectTimeoutMs(CONNECT_TIMEOUT_SECONDS.getIntegerValue() * 1000);
        DlcPathConfig.setTaskTimeoutMs(TASK_TIMEOUT_SECONDS.getIntegerValue() * 1000);
    }

    /**
     * Ceiling division by one mebibyte, clamped into the option's range 1 to Integer.MAX_VALUE.
     * For example, 0 bytes gives 0 and is raised to 1, 1 byte gives 1, and 20971520 bytes gives
     * exactly 20.
     */
    private static int toMb(long bytes) {
        long mb = (bytes + (1024L * 1024L) - 1L) / (1024L * 1024L);
        if (mb < 1L) {
            return 1;
        }
        if (mb > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) mb;
    }

    /**
     * A string option whose title and tooltip come from translation keys. An empty comment is
     * passed to the superclass because getComment supplies the text instead.
     */
    private static class DlcConfigString extends ConfigString {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigString(String name, String defaultValue, String commentKey, String translationKey) {
            super(name, defaultValue, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            // The translation is looked up on each call rather than stored, so the title follows
            // the active language.
            return StringUtils.translate(translationKey);
        }

        /**
         * A null or blank key returns an empty tooltip instead of being sent to translate. Every
         * constructor call in this class passes a non-blank key.
         */
        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }

    /**
     * The boolean counterpart of DlcConfigString, with the same key handling for title and
     * tooltip.
     */
    private static class DlcConfigBoolean extends ConfigBoolean {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigBoolean(String name, boolean defaultValue, String commentKey, String translationKey) {
            // The option name is also passed as the fourth argument to the malilib boolean
            // constructor. The shown title still comes from getConfigGuiDisplayName.
            super(name, defaultValue, "", name);
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            return StringUtils.translate(translationKey);
        }

        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }

    /**
     * The integer counterpart of DlcConfigString. It also forwards the min and max bounds that the
     * option declarations above rely on.
     */
    private static class DlcConfigInteger extends ConfigInteger {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigInteger(String name, int defaultValue, int min, int max, String commentKey, String translationKey) {
            // The min and max go to ConfigInteger as given. The declarations above always pass min
            // no greater than default and default no greater than max.
            super(name, defaultValue, min, max, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            return StringUtils.translate(translationKey);
        }

        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }
}
