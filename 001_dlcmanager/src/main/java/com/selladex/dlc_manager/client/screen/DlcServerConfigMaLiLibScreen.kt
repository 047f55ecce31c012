/*
 * Builds a tabbed MaLiLib screen for editing the settings of one remote DLC server. On the first
 * initGui of a session it fetches the server's config JSON and loads it into
 * DlcServerConfigClient, which every tab then reads and edits. Switching tabs opens a new instance
 * that shares the same ConfigSession, so the loaded and modified flags carry over. Before a tab
 * switch or a save, pending list edits are flushed into the config objects; saving serializes
 * DlcServerConfigClient back to JSON and sends it to the server. Every reset button asks for
 * confirmation first, and the two download-mirror settings appear as cycle buttons instead of text
 * fields.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.config.DlcServerConfigClient
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcConfig

import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.IConfigDouble
import fi.dy.masa.malilib.config.IConfigInteger
import fi.dy.masa.malilib.config.IConfigResettable
import fi.dy.masa.malilib.config.IConfigSlider
import fi.dy.masa.malilib.config.IConfigValue
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig
import fi.dy.masa.malilib.config.gui.GuiModConfigs
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger
import fi.dy.masa.malilib.gui.GuiConfigsBase
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase
import fi.dy.masa.malilib.gui.widgets.WidgetSlider
import fi.dy.masa.malilib.util.StringUtils

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_437

/**
 * The private constructor takes the session so sibling tab screens can share it. The option list
 * for the superclass is built in the companion before any instance field exists, which is why
 * buildOptions and resolveTab must be static.
 */
