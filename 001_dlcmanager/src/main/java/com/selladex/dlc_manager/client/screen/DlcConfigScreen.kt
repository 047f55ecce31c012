/*
 * Provides a tabbed malilib editor for the DLC manager settings and builds one screen instance per
 * tab. Each tab's option list comes from DlcConfigClient through getConfigsForTab. Switching tabs
 * first flushes the list's pending edits, then opens a new DlcConfigScreen that shares the same
 * ConfigSession, so the modified flag carries across rebuilds. Save pushes the client values into
 * DlcConfig and writes them. Cancel with pending edits asks for confirmation, then reloads
 * DlcConfig and resyncs the client values. Row widgets turn seven named string options into
 * cycling buttons, and every reset button they add runs behind a confirmation dialog.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.config.DlcConfigClient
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
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase
import fi.dy.masa.malilib.gui.widgets.WidgetSlider
import fi.dy.masa.malilib.util.StringUtils
import java.util.Locale
import kotlin.jvm.JvmOverloads
import kotlin.math.max
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_437

/**
 * The private constructor is only reached from openTab, with an existing session and
 * syncFromBacking false. This keeps the in-memory DlcConfigClient values edited on earlier tabs
 * from being replaced by a fresh sync. buildOptions runs as a superclass constructor argument, so
 * it executes before any init block or property initializer of this class.
 */
