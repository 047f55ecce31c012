/*
 * Holds the mod's settings in static fields and moves them between memory and two config files,
 * "config.dc" and "config-server.dc", in a "dlc_manager" folder under the platform config
 * directory. loadClient and loadServer reset defaults, read named sections through per-key reader
 * maps that check and bound each value, create the file if it is absent, and then walk the known
 * DLC folders. The client load resets every field, while the server load resets only server, API
 * and server-URL fields. Saving builds a new JSON tree from the fields and hands it to DcConfigIO.
 * Getters turn stored values into usable ones: comma-separated root strings become resolved path
 * lists, download settings become bytes and milliseconds, and anchor names become screen
 * coordinates.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Runtime storage paths for dlc_manager config and download behavior.
 */
public class DlcPathConfig {
    public static final String MOD_ID = "dlc_manager";
    /**
     * Subfolder of the platform config directory that holds both manager files; the load, ensure,
     * save and migrate steps each resolve it again from CrossPlatformRuntime.configDir().
     */
    private static final String CONFIG_DIR = "dlc_manager";
    /**
     * Base names only; managerConfigPath appends ".dc", and isManagerConfigFile compares stripped
     * file names against these two ignoring case.
     */
    private static final String CONFIG_NAME = "config";
    private static final String CONFIG_SERVER_NAME = "config-server";

    /**
     * Root defaults are relative. resolvePath places the DLC, resourcepack and datapack roots
     * under the game directory, while the tacz default is resolved against each DLC root instead.
     */
    public static final String DEFAULT_DLC_ROOT = "DLC";
    public static final String DEFAULT_TACZ_DLC_ROOT = "tacz";
    public static final String DEFAULT_RESOURCEPACK_ROOT = "resourcepacks";
    public static final String DEFAULT_DATAPACK_ROOT = "datapacks";
    public static final boolean DEFAULT_ENABLE_ALL_SHOWN = true;
    public static final boolean DEFAULT_CONFIG_BUTTON_SHOWN = false;
    public static final boolean DEFAULT_U_BUTTON_SHOWN = true;
    public static final boolean DEFAULT_UPDATE_MANAGER_ON = true;
    public static final boolean DEFAULT_SELF_UPDATE_AUTO_CHECK_ON = true;
    public static final boolean DEFAULT_PRESET_FUNC_ON = true;
    public static final boolean DEFAULT_SHOW_ON_FIRST_RUN = false;
    /**
     * Alarm waiting time is accepted only in 0..10 by both the setter and the reader; anything
     * outside falls back to this 0.
     */
    public static final int DEFAULT_ALARM_WAITING_TIME = 0;
    public static final boolean DEFAULT_SERVER_SUPPORT = false;
    /**
     * Server port must be 1..65535; clampInt replaces an out-of-range value with this default
     * instead of moving it to the nearest bound, so 0 becomes 29690.
     */
    public static final int DEFAULT_SERVER_PORT = 29690;
    public static final String DEFAULT_SERVER_PASSWORD = "";
    public static final boolean DEFAULT_API_ENABLED = false;
    /**
     * Unlike the server and RCON ports, the API port range starts at 0, so 0 is kept as given.
     */
    public static final int DEFAULT_API_PORT = 10086;
    public static final String DEFAULT_API_TOKEN = "";
    /**
     * The three RCON defaults double as the test in writeServer: while all three still equal these
     * values, the rcon keys are left out of the server section.
     */
    public static final String DEFAULT_RCON_HOST = "";
    public static final int DEFAULT_RCON_PORT = 25575;
    public static final String DEFAULT_RCON_PASSWORD = "";

    /**
     * "auto" makes computeAnchoredPosition use the caller's default coordinates plus the stored
     * offsets instead of a screen edge.
     */
    public static final String DEFAULT_TITLE_ANCHOR = "auto";
    public static final int DEFAULT_TITLE_OFFSET_X = 0;
    public static final int DEFAULT_TITLE_OFFSET_Y = 0;
    public static final String DEFAULT_TITLE_UPDATE_ANCHOR = "auto";
    public static final int DEFAULT_TITLE_UPDATE_OFFSET_X = 0;
    public static final int DEFAULT_TITLE_UPDATE_OFFSET_Y = 0;

    /**
     * normalizeNoticeDisplayMode also returns this value for null, blank or unrecognised modes, so
     * the stored mode is one of three canonical strings.
     */
    public static final String DEFAULT_NOTICE_DISPLAY_MODE = "manager_button";
    public static final String DEFAULT_NOTICE_BUTTON_ANCHOR = "bottom_right";
    public static final int DEFAULT_NOTICE_BUTTON_OFFSET_X = 0;
    public static final int DEFAULT_NOTICE_BUTTON_OFFSET_Y = 0;
    public static final String DEFAULT_NOTICE_PANEL_ANCHOR = "top_left";
    public static final int DEFAULT_NOTICE_PANEL_OFFSET_X = 0;
    public static final int DEFAULT_NOTICE_PANEL_OFFSET_Y = 0;
    public static final int DEFAULT_NOTICE_PANEL_WIDTH = 0;
    public static final int DEFAULT_NOTICE_PANEL_HEIGHT = 0;
    /**
     * Notice offsets are bounded to -1000..1000 by saturating, so 1500 is stored as 1000 and not
     * reset to the default.
     */
    public static final int MAX_NOTICE_OFFSET = 1000;
    /**
     * Notice panel width and height are bounded to 0..1000 the same saturating way.
     */
    public static final int MAX_NOTICE_PANEL_SIZE = 1000;

    /**
     * Download defaults are also what the getters return when a stored value is below 1.
     */
    public static final int DEFAULT_MAX_CONCURRENT_DOWNLOADS = 5;
    public static final int DEFAULT_MAX_SEGMENTS_PER_FILE = 4;
    /**
     * Stored in megabytes; getMinSegmentBytes multiplies by 1024 twice, so this default yields
     * 20971520 bytes.
     */
    public static final int DEFAULT_MIN_SEGMENT_MB = 20;
    public static final int DEFAULT_MAX_RETRY = 5;
    /**
     * Timeouts are stored in seconds and handed out in milliseconds by getConnectTimeoutMs and
     * getTaskTimeoutMs.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 5;
    public static final int DEFAULT_TASK_TIMEOUT_SECONDS = 60;

    public static final String DEFAULT_MODPACK_URL = "";
    public static final String DEFAULT_UPDATE_GITHUB_REPO_URL = "";

    /**
     * The four root fields keep the raw text from the file, which may be blank or a
     * comma-separated list; only the getters trim, split and resolve it.
     */
    private static String dlcRoot = DEFAULT_DLC_ROOT;
    private static String taczRoot = DEFAULT_TACZ_DLC_ROOT;
    private static String resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
    private static String datapackRoot = DEFAULT_DATAPACK_ROOT;
    private static boolean enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
    private static boolean configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
    private static boolean uButtonShown = DEFAULT_U_BUTTON_SHOWN;
    private static boolean updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
    private static boolean selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
    private static boolean presetFuncOn = DEFAULT_PRESET_FUNC_ON;
    private static boolean showOnFirstRun = DEFAULT_SHOW_ON_FIRST_RUN;
    /**
     * Range 0..10, enforced in setAlarmWaitingTime and in both ui readers.
     */
    private static int alarmWaitingTime = DEFAULT_ALARM_WAITING_TIME;
    /** config 文件中 ui.serverSupport。 */
    private static boolean serverSupportClient = DEFAULT_SERVER_SUPPORT;
    /** config-server 中 server.serverSupport。 */
    private static boolean serverSupportServer = DEFAULT_SERVER_SUPPORT;
    /**
     * One field is shared by the server file, buildServerConfigJson and applyServerConfigJson; the
     * client file has no key for it.
     */
    private static int serverPort = DEFAULT_SERVER_PORT;
    private static String serverPassword = DEFAULT_SERVER_PASSWORD;
    private static boolean apiEnabled = DEFAULT_API_ENABLED;
    private static int apiPort = DEFAULT_API_PORT;
    private static String apiToken = DEFAULT_API_TOKEN;
    private static String serverRconHost = DEFAULT_RCON_HOST;
    private static int serverRconPort = DEFAULT_RCON_PORT;
    private static String serverRconPassword = DEFAULT_RCON_PASSWORD;
    private static String titleAnchor = DEFAULT_TITLE_ANCHOR;
    private static int titleOffsetX = DEFAULT_TITLE_OFFSET_X;
    private static int titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
    private static String titleUpdateAnchor = DEFAULT_TITLE_UPDATE_ANCHOR;
    private static int titleUpdateOffsetX = DEFAULT_TITLE_UPDATE_OFFSET_X;
    private static int titleUpdateOffsetY = DEFAULT_TITLE_UPDATE_OFFSET_Y;
    private static String noticeDisplayMode = DEFAULT_NOTICE_DISPLAY_MODE;
    private static String noticeButtonAnchor = DEFAULT_NOTICE_BUTTON_ANCHOR;
    private static int noticeButtonOffsetX = DEFAULT_NOTICE_BUTTON_OFFSET_X;
    private static int noticeButtonOffsetY = DEFAULT_NOTICE_BUTTON_OFFSET_Y;
    private static String noticePanelAnchor = DEFAULT_NOTICE_PANEL_ANCHOR;
    private static int noticePanelOffsetX = DEFAULT_NOTICE_PANEL_OFFSET_X;
    private static int noticePanelOffsetY = DEFAULT_NOTICE_PANEL_OFFSET_Y;
    private static int noticePanelWidth = DEFAULT_NOTICE_PANEL_WIDTH;
    private static int noticePanelHeight = DEFAULT_NOTICE_PANEL_HEIGHT;
    /** config 文件中 ui.modpackUrl；客户端远程包下载地址。 */
    private static String modpackUrlClient = DEFAULT_MODPACK_URL;
    /** config 文件中 ui.updateGithubRepo；客户端 GitHub 更新仓库。 */
    private static String updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
    /** config-server 中 server.modpackUrl；服务端远程包下载地址。 */
    private static String modpackUrlServer = DEFAULT_MODPACK_URL;
    /** config-server 中 server.updateGithubRepo；服务端 GitHub 更新仓库。 */
    private static String updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
    /**
     * Download fields hold counts, megabytes and seconds exactly as written to the file; unit
     * conversion happens only in the getters and the byte/millisecond setters.
     */
    private static int maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
    private static int maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
    private static int minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
    private static int maxRetryCount = DEFAULT_MAX_RETRY;
    private static int connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
    private static int taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;

