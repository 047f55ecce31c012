/*
 * Builds a client screen for editing one remote server's DLC manager settings, which are grouped
 * into server, api, ui, paths and downloads. init lays out toggle buttons and text boxes and fills
 * them from the local DlcPathConfig. It then starts a background fetch, and applyConfig overwrites
 * those values on the main thread with whatever sections the server returns. Save reads the
 * widgets and the toggle flags into a JSON object with the same five sections and sends it on a
 * background thread. The result of the save is reported as a toast.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerConfigScreen extends Screen {
    /**
     * Pairs a row's caption with the y of the widget it describes, so render can draw captions
     * that are not widgets themselves.
     */
    private static class LabelEntry {
        private final Component label;
        private final int y;

        private LabelEntry(Component label, int y) {
            this.label = label;
            this.y = y;
        }
    }

    private final Screen parent;
    /**
     * The target server, used both to fetch the current settings and to submit edited ones.
     */
    private final DlcServerEntry entry;
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * The six toggle flags hold the state behind the toggle buttons. Each button flips its flag
     * and relabels itself. saveConfig reads the flags, not the button text, so a flag and its
     * label must be changed together.
     */
    private boolean serverSupport;
    private boolean apiEnabled;
    private boolean uiEnableAll;
    private boolean uiUpdateManagerOn;
    private boolean uiSelfUpdateAutoCheckOn;
    private boolean uiPresetFuncOn;

    private EditBox serverPortField;
    private EditBox serverPasswordField;
    private EditBox apiPortField;
    private EditBox apiTokenField;
    private EditBox dlcRootField;
    private EditBox taczRootField;
    private EditBox resourcepackRootField;
    private EditBox datapackRootField;
    private EditBox maxConcurrentField;
    private EditBox maxSegmentsField;
    private EditBox minSegmentField;
    private EditBox maxRetryField;
    private EditBox connectTimeoutField;
    private EditBox taskTimeoutField;

    private Button serverSupportButton;
    private Button apiEnabledButton;
    private Button uiEnableAllButton;
    private Button uiUpdateManagerButton;
    private Button uiSelfUpdateButton;
    private Button uiPresetButton;
    private Button selfUpdateCheckButton;
    private Button saveButton;
    private Button backButton;

    private int labelX;
    private int fieldX;
    /**
     * Set only on the main thread: loadConfig sets it, and the completion task queued via
     * Minecraft.execute clears it. This keeps a second fetch from starting while one is still
     * pending.
     */
    private boolean loading;

    public DlcServerConfigScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.config_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // init can run more than once on the same screen instance (for example after a window
        // resize), so stale captions are dropped before the rows are rebuilt.
        labels.clear();
        int centerX = this.width / 2;
        int labelWidth = 160;
        int fieldWidth = 220;
        // Label column, a 6 px gap and field column are centred as one block. With a width of 854,
        // centerX is 427, totalWidth is 386, labelX is 234 and fieldX is 400.
        int totalWidth = labelWidth + 6 + fieldWidth;
        labelX = centerX - totalWidth / 2;
        fieldX = labelX + labelWidth + 6;
        int y = 40;
        int row = 22;

        // Toggle flags are reset from the local config on every init. Any toggling not yet saved
        // is lost on re-init until the server response arrives again.
        serverSupport = DlcPathConfig.isServerSupportOnServer();
        apiEnabled = DlcPathConfig.isApiEnabled();
        uiEnableAll = DlcPathConfig.isEnableAllButtonShown();
        uiUpdateManagerOn = DlcPathConfig.isUpdateManagerOn();
        uiSelfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
        uiPresetFuncOn = DlcPathConfig.isPresetFuncOn();

        addLabel("dlc_manager.config.ui.serverSupport", y);
        serverSupportButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport), button -> {
            serverSupport = !serverSupport;
            button.setMessage(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row;

        addLabel("dlc_manager.config.ui.serverPort", y);
        serverPortField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.ui.serverPort"));
        // Numeric boxes allow 8 characters. The largest value that fits, 99999999, still parses as
        // an int, so parseInt only falls back on non-numeric text.
        serverPortField.setMaxLength(8);
        this.addRenderableWidget(serverPortField);
        y += row;

        addLabel("dlc_manager.config.ui.serverPassword", y);
        serverPasswordField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.ui.serverPassword"));
        serverPasswordField.setMaxLength(256);
        this.addRenderableWidget(serverPasswordField);
        // An extra 6 px is added after the last row of each group to separate the server, api, ui,
        // paths and downloads blocks visually.
        y += row + 6;

        addLabel("dlc_manager.config.ui.apiEnabled", y);
        apiEnabledButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled), button -> {
            apiEnabled = !apiEnabled;
            button.setMessage(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row;

        addLabel("dlc_manager.config.ui.apiPort", y);
        apiPortField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.ui.apiPort"));
        apiPortField.setMaxLength(8);
        this.addRenderableWidget(apiPortField);
        y += row;

        addLabel("dlc_manager.config.ui.apiToken", y);
        apiTokenField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.ui.apiToken"));
        apiTokenField.setMaxLength(256);
        this.addRenderableWidget(apiTokenField);
        y += row + 6;

        addLabel("dlc_manager.config.ui.isEnableAllButtonShown", y);
        uiEnableAllButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll), button -> {
            uiEnableAll = !uiEnableAll;
            button.setMessage(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row;

        addLabel("dlc_manager.config.ui.isUpdateManagerOn", y);
        uiUpdateManagerButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn), button -> {
            uiUpdateManagerOn = !uiUpdateManagerOn;
            button.setMessage(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row;

        addLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", y);
        uiSelfUpdateButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn), button -> {
            uiSelfUpdateAutoCheckOn = !uiSelfUpdateAutoCheckOn;
            button.setMessage(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row;

        addLabel("dlc_manager.config.ui.isPresetFuncOn", y);
        uiPresetButton = this.addRenderableWidget(Button.builder(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn), button -> {
            uiPresetFuncOn = !uiPresetFuncOn;
            button.setMessage(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }).bounds(fieldX, y, fieldWidth, 20).build());
        y += row + 6;

        addLabel("dlc_manager.config.dlc_root", y);
        dlcRootField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.dlc_root"));
        dlcRootField.setMaxLength(256);
        this.addRenderableWidget(dlcRootField);
        y += row;

        addLabel("dlc_manager.config.tacz_root", y);
        taczRootField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.tacz_root"));
        taczRootField.setMaxLength(256);
        this.addRenderableWidget(taczRootField);
        y += row;

        addLabel("dlc_manager.config.resourcepack_root", y);
        resourcepackRootField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.resourcepack_root"));
        resourcepackRootField.setMaxLength(256);
        this.addRenderableWidget(resourcepackRootField);
        y += row;

        addLabel("dlc_manager.config.datapack_root", y);
        datapackRootField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.datapack_root"));
        datapackRootField.setMaxLength(256);
        this.addRenderableWidget(datapackRootField);
        y += row + 6;

        addLabel("dlc_manager.config.download.max_concurrent", y);
        maxConcurrentField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.max_concurrent"));
        maxConcurrentField.setMaxLength(8);
        this.addRenderableWidget(maxConcurrentField);
        y += row;

        addLabel("dlc_manager.config.download.max_segments", y);
        maxSegmentsField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.max_segments"));
        maxSegmentsField.setMaxLength(8);
        this.addRenderableWidget(maxSegmentsField);
        y += row;

        addLabel("dlc_manager.config.download.min_segment_bytes", y);
        minSegmentField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.min_segment_bytes"));
        minSegmentField.setMaxLength(8);
        this.addRenderableWidget(minSegmentField);
        y += row;

        addLabel("dlc_manager.config.download.max_retry", y);
        maxRetryField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.max_retry"));
        maxRetryField.setMaxLength(8);
        this.addRenderableWidget(maxRetryField);
        y += row;

        addLabel("dlc_manager.config.download.connect_timeout", y);
        connectTimeoutField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.connect_timeout"));
        connectTimeoutField.setMaxLength(8);
        this.addRenderableWidget(connectTimeoutField);
        y += row;

        addLabel("dlc_manager.config.download.task_timeout", y);
        taskTimeoutField = new EditBox(this.font, fieldX, y, fieldWidth, 20, Component.translatable("dlc_manager.config.download.task_timeout"));
        taskTimeoutField.setMaxLength(8);
        this.addRenderableWidget(taskTimeoutField);

        int buttonHeight = 20;
        int bottomY = this.height - 36;
        int gap = 6;
        int saveWidth = 100;
        int backWidth = 100;
        // The check button is at least 110 px wide and grows to fit its translated text plus 12 px
        // padding. With 110 px the bottom row totals 322 px, so it starts 161 px left of centre.
        int checkWidth = Math.max(110, this.font.width(Component.translatable("dlc_manager.self_update.button")) + 12);
        int totalButtonWidth = checkWidth + gap + saveWidth + gap + backWidth;
        int startX = centerX - totalButtonWidth / 2;

        selfUpdateCheckButton = this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.self_update.button"), button -> {
            // Opens the self-update screen with this screen as its parent and null as the second
            // argument.
            Minecraft.getInstance().setScreen(new DlcSelfUpdateScreen(this, null));
        }).bounds(startX, bottomY, checkWidth, buttonHeight).build());

        saveButton = this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.config.save"), button -> {
            saveConfig();
        }).bounds(startX + checkWidth + gap, bottomY, saveWidth, buttonHeight).build());

        backButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> {
            // Returns without saving, so edits not yet sent with Save are discarded.
            Minecraft.getInstance().setScreen(parent);
        }).bounds(saveButton.getX() + saveWidth + gap, bottomY, backWidth, buttonHeight).build());

        // The server response is applied later on the main thread and overrides these local defaults.
        loadConfig();
        // Fills every text box from the local config so the form is usable even if the fetch fails
        // or returns no matching sections.
        populateFromDefaults();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order is background, title, captions, then widgets, so widgets are painted over
        // anything behind them.
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(this.font, this.getTitle(), this.width / 2, 16, 0xFFFFFF);
        for (LabelEntry entryLabel : labels) {
            // Captions are offset 6 px below the row top to line up with the text inside the 20 px
            // tall widget on the same row.
            guiGraphics.drawString(this.font, entryLabel.label, labelX, entryLabel.y + 6, 0xC8C8C8, false);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void addLabel(String key, int y) {
        labels.add(new LabelEntry(Component.translatable(key), y));
    }

    /**
     * Yields e.g. "<label>: ON". The translatable is copied into a mutable component before
     * appending the separator and the on/off word.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.translatable(key).copy()
                .append(Component.literal(": "))
                .append(Component.translatable(value ? "options.on" : "options.off"));
    }

    /**
     * Toggle flags were already set in init, so only text boxes are filled here, each converted to
     * text from the local getters. Segment size and timeouts go through the helpers below so the
     * boxes show MB and seconds.
     */
    private void populateFromDefaults() {
        serverPortField.setValue(Integer.toString(DlcPathConfig.getServerPort()));
        serverPasswordField.setValue(DlcPathConfig.getServerPassword());
        apiEnabledButton.setMessage(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        apiPortField.setValue(Integer.toString(DlcPathConfig.getApiPort()));
        apiTokenField.setValue(DlcPathConfig.getApiToken());
        dlcRootField.setValue(DlcPathConfig.getDlcRootRaw());
        taczRootField.setValue(DlcPathConfig.getTaczRootRaw());
        resourcepackRootField.setValue(DlcPathConfig.getResourcepackRootRaw());
        datapackRootField.setValue(DlcPathConfig.getDatapackRootRaw());
        maxConcurrentField.setValue(Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()));
        maxSegmentsField.setValue(Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()));
        minSegmentField.setValue(Integer.toString(getDefaultMinSegmentMb()));
        maxRetryField.setValue(Integer.toString(DlcPathConfig.getMaxRetryCount()));
        connectTimeoutField.setValue(Integer.toString(getDefaultConnectTimeoutSeconds()));
        taskTimeoutField.setValue(Integer.toString(getDefaultTaskTimeoutSeconds()));
    }

    /**
     * Fetch runs off the render thread. The result is handed back through Minecraft.execute
     * because widgets may only be touched on the main thread. A null config, either from a failed
     * fetch or from an exceptional completion, leaves the current widget values untouched.
     */
    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        CompletableFuture.supplyAsync(this::fetchConfig)
                .whenComplete((config, throwable) -> Minecraft.getInstance().execute(() -> {
                    loading = false;
                    if (config != null) {
                        applyConfig(config);
                    }
                }));
    }

    /**
     * Any failure is turned into null, so loadConfig treats "unreachable" and "no data" the same
     * way: it keeps the local defaults.
     */
    private JsonObject fetchConfig() {
        try {
            return DlcServerConnection.fetchServerConfig(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Section names and keys are matched case-insensitively. A missing section is skipped and
     * leaves its widgets as they were. A missing or unusable key inside a present section falls
     * back per field: toggles keep their current flag, and most text boxes revert to the local
     * config. The writes go to the current widget fields, so a response that arrives after re-init
     * fills the new widgets.
     */
    private void applyConfig(JsonObject root) {
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(root, "server");
        if (server != null) {
            serverSupport = getBoolean(server, "serverSupport", serverSupport);
            serverPortField.setValue(Integer.toString(getInt(server, "serverPort", DlcPathConfig.getServerPort())));
            // Unlike the other fields, a missing serverPassword does not fall back to the local
            // config value; the literal fallback passed here is used instead.
            serverPasswordField.setValue(getString(server, "serverPassword", ""));
            serverSupportButton.setMessage(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }

        JsonObject api = JsonCaseUtil.getObjectIgnoreCase(root, "api");
        if (api != null) {
            apiEnabled = getBoolean(api, "apiEnabled", apiEnabled);
            apiPortField.setValue(Integer.toString(getInt(api, "apiPort", DlcPathConfig.getApiPort())));
            apiTokenField.setValue(getString(api, "apiToken", DlcPathConfig.getApiToken()));
            apiEnabledButton.setMessage(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        }

        JsonObject ui = JsonCaseUtil.getObjectIgnoreCase(root, "ui");
        if (ui != null) {
            uiEnableAll = getBoolean(ui, "isEnableAllButtonShown", uiEnableAll);
            uiUpdateManagerOn = getBoolean(ui, "isUpdateManagerOn", uiUpdateManagerOn);
            uiSelfUpdateAutoCheckOn = getBoolean(ui, "isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
            uiPresetFuncOn = getBoolean(ui, "isPresetFuncOn", uiPresetFuncOn);
            uiEnableAllButton.setMessage(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
            uiUpdateManagerButton.setMessage(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
            uiSelfUpdateButton.setMessage(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
            uiPresetButton.setMessage(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }

        JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(root, "paths");
        if (paths != null) {
            dlcRootField.setValue(getString(paths, "dlcRoot", DlcPathConfig.getDlcRootRaw()));
            taczRootField.setValue(getString(paths, "taczRoot", DlcPathConfig.getTaczRootRaw()));
            resourcepackRootField.setValue(getString(paths, "resourcepackRoot", DlcPathConfig.getResourcepackRootRaw()));
            datapackRootField.setValue(getString(paths, "datapackRoot", DlcPathConfig.getDatapackRootRaw()));
        }

        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(root, "downloads");
        if (downloads != null) {
            maxConcurrentField.setValue(Integer.toString(getInt(downloads, "maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads())));
            maxSegmentsField.setValue(Integer.toString(getInt(downloads, "maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile())));
            // Fallbacks here are in MB and seconds, matching the units shown in the boxes, not the
            // byte and millisecond values held by the local config.
            minSegmentField.setValue(Integer.toString(getInt(downloads, "minSegmentMB", getDefaultMinSegmentMb())));
            maxRetryField.setValue(Integer.toString(getInt(downloads, "maxRetryCount", DlcPathConfig.getMaxRetryCount())));
            connectTimeoutField.setValue(Integer.toString(getInt(downloads, "connectTimeoutSeconds", getDefaultConnectTimeoutSeconds())));
            taskTimeoutField.setValue(Integer.toString(getInt(downloads, "taskTimeoutSeconds", getDefaultTaskTimeoutSeconds())));
        }
    }

    /**
     * Builds the same five sections that applyConfig reads, with fixed camelCase keys. Values come
     * straight from the flags and boxes, not from the last fetched response. Text that does not
     * parse falls back to the local config value.
     */
    private void saveConfig() {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", serverSupport);
        // Ports are range-limited after parsing. A server port of "0" becomes 1, "70000" becomes
        // 65535, and "abc" becomes the local port, which is then clamped. The API port allows 0 as
        // its lower bound.
        server.addProperty("serverPort", clampInt(parseInt(serverPortField.getValue(), DlcPathConfig.getServerPort()), 1, 65535));
        server.addProperty("serverPassword", serverPasswordField.getValue());
        root.add("server", server);

        JsonObject api = new JsonObject();
        api.addProperty("apiEnabled", apiEnabled);
        api.addProperty("apiPort", clampInt(parseInt(apiPortField.getValue(), DlcPathConfig.getApiPort()), 0, 65535));
        api.addProperty("apiToken", apiTokenField.getValue());
        root.add("api", api);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", uiEnableAll);
        ui.addProperty("isUpdateManagerOn", uiUpdateManagerOn);
        ui.addProperty("isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
        ui.addProperty("isPresetFuncOn", uiPresetFuncOn);
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", dlcRootField.getValue());
        paths.addProperty("taczRoot", taczRootField.getValue());
        paths.addProperty("resourcepackRoot", resourcepackRootField.getValue());
        paths.addProperty("datapackRoot", datapackRootField.getValue());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        // Download values are only parsed, never clamped, so negative or zero numbers such as "-3"
        // are sent as typed.
        downloads.addProperty("maxConcurrentDownloads", parseInt(maxConcurrentField.getValue(), DlcPathConfig.getMaxConcurrentDownloads()));
        downloads.addProperty("maxSegmentsPerFile", parseInt(maxSegmentsField.getValue(), DlcPathConfig.getMaxSegmentsPerFile()));
        downloads.addProperty("minSegmentMB", parseInt(minSegmentField.getValue(), getDefaultMinSegmentMb()));
        downloads.addProperty("maxRetryCount", parseInt(maxRetryField.getValue(), DlcPathConfig.getMaxRetryCount()));
        downloads.addProperty("connectTimeoutSeconds", parseInt(connectTimeoutField.getValue(), getDefaultConnectTimeoutSeconds()));
        downloads.addProperty("taskTimeoutSeconds", parseInt(taskTimeoutField.getValue(), getDefaultTaskTimeoutSeconds()));
        root.add("downloads", downloads);

        // Like loading, submission happens off the main thread and the toast is shown back on it.
        // The screen stays open and does not reload after saving.
        CompletableFuture.supplyAsync(() -> submitConfig(root))
                .whenComplete((ok, throwable) -> Minecraft.getInstance().execute(() -> {
                    // ok is null if the future completed exceptionally, so the null check must
                    // come first to avoid unboxing a null Boolean.
                    if (ok != null && ok) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().getToasts(), Component.translatable("dlc_manager.server.config_save_success"), Component.empty());
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().getToasts(), Component.translatable("dlc_manager.server.config_save_failed"), Component.empty());
                    }
                }));
    }

    /**
     * Any exception becomes false, so the caller shows the failure toast instead of propagating
     * the error.
     */
    private boolean submitConfig(JsonObject root) {
        try {
            return DlcServerConnection.saveServerConfig(entry, 8000, root);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Surrounding whitespace is ignored, so " 25 " gives 25. Null, empty or non-numeric text
     * returns the fallback, while signed input such as "-5" parses normally.
     */
    private static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Bounds are inclusive: clampInt(65535, 1, 65535) returns 65535 and clampInt(0, 1, 65535)
     * returns 1.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Only JSON primitives are read; objects, arrays and JSON null give the fallback. Gson also
     * accepts numeric strings such as "12". Non-numeric strings throw and fall back.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Gson reads a non-boolean primitive by parsing its text as a boolean. A string "true" yields
     * true, but a number 1 or the string "yes" yields false rather than the fallback; only
     * non-primitives and missing keys reach the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back as their text form, e.g. 25 becomes "25". JSON null is not a
     * primitive, so it returns the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Shows the byte-based local setting in whole MB, matching the minSegmentMB key written on
     * save.
     */
    private static int getDefaultMinSegmentMb() {
        return toMb(DlcPathConfig.getMinSegmentBytes());
    }

    private static int getDefaultConnectTimeoutSeconds() {
        // Converts milliseconds to whole seconds, rounding down and never below 1: 15000 ms gives
        // 15, 500 ms gives 1.
        return Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000);
    }

    private static int getDefaultTaskTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000);
    }

    /**
     * Integer division rounds down, so 5242880 bytes gives 5 and anything under one MiB is raised
     * to 1. Results above Integer.MAX_VALUE are capped before the int cast.
     */
    private static int toMb(long bytes) {
        long mb = bytes / (1024L * 1024L);
        return mb > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(1L, mb);
    }
}