class DlcConfigScreen private constructor(
    parent: class_437?,
    tab: Tab,
    private val session: ConfigSession,
    syncFromBacking: Boolean
) : GuiModConfigs(
    "dlc_manager",
    buildOptions(tab, syncFromBacking),
    false,
    TITLE_KEY
) {
    /**
     * labelKey is the translation key for the tab button's text. Buttons are laid out in the order
     * initGui adds them (PATHS, SERVER, UI, MODPACK, DOWNLOADS), not in declaration order.
     */
    enum class Tab(val labelKey: String) {
        SERVER("dlc_manager.config.tab.server"),
        PATHS("dlc_manager.config.tab.paths"),
        UI("dlc_manager.config.tab.ui"),
        MODPACK("dlc_manager.config.tab.modpack"),
        DOWNLOADS("dlc_manager.config.tab.download")
    }

    /**
     * currentTab decides which tab button is disabled and whose configs size the label column.
     */
    private val currentTab: Tab = resolveTab(tab)
    /**
     * Starts at 220 and is recomputed in initGui before super.initGui(). createListWidget passes
     * the current value on as the list's label cap.
     */
    private var maxLabelWidth = 220
    /**
     * Assigned only in createListWidget, so it stays null until the list exists. Every reader uses
     * a null-tolerant access.
     */
    private var listWidget: WidgetListConfigOptionsBase<*, *>? = null

    /**
     * Kept so updateSaveButtonState can toggle it; before the first initGui it is null and that
     * method returns early.
     */
    private var saveButton: ButtonGeneric? = null
    private var cancelButton: ButtonGeneric? = null
    private var checkUpdateButton: ButtonGeneric? = null

    /**
     * Public entry point that defaults to the PATHS tab. It opens a new ConfigSession and passes
     * syncFromBacking true, so buildOptions reloads the client values from DlcConfig before the
     * options are wrapped.
     */
    @JvmOverloads
    constructor(parent: class_437?, tab: Tab = Tab.PATHS) : this(parent, tab, ConfigSession(), true)

    /**
     * Runs after the GuiModConfigs constructor, so the option list has already been built from
     * buildOptions at this point.
     */
    init {
        setParent(parent)
        setTitle(StringUtils.translate(TITLE_KEY))
    }

    /**
     * Lays out the list, tab row and bottom buttons. For a browser width of 400 and a widest label
     * of 150, the label column is 164 and the value column is 400 - 164 - 80 = 156, which already
     * lies inside 110..320.
     */
    override fun initGui() {
        val x = TAB_START_X
        val y = TAB_Y
        val h = TAB_HEIGHT
        val gap = TAB_GAP

        // The list starts below the tab row: 28 + 20 + 10 = 58.
        val tabY = y + h + TAB_LIST_GAP
        setListPosition(LIST_X, tabY)
        val browserWidth = getBrowserWidth()
        // The label width is fixed first because the value column only gets what remains of the
        // browser width.
        maxLabelWidth = computeDynamicLabelWidth(currentTab, browserWidth)
        val maxValueWidth = browserWidth - maxLabelWidth - 80
        // The value column is clamped to 110..320. A remainder of 60 becomes 110, and a remainder
        // of 500 becomes 320.
        val dynamicValueWidth = maxValueWidth.coerceIn(110, 320)
        setConfigWidth(dynamicValueWidth)
        // Position, label width and value width are set before the superclass builds its widgets,
        // so the list is created with these numbers.
        super.initGui()

        // Each addTabButton call returns the right edge of its button, and TAB_GAP (4) is added
        // before the next one starts.
        var currentX = x
        currentX = addTabButton(Tab.PATHS, currentX, y, h) + gap
        currentX = addTabButton(Tab.SERVER, currentX, y, h) + gap
        currentX = addTabButton(Tab.UI, currentX, y, h) + gap
        currentX = addTabButton(Tab.MODPACK, currentX, y, h) + gap
        addTabButton(Tab.DOWNLOADS, currentX, y, h)

        val checkUpdateLabel = StringUtils.translate("dlc_manager.config.check_update")
        val saveLabel = StringUtils.translate("dlc_manager.config.save")
        val cancelLabel = StringUtils.translate("dlc_manager.config.cancel")
        // Each button is its label width plus 16, with a minimum of 110 for the update button and
        // 80 for the other two.
        val checkWidth = max(110, getStringWidth(checkUpdateLabel) + 16)
        val saveWidth = max(80, getStringWidth(saveLabel) + 16)
        val cancelWidth = max(80, getStringWidth(cancelLabel) + 16)
        val buttonHeight = 20
        // The bottom row sits 28 above field_22790, below where the list ends.
        val buttonY = field_22790 - 28
        val totalButtonWidth = checkWidth + saveWidth + cancelWidth + BUTTON_GAP * 2
        // The three buttons and two 10-pixel gaps are centred on field_22789 / 2. For widths 110,
        // 80 and 80, the total is 290, so startX is the centre minus 145.
        val startX = (field_22789 / 2) - (totalButtonWidth / 2)
        val checkUpdateX = startX
        val saveX = checkUpdateX + checkWidth + BUTTON_GAP
        val cancelX = saveX + saveWidth + BUTTON_GAP

        val checkUpdateBtn = ButtonGeneric(checkUpdateX, buttonY, checkWidth, buttonHeight, checkUpdateLabel)
        val saveBtn = ButtonGeneric(saveX, buttonY, saveWidth, buttonHeight, saveLabel)
        val cancelBtn = ButtonGeneric(cancelX, buttonY, cancelWidth, buttonHeight, cancelLabel)
        checkUpdateButton = checkUpdateBtn
        saveButton = saveBtn
        cancelButton = cancelBtn
        addButton(checkUpdateBtn, CheckUpdateButtonListener())
        addButton(saveBtn, SaveButtonListener())
        addButton(cancelBtn, CancelButtonListener())
        // Sets the save button's initial enabled state from the session flag and the fresh list.
        updateSaveButtonState()
    }

    /**
     * Re-evaluates the save button each time method_25393 runs, so edits made inside the list
     * enable it without any per-field listener.
     */
    override fun method_25393() {
        super.method_25393()
        updateSaveButtonState()
    }

    /**
     * Replaces the superclass title drawing with the translated title at (10, 10) in white.
     */
    override fun drawTitle(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTicks: Float) {
        drawString(guiGraphics, StringUtils.translate(TITLE_KEY), 10, 10, 0xFFFFFF)
    }

    /**
     * The list spans from y 58 to 58 + (field_22790 - 90) = field_22790 - 32, leaving 4 pixels
     * above the bottom buttons at field_22790 - 28.
     */
    override fun getBrowserHeight(): Int = field_22790 - 90

    /**
     * Builds the customised list with the label cap computed in initGui and remembers it for the
     * modification checks and flushes.
     */
    override fun createListWidget(x: Int, y: Int): WidgetListConfigOptions {
        val list = DlcConfigListWidget(
            x,
            y,
            getBrowserWidth(),
            getBrowserHeight(),
            getConfigWidth(),
            0f,
            useKeybindSearch(),
            this,
            maxLabelWidth
        )
        listWidget = list
        return list
    }

    /**
     * Enabled when an earlier tab recorded edits in the session or the current list reports
     * unsaved changes. The == true comparison treats a missing list as unmodified.
     */
    private fun updateSaveButtonState() {
        val button = saveButton ?: return
        val modified = session.modified || listWidget?.wereConfigsModified() == true
        button.setEnabled(modified)
    }

    /**
     * Width is the label plus 10, but at least 60. The active tab's button is disabled. The return
     * value is the button's right edge, for chaining.
     */
    private fun addTabButton(tab: Tab, x: Int, y: Int, height: Int): Int {
        val label = StringUtils.translate(tab.labelKey)
        val width = max(60, getStringWidth(label) + 10)
        val button = ButtonGeneric(x, y, width, height, label)
        button.setEnabled(tab != currentTab)
        addButton(button, TabButtonListener(tab))
        return x + width
    }

    /**
     * Takes the widest label among the tab's configs, falling back to the config name when the
     * display name is null or blank, and adds 14 of padding. The result is capped so 80 plus the
     * 110 minimum value column still fit, and never drops below 60. With a browser width of 200
     * the cap is max(60, 10) = 60, so the result is 60.
     */
    private fun computeDynamicLabelWidth(tab: Tab, browserWidth: Int): Int {
        var longest = 0
        for (config in getConfigsForTab(tab)) {
            var label = config.configGuiDisplayName
            if (label.isNullOrBlank()) {
                label = config.name
            }
            longest = max(longest, getStringWidth(label))
        }
        val desired = longest + 14
        val maxByLayout = max(60, browserWidth - 80 - 110)
        return max(60, Math.min(desired, maxByLayout))
    }

    /**
     * Clicking the current tab does nothing; any other tab is reopened through openTab.
     */
    private inner class TabButtonListener(private val target: Tab) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (target == currentTab) {
                return
            }
            openTab(target)
        }
    }

    /**
     * Flushing first applies the current list's pending edits to the configs and records them in
     * the session, because the replacement screen builds a new list. Passing false keeps those
     * applied values from being overwritten by a sync from DlcConfig.
     */
    private fun openTab(tab: Tab) {
        flushCurrentModifications()
        mc.method_1507(DlcConfigScreen(parent, tab, session, false))
    }

    /**
     * The order matters. The flush moves pending list edits into the client configs, applyToConfig
     * copies them into DlcConfig, and save writes them out. The session flag is cleared before
     * control returns to parent.
     */
    private fun saveAndClose() {
        flushCurrentModifications()
        DlcConfigClient.applyToConfig()
        DlcConfig.save()
        session.modified = false
        this.mc.method_1507(parent)
    }

    /**
     * With nothing modified, this returns straight to parent. Otherwise it shows a yes/no
     * class_410 dialog over the current screen.
     */
    private fun cancelAndClose() {
        val hadModified = session.modified || listWidget?.wereConfigsModified() == true
        if (!hadModified) {
            this.mc.method_1507(parent)
            return
        }

        val mcInstance = class_310.method_1551()
        // Captured before the dialog is shown, so the callback can restore this screen first
        // whatever the answer.
        val returnScreen = mcInstance.field_1755
        val cancelTitle = class_2561.method_43471("dlc_manager.config.cancel_title")
        val cancelPrompt = class_2561.method_43471("dlc_manager.config.cancel_prompt")
        val cancelYes = class_2561.method_43471("dlc_manager.config.cancel_yes")
        val cancelNo = class_2561.method_43471("dlc_manager.config.cancel_no")
        // On confirmation, discard pending edits by reloading the stored config.
        val confirm = class_410(
            { confirmed ->
                mcInstance.method_1507(returnScreen)
                // A "no" answer leaves the user on the restored screen with the edits still
                // pending.
                if (!confirmed) {
                    return@class_410
                }
                // Reloading DlcConfig and syncing the client values replaces every in-memory edit,
                // including those from other tabs, before parent is shown.
                DlcConfig.load()
                DlcConfigClient.syncFromConfig()
                session.modified = false
                mcInstance.method_1507(parent)
            },
            cancelTitle,
            cancelPrompt,
            cancelYes,
            cancelNo
        )
        mcInstance.method_1507(confirm)
    }

    /**
     * The modification is copied into the session before the list flag is cleared. After
     * clearWereConfigsModified runs, wereConfigsModified no longer reports it, and openTab or
     * saveAndClose would lose track of the edit. With no list yet, nothing happens.
     */
    private fun flushCurrentModifications() {
        val widget = listWidget ?: return
        if (widget.wereConfigsModified()) {
            session.modified = true
        }
        widget.applyPendingModifications()
        widget.clearConfigsModifiedFlag()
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
     * Opens DlcSelfUpdateScreen with this screen as its first argument and null as its second.
     */
    private inner class CheckUpdateButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            mc.method_1507(DlcSelfUpdateScreen(this@DlcConfigScreen, null))
        }
    }

    /**
     * Extends the malilib list in two ways: it caps the label column at labelWidthCap and builds
     * DlcConfigOptionWidget rows.
     */
    private class DlcConfigListWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        configWidth: Int,
        zLevel: Float,
        useKeybindSearch: Boolean,
        parent: DlcConfigScreen,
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
        /**
         * The label column is the smaller of the natural width and the cap. A natural 250 with a
         * cap of 164 gives 164.
         */
        override fun getMaxNameLengthWrapped(list: List<out GuiConfigsBase.ConfigOptionWrapper>): Int {
            val natural = super.getMaxNameLengthWrapped(list)
            return Math.min(natural, labelWidthCap)
        }

        override fun createListEntryWidget(
            x: Int,
            y: Int,
            listIndex: Int,
            isOdd: Boolean,
            entry: GuiConfigsBase.ConfigOptionWrapper
        ): WidgetConfigOption {
            // Every row is a DlcConfigOptionWidget, so the custom control and reset handling below
            // applies to all entries.
            return DlcConfigOptionWidget(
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

    /**
     * Overrides how each row adds its value control and reset button. The value-change listeners
     * come from malilib, while every reset is routed through confirmReset.
     */
    private class DlcConfigOptionWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        maxLabelWidth: Int,
        configWidth: Int,
        wrapper: GuiConfigsBase.ConfigOptionWrapper,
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
         * The config button keeps its malilib change listener. Only the reset listener is wrapped
         * in the confirmation dialog.
         */
        override fun addConfigButtonEntry(x: Int, y: Int, config: IConfigResettable, configButton: ButtonBase) {
            val resetButton = createResetButtonLocal(x, y, config)
            val callbackConfig = ConfigOptionChangeListenerButton(config, resetButton, null)
            val callbackReset = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
                resetButton,
                null
            )
            addButton(configButton, callbackConfig)
            addButton(resetButton, ConfirmResetListener(callbackReset))
        }

        override fun addConfigTextFieldEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigValue
        ) {
            // These name checks run in order, and the first match returns. A string option with
            // one of these names gets a cycling button instead of a text field.
            if (isNoticeDisplayModeConfig(config)) {
                val modeButton = ButtonGeneric(x, y, width, height, noticeDisplayModeLabel(config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(modeButton, NoticeDisplayModeCycleListener(config, modeButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(NoticeDisplayModeResetListener(config, modeButton, resetButton)))
                return
            }
            if (isDownloadMirrorModeConfig(config)) {
                val modeButton = ButtonGeneric(x, y, width, height, downloadMirrorModeLabel(config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(modeButton, DownloadMirrorModeCycleListener(config, modeButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(DownloadMirrorModeResetListener(config, modeButton, resetButton)))
                return
            }
            if (isDownloadMirrorProbeStrategyConfig(config)) {
                val strategyButton = ButtonGeneric(x, y, width, height, downloadMirrorProbeStrategyLabel(config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(strategyButton, DownloadMirrorProbeStrategyCycleListener(config, strategyButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(DownloadMirrorProbeStrategyResetListener(config, strategyButton, resetButton)))
                return
            }
            if (isAnchorConfig(config)) {
                val anchorButton = ButtonGeneric(x, y, width, height, anchorDisplay(config.name, config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)
                addButton(anchorButton, AnchorCycleListener(config, anchorButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(AnchorResetListener(config, anchorButton, resetButton)))
                return
            }

            // The text field is inset by 1 pixel from the top and shrunk by 4 in width and 3 in
            // height relative to the row's value area.
            val textField = DlcSafeTextField(
                x,
                y + 1,
                width - 4,
                height - 3,
                class_310.method_1551().field_1772
            )
            textField.method_1880(maxTextfieldTextLength)
            textField.method_1852(config.stringValue)
            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            // The malilib text-field listener writes typed text back to the config and updates the
            // reset button. Reset goes through a ConfigResetterTextField that rewrites the field's
            // text.
            val callbackConfig = ConfigOptionChangeListenerTextField(config, textField, resetButton)
            val callbackReset = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                resetButton,
                null
            )
            addTextField(textField, callbackConfig)
            addButton(resetButton, ConfirmResetListener(callbackReset))
        }

        /**
         * Only IConfigDouble and IConfigInteger get a slider. Any other IConfigSlider returns
         * before adding a slider or a reset button, so its row has no value control.
         */
        override fun addConfigSliderEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigSlider
        ) {
            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            val callback: ISliderCallback
            when (config) {
                is IConfigDouble -> callback = SliderCallbackDouble(config, resetButton)
                is IConfigInteger -> callback = SliderCallbackInteger(config, resetButton)
                else -> return
            }

            val slider = WidgetSlider(x, y, width, height, callback)
            // No resetter widget is passed, so the slider is not refreshed directly. confirmReset
            // rebuilds the screen with initGui after a confirmed reset, which shows the new value.
            val callbackReset = ConfigOptionListenerResetConfig(config, null, resetButton, null)

            addWidget(slider)
            addButton(resetButton, ConfirmResetListener(callbackReset))
        }

        /**
         * Width is the translated reset label plus 10, at least 36, with a fixed height of 20. The
         * button starts enabled only when the config differs from its default.
         */
        private fun createResetButtonLocal(x: Int, y: Int, config: IConfigResettable): ButtonGeneric {
            val resetLabel = StringUtils.translate("dlc_manager.config.reset")
            val resetWidth = max(36, StringUtils.getStringWidth(resetLabel) + 10)
            val resetButton = ButtonGeneric(x, y, resetWidth, 20, resetLabel)
            resetButton.setEnabled(config.isModified)
            return resetButton
        }
    }

    /**
     * One instance is shared by every screen of a single editing session through the private
     * constructor. Its flag survives tab switches even though each list's own modified flag is
     * cleared on flush.
     */
    private class ConfigSession {
        var modified = false
    }

    /**
     * Wraps malilib's reset listener so that the reset runs only after the user confirms it in
     * confirmReset.
     */
    private class ConfirmResetListener(
        private val delegate: ConfigOptionListenerResetConfig
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            confirmReset(
                button = button,
                mouseButton = mouseButton,
                delegate = delegate
            )
        }
    }

    /**
     * Does the same for the custom reset listeners that the cycling buttons use.
     */
    private class ConfirmResetListenerGeneric(
        private val delegate: IButtonActionListener
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            confirmReset(
                button = button,
                mouseButton = mouseButton,
                delegate = delegate
            )
        }
    }

    /**
     * Each click stores the next of the three notice modes, wrapping from main_menu_panel to
     * manager_button. It then relabels the button and enables reset only when the value differs
     * from the default.
     */
    private class NoticeDisplayModeCycleListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val next = nextNoticeDisplayMode(config.stringValue)
            config.setValueFromString(next)
            modeButton.setDisplayString(noticeDisplayModeLabel(next))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Restores the default, then relabels the button from the config's new string value.
     */
    private class NoticeDisplayModeResetListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            modeButton.setDisplayString(noticeDisplayModeLabel(config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Cycles through the seven mirror modes in DOWNLOAD_MIRROR_MODE_VALUES order, wrapping from
     * mirror_first to smart_official.
     */
    private class DownloadMirrorModeCycleListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val next = nextDownloadMirrorMode(config.stringValue)
            config.setValueFromString(next)
            modeButton.setDisplayString(downloadMirrorModeLabel(next))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Restores the default mirror mode and refreshes the label and the reset button state.
     */
    private class DownloadMirrorModeResetListener(
        private val config: IConfigValue,
        private val modeButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            modeButton.setDisplayString(downloadMirrorModeLabel(config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * With two strategies, each click toggles between single and majority.
     */
    private class DownloadMirrorProbeStrategyCycleListener(
        private val config: IConfigValue,
        private val strategyButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val next = nextDownloadMirrorProbeStrategy(config.stringValue)
            config.setValueFromString(next)
            strategyButton.setDisplayString(downloadMirrorProbeStrategyLabel(next))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Restores the default probe strategy and refreshes the label and the reset button state.
     */
    private class DownloadMirrorProbeStrategyResetListener(
        private val config: IConfigValue,
        private val strategyButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            strategyButton.setDisplayString(downloadMirrorProbeStrategyLabel(config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Which anchor list is cycled depends on the config name, so the title anchors pass through
     * auto and the notice anchors do not.
     */
    private class AnchorCycleListener(
        private val config: IConfigValue,
        private val anchorButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val next = nextAnchorValue(config.name, config.stringValue)
            config.setValueFromString(next)
            anchorButton.setDisplayString(anchorDisplay(config.name, next))
            resetButton.setEnabled(config.isModified)
        }
    }

    /**
     * Restores the default anchor and relabels it with the name-specific translation prefix.
     */
    private class AnchorResetListener(
        private val config: IConfigValue,
        private val anchorButton: ButtonGeneric,
        private val resetButton: ButtonGeneric
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            config.resetToDefault()
            anchorButton.setDisplayString(anchorDisplay(config.name, config.stringValue))
            resetButton.setEnabled(config.isModified)
        }
    }

    companion object {
        private const val TITLE_KEY = "dlc_manager.config.menu.title"

        private const val LIST_X = 10
        private const val TAB_START_X = LIST_X
        private const val TAB_Y = 28
        private const val TAB_HEIGHT = 20
        private const val TAB_GAP = 4
        private const val TAB_LIST_GAP = 10

        private const val BUTTON_GAP = 10

        /**
         * Used for titleAnchor and titleUpdateAnchor. Because auto sits at index 0, an
         * unrecognised value counts as auto, and the next click moves to top_left.
         */
        private val ANCHOR_VALUES_WITH_AUTO = arrayOf(
            "auto",
            "top_left",
            "top",
            "top_right",
            "left",
            "center",
            "right",
            "bottom_left",
            "bottom",
            "bottom_right"
        )

        /**
         * Used for the notice anchors. An unrecognised value counts as index 0 (top_left), so the
         * next click moves to top.
         */
        private val ANCHOR_VALUES = arrayOf(
            "top_left",
            "top",
            "top_right",
            "left",
            "center",
            "right",
            "bottom_left",
            "bottom",
            "bottom_right"
        )

        /**
         * The first entry is the fallback for blank or unknown values in
         * normalizeNoticeDisplayMode.
         */
        private val NOTICE_DISPLAY_MODE_VALUES = arrayOf(
            "manager_button",
            "main_menu_button",
            "main_menu_panel"
        )

        /**
         * Array order is the cycle order. The first entry is returned when the DlcConfig
         * normalizer yields a value that is not listed here.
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

        /**
         * The cycle order is single then majority; a normalized value not listed here resets the
         * cycle to single.
         */
        private val DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES = arrayOf(
            "single",
            "majority"
        )

        /**
         * A null tab resolves to PATHS; any other tab is returned unchanged.
         */
        @JvmStatic
        private fun resolveTab(tab: Tab?): Tab = tab ?: Tab.PATHS

        /**
         * Called during superclass construction. It syncs the client values from DlcConfig only
         * for a fresh session, then wraps the tab's configs in a new ArrayList of
         * ConfigOptionWrapper.
         */
        @JvmStatic
        private fun buildOptions(tab: Tab?, syncFromBacking: Boolean): List<GuiConfigsBase.ConfigOptionWrapper> {
            val resolvedTab = resolveTab(tab)
            if (syncFromBacking) {
                DlcConfigClient.syncFromConfig()
            }
            val options = getConfigsForTab(resolvedTab)
            return ArrayList(GuiConfigsBase.ConfigOptionWrapper.createFor(options))
        }

        /**
         * Each tab maps to exactly one DlcConfigClient getter; the when expression covers every
         * Tab constant.
         */
        @JvmStatic
        private fun getConfigsForTab(tab: Tab): List<IConfigBase> {
            return when (tab) {
                Tab.SERVER -> DlcConfigClient.getServerConfigs()
                Tab.UI -> DlcConfigClient.getUiConfigs()
                Tab.MODPACK -> DlcConfigClient.getModpackConfigs()
                Tab.DOWNLOADS -> DlcConfigClient.getDownloadConfigs()
                Tab.PATHS -> DlcConfigClient.getPathConfigs()
            }
        }

        /**
         * Anchor detection is an exact, case-sensitive match on four config names; a null config
         * returns false.
         */
        private fun isAnchorConfig(config: IConfigBase?): Boolean {
            val name = config?.name ?: return false
            return when (name) {
                "titleAnchor", "titleUpdateAnchor", "noticePanelAnchor", "noticeButtonAnchor" -> true
                else -> false
            }
        }

        /**
         * Only the two title anchors get the list that includes auto; every other name, including
         * unknown ones, gets ANCHOR_VALUES.
         */
        private fun anchorValuesForConfig(configName: String): Array<String> {
            return when (configName) {
                "titleAnchor", "titleUpdateAnchor" -> ANCHOR_VALUES_WITH_AUTO
                else -> ANCHOR_VALUES
            }
        }

        private fun isNoticeDisplayModeConfig(config: IConfigBase?): Boolean {
            return config?.name == "noticeDisplayMode"
        }

        private fun isDownloadMirrorModeConfig(config: IConfigBase?): Boolean {
            return config?.name == "downloadMirrorMode"
        }

        private fun isDownloadMirrorProbeStrategyConfig(config: IConfigBase?): Boolean {
            return config?.name == "downloadMirrorProbeStrategy"
        }

        /**
         * Trims, lowercases and turns spaces and hyphens into underscores. For example, "
         * Main-Menu Button " becomes main_menu_button. Blank or unknown input returns
         * manager_button.
         */
        private fun normalizeNoticeDisplayMode(value: String?): String {
            if (value.isNullOrBlank()) {
                return NOTICE_DISPLAY_MODE_VALUES[0]
            }
            val normalized = value.trim().lowercase(Locale.ROOT).replace(' ', '_').replace('-', '_')
            for (mode in NOTICE_DISPLAY_MODE_VALUES) {
                if (mode == normalized) {
                    return mode
                }
            }
            return NOTICE_DISPLAY_MODE_VALUES[0]
        }

        /**
         * The normalizer always returns a listed value, so the loop finds it. The modulo wraps
         * from the last entry to the first.
         */
        private fun nextNoticeDisplayMode(value: String): String {
            val normalized = normalizeNoticeDisplayMode(value)
            for (i in NOTICE_DISPLAY_MODE_VALUES.indices) {
                if (NOTICE_DISPLAY_MODE_VALUES[i] == normalized) {
                    return NOTICE_DISPLAY_MODE_VALUES[(i + 1) % NOTICE_DISPLAY_MODE_VALUES.size]
                }
            }
            return NOTICE_DISPLAY_MODE_VALUES[0]
        }

        /**
         * When translate returns the key itself, this falls back to the raw normalized value as
         * the label.
         */
        private fun noticeDisplayModeLabel(value: String): String {
            val normalized = normalizeNoticeDisplayMode(value)
            val key = "dlc_manager.config.ui.noticeDisplayMode.$normalized"
            val label = StringUtils.translate(key)
            return if (label == key) normalized else label
        }

        /**
         * The normalized value comes from DlcConfig. If it matches none of the seven entries, the
         * next value is smart_official.
         */
        private fun nextDownloadMirrorMode(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorMode(value)
            for (i in DOWNLOAD_MIRROR_MODE_VALUES.indices) {
                if (DOWNLOAD_MIRROR_MODE_VALUES[i] == normalized) {
                    return DOWNLOAD_MIRROR_MODE_VALUES[(i + 1) % DOWNLOAD_MIRROR_MODE_VALUES.size]
                }
            }
            return DOWNLOAD_MIRROR_MODE_VALUES[0]
        }

        /**
         * Builds the translation key from the DlcConfig-normalized value and falls back to that
         * value when no translation exists.
         */
        private fun downloadMirrorModeLabel(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorMode(value)
            val key = "dlc_manager.config.download.downloadMirrorMode.$normalized"
            val label = StringUtils.translate(key)
            return if (label == key) normalized else label
        }

        /**
         * Advances the probe strategy by one position; an unlisted normalized value yields single.
         */
        private fun nextDownloadMirrorProbeStrategy(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorProbeStrategy(value)
            for (i in DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES.indices) {
                if (DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[i] == normalized) {
                    return DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[(i + 1) % DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES.size]
                }
            }
            return DOWNLOAD_MIRROR_PROBE_STRATEGY_VALUES[0]
        }

        /**
         * Builds the probe strategy label the same way as the mirror mode label, under its own key
         * prefix.
         */
        private fun downloadMirrorProbeStrategyLabel(value: String): String {
            val normalized = DlcConfig.normalizeDownloadMirrorProbeStrategy(value)
            val key = "dlc_manager.config.download.downloadMirrorProbeStrategy.$normalized"
            val label = StringUtils.translate(key)
            return if (label == key) normalized else label
        }

        /**
         * Blank input returns auto. Otherwise the value is lowercased and spaces become
         * underscores, but hyphens are kept, so "Top Left" and "TOP-LEFT" both become top_left.
         * Values with no alias, such as center or auto, pass through unchanged.
         */
        private fun normalizeAnchorValue(value: String?): String {
            if (value.isNullOrBlank()) {
                return "auto"
            }
            val normalized = value.trim().lowercase(Locale.ROOT).replace(' ', '_')
            return when (normalized) {
                "top_left", "topleft", "top-left" -> "top_left"
                "top", "top_center", "topcenter" -> "top"
                "top_right", "topright", "top-right" -> "top_right"
                "left", "center_left", "centerleft" -> "left"
                "right", "center_right", "centerright" -> "right"
                "bottom_left", "bottomleft", "bottom-left" -> "bottom_left"
                "bottom", "bottom_center", "bottomcenter" -> "bottom"
                "bottom_right", "bottomright", "bottom-right" -> "bottom_right"
                else -> normalized
            }
        }

        /**
         * Returns the position of the normalized value, or 0 when it is not in the list.
         */
        private fun indexOfAnchorValue(value: String, values: Array<String>): Int {
            val normalized = normalizeAnchorValue(value)
            for (i in values.indices) {
                if (values[i] == normalized) {
                    return i
                }
            }
            return 0
        }

        /**
         * For noticePanelAnchor, bottom_right is index 8, and (8 + 1) % 9 = 0 gives top_left. For
         * titleAnchor it is index 9, and (9 + 1) % 10 = 0 gives auto.
         */
        private fun nextAnchorValue(configName: String, value: String): String {
            val values = anchorValuesForConfig(configName)
            val index = indexOfAnchorValue(value, values)
            return values[(index + 1) % values.size]
        }

        /**
         * Any name other than the three listed uses the titleAnchor prefix.
         */
        private fun anchorTranslationPrefix(configName: String): String {
            return when (configName) {
                "noticeButtonAnchor" -> "dlc_manager.config.ui.noticeButtonAnchor."
                "noticePanelAnchor" -> "dlc_manager.config.ui.noticePanelAnchor."
                "titleUpdateAnchor" -> "dlc_manager.config.ui.titleUpdateAnchor."
                else -> "dlc_manager.config.ui.titleAnchor."
            }
        }

        /**
         * Translates the normalized anchor under the name-specific prefix, showing the raw value
         * when no translation exists.
         */
        private fun anchorDisplay(configName: String, value: String): String {
            val normalized = normalizeAnchorValue(value)
            val key = anchorTranslationPrefix(configName) + normalized
            val label = StringUtils.translate(key)
            return if (label == key) normalized else label
        }

        /**
         * Remembers mcInstance.field_1755 and shows a class_410 yes/no dialog. The callback
         * restores that screen first, and only on confirmation runs the delegate with the original
         * button and mouse button.
         */
        private fun confirmReset(button: ButtonBase, mouseButton: Int, delegate: IButtonActionListener) {
            val mcInstance = class_310.method_1551()
            val returnScreen = mcInstance.field_1755
            val resetTitle = class_2561.method_43471("dlc_manager.config.reset_title")
            val resetPrompt = class_2561.method_43471("dlc_manager.config.reset_prompt")
            val resetYes = class_2561.method_43471("dlc_manager.config.reset_yes")
            val resetNo = class_2561.method_43471("dlc_manager.config.reset_no")
            // After a confirmed reset the config screen is rebuilt so all widgets show the new values.
            val confirm = class_410(
                { confirmed ->
                    mcInstance.method_1507(returnScreen)
                    if (!confirmed) {
                        return@class_410
                    }
                    delegate.actionPerformedWithButton(button, mouseButton)
                    if (returnScreen is DlcConfigScreen) {
                        returnScreen.initGui()
                    }
                },
                resetTitle,
                resetPrompt,
                resetYes,
                resetNo
            )
            mcInstance.method_1507(confirm)
        }
    }
}