    /**
     * Plain load maps to the client path; server code has to call loadServer explicitly.
     */
    public static void load() {
        loadClient();
    }

    /**
     * 客户端入口：读 {@code config.dc}，未找到则生成 {@code config.dc}。
     */
    public static void loadClient() {
        // Reading comes first so that a missing file is created from the reset defaults. Migration
        // runs last because it walks getDlcRoots(), which depends on the dlcRoot value just
        // loaded.
        loadClientFromDisk();
        ensureClientConfigFile();
        migrateKnownConfigsToDc();
    }

    /**
     * 服务端入口：读 {@code config-server.dc}，未找到则生成 {@code config-server.dc}。
     */
    public static void loadServer() {
        // resetServerDefaults clears only server-owned fields, so ui, path and download values
        // from an earlier client load survive unless the server file overrides them key by key.
        loadServerFromDisk();
        ensureServerConfigFile();
        // Same migration walk as the client path, run against the DLC roots now in memory.
        migrateKnownConfigsToDc();
    }

    public static void save() {
        // Delegates to saveClient, which writes only config.dc.
        saveClient();
    }

    public static void saveClient() {
        saveClientToDisk();
    }

    public static void saveServer() {
        saveServerToDisk();
    }

    /**
     * 构建当前内存配置中的服务端段（与客户端 {@code config} 分离）。
     */
    public static JsonObject buildServerConfigJson() {
        // Sections are written in the same order and with the same writers as saveServerToDisk, so
        // the result has the config-server layout that applyServerConfigJson reads back.
        JsonObject root = new JsonObject();
        writeApi(root);
        writeServer(root);
        writeServerUi(root);
        writePaths(root);
        writeDownloads(root);
        return root;
    }