class DlcServerConfigMaLiLibScreen private constructor(
    private val parentScreen: class_437?,
    private val entry: DlcServerEntry,
    tab: Tab?,
    private val session: ConfigSession
) : GuiModConfigs(
    "dlc_manager",
    buildOptions(resolveTab(tab)),
    false,
    "dlc_manager.server.config_title"
) {
    @JvmOverloads
    constructor(parent: class_437?, entry: DlcServerEntry, tab: Tab = Tab.SERVER) : this(parent, entry, tab, ConfigSession())

    /**
     * This is resolved again from the nullable parameter and always matches the tab whose options
     * were passed to the superclass.
     */
    private val currentTab: Tab = resolveTab(tab)

    init {
        setParent(parentScreen)
        setTitle(StringUtils.translate("dlc_manager.server.config_title"))
    }

    /**
     * The 220 is only a starting value. initGui recomputes it before super.initGui, which calls
     * createListWidget and passes this value on as the label cap.
     */
    private var maxLabelWidth = 220
    /**
     * This stays null until super.initGui calls createListWidget, so every use of it is null-safe.
     */
    private var listWidget: WidgetListConfigOptionsBase<*, *>? = null
    private var selfUpdateCheckButton: ButtonGeneric? = null
    private var saveButton: ButtonGeneric? = null
    private var cancelButton: ButtonGeneric? = null

    /**
     * labelKey is the translation key shown on that tab's button.
     */
    enum class Tab(val labelKey: String) {
        SERVER("dlc_manager.config.tab.server"),
        UI("dlc_manager.config.tab.ui"),
        PATHS("dlc_manager.config.tab.paths"),
        MODPACK("dlc_manager.config.tab.modpack"),
        DOWNLOADS("dlc_manager.config.tab.download");
    }

    override fun initGui() {
        // Because the session is shared, a tab switch does not fetch again. If the fetch fails,
        // configLoaded stays false and every later initGui retries it.
        if (!session.configLoaded) {
            loadFromServer()
        }

        val leftPadding = 10
        val tabY = 28
        val tabHeight = 20
        val tabGap = 4
        // The list starts 58 pixels down (28 + 20 + 10), just below the tab row.
        val listTop = tabY + tabHeight + 10

        setListPosition(leftPadding, listTop)

        val browserWidth = getBrowserWidth()
        maxLabelWidth = computeDynamicLabelWidth(currentTab, browserWidth)
        // The config column gets what is left after the labels and an 80-pixel margin, clamped to
        // 110..320. For example, a browser width of 400 with labels of 150 gives 170.
        val configWidth = (browserWidth - maxLabelWidth - 80).coerceIn(110, 320)
        setConfigWidth(configWidth)

        // This must run after maxLabelWidth and setConfigWidth are set, because it creates the
        // list widget from them.
        super.initGui()

        // Each addTabButton call returns the button's right edge, so the next tab starts 4 pixels
        // after it.
        var tabX = leftPadding
        tabX = addTabButton(Tab.SERVER, tabX, tabY, tabHeight) + tabGap
        tabX = addTabButton(Tab.UI, tabX, tabY, tabHeight) + tabGap
        tabX = addTabButton(Tab.PATHS, tabX, tabY, tabHeight) + tabGap
        tabX = addTabButton(Tab.MODPACK, tabX, tabY, tabHeight) + tabGap
        addTabButton(Tab.DOWNLOADS, tabX, tabY, tabHeight)

        val footerWidth = 80
        val footerHeight = 20
        val footerY = field_22790 - 28
        val footerCenter = field_22789 / 2
        val footerGap = 10

        // The self-update button is at least 110 wide, or wider if its translated label needs it
        // plus 12.
        val checkButtonWidth = max(110, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.self_update.button")) + 12)
        val footerTotalWidth = checkButtonWidth + footerGap + footerWidth + footerGap + footerWidth
        // The footer row is centred. With a 110-wide check button the total is 110+10+80+10+80 =
        // 290, so it starts 145 pixels left of the centre.
        val footerLeft = footerCenter - footerTotalWidth / 2

        val footerCheckX = footerLeft
        val footerSaveX = footerLeft + checkButtonWidth + footerGap
        val footerCancelX = footerSaveX + footerWidth + footerGap

        selfUpdateCheckButton = ButtonGeneric(
            footerCheckX,
            footerY,
            checkButtonWidth,
            footerHeight,
            StringUtils.translate("dlc_manager.self_update.button")
        )
        saveButton = ButtonGeneric(
            footerSaveX,
            footerY,
            footerWidth,
            footerHeight,
            StringUtils.translate("dlc_manager.config.save")
        )
        cancelButton = ButtonGeneric(
            footerCancelX,
            footerY,
            footerWidth,
            footerHeight,
            StringUtils.translate("dlc_manager.config.cancel")
        )
        addButton(selfUpdateCheckButton!!, SelfUpdateButtonListener())
        addButton(saveButton!!, SaveButtonListener())
        addButton(cancelButton!!, CancelButtonListener())

        // This sets the initial Save state; the override below keeps it current afterwards.
        updateSaveButtonState()
    }

    /**
     * After the base behaviour, this re-evaluates Save every time the callback runs, so edits made
     * in the list enable Save without any other hook.
     */
    override fun method_25393() {
        super.method_25393()
        updateSaveButtonState()
    }

    /**
     * This replaces the base title drawing with the translated title in white at (10, 10).
     */
    protected override fun drawTitle(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val title = StringUtils.translate("dlc_manager.server.config_title")
        drawString(guiGraphics, title, 10, 10, 0xFFFFFF)
    }

    protected override fun getBrowserHeight(): Int {
        // This leaves 90 pixels in total for the title, the tab row and the footer.
        return field_22790 - 90
    }

    /**
     * The list gets the browser size, the config width, a z level of 0 and the computed label
     * width as a cap. A reference is kept for modification checks and flushing.
     */
    protected override fun createListWidget(listX: Int, listY: Int): WidgetListConfigOptions {
        val widget = DlcServerConfigListWidget(
            listX,
            listY,
            getBrowserWidth(),
            getBrowserHeight(),
            getConfigWidth(),
            0f,
            useKeybindSearch(),
            this,
            maxLabelWidth
        )
        listWidget = widget
        return widget
    }

    /**
     * Save is enabled only once the server config has loaded, and only when there is something to
     * save: either changes already flushed into the session or unflushed changes in the current
     * list. After a failed load Save stays disabled.
     */
    private fun updateSaveButtonState() {
        saveButton?.let { button ->
            button.setEnabled(session.configLoaded && (session.modified || listWidget?.wereConfigsModified() == true))
        }
    }

    /**
     * A tab button is at least 60 wide or as wide as its label plus 10. The active tab's button is
     * disabled. The return value is the button's right edge, used for the next tab's x position.
     */
    private fun addTabButton(tab: Tab, x: Int, y: Int, height: Int): Int {
        val label = StringUtils.translate(tab.labelKey)
        val width = max(60, getStringWidth(label) + 10)
        val button = ButtonGeneric(x, y, width, height, label)
        button.setEnabled(tab != currentTab)
        addButton(button, TabButtonListener(tab))
        return x + width
    }

    private inner class TabButtonListener(private val target: Tab) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // This guards against reopening the current tab even though its button is already
            // disabled.
            if (target == currentTab) {
                return
            }
            openTab(target)
        }
    }

    private inner class SaveButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            saveAndClose()
        }
    }

    private inner class CancelButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            cancelAndClose()
        }
    }

    /**
     * This opens the self-update screen with this screen as its parent; the config screen itself
     * is left untouched.
     */
    private inner class SelfUpdateButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val minecraft = class_310.method_1551()
            minecraft.method_1507(DlcSelfUpdateScreen(this@DlcServerConfigMaLiLibScreen, null))
        }
    }

    /**
     * The label column is sized to the widest display name on the tab, falling back to the config
     * name when the display name is blank, plus 14. It is then kept between 60 and what the layout
     * allows. For example, a longest label of 200 in a 400-wide browser gives desired 214 and a
     * limit of max(60, 210) = 210, so the result is 210.
     */
    private fun computeDynamicLabelWidth(tab: Tab, browserWidth: Int): Int {
        var longest = 0
        for (config in getConfigsForTab(tab)) {
            val displayName = config.configGuiDisplayName
            val label = if (displayName.isNullOrBlank()) config.name else displayName
            longest = max(longest, getStringWidth(label))
        }
        val desired = longest + 14
        // The lower bound of 60 keeps this limit at or above the minimum, so coerceIn below never
        // gets an empty range. An empty tab gives a desired width of 14, which is raised to 60.
        val maxByLayout = max(60, browserWidth - 80 - 110)
        return desired.coerceIn(60, maxByLayout)
    }

    /**
     * The server is queried with a limit of 5000. On a null reply or any exception nothing is
     * loaded and configLoaded stays false, which keeps Save disabled and lets the next initGui try
     * again.
     */
    private fun loadFromServer() {
        try {
            val json = DlcServerConnection.fetchServerConfig(entry, 5000)
            if (json != null) {
                DlcServerConfigClient.loadFromJson(json)
                session.configLoaded = true
            }
        } catch (_: Exception) {
        }
    }

    private fun saveAndClose() {
        // The flush must come first, so the current tab's pending edits reach the config objects
        // before toJson serializes them.
        flushCurrentModifications()

        val json = DlcServerConfigClient.toJson()
        val minecraft = class_310.method_1551()
        // Any exception while sending counts the same as a false result.
        val ok = try {
            DlcServerConnection.saveServerConfig(entry, 5000, json)
        } catch (_: Exception) {
            false
        }

        if (ok) {
            // Clearing the flag after a successful save means the session no longer reports
            // unsaved changes.
            session.modified = false
            mc.method_1507(parent)
        } else {
            val title = class_2561.method_43471("dlc_manager.server.config_save_failed")
            val message = class_2561.method_43471("dlc_manager.server.config_save_failed")
            val ok = class_2561.method_43471("gui.ok")
            val back = class_2561.method_43471("gui.back")
            // Both buttons of the failure dialog run the same callback, which ignores the choice
            // and returns to this screen with its edits intact.
            minecraft.method_1507(class_410({ minecraft.method_1507(this@DlcServerConfigMaLiLibScreen) }, title, message, ok, back))
        }
    }

    /**
     * When neither the session nor the current list holds changes, this leaves straight away.
     * Otherwise it asks first.
     */
    private fun cancelAndClose() {
        if (!session.modified && listWidget?.wereConfigsModified() != true) {
            mc.method_1507(parent)
            return
        }

        val minecraft = class_310.method_1551()
        // The screen held here before the dialog opens is captured so the dialog can return to it.
        val returnScreen = minecraft.field_1755
        val title = class_2561.method_43471("dlc_manager.config.cancel_title")
        val message = class_2561.method_43471("dlc_manager.config.cancel_prompt")
        val yes = class_2561.method_43471("dlc_manager.config.cancel_yes")
        val no = class_2561.method_43471("dlc_manager.config.cancel_no")

        // The captured screen is restored first; accepting then leaves for the parent without
        // sending anything to the server, while declining stays on the restored screen.
        minecraft.method_1507(class_410({ accepted: Boolean ->
            minecraft.method_1507(returnScreen)
            if (accepted) {
                minecraft.method_1507(parent)
            }
        }, title, message, yes, no))
    }

    /**
     * A new instance is built for the target tab with the same session. The flush moves this
     * list's modified flag into the session, because the new list widget starts with no
     * modification flag of its own.
     */
    private fun openTab(tab: Tab) {
        flushCurrentModifications()
        mc.method_1507(DlcServerConfigMaLiLibScreen(parent, entry, tab, session))
    }

    /**
     * This does nothing when no list exists yet. The list's modified flag is copied into the
     * session before it is cleared, so Save and Cancel still see the change afterwards.
     */
    private fun flushCurrentModifications() {
        val widget = listWidget ?: return
        if (widget.wereConfigsModified()) {
            session.modified = true
        }
        widget.applyPendingModifications()
        widget.clearConfigsModifiedFlag()
    }

    /**
     * There is one session per editing visit, shared by every tab instance. configLoaded records a
     * successful fetch and modified records edits that were flushed but not yet saved.
     */
    private class ConfigSession {
        var modified = false
        var configLoaded = false
    }

    // Asks for confirmation before running the wrapped reset action
    private class ConfirmResetListener(
        private val delegate: IButtonActionListener
    ) : IButtonActionListener {
        /**
         * The delegate reset runs only after the user accepts, and only after the previous screen
         * has been restored. If that screen is this config screen, initGui is run again so its
         * widgets show the reset values.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val minecraft = class_310.method_1551()
            val returnScreen = minecraft.field_1755
            val title = class_2561.method_43471("dlc_manager.config.reset_title")
            val message = class_2561.method_43471("dlc_manager.config.reset_prompt")
            val yes = class_2561.method_43471("dlc_manager.config.reset_yes")
            val no = class_2561.method_43471("dlc_manager.config.reset_no")

            minecraft.method_1507(class_410({ accepted: Boolean ->
                minecraft.method_1507(returnScreen)
                if (accepted) {
                    delegate.actionPerformedWithButton(button, mouseButton)
                    (returnScreen as? DlcServerConfigMaLiLibScreen)?.initGui()
                }
            }, title, message, yes, no))
        }
    }

    /**
     * This list widget only differs from the base one in capping the label width and in creating
     * the custom option widgets below.
     */
    private class DlcServerConfigListWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        configWidth: Int,
        zLevel: Float,
        useKeybindSearch: Boolean,
        parent: DlcServerConfigMaLiLibScreen,
        private val labelWidthCap: Int
    ) : WidgetListConfigOptions(
        x,
        y,
        width,
        height,
        configWidth,
        zLevel,
        useKeybindSearch,
        parent
    ) {
        override fun getMaxNameLengthWrapped(configs: MutableList<out ConfigOptionWrapper>): Int {
            // The wrapped name width from the base class is never allowed to exceed the cap
            // computed by the screen.
            return min(super.getMaxNameLengthWrapped(configs), labelWidthCap)
        }

        /**
         * Each row uses the custom option widget, so its reset button is confirmed and the mirror
         * settings get cycle buttons.
         */
        override fun createListEntryWidget(
            x: Int,
            y: Int,
            listIndex: Int,
            isOdd: Boolean,
            entry: ConfigOptionWrapper
        ): WidgetConfigOption {
            return DlcServerConfigOptionWidget(
                x,
                y,
                browserEntryWidth,
                browserEntryHeight,
                maxLabelWidth,
                configWidth,
                entry,
                listIndex,
                parent,
                this
            )
        }
    }

    private class DlcServerConfigOptionWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        maxLabelWidth: Int,
        configWidth: Int,
        wrapper: ConfigOptionWrapper,
        listIndex: Int,
        parent: GuiConfigsBase,
        list: WidgetListConfigOptionsBase<*, *>
    ) : WidgetConfigOption(
        x,
        y,
        width,
        height,
        maxLabelWidth,
        configWidth,
        wrapper,
        listIndex,
        parent,
        list
    ) {
        /**
         * Button-type configs keep the base change listener, but their reset action goes through
         * ConfirmResetListener.
         */
        override fun addConfigButtonEntry(x: Int, y: Int, config: IConfigResettable, configButton: ButtonBase) {
            val resetButton = createResetButtonLocal(x, y, config)
            val changeListener = ConfigOptionChangeListenerButton(config, resetButton, null)
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
                resetButton,
                null
            )

            addButton(configButton, changeListener)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        override fun addConfigTextFieldEntry(x: Int, y: Int, resetButtonX: Int, width: Int, height: Int, config: IConfigValue) {
            // These two settings are matched by exact config name and shown as buttons that step
            // through fixed value lists instead of taking free text.
            if (isDownloadMirrorModeConfig(config)) {
                val modeButton = ButtonGeneric(
                    x,
                    y,
                    width,
                    height,
                    downloadMirrorModeLabel(config.stringValue)
                )
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(modeButton, DownloadMirrorModeCycleListener(config, modeButton, resetButton))
                addButton(resetButton, ConfirmResetListener(DownloadMirrorModeResetListener(config, modeButton, resetButton)))
                return
            }

            if (isDownloadMirrorProbeStrategyConfig(config)) {
                val strategyButton = ButtonGeneric(
                    x,
                    y,
                    width,
                    height,
                    downloadMirrorProbeStrategyLabel(config.stringValue)
                )
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(strategyButton, DownloadMirrorProbeStrategyCycleListener(config, strategyButton, resetButton))
                addButton(resetButton, ConfirmResetListener(DownloadMirrorProbeStrategyResetListener(config, strategyButton, resetButton)))
                return
            }

            // Every other value config gets a DlcSafeTextField that is 1 pixel lower, 3 shorter
            // and 4 narrower than the slot, limited to maxTextfieldTextLength and filled with the
            // current value.
            val client = class_310.method_1551()
            val fieldHeight = height - 3
            val textField = DlcSafeTextField(x, y + 1, width - 4, fieldHeight, client.field_1772)
            textField.method_1880(maxTextfieldTextLength)
            textField.method_1852(config.stringValue)

            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            val changeListener = ConfigOptionChangeListenerTextField(config, textField, resetButton)
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                resetButton,
                null
            )

            addTextField(textField, changeListener)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        /**
         * Only double and integer sliders are built. Any other slider type returns early and adds
         * neither a slider nor a reset button.
         */
        override fun addConfigSliderEntry(x: Int, y: Int, resetButtonX: Int, width: Int, height: Int, config: IConfigSlider) {
            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            val sliderCallback = when (config) {
                is IConfigDouble -> SliderCallbackDouble(config, resetButton)
                is IConfigInteger -> SliderCallbackInteger(config, resetButton)
                else -> return
            }

            val slider = WidgetSlider(x, y, width, height, sliderCallback)
            // No resetter target is passed here; the reset listener only gets the config and the
            // reset button.
            val resetListener = ConfigOptionListenerResetConfig(config, null, resetButton, null)
            addWidget(slider)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        /**
         * The reset button is at least 36 wide and is enabled only while the config differs from
         * its default.
         */
        private fun createResetButtonLocal(x: Int, y: Int, config: IConfigResettable): ButtonGeneric {
            val label = StringUtils.translate("dlc_manager.config.reset")
            val width = max(36, StringUtils.getStringWidth(label) + 10)
            return ButtonGeneric(x, y, width, 20, label).apply {
                setEnabled(config.isModified)
            }
        }
    }

    companion object {
        /**
         * This is the cycle order for the mirror-mode button. After the last value the cycle wraps
         * back to the first.
         */
        private val DOWNLOAD_MIRROR_MODE_VALUES = arrayOf(
            "smart_official",
            "smart_mirror",
            "smart_precheck",
            "official_only",
            "mirror_only",
            "official_first",
            "mirror_first"
        )
        private val DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES = arrayOf(
            "single",
            "majority"
        )

        /**
         * A null tab falls back to SERVER, both for the superclass options and for currentTab.
         */
        @JvmStatic
        private fun resolveTab(tab: Tab?): Tab = tab ?: Tab.SERVER

        @JvmStatic
        private fun buildOptions(tab: Tab): List<ConfigOptionWrapper> {
            val configs = getConfigsForTab(tab)
            return ArrayList(ConfigOptionWrapper.createFor(configs))
        }

        /**
         * Each tab maps to one config group in DlcServerConfigClient. The same lists feed both the
         * option rows and the label-width calculation.
         */
        @JvmStatic
        private fun getConfigsForTab(tab: Tab): List<IConfigBase> {
            return when (tab) {
                Tab.SERVER -> DlcServerConfigClient.getServerConfigs()
                Tab.UI -> DlcServerConfigClient.getUiConfigs()
                Tab.PATHS -> DlcServerConfigClient.getPathConfigs()
                Tab.MODPACK -> DlcServerConfigClient.getModpackConfigs()
                Tab.DOWNLOADS -> DlcServerConfigClient.getDownloadConfigs()
            }
        }

        private fun isDownloadMirrorModeConfig(config: IConfigBase?): Boolean {
            return config != null && config.name == "downloadMirrorMode"
        }

        private fun isDownloadMirrorProbeStrategyConfig(config: IConfigBase?): Boolean {
            return config != null && config.name == "downloadMirrorProbeStrategy"
        }

        /**
         * The value is normalized, then the next entry is returned. For example, "mirror_first" at
         * index 6 gives (6 + 1) % 7 = 0, which is "smart_official". A normalized value not in the
         * list falls through to the first entry.
         */
        private fun nextDownloadMirrorMode(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorMode(value)
            for (index in DOWNLOAD_MIRROR_MODE_VALUES.indices) {
                if (DOWNLOAD_MIRROR_MODE_VALUES[index] == normalized) {
                    return DOWNLOAD_MIRROR_MODE_VALUES[(index + 1) % DOWNLOAD_MIRROR_MODE_VALUES.size]
                }
            }
            return DOWNLOAD_MIRROR_MODE_VALUES[0]
        }

        /**
         * The label is looked up under a key built from the normalized value. If the lookup
         * returns the key unchanged, meaning no translation exists, the raw normalized value is
         * shown instead.
         */
        private fun downloadMirrorModeLabel(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorMode(value)
            val translationKey = "dlc_manager.config.download.downloadMirrorMode.$normalized"
            val label = StringUtils.translate(translationKey)
            return if (label == translationKey) normalized else label
        }

        /**
         * With two entries this alternates: "single" goes to "majority" and "majority" goes back
         * to "single". An unknown value becomes "single".
         */
        private fun nextDownloadMirrorProbeStrategy(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorProbeStrategy(value)
            for (index in DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES.indices) {
                if (DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[index] == normalized) {
                    return DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[(index + 1) % DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES.size]
                }
            }
            return DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[0]
        }

        /**
         * This works the same way as downloadMirrorModeLabel, using the probe-strategy translation
         * keys.
         */
        private fun downloadMirrorProbeStrategyLabel(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorProbeStrategy(value)
            val translationKey = "dlc_manager.config.download.downloadMirrorProbeStrategy.$normalized"
            val label = StringUtils.translate(translationKey)
            return if (label == translationKey) normalized else label
        }
    }

    private class DownloadMirrorModeCycleListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        /**
         * The next value is stored in the config, then the button label and the reset button's
         * enabled state are updated to match it.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val nextValue = nextDownloadMirrorMode(config.stringValue)
            config.setValueFromString(nextValue)
            modeButton.setDisplayString(downloadMirrorModeLabel(nextValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    private class DownloadMirrorModeResetListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        /**
         * After the reset, the label is read back from the config's stored value, so it shows
         * whatever the default actually is.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            modeButton.setDisplayString(downloadMirrorModeLabel(config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    private class DownloadMirrorProbeStrategyCycleListener(
        private val config: IConfigValue,
        private val strategyButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        /**
         * This works like the mirror-mode cycle, but steps through the probe-strategy list.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val nextValue = nextDownloadMirrorProbeStrategy(config.stringValue)
            config.setValueFromString(nextValue)
            strategyButton.setDisplayString(downloadMirrorProbeStrategyLabel(nextValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    private class DownloadMirrorProbeStrategyResetListener(
        private val config: IConfigValue,
        private val strategyButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        /**
         * After resetToDefault, the label and reset state are refreshed from the config, so the
         * reset button ends up disabled.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            strategyButton.setDisplayString(downloadMirrorProbeStrategyLabel(config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }
}