    /**
     * 将 {@code config-server} 格式的 JSON 应用到内存（覆盖服务端相关项）。
     */
    public static void applyServerConfigJson(JsonObject root) {
        // A null tree changes nothing. There is no reset here, so any key missing from the tree
        // leaves its field at its current value.
        if (root == null) {
            return;
        }
        // Same five sections and reader maps as loadFromServerJson, so a tree from
        // buildServerConfigJson round-trips.
        readSection(root, "api", buildApiReaders());
        readSection(root, "server", buildServerReaders());
        readSection(root, "ui", buildServerUiReaders());
        readSection(root, "paths", buildPathReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    public static Path getDlcRoot() {
        // Index 0 cannot fail: resolvePaths adds the fallback root whenever no entry survives the
        // split, so the list is never empty.
        return getDlcRoots().get(0);
    }

    public static Path getTaczRoot() {
        // resolvePathsRelativeToDlc also returns at least one path, because getDlcRoots is never
        // empty and its fallback branch adds a path under the first DLC root.
        return getTaczDlcRoots().get(0);
    }

    public static Path getResourcepackRoot() {
        return getResourcepackRoots().get(0);
    }

    public static Path getDatapackRoot() {
        return getDatapackRoots().get(0);
    }

    public static List<Path> getDlcRoots() {
        // For example, a dlcRoot of "DLC, /srv/extra" gives [gameDir/DLC, /srv/extra], each
        // normalized.
        return resolvePaths(getDlcRootRaw(), DEFAULT_DLC_ROOT);
    }

    public static List<Path> getTaczDlcRoots() {
        // Relative tacz entries are resolved against the DLC roots, not the game directory.
        return resolvePathsRelativeToDlc(getTaczRootRaw(), DEFAULT_TACZ_DLC_ROOT);
    }

    public static List<Path> getResourcepackRoots() {
        return resolvePaths(getResourcepackRootRaw(), DEFAULT_RESOURCEPACK_ROOT);
    }

    public static List<Path> getDatapackRoots() {
        return resolvePaths(getDatapackRootRaw(), DEFAULT_DATAPACK_ROOT);
    }

    public static String getDlcRootRaw() {
        // Raw getters return the stored text, or the default when it is null or blank, without
        // splitting or resolving it.
        return stringOrDefault(dlcRoot, DEFAULT_DLC_ROOT);
    }

    public static String getTaczRootRaw() {
        return stringOrDefault(taczRoot, DEFAULT_TACZ_DLC_ROOT);
    }

    public static String getResourcepackRootRaw() {
        return stringOrDefault(resourcepackRoot, DEFAULT_RESOURCEPACK_ROOT);
    }

    public static String getDatapackRootRaw() {
        return stringOrDefault(datapackRoot, DEFAULT_DATAPACK_ROOT);
    }

    public static boolean isEnableAllButtonShown() {
        return enableAllButtonShown;
    }

    public static boolean isConfigButtonShown() {
        return configButtonShown;
    }

    public static boolean isUButtomShown() {
        return uButtonShown;
    }

    public static boolean isUpdateManagerOn() {
        return updateManagerOn;
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return selfUpdateAutoCheckOn;
    }

    public static boolean isPresetFuncOn() {
        return presetFuncOn;
    }

    public static boolean isShowOnFirstRun() {
        return showOnFirstRun;
    }

    public static int getAlarmWaitingTime() {
        return alarmWaitingTime;
    }

    public static boolean isServerSupportOn() {
        // Returns the client-file ui.serverSupport flag; the server-side flag is read through
        // isServerSupportOnServer.
        return serverSupportClient;
    }

    /**
     * 服务端运行专用：config-server server.serverSupport。
     */
    public static boolean isServerSupportOnServer() {
        return serverSupportServer;
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static String getServerPassword() {
        return serverPassword;
    }

    public static boolean isApiEnabled() {
        return apiEnabled;
    }

    public static int getApiPort() {
        return apiPort;
    }

    public static String getApiToken() {
        return apiToken;
    }

    public static String getServerRconHost() {
        return serverRconHost;
    }

    public static int getServerRconPort() {
        return serverRconPort;
    }

    public static String getServerRconPassword() {
        return serverRconPassword;
    }

    public static String getTitleAnchor() {
        return titleAnchor;
    }

    public static int getTitleOffsetX() {
        return titleOffsetX;
    }

    public static int getTitleOffsetY() {
        return titleOffsetY;
    }

    public static String getTitleUpdateAnchor() {
        return titleUpdateAnchor;
    }

    public static int getTitleUpdateOffsetX() {
        return titleUpdateOffsetX;
    }

    public static int getTitleUpdateOffsetY() {
        return titleUpdateOffsetY;
    }

    public static String getNoticeDisplayMode() {
        return noticeDisplayMode == null ? DEFAULT_NOTICE_DISPLAY_MODE : noticeDisplayMode;
    }

    public static boolean isNoticeDisplayModeManagerButton() {
        // The comparison is case-insensitive, although the stored mode has already been normalized
        // to lower-case canonical text.
        return "manager_button".equalsIgnoreCase(getNoticeDisplayMode());
    }

    public static boolean isNoticeDisplayModeMainMenuButton() {
        return "main_menu_button".equalsIgnoreCase(getNoticeDisplayMode());
    }

    public static boolean isNoticeDisplayModeMainMenuPanel() {
        return "main_menu_panel".equalsIgnoreCase(getNoticeDisplayMode());
    }

    public static String getNoticeButtonAnchor() {
        // The blank check is needed here because the ui reader stores whatever string the file
        // holds, blank included, while only the setter replaces blank with the default.
        return noticeButtonAnchor == null || noticeButtonAnchor.isBlank()
                ? DEFAULT_NOTICE_BUTTON_ANCHOR : noticeButtonAnchor;
    }

    public static int getNoticeButtonOffsetX() {
        return noticeButtonOffsetX;
    }

    public static int getNoticeButtonOffsetY() {
        return noticeButtonOffsetY;
    }

    public static String getNoticePanelAnchor() {
        // Same blank-to-default rule as the button anchor, for values that arrive through the
        // reader.
        return noticePanelAnchor == null || noticePanelAnchor.isBlank()
                ? DEFAULT_NOTICE_PANEL_ANCHOR : noticePanelAnchor;
    }

    public static int getNoticePanelOffsetX() {
        return noticePanelOffsetX;
    }

    public static int getNoticePanelOffsetY() {
        return noticePanelOffsetY;
    }

    public static int getNoticePanelWidth() {
        // Never negative, even though setters and readers already bound the field to 0..1000.
        return Math.max(0, noticePanelWidth);
    }

    public static int getNoticePanelHeight() {
        return Math.max(0, noticePanelHeight);
    }

    /** 客户端远程包下载地址。 */
    public static String getModpackUrl() {
        // Null becomes an empty string, so callers can test isEmpty without a null check.
        return modpackUrlClient == null ? "" : modpackUrlClient;
    }

    /** 客户端 GitHub 更新仓库。 */
    public static String getUpdateGithubRepoUrl() {
        return updateGithubRepoClient == null ? "" : updateGithubRepoClient;
    }

    /** 服务端远程包下载地址。 */
    public static String getServerModpackUrl() {
        // Server copy of the package URL, filled only from the server section, never from the
        // client ui section.
        return modpackUrlServer == null ? "" : modpackUrlServer;
    }

    /** 服务端 GitHub 更新仓库。 */
    public static String getServerUpdateGithubRepoUrl() {
        return updateGithubRepoServer == null ? "" : updateGithubRepoServer;
    }

    /**
     * 计算装配按钮最终绝对坐标；anchor 解析失败回落到默认坐标。
     */
    public static int[] computeTitleButtonPosition(int screenWidth, int screenHeight,
                                                   int buttonWidth, int buttonHeight,
                                                   int defaultX, int defaultY) {
        // Title-button wrapper: supplies the title anchor and offsets and leaves the arithmetic to
        // computeAnchoredPosition.
        return computeAnchoredPosition(getTitleAnchor(), getTitleOffsetX(), getTitleOffsetY(),
                screenWidth, screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    /**
     * 计算更新管理按钮最终绝对坐标；anchor 解析规则与装配按钮一致。
     */
    public static int[] computeTitleUpdateButtonPosition(int screenWidth, int screenHeight,
                                                         int buttonWidth, int buttonHeight,
                                                         int defaultX, int defaultY) {
        // Uses its own anchor and offsets, so the update button can be placed independently unless
        // its anchor is auto.
        return computeAnchoredPosition(getTitleUpdateAnchor(), getTitleUpdateOffsetX(), getTitleUpdateOffsetY(),
                screenWidth, screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    /** 计算公示立即提醒组件按钮最终绝对坐标。 */
    public static int[] computeNoticeButtonPosition(int screenWidth, int screenHeight,
                                                    int buttonWidth, int buttonHeight,
                                                    int defaultX, int defaultY) {
        // Notice button offsets are already bounded to plus or minus MAX_NOTICE_OFFSET when
        // stored.
        return computeAnchoredPosition(getNoticeButtonAnchor(), getNoticeButtonOffsetX(), getNoticeButtonOffsetY(),
                screenWidth, screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    /** 计算公示立即提醒组件面板最终绝对坐标。 */
    public static int[] computeNoticePanelPosition(int screenWidth, int screenHeight,
                                                   int panelWidth, int panelHeight,
                                                   int defaultX, int defaultY) {
        // Passes the panel size where the other wrappers pass button size, so edge anchors keep
        // the whole panel on screen.
        return computeAnchoredPosition(getNoticePanelAnchor(), getNoticePanelOffsetX(), getNoticePanelOffsetY(),
                screenWidth, screenHeight, panelWidth, panelHeight, defaultX, defaultY);
    }

    /**
     * 仅当 titleUpdateAnchor 为 "auto"（或空 / null）时返回 true。
     */
    public static boolean isTitleUpdateAnchorAuto() {
        String anchor = getTitleUpdateAnchor();
        // Same auto test that computeAnchoredPosition applies before it looks at the anchor name.
        return anchor == null || anchor.isBlank() || "auto".equalsIgnoreCase(anchor);
    }

    /**
     * 当 titleUpdateAnchor 为 "auto" 且装配按钮位于屏幕右侧（top_right / right / bottom_right）时，
     * 更新管理按钮应放在装配按钮的左侧。
     */
    public static boolean shouldPlaceTitleUpdateButtonLeftOfTitle() {
        // A non-auto update anchor is positioned on its own, so no relative placement is needed.
        if (!isTitleUpdateAnchorAuto()) {
            return false;
        }
        String anchor = getTitleAnchor();
        if (anchor == null) {
            return false;
        }
        // Only trimming and lower-casing are applied here, so only these three exact spellings
        // count as right-side anchors.
        String normalized = anchor.trim().toLowerCase(java.util.Locale.ROOT);
        return "top_right".equals(normalized)
                || "right".equals(normalized)
                || "bottom_right".equals(normalized);
    }

    /**
     * Maps an anchor name to the top-left corner of a box of buttonWidth by buttonHeight on the
     * screen, then adds the offsets; the result is {x, y}.
     */
    private static int[] computeAnchoredPosition(String anchor, int offsetX, int offsetY,
                                                 int screenWidth, int screenHeight,
                                                 int buttonWidth, int buttonHeight,
                                                 int defaultX, int defaultY) {
        if (anchor == null || anchor.isBlank() || "auto".equalsIgnoreCase(anchor)) {
            // Auto case example: default (10, 20) with offset (5, -3) gives (15, 17).
            return new int[]{defaultX + offsetX, defaultY + offsetY};
        }
        // Normalizing makes " Top Right " into "top_right". Hyphens are not replaced, which is why
        // the hyphenated forms appear as separate case labels.
        String a = anchor.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        int x;
        int y;
        switch (a) {
            case "top_left", "topleft", "top-left" -> {
                x = 0;
                y = 0;
            }
            case "top", "top_center", "topcenter" -> {
                // Centering uses integer division: screen 320 and button 100 give x = 110, and an
                // odd gap of 221 also gives 110.
                x = (screenWidth - buttonWidth) / 2;
                y = 0;
            }
            case "top_right", "topright", "top-right" -> {
                // Right alignment puts the box flush with the right edge; a box wider than the
                // screen gives a negative x.
                x = screenWidth - buttonWidth;
                y = 0;
            }
            case "left", "center_left", "centerleft" -> {
                x = 0;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "center", "middle" -> {
                x = (screenWidth - buttonWidth) / 2;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "right", "center_right", "centerright" -> {
                x = screenWidth - buttonWidth;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "bottom_left", "bottomleft", "bottom-left" -> {
                x = 0;
                // Bottom alignment subtracts the box height, so screen 240 and button 20 give y =
                // 220.
                y = screenHeight - buttonHeight;
            }
            case "bottom", "bottom_center", "bottomcenter" -> {
                x = (screenWidth - buttonWidth) / 2;
                y = screenHeight - buttonHeight;
            }
            case "bottom_right", "bottomright", "bottom-right" -> {
                x = screenWidth - buttonWidth;
                y = screenHeight - buttonHeight;
            }
            default -> {
                // An unknown anchor name falls back to the default coordinates; the offsets are
                // still added below.
                x = defaultX;
                y = defaultY;
            }
        }
        // Offsets apply after anchoring: bottom_right on a 320x240 screen with a 100x20 button and
        // offset (-4, -4) gives (216, 216).
        return new int[]{x + offsetX, y + offsetY};
    }

    public static int getMaxConcurrentDownloads() {
        int value = maxConcurrentDownloads;
        // Below 1 reads as the default; the setter and reader already raise values to at least 1.
        return value < 1 ? DEFAULT_MAX_CONCURRENT_DOWNLOADS : value;
    }

    public static int getMaxSegmentsPerFile() {
        int value = maxSegmentsPerFile;
        return value < 1 ? DEFAULT_MAX_SEGMENTS_PER_FILE : value;
    }

    public static long getMinSegmentBytes() {
        int value = minSegmentMb;
        if (value < 1) {
            value = DEFAULT_MIN_SEGMENT_MB;
        }
        // Long arithmetic keeps the product from overflowing int: even Integer.MAX_VALUE megabytes
        // fits in a long.
        return value * 1024L * 1024L;
    }

    public static int getMaxRetryCount() {
        int value = maxRetryCount;
        return value < 1 ? DEFAULT_MAX_RETRY : value;
    }

    public static int getConnectTimeoutMs() {
        int value = connectTimeoutSeconds;
        if (value < 1) {
            value = DEFAULT_CONNECT_TIMEOUT_SECONDS;
        }
        // Seconds are converted in int arithmetic, e.g. the default 5 gives 5000; a stored value
        // above 2147483 seconds would wrap.
        return value * 1000;
    }

    public static int getTaskTimeoutMs() {
        int value = taskTimeoutSeconds;
        if (value < 1) {
            value = DEFAULT_TASK_TIMEOUT_SECONDS;
        }
        // Same conversion as the connect timeout; the default 60 gives 60000.
        return value * 1000;
    }

    public static void setDlcRoot(String value) {
        // Null is ignored, but a blank string is stored; getDlcRootRaw and the resolvers then
        // treat blank as the default.
        if (value != null) {
            dlcRoot = value;
        }
    }

    public static void setTaczRoot(String value) {
        if (value != null) {
            taczRoot = value;
        }
    }

    public static void setResourcepackRoot(String value) {
        if (value != null) {
            resourcepackRoot = value;
        }
    }

    public static void setDatapackRoot(String value) {
        if (value != null) {
            datapackRoot = value;
        }
    }

    public static void setEnableAllButtonShown(boolean value) {
        enableAllButtonShown = value;
    }

    public static void setConfigButtonShown(boolean value) {
        configButtonShown = value;
    }

    public static void setUButtomShown(boolean value) {
        uButtonShown = value;
    }

    public static void setUpdateManagerOn(boolean value) {
        updateManagerOn = value;
    }

    public static void setSelfUpdateAutoCheckOn(boolean value) {
        selfUpdateAutoCheckOn = value;
    }

    public static void setPresetFuncOn(boolean value) {
        presetFuncOn = value;
    }

    public static void setShowOnFirstRun(boolean value) {
        showOnFirstRun = value;
    }

    public static void setAlarmWaitingTime(int value) {
        // Out of range resets rather than clamps: 11 becomes 0, not 10.
        alarmWaitingTime = clampInt(value, 0, 10, DEFAULT_ALARM_WAITING_TIME);
    }

    public static void setServerSupportOn(boolean value) {
        serverSupportClient = value;
    }

    public static void setServerSupportOnServer(boolean value) {
        serverSupportServer = value;
    }

    public static void setServerPort(int value) {
        // A value of 0 or 70000 becomes 29690.
        serverPort = clampInt(value, 1, 65535, DEFAULT_SERVER_PORT);
    }

    public static void setServerPassword(String value) {
        // Null becomes an empty string, so the field is never null after a set.
        serverPassword = value == null ? "" : value;
    }

    public static void setApiEnabled(boolean value) {
        apiEnabled = value;
    }

    public static void setApiPort(int value) {
        // Any value in 0..65535 is kept; -1 or 65536 become 10086.
        apiPort = clampInt(value, 0, 65535, DEFAULT_API_PORT);
    }

    public static void setApiToken(String value) {
        apiToken = value == null ? "" : value;
    }

    public static void setServerRconHost(String value) {
        serverRconHost = value == null ? "" : value;
    }

    public static void setServerRconPort(int value) {
        serverRconPort = clampInt(value, 1, 65535, DEFAULT_RCON_PORT);
    }

    public static void setServerRconPassword(String value) {
        serverRconPassword = value == null ? "" : value;
    }

    public static void setTitleAnchor(String value) {
        // Only null maps to auto here; a blank string is stored as is and computeAnchoredPosition
        // also treats it as auto.
        titleAnchor = value == null ? DEFAULT_TITLE_ANCHOR : value;
    }

    public static void setTitleOffsetX(int value) {
        // Title offsets have no bounds, unlike notice offsets.
        titleOffsetX = value;
    }

    public static void setTitleOffsetY(int value) {
        titleOffsetY = value;
    }

    public static void setTitleUpdateAnchor(String value) {
        titleUpdateAnchor = value == null ? DEFAULT_TITLE_UPDATE_ANCHOR : value;
    }

    public static void setTitleUpdateOffsetX(int value) {
        titleUpdateOffsetX = value;
    }

    public static void setTitleUpdateOffsetY(int value) {
        titleUpdateOffsetY = value;
    }

    public static void setNoticeDisplayMode(String value) {
        // Stored in canonical form, e.g. "Title Panel" becomes "main_menu_panel".
        noticeDisplayMode = normalizeNoticeDisplayMode(value);
    }

    public static void setNoticeButtonAnchor(String value) {
        // Null or blank becomes "bottom_right".
        noticeButtonAnchor = value == null || value.isBlank() ? DEFAULT_NOTICE_BUTTON_ANCHOR : value;
    }

    public static void setNoticeButtonOffsetX(int value) {
        // Saturating bound: 1500 becomes 1000 and -2000 becomes -1000.
        noticeButtonOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticeButtonOffsetY(int value) {
        noticeButtonOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticePanelAnchor(String value) {
        noticePanelAnchor = value == null || value.isBlank() ? DEFAULT_NOTICE_PANEL_ANCHOR : value;
    }

    public static void setNoticePanelOffsetX(int value) {
        noticePanelOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticePanelOffsetY(int value) {
        noticePanelOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticePanelWidth(int value) {
        // Negative widths become 0 and widths above 1000 become 1000.
        noticePanelWidth = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, value));
    }

    public static void setNoticePanelHeight(int value) {
        noticePanelHeight = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, value));
    }

    /** 写入客户端远程包下载地址。 */
    public static void setModpackUrl(String value) {
        modpackUrlClient = value == null ? "" : value;
    }

    /** 写入客户端 GitHub 更新仓库。 */
    public static void setUpdateGithubRepoUrl(String value) {
        updateGithubRepoClient = value == null ? "" : value;
    }

    /** 写入服务端远程包下载地址。 */
    public static void setServerModpackUrl(String value) {
        modpackUrlServer = value == null ? "" : value;
    }

    /** 写入服务端 GitHub 更新仓库。 */
    public static void setServerUpdateGithubRepoUrl(String value) {
        updateGithubRepoServer = value == null ? "" : value;
    }

    public static void setMaxConcurrentDownloads(int value) {
        // Values below 1 become 1 here, while the getter would use the default for a stored value
        // below 1.
        maxConcurrentDownloads = Math.max(1, value);
    }

    public static void setMaxSegmentsPerFile(int value) {
        maxSegmentsPerFile = Math.max(1, value);
    }

    public static void setMinSegmentBytes(long value) {
        // Rounds bytes up to whole megabytes: 1 byte and 1048576 bytes both give 1, 1048577 gives
        // 2, and 0 or negative input gives the minimum of 1.
        long mb = Math.max(1L, (value + 1024L * 1024L - 1L) / (1024L * 1024L));
        // Caps the megabyte count so the int cast below cannot overflow.
        mb = Math.min(Integer.MAX_VALUE, mb);
        minSegmentMb = (int) mb;
    }

    public static void setMaxRetryCount(int value) {
        maxRetryCount = Math.max(1, value);
    }

    public static void setConnectTimeoutMs(int value) {
        // Rounds milliseconds up to whole seconds: 1500 gives 2 and 1 gives 1, while 0 or negative
        // input gives 1.
        int seconds = Math.max(1, (int) Math.ceil(value / 1000.0));
        connectTimeoutSeconds = seconds;
    }

    public static void setTaskTimeoutMs(int value) {
        int seconds = Math.max(1, (int) Math.ceil(value / 1000.0));
        taskTimeoutSeconds = seconds;
    }

    /**
     * Restores every field, server-only ones included; the client load calls it, so a client load
     * discards any values read earlier from the server file.
     */
    private static void resetDefaults() {
        dlcRoot = DEFAULT_DLC_ROOT;
        taczRoot = DEFAULT_TACZ_DLC_ROOT;
        resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
        datapackRoot = DEFAULT_DATAPACK_ROOT;
        enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
        configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
        uButtonShown = DEFAULT_U_BUTTON_SHOWN;
        updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
        selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
        presetFuncOn = DEFAULT_PRESET_FUNC_ON;
        showOnFirstRun = DEFAULT_SHOW_ON_FIRST_RUN;
        alarmWaitingTime = DEFAULT_ALARM_WAITING_TIME;
        serverSupportClient = DEFAULT_SERVER_SUPPORT;
        serverSupportServer = DEFAULT_SERVER_SUPPORT;
        serverPort = DEFAULT_SERVER_PORT;
        serverPassword = DEFAULT_SERVER_PASSWORD;
        apiEnabled = DEFAULT_API_ENABLED;
        apiPort = DEFAULT_API_PORT;
        apiToken = DEFAULT_API_TOKEN;
        serverRconHost = DEFAULT_RCON_HOST;
        serverRconPort = DEFAULT_RCON_PORT;
        serverRconPassword = DEFAULT_RCON_PASSWORD;
        titleAnchor = DEFAULT_TITLE_ANCHOR;
        titleOffsetX = DEFAULT_TITLE_OFFSET_X;
        titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
        titleUpdateAnchor = DEFAULT_TITLE_UPDATE_ANCHOR;
        titleUpdateOffsetX = DEFAULT_TITLE_UPDATE_OFFSET_X;
        titleUpdateOffsetY = DEFAULT_TITLE_UPDATE_OFFSET_Y;
        noticeDisplayMode = DEFAULT_NOTICE_DISPLAY_MODE;
        noticeButtonAnchor = DEFAULT_NOTICE_BUTTON_ANCHOR;
        noticeButtonOffsetX = DEFAULT_NOTICE_BUTTON_OFFSET_X;
        noticeButtonOffsetY = DEFAULT_NOTICE_BUTTON_OFFSET_Y;
        noticePanelAnchor = DEFAULT_NOTICE_PANEL_ANCHOR;
        noticePanelOffsetX = DEFAULT_NOTICE_PANEL_OFFSET_X;
        noticePanelOffsetY = DEFAULT_NOTICE_PANEL_OFFSET_Y;
        noticePanelWidth = DEFAULT_NOTICE_PANEL_WIDTH;
        noticePanelHeight = DEFAULT_NOTICE_PANEL_HEIGHT;
        modpackUrlClient = DEFAULT_MODPACK_URL;
        updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
        modpackUrlServer = DEFAULT_MODPACK_URL;
        updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
        maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
        maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
        minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
        maxRetryCount = DEFAULT_MAX_RETRY;
        connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
        taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;
    }

    private static void loadClientFromDisk() {
        // Resetting first means keys missing from the file end up at defaults and not at values
        // from an earlier load.
        resetDefaults();
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path jsonPath = resolveManagerConfigPath(configDir, CONFIG_NAME);
        // When the file is missing the defaults stay, and ensureClientConfigFile then writes them
        // out.
        if (Files.exists(jsonPath)) {
            loadFromJson(jsonPath);
        }
    }

    private static void loadServerFromDisk() {
        // Only server-owned fields are reset; ui, path and download fields keep their current
        // values unless the server file names them.
        resetServerDefaults();
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME);
        if (Files.exists(serverPath)) {
            // Reads config-server.dc with the server reader set, which covers the server section
            // as well as the shared sections.
            loadFromServerJson(serverPath);
        }
    }

    private static void resetServerDefaults() {
        serverSupportServer = DEFAULT_SERVER_SUPPORT;
        serverPort = DEFAULT_SERVER_PORT;
        serverPassword = DEFAULT_SERVER_PASSWORD;
        apiEnabled = DEFAULT_API_ENABLED;
        apiPort = DEFAULT_API_PORT;
        apiToken = DEFAULT_API_TOKEN;
        serverRconHost = DEFAULT_RCON_HOST;
        serverRconPort = DEFAULT_RCON_PORT;
        serverRconPassword = DEFAULT_RCON_PASSWORD;
        modpackUrlServer = DEFAULT_MODPACK_URL;
        updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
    }

    private static void loadFromJson(Path jsonPath) {
        // Read with the GENERIC layout; a null result leaves the freshly reset defaults in place.
        JsonObject root = DcConfigIO.read(jsonPath, DcConfigIO.Layout.GENERIC);
        if (root == null) {
            return;
        }
        // The client file's sections are api, paths, ui and downloads; a server section in this
        // file is not read.
        readSection(root, "api", buildApiReaders());
        readSection(root, "paths", buildPathReaders());
        readSection(root, "ui", buildUiReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    private static void loadFromServerJson(Path jsonPath) {
        JsonObject root = DcConfigIO.read(jsonPath, DcConfigIO.Layout.GENERIC);
        if (root == null) {
            return;
        }
        readSection(root, "api", buildApiReaders());
        readSection(root, "server", buildServerReaders());
        // The server ui readers cover only five keys, so button visibility, first-run, anchor,
        // notice and client URL fields are untouched by a server load.
        readSection(root, "ui", buildServerUiReaders());
        readSection(root, "paths", buildPathReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    private static void ensureClientConfigFile() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path jsonPath = resolveManagerConfigPath(configDir, CONFIG_NAME);
        if (Files.exists(jsonPath)) {
            return;
        }
        // Writes only when the file is missing; an existing file is never overwritten here, even
        // when it lacks keys.
        saveClientToDisk();
    }

    private static void ensureServerConfigFile() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME);
        if (Files.exists(serverPath)) {
            return;
        }
        // Same creation rule for config-server.dc.
        saveServerToDisk();
    }

    private static void saveClientToDisk() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        // managerConfigPath gives the .dc path directly, without calling the migrate hook in
        // resolveManagerConfigPath.
        Path jsonPath = managerConfigPath(configDir, CONFIG_NAME);
        try {
            // If the folder cannot be created the save is abandoned silently and no exception
            // reaches the caller.
            Files.createDirectories(configDir);
        } catch (IOException ignored) {
            return;
        }
        // Section names and keys match the client reader maps, so a save followed by loadClient
        // restores the same values.
        JsonObject root = new JsonObject();
        writeApi(root);
        writePaths(root);
        writeUi(root);
        writeDownloads(root);
        writeJson(root, jsonPath);
    }

    private static void saveServerToDisk() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = managerConfigPath(configDir, CONFIG_SERVER_NAME);
        try {
            Files.createDirectories(configDir);
        } catch (IOException ignored) {
            return;
        }
        // Same sections as buildServerConfigJson, written straight to disk.
        JsonObject root = new JsonObject();
        writeApi(root);
        writeServer(root);
        writeServerUi(root);
        writePaths(root);
        writeDownloads(root);
        writeJson(root, serverPath);
    }

    private static void writeJson(JsonObject root, Path path) {
        DcConfigIO.write(path, root, DcConfigIO.Layout.GENERIC);
    }

    private static Path resolveManagerConfigPath(Path configDir, String baseName) {
        // Returns null for a missing directory or a blank base name; callers pass the fixed
        // constants, so Files.exists receives a real path.
        if (configDir == null || baseName == null || baseName.isBlank()) {
            return null;
        }
        // The hook runs before the path is used, and then the .dc path is returned whether or not
        // the file exists.
        migrateManagerLegacyJson(configDir, baseName);
        Path dc = managerConfigPath(configDir, baseName);
        if (Files.exists(dc)) {
            return dc;
        }
        return dc;
    }

    private static Path managerConfigPath(Path configDir, String baseName) {
        // "config" becomes config.dc and "config-server" becomes config-server.dc inside the
        // manager folder.
        return configDir.resolve(baseName + ".dc");
    }

    private static void migrateManagerLegacyJson(Path configDir, String baseName) {
        // No-op.
    }

    private static void writePaths(JsonObject root) {
        JsonObject obj = new JsonObject();
        // Raw root text is written, so blank values and comma lists are saved exactly as set.
        obj.addProperty("dlcRoot", dlcRoot);
        obj.addProperty("taczRoot", taczRoot);
        obj.addProperty("resourcepackRoot", resourcepackRoot);
        obj.addProperty("datapackRoot", datapackRoot);
        root.add("paths", obj);
    }

    private static void writeApi(JsonObject root) {
        JsonObject obj = new JsonObject();
        // The api section is written to both the client and server files and read back by the same
        // readers.
        obj.addProperty("apiEnabled", apiEnabled);
        obj.addProperty("apiPort", apiPort);
        obj.addProperty("apiToken", apiToken);
        root.add("api", obj);
    }

    private static void writeUi(JsonObject root) {
        JsonObject obj = new JsonObject();
        // Key spelling here must match buildUiReaders; readers match ignoring case, but a
        // different spelling would not be found on reload.
        obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
        obj.addProperty("isConfigButtonShown", configButtonShown);
        obj.addProperty("isUButtomShown", uButtonShown);
        obj.addProperty("isUpdateManagerOn", updateManagerOn);
        obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
        obj.addProperty("isPresetFuncOn", presetFuncOn);
        // These two keys start with capitals; the case-insensitive lookup in readSection still
        // finds them.
        obj.addProperty("ShowOnFirstRun", showOnFirstRun);
        obj.addProperty("WaitingTime", alarmWaitingTime);
        // Client flag only; the server flag is written under server.serverSupport by writeServer.
        obj.addProperty("serverSupport", serverSupportClient);
        obj.addProperty("titleAnchor", titleAnchor);
        obj.addProperty("titleOffsetX", titleOffsetX);
        obj.addProperty("titleOffsetY", titleOffsetY);
        obj.addProperty("titleUpdateAnchor", titleUpdateAnchor);
        obj.addProperty("titleUpdateOffsetX", titleUpdateOffsetX);
        obj.addProperty("titleUpdateOffsetY", titleUpdateOffsetY);
        obj.addProperty("noticeDisplayMode", noticeDisplayMode);
        obj.addProperty("noticeButtonAnchor", noticeButtonAnchor);
        obj.addProperty("noticeButtonOffsetX", noticeButtonOffsetX);
        obj.addProperty("noticeButtonOffsetY", noticeButtonOffsetY);
        obj.addProperty("noticePanelAnchor", noticePanelAnchor);
        obj.addProperty("noticePanelOffsetX", noticePanelOffsetX);
        obj.addProperty("noticePanelOffsetY", noticePanelOffsetY);
        obj.addProperty("noticePanelWidth", noticePanelWidth);
        obj.addProperty("noticePanelHeight", noticePanelHeight);
        obj.addProperty("modpackUrl", modpackUrlClient);
        obj.addProperty("updateGithubRepo", updateGithubRepoClient);
        root.add("ui", obj);
    }

    /** 服务端 ui 段：不写入 serverSupport。 */
    private static void writeServerUi(JsonObject root) {
        // The five keys here mirror buildServerUiReaders, so anything added on one side needs the
        // same key on the other.
        JsonObject obj = new JsonObject();
        obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
        obj.addProperty("isUpdateManagerOn", updateManagerOn);
        obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
        obj.addProperty("isPresetFuncOn", presetFuncOn);
        obj.addProperty("WaitingTime", alarmWaitingTime);
        root.add("ui", obj);
    }

    private static void writeDownloads(JsonObject root) {
        JsonObject obj = new JsonObject();
        // Downloads are written in stored units (counts, megabytes, seconds), matching the keys in
        // buildDownloadReaders.
        obj.addProperty("maxConcurrentDownloads", maxConcurrentDownloads);
        obj.addProperty("maxSegmentsPerFile", maxSegmentsPerFile);
        obj.addProperty("minSegmentMB", minSegmentMb);
        obj.addProperty("maxRetryCount", maxRetryCount);
        obj.addProperty("connectTimeoutSeconds", connectTimeoutSeconds);
        obj.addProperty("taskTimeoutSeconds", taskTimeoutSeconds);
        root.add("downloads", obj);
    }

    private static void writeServer(JsonObject root) {
        JsonObject obj = new JsonObject();
        // The server section holds the server-only copies of serverSupport, modpackUrl and
        // updateGithubRepo, kept apart from the client ui values.
        obj.addProperty("serverSupport", serverSupportServer);
        obj.addProperty("serverPort", serverPort);
        obj.addProperty("serverPassword", serverPassword);
        obj.addProperty("modpackUrl", modpackUrlServer);
        obj.addProperty("updateGithubRepo", updateGithubRepoServer);
        // rcon* 字段仅在非默认时写入。
        if (!DEFAULT_RCON_HOST.equals(serverRconHost)
                || serverRconPort != DEFAULT_RCON_PORT
                || !DEFAULT_RCON_PASSWORD.equals(serverRconPassword)) {
            // If any one of the three differs from its default, all three keys are written
            // together; when they are absent on load, the fields keep what the reset gave them.
            obj.addProperty("rconHost", serverRconHost);
            obj.addProperty("rconPort", serverRconPort);
            obj.addProperty("rconPassword", serverRconPassword);
        }
        root.add("server", obj);
    }

    /**
     * Looks up the section and then each mapped key ignoring case, and calls the key's consumer
     * only when a value is found. A missing key leaves its field alone, while a present key of the
     * wrong type makes the consumer store its default. Each map sets a different field per key, so
     * the HashMap iteration order does not matter.
     */
    private static void readSection(JsonObject root, String section,
                                    Map<String, Consumer<JsonElement>> keyMap) {
        // An empty reader map means there is nothing to apply, so the section lookup is skipped.
        if (root == null || keyMap.isEmpty()) {
            return;
        }
        JsonObject obj = JsonCaseUtil.getObjectIgnoreCase(root, section);
        // A missing or non-object section leaves all of that section's fields untouched.
        if (obj == null) {
            return;
        }
        for (Map.Entry<String, Consumer<JsonElement>> entry : keyMap.entrySet()) {
            JsonElement value = JsonCaseUtil.getIgnoreCase(obj, entry.getKey());
            if (value != null) {
                entry.getValue().accept(value);
            }
        }
    }

    private static Map<String, Consumer<JsonElement>> buildPathReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        // A non-primitive or null value stores the default; a blank string is stored as is and
        // mapped to the default only later, by the getters.
        map.put("dlcRoot", value -> dlcRoot = asString(value, DEFAULT_DLC_ROOT));
        map.put("taczRoot", value -> taczRoot = asString(value, DEFAULT_TACZ_DLC_ROOT));
        map.put("resourcepackRoot", value -> resourcepackRoot = asString(value, DEFAULT_RESOURCEPACK_ROOT));
        map.put("datapackRoot", value -> datapackRoot = asString(value, DEFAULT_DATAPACK_ROOT));
        return map;
    }

    private static Map<String, Consumer<JsonElement>> buildApiReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("apiEnabled", value -> apiEnabled = asBoolean(value, DEFAULT_API_ENABLED));
        // apiPort 70000 or a non-numeric string both end up as 10086, first through asInt and then
        // through clampInt.
        map.put("apiPort", value -> apiPort = clampInt(asInt(value, DEFAULT_API_PORT), 0, 65535, DEFAULT_API_PORT));
        map.put("apiToken", value -> apiToken = asString(value, DEFAULT_API_TOKEN));
        return map;
    }

    private static Map<String, Consumer<JsonElement>> buildUiReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
        map.put("isConfigButtonShown", value -> configButtonShown = asBoolean(value, DEFAULT_CONFIG_BUTTON_SHOWN));
        map.put("isUButtomShown", value -> uButtonShown = asBoolean(value, DEFAULT_U_BUTTON_SHOWN));
        map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
        map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
        map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
        map.put("ShowOnFirstRun", value -> showOnFirstRun = asBoolean(value, DEFAULT_SHOW_ON_FIRST_RUN));
        // WaitingTime 15 becomes 0, the default, and not 10.
        map.put("WaitingTime", value -> alarmWaitingTime = clampInt(asInt(value, DEFAULT_ALARM_WAITING_TIME), 0, 10, DEFAULT_ALARM_WAITING_TIME));
        map.put("serverSupport", value -> serverSupportClient = asBoolean(value, DEFAULT_SERVER_SUPPORT));
        map.put("titleAnchor", value -> titleAnchor = asString(value, DEFAULT_TITLE_ANCHOR));
        map.put("titleOffsetX", value -> titleOffsetX = asInt(value, DEFAULT_TITLE_OFFSET_X));
        map.put("titleOffsetY", value -> titleOffsetY = asInt(value, DEFAULT_TITLE_OFFSET_Y));
        map.put("titleUpdateAnchor", value -> titleUpdateAnchor = asString(value, DEFAULT_TITLE_UPDATE_ANCHOR));
        map.put("titleUpdateOffsetX", value -> titleUpdateOffsetX = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_X));
        map.put("titleUpdateOffsetY", value -> titleUpdateOffsetY = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_Y));
        // Normalized on read, so "Main Menu Panel" in the file is stored as "main_menu_panel".
        map.put("noticeDisplayMode", value -> noticeDisplayMode = normalizeNoticeDisplayMode(asString(value, DEFAULT_NOTICE_DISPLAY_MODE)));
        map.put("noticeButtonAnchor", value -> noticeButtonAnchor = asString(value, DEFAULT_NOTICE_BUTTON_ANCHOR));
        // A file value of 2000 is stored as 1000; a non-number becomes the default 0.
        map.put("noticeButtonOffsetX", value -> noticeButtonOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_X))));
        map.put("noticeButtonOffsetY", value -> noticeButtonOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_Y))));
        map.put("noticePanelAnchor", value -> noticePanelAnchor = asString(value, DEFAULT_NOTICE_PANEL_ANCHOR));
        map.put("noticePanelOffsetX", value -> noticePanelOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_X))));
        map.put("noticePanelOffsetY", value -> noticePanelOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_Y))));
        map.put("noticePanelWidth", value -> noticePanelWidth = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, asInt(value, DEFAULT_NOTICE_PANEL_WIDTH))));
        // Panel size from the file is bounded to 0..1000, the same as in the setters.
        map.put("noticePanelHeight", value -> noticePanelHeight = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, asInt(value, DEFAULT_NOTICE_PANEL_HEIGHT))));
        map.put("modpackUrl", value -> modpackUrlClient = asString(value, DEFAULT_MODPACK_URL));
        map.put("updateGithubRepo", value -> updateGithubRepoClient = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
        return map;
    }

    private static Map<String, Consumer<JsonElement>> buildServerReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("serverSupport", value -> serverSupportServer = asBoolean(value, DEFAULT_SERVER_SUPPORT));
        // Server port from the file follows the 1..65535 rule with a fallback to 29690.
        map.put("serverPort", value -> serverPort = clampInt(asInt(value, DEFAULT_SERVER_PORT), 1, 65535, DEFAULT_SERVER_PORT));
        map.put("serverPassword", value -> serverPassword = asString(value, DEFAULT_SERVER_PASSWORD));
        // These keys share names with the client ui section but feed the separate server fields.
        map.put("modpackUrl", value -> modpackUrlServer = asString(value, DEFAULT_MODPACK_URL));
        map.put("updateGithubRepo", value -> updateGithubRepoServer = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
        map.put("rconHost", value -> serverRconHost = asString(value, DEFAULT_RCON_HOST));
        map.put("rconPort", value -> serverRconPort = clampInt(asInt(value, DEFAULT_RCON_PORT), 1, 65535, DEFAULT_RCON_PORT));
        map.put("rconPassword", value -> serverRconPassword = asString(value, DEFAULT_RCON_PASSWORD));
        return map;
    }

    /** config-server ui 段：与客户端 ui 共用键名，但不读 serverSupport（由 server 段读取）。 */
    private static Map<String, Consumer<JsonElement>> buildServerUiReaders() {
        // Five keys only; they write the same fields as the client ui readers, so whichever file
        // is loaded later wins for them.
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
        map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
        map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
        map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
        map.put("WaitingTime", value -> alarmWaitingTime = clampInt(asInt(value, DEFAULT_ALARM_WAITING_TIME), 0, 10, DEFAULT_ALARM_WAITING_TIME));
        return map;
    }

    private static Map<String, Consumer<JsonElement>> buildDownloadReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        // Values below 1 become 1 and non-numbers become the default, e.g. 0 gives 1 and "x" gives
        // 5.
        map.put("maxConcurrentDownloads", value -> maxConcurrentDownloads = Math.max(1, asInt(value, DEFAULT_MAX_CONCURRENT_DOWNLOADS)));
        map.put("maxSegmentsPerFile", value -> maxSegmentsPerFile = Math.max(1, asInt(value, DEFAULT_MAX_SEGMENTS_PER_FILE)));
        // File key "minSegmentMB" is megabytes, unlike setMinSegmentBytes, which takes bytes.
        map.put("minSegmentMB", value -> minSegmentMb = Math.max(1, asInt(value, DEFAULT_MIN_SEGMENT_MB)));
        map.put("maxRetryCount", value -> maxRetryCount = Math.max(1, asInt(value, DEFAULT_MAX_RETRY)));
        map.put("connectTimeoutSeconds", value -> connectTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_CONNECT_TIMEOUT_SECONDS)));
        map.put("taskTimeoutSeconds", value -> taskTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_TASK_TIMEOUT_SECONDS)));
        return map;
    }

    private static String stringOrDefault(String value, String fallback) {
        // Blank counts as missing, so "   " falls back the same way as null.
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value;
    }

    /**
     * Gson's getAsInt truncates numbers and parses numeric strings: 3.7 gives 3 and "12" gives 12.
     * A non-numeric string or a boolean throws, and the catch returns the fallback.
     */
    private static int asInt(JsonElement element, int fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) {
                return fallback;
            }
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Gson's getAsBoolean parses strings with Boolean.parseBoolean, so "TRUE" gives true, while
     * "yes" or the number 1 give false rather than the fallback.
     */
    private static boolean asBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) {
                return fallback;
            }
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Gson's getAsString renders numbers and booleans as text, so 5 becomes "5"; only null,
     * JsonNull or a non-primitive value gives the fallback.
     */
    private static String asString(JsonElement element, String fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) {
                return fallback;
            }
            String value = element.getAsString();
            return value == null ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Rejects rather than clamps: for 1..65535 with fallback 25575, 0 returns 25575 and 65535
     * returns 65535.
     */
    private static int clampInt(int value, int min, int max, int fallback) {
        if (value < min || value > max) {
            return fallback;
        }
        return value;
    }

    private static String normalizeNoticeDisplayMode(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_NOTICE_DISPLAY_MODE;
        }
        // Spaces and hyphens both become underscores, so "Main-Menu Button" becomes
        // "main_menu_button".
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');
        return switch (normalized) {
            case "manager", "managerbutton", "manager_button", "dlc_manager_button" -> "manager_button";
            case "mainmenubutton", "main_menu_button", "title_button" -> "main_menu_button";
            case "mainmenupanel", "main_menu_panel", "title_panel" -> "main_menu_panel";
            // Any unrecognised mode, for example "popup", becomes "manager_button".
            default -> "manager_button";
        };
    }

    /**
     * Resolves one entry: blank input uses the fallback, a null lenient parse retries with the
     * fallback, relative results are placed under the game directory, and the result is
     * normalized.
     */
    private static Path resolvePath(String value, String fallback) {
        String raw = (value == null || value.isBlank()) ? fallback : value;
        Path path = DlcPaths.parsePathLenient(raw);
        if (path == null) {
            path = DlcPaths.parsePathLenient(fallback);
        }
        if (path == null) {
            // If neither the value nor the fallback parses, the game directory itself is returned.
            return CrossPlatformRuntime.gameDir().toAbsolutePath().normalize();
        }
        if (!path.isAbsolute()) {
            path = CrossPlatformRuntime.gameDir().resolve(path);
        }
        return path.normalize();
    }

    private static List<Path> resolvePaths(String value, String fallback) {
        String raw = (value == null || value.isBlank()) ? fallback : value;
        // Splits on commas and drops empty pieces, so "DLC,,extra" gives two roots and " , " gives
        // none, which falls back below.
        String[] parts = raw.split(",");
        List<Path> paths = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                paths.add(resolvePath(trimmed, fallback));
            }
        }
        if (paths.isEmpty()) {
            // Guarantees at least one entry, which is what the single-root getters depend on.
            paths.add(resolvePath(fallback, fallback));
        }
        return paths;
    }

    /**
     * Absolute entries are kept as they are. A relative entry is added under every DLC root where
     * it already exists, or under the first root when it exists under none. The LinkedHashSet
     * drops duplicates and keeps first-seen order. Example: roots [A, B] and "tacz" with only
     * B/tacz on disk give [B/tacz]; with neither on disk the result is [A/tacz].
     */
    private static List<Path> resolvePathsRelativeToDlc(String value, String fallback) {
        String raw = (value == null || value.isBlank()) ? fallback : value;
        String[] parts = raw.split(",");
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        List<Path> dlcRoots = getDlcRoots();

        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            // Unlike resolvePaths, an entry that fails to parse is skipped and is not replaced by
            // the fallback.
            Path candidate = DlcPaths.parsePathLenient(trimmed);
            if (candidate == null) {
                continue;
            }

            if (candidate.isAbsolute()) {
                paths.add(candidate.normalize());
                continue;
            }

            boolean added = false;
            for (Path dlcRootPath : dlcRoots) {
                Path resolved = dlcRootPath.resolve(trimmed).normalize();
                // Existence is checked on disk on every call, so the result can change as folders
                // are created.
                if (java.nio.file.Files.exists(resolved)) {
                    paths.add(resolved);
                    added = true;
                }
            }

            if (!added && !dlcRoots.isEmpty()) {
                paths.add(dlcRoots.get(0).resolve(trimmed).normalize());
            }
        }

        // With no usable entries, the fallback name goes through the same per-root existence rule.
        if (paths.isEmpty()) {
            boolean added = false;
            for (Path dlcRootPath : dlcRoots) {
                Path resolved = dlcRootPath.resolve(fallback).normalize();
                if (java.nio.file.Files.exists(resolved)) {
                    paths.add(resolved);
                    added = true;
                }
            }
            if (!added && !dlcRoots.isEmpty()) {
                paths.add(dlcRoots.get(0).resolve(fallback).normalize());
            }
        }

        // Copied into a list so callers can index it; the set's insertion order is kept.
        return new ArrayList<>(paths);
    }

    /**
     * Runs after every client or server load: the manager config folder first, then each resolved
     * DLC root.
     */
    private static void migrateKnownConfigsToDc() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        migrateLocalConfigDirToDc(configDir);

        for (Path dlcRootPath : getDlcRoots()) {
            migrateDlcConfigTreeToDc(dlcRootPath);
        }
    }

    private static void migrateLocalConfigDirToDc(Path configDir) {
        if (configDir == null || !Files.isDirectory(configDir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(configDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> DcFormatUtil.isDcName(path.getFileName().toString()))
                    .filter(path -> !isManagerConfigFile(path))
                    .forEach(path -> {
                        // No-op.
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Compares the name left by DcFormatUtil.stripConfigExtension with both manager base names
     * ignoring case, so CONFIG.dc matches.
     */
    private static boolean isManagerConfigFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String base = DcFormatUtil.stripConfigExtension(path.getFileName().toString());
        return CONFIG_NAME.equalsIgnoreCase(base) || CONFIG_SERVER_NAME.equalsIgnoreCase(base);
    }

    private static void migrateDlcConfigTreeToDc(Path dlcRootPath) {
        if (dlcRootPath == null || !Files.isDirectory(dlcRootPath)) {
            return;
        }
        // Six fixed subfolders are visited under each DLC root; info and remote get their own
        // handlers and the rest share the tree walker.
        List<String> configDirs = List.of("info", "remote", "required", "preset", "tmp", "update");
        for (String dirName : configDirs) {
            Path target = dlcRootPath.resolve(dirName);
            if ("info".equals(dirName)) {
                migrateInfoConfigsToDc(target);
            } else if ("remote".equals(dirName)) {
                migrateRemoteConfigsToDc(target);
            } else {
                migrateTreeConfigsToDc(target);
            }
        }
    }

    private static void migrateTreeConfigsToDc(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> DcFormatUtil.isDcName(path.getFileName().toString()))
                    .forEach(path -> {
                        // No-op.
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Walks the info folder recursively and rewrites each file whose name DcFormatUtil accepts,
     * apart from the two excluded base names. I/O errors from the walk are swallowed.
     */
    private static void migrateInfoConfigsToDc(Path infoRoot) {
        if (infoRoot == null || !Files.isDirectory(infoRoot)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(infoRoot)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> DcFormatUtil.isDcName(path.getFileName().toString()))
                    .forEach(path -> {
                        String baseName = DcFormatUtil.stripConfigExtension(path.getFileName().toString());
                        // The version and notice files are skipped, matched on the stripped base
                        // name ignoring case.
                        if ("version".equalsIgnoreCase(baseName) || "notice".equalsIgnoreCase(baseName)) {
                            return;
                        }
                        migrateInfoEntryConfig(path);
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the file with the DLC_STRUCTURED layout, normalizes it and writes it back to the same
     * path. A null read leaves the file untouched. This runs on every load, so each matching file
     * is rewritten each time.
     */
    private static void migrateInfoEntryConfig(Path path) {
        if (path == null || !Files.exists(path) || path.getFileName() == null) {
            return;
        }

        JsonObject obj = DcConfigIO.read(path, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }

        // The stripped file name supplies defaults for file_name and, through it, identifier and
        // DisplayName.
        String fallbackName = DcFormatUtil.stripConfigExtension(path.getFileName().toString());
        JsonObject normalized = normalizeInfoEntry(obj, fallbackName);
        DcConfigIO.write(path, normalized, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    /**
     * Copies every non-blank key except isShownInList into a new object, then adds defaults for
     * required keys that are missing and turns DisplayName and tip into per-language objects.
     */
    private static JsonObject normalizeInfoEntry(JsonObject input, String fallbackName) {
        JsonObject out = new JsonObject();
        if (input != null) {
            for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) {
                    continue;
                }
                // The legacy key is dropped from the output, but its value is read from the input
                // below to seed isInList.
                if ("isShownInList".equalsIgnoreCase(key)) {
                    continue;
                }
                out.add(key, entry.getValue());
            }
        }

        String fileName = JsonCaseUtil.getStringIgnoreCase(out, "file_name");
        // A missing or blank file_name is replaced by the fallback name, e.g. an info file whose
        // stripped name is "sword" gets file_name "sword".
        if (fileName == null || fileName.isBlank()) {
            fileName = fallbackName == null ? "" : fallbackName;
            // Removing ignoring case first keeps a differently cased blank key from sitting beside
            // the new one.
            JsonCaseUtil.removeIgnoreCase(out, "file_name");
            out.addProperty("file_name", fileName);
        }

        String identifier = JsonCaseUtil.getStringIgnoreCase(out, "identifier");
        if (identifier == null || identifier.isBlank()) {
            // A missing or blank identifier copies file_name.
            identifier = fileName;
            JsonCaseUtil.removeIgnoreCase(out, "identifier");
            out.addProperty("identifier", identifier == null ? "" : identifier);
        }

        // The defaults below are added only when no key of that name exists in any case, so
        // existing values, even false or empty ones, are kept.
        if (!JsonCaseUtil.hasIgnoreCase(out, "type")) {
            out.addProperty("type", "others");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "isInList")) {
            // Read from the input because the legacy key was not copied to the output; it defaults
            // to true when absent.
            boolean legacyShown = JsonCaseUtil.getBooleanIgnoreCase(input, "isShownInList", true);
            out.addProperty("isInList", legacyShown);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "isHidden")) {
            out.addProperty("isHidden", false);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "AllowEnableByAll")) {
            out.addProperty("AllowEnableByAll", true);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "dependencies")) {
            out.addProperty("dependencies", "");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "conflicts")) {
            out.addProperty("conflicts", "");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "alarm")) {
            out.addProperty("alarm", false);
        }

        // DisplayName gets en_us set to the file name when it has no usable text; tip gets no
        // default, so a missing tip ends up as an empty object.
        normalizeLocalizedField(out, "DisplayName", fileName);
        normalizeLocalizedField(out, "tip", null);

        return out;
    }

    /**
     * An object value keeps only primitive entries, under language keys from
     * JsonCaseUtil.normalizeLangKey; a plain string becomes the en_us entry, e.g. "Sword" becomes
     * {"en_us":"Sword"}. The key is then always replaced by the new object, even when it is empty.
     */
    private static void normalizeLocalizedField(JsonObject obj, String key, String defaultEnUs) {
        JsonObject localized = new JsonObject();
        JsonObject fromObject = JsonCaseUtil.getObjectIgnoreCase(obj, key);
        if (fromObject != null) {
            for (Map.Entry<String, JsonElement> entry : fromObject.entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonPrimitive()) {
                    String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                    if (lang != null && !lang.isBlank()) {
                        localized.addProperty(lang, value.getAsString());
                    }
                }
            }
        } else {
            String single = JsonCaseUtil.getStringIgnoreCase(obj, key);
            if (single != null && !single.isBlank()) {
                localized.addProperty("en_us", single);
            }
        }

        if (localized.entrySet().isEmpty() && defaultEnUs != null && !defaultEnUs.isBlank()) {
            localized.addProperty("en_us", defaultEnUs);
        }

        // Removing ignoring case first means a key spelled "displayname" is replaced and not
        // duplicated.
        JsonCaseUtil.removeIgnoreCase(obj, key);
        obj.add(key, localized);
    }

    /**
     * Walks the remote folder recursively and rewrites matching files, except those inside
     * remote/redirect. I/O errors from the walk are swallowed.
     */
    private static void migrateRemoteConfigsToDc(Path remoteRoot) {
        if (remoteRoot == null || !Files.isDirectory(remoteRoot)) {
            return;
        }
        Path redirectRoot = remoteRoot.resolve("redirect").normalize();
        try (Stream<Path> stream = Files.walk(remoteRoot)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> DcFormatUtil.isDcName(path.getFileName().toString()))
                    .forEach(path -> {
                        Path normalized = path.normalize();
                        // Path.startsWith compares whole name elements, so a sibling folder named
                        // "redirect2" is not excluded.
                        if (normalized.startsWith(redirectRoot)) {
                            return;
                        }
                        migrateRemoteEntryConfig(path);
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * Rewrites one remote file in place through DcFormatUtil's own read and write, without the
     * DcConfigIO layouts used for info files.
     */
    private static void migrateRemoteEntryConfig(Path path) {
        if (path == null || !Files.exists(path) || path.getFileName() == null) {
            return;
        }
        String lower = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        // This extra check lets through only names ending in ".dc", in any case.
        if (!lower.endsWith(".dc")) {
            return;
        }

        JsonObject obj = readRemoteDcObject(path);
        if (obj == null) {
            return;
        }
        // The object read from the file is written back to the same path unchanged.
        DcFormatUtil.write(path, obj);
    }

    private static JsonObject readRemoteDcObject(Path path) {
        // A missing file gives null, so the caller skips the write.
        if (path == null || !Files.exists(path)) {
            return null;
        }
        JsonObject obj = DcFormatUtil.read(path);
        return obj;
    }
}
