/*
 * Shows the scanned DLC items as a grouped, filterable list, lets the user toggle them singly or
 * in bulk, and applies the result. Each layout pass rebuilds `rows` from a fresh `DlcScanner` scan
 * merged with `DlcRuntimeState` overrides, recreates the list widget, then places the header,
 * notice, remote, required, filter and footer buttons in that order. Toggles live as runtime
 * overrides. They are compared with runtime baselines to pick restart or hot reload, and with
 * `DlcStateConfig` to decide whether applying is needed. `applyChanges` runs `DlcApplier` and then
 * a confirm dialog, while leaving through back or close restores the preset snapshot and drops all
 * overrides.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredLoader
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcConfigTypeSupport
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.GuiScrollBar
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.util.StringUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_3283
import net.minecraft.class_332
import net.minecraft.class_374
import net.minecraft.class_410
import net.minecraft.class_437
import net.minecraft.class_442

/**
 * The screen passed as `parent` is where the apply, failure and dialog paths return to, but the
 * back button opens a fresh `class_442` instead. `rememberReturnPosition` satisfies
 * `DlcReturnPositionHost` by saving the list scroll.
 */
class DlcMaLiLibScreen(private val parent: class_437?) :
    DlcMaLiLibCompat<DlcListRow, DlcListEntry, DlcListWidget>(10, 34),
    DlcReturnPositionHost {
    /**
     * `rows` is the same list instance handed to `DlcListWidget`, so `rebuildRows` mutates what
     * the widget draws. Callers still recreate or re-init the widget afterwards.
     */
    private val rows: MutableList<DlcListRow> = ArrayList<DlcListRow>()
    /**
     * `items` holds only the entries shown under the current filter and not hidden. It drives
     * dirty flags, override syncing on filter change and baseline updates after hot reload.
     */
    private val items: MutableList<DlcItem> = ArrayList<DlcItem>()
    /**
     * `allItems` holds every scanned item of every included type, including hidden ones and ones
     * outside the active filter. All change detection, bulk actions and `DlcApplier.apply` work
     * from this list.
     */
    private val allItems: MutableList<DlcItem> = ArrayList<DlcItem>()
    /**
     * This value starts as restart-only. `updateModeAvailability` forces it back to restart-only
     * whenever a MOD or config-type item differs from its baseline.
     */
    private var applyMode: DlcApplyMode = DlcApplyMode.RESTART_ONLY
    private var hasModItems = false
    private var hasModChanges = false
    /**
     * This flag is set only by the mode button. It stops `updateModeAvailability` from overriding
     * the user's choice, and is cleared by `rebuildRows` and whenever MOD changes force
     * restart-only.
     */
    private var userSelectedDlcApplyMode = false
    /**
     * These three fields work together. `rememberListScroll` fills them before another screen
     * opens, and `restoreListScroll` consumes them once on the next layout, but only if the filter
     * is still the one recorded.
     */
    private var savedScrollOffset = 0
    private var savedScrollFilter: com.selladex.dlc_manager.core.DlcType? = null
    private var restoreScrollPending = false
    private var applyButton: ButtonGeneric? = null
    private var backButton: ButtonGeneric? = null
    private var modeButton: ButtonGeneric? = null
    private var configButton: ButtonGeneric? = null
    private var updateButton: ButtonGeneric? = null
    private var presetButton: ButtonGeneric? = null
    private var packButton: ButtonGeneric? = null
    private var serverButton: ButtonGeneric? = null
    private var enableAllButton: ButtonGeneric? = null
    private var disableAllButton: ButtonGeneric? = null
    private var noticeButton: ButtonGeneric? = null
    private var remoteButton: ButtonGeneric? = null
    private var requiredButton: ButtonGeneric? = null
    /**
     * This flag makes the automatic notice check run on the first `initGui` of this instance only.
     * Later returns from child screens skip it.
     */
    private var noticeChecked = false
    private var allFilterButton: ButtonGeneric? = null
    private var modsFilterButton: ButtonGeneric? = null
    private var taczFilterButton: ButtonGeneric? = null
    private var resourceFilterButton: ButtonGeneric? = null
    private var dataFilterButton: ButtonGeneric? = null
    private var otherFilterButton: ButtonGeneric? = null
    /**
     * A null filter means the "All" view, which is the only view that shows group headers and
     * redirect rows.
     */
    private var activeFilter: com.selladex.dlc_manager.core.DlcType? = null
    /**
     * This is set by footer layout when the left and right button groups cannot share one line.
     * `footerTop` reads it to reserve a taller footer.
     */
    private var footerTwoRows = false
    /**
     * This is read once when the screen is constructed. It decides whether a TACZ_PACK filter
     * button exists and whether TACZ_PACK items are scanned into the lists at all.
     */
    private val hasTaczMod = CrossPlatformRuntime.isModLoaded("tacz")
    /**
     * These hold the enabled preset IDs taken on the first layout. Back and close compare against
     * them and restore them so preset edits made here can be discarded.
     */
    private val presetSnapshot: MutableSet<String> = LinkedHashSet<String>()
    private var presetSnapshotCaptured = false

    // 分辨率变化检测
    private var lastWidth = -1
    /**
     * Both values start at -1 so the first render always differs and runs `refreshLayoutForResize`
     * once.
     */
    private var lastHeight = -1

    init {
        setTitle(StringUtils.translate("dlc_manager.title"))
        setParent(parent)
        // This starting position is replaced by `updateListLayout`, which uses `listTop`. That
        // also evaluates to 42, so the two agree.
        setListPosition(18, 42)
    }

    override fun createListWidget(x: Int, y: Int): DlcListWidget {
        // The widget gets the live `rows` list and the current browser size, so it must be
        // recreated after the rows or the footer height change.
        return DlcListWidget(x, y, this.browserWidth, this.browserHeight, this.rows)
    }

    /**
     * This leaves an 18-pixel margin on each side, matching the list's x of 18.
     */
    override fun getBrowserWidth(): Int = field_22789 - 36

    /**
     * The height is the gap between `listTop` and `footerTop`, never below 80. For example, with
     * `field_22790` = 240 and a one-row footer, `footerTop` is 208 and the height is 208 − 42 =
     * 166.
     */
    override fun getBrowserHeight(): Int {
        val listTop = this.listTop
        val listBottom = this.footerTop
        return max(80.0, (listBottom - listTop).toDouble()).toInt()
    }

    /**
     * The order here matters. The rows must exist before the widget is recreated, and the preset
     * snapshot is taken after `rebuildRows` has reloaded preset state. Header buttons come before
     * the notice, remote and required buttons because those clamp against the header button
     * positions. The footer comes before `updateListLayout` because `footerTop` depends on footer
     * button positions.
     */
    public override fun initGui() {
        // When the remote manager takes over and shows its own screen, this screen is left unbuilt
        // for now. Its next `initGui` runs the full path.
        if (DlcRemoteManager.tryShowFromManager(this)) {
            return
        }
        if (!noticeChecked) {
            noticeChecked = true
            if (DlcNoticeManager.tryShowFromManager(this)) {
                return
            }
        }
        rebuildRows()
        capturePresetSnapshot()
        this.reCreateListWidget()
        super.initGui()
        addHeaderButtons()
        addNoticeButton()
        addRemoteButton()
        addRequiredButton()
        addFilterButtons()
        addFooterButtons()
        updateListLayout()
    }

    override fun method_25394(
        guiGraphics: class_332,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float
    ) {
        // The tooltip context is cleared before drawing and rendered after `super`. Tooltips
        // collected while entries draw therefore appear above everything and never carry over to
        // the next frame.
        DlcTooltipContext.clear()
        // 检测分辨率变化
        if (field_22789 != lastWidth || field_22790 != lastHeight) {
            lastWidth = field_22789
            lastHeight = field_22790
            refreshLayoutForResize()
        }
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick)
        val font = class_310.method_1551().field_1772
        DlcTooltipContext.render(guiGraphics, font)
    }

    override fun handleCompatibleMouseScrolled(
        mouseX: Double,
        mouseY: Double,
        deltaX: Double,
        deltaY: Double
    ): Boolean {
        // A scroll over any of this screen's buttons is consumed without scrolling the list. The
        // required button, when parked off-screen with zero size, can never match.
        if (isOverAnyButton(mouseX, mouseY)) {
            return true
        }
        return DlcScreenCompat.invokeCompatibleMouseScroll(
            this as GuiListBase<*, *, *>,
            mouseX.toInt(),
            mouseY.toInt(),
            deltaX,
            deltaY
        )
    }

    private fun isOverAnyButton(mouseX: Double, mouseY: Double): Boolean {
        // This check covers every button field except `presetButton`.
        return isOverButton(this.enableAllButton, mouseX, mouseY)
                || isOverButton(this.disableAllButton, mouseX, mouseY)
                || isOverButton(this.noticeButton, mouseX, mouseY)
                || isOverButton(this.remoteButton, mouseX, mouseY)
                || isOverButton(this.requiredButton, mouseX, mouseY)
                || isOverButton(this.allFilterButton, mouseX, mouseY)
                || isOverButton(this.modsFilterButton, mouseX, mouseY)
                || isOverButton(this.taczFilterButton, mouseX, mouseY)
                || isOverButton(this.resourceFilterButton, mouseX, mouseY)
                || isOverButton(this.dataFilterButton, mouseX, mouseY)
                || isOverButton(this.otherFilterButton, mouseX, mouseY)
                || isOverButton(this.modeButton, mouseX, mouseY)
                || isOverButton(this.updateButton, mouseX, mouseY)
                || isOverButton(this.configButton, mouseX, mouseY)
                || isOverButton(this.packButton, mouseX, mouseY)
                || isOverButton(this.serverButton, mouseX, mouseY)
                || isOverButton(this.applyButton, mouseX, mouseY)
                || isOverButton(this.backButton, mouseX, mouseY)
    }

    /**
     * The bounds are half-open, so a point on the right or bottom edge is outside. A null button
     * never matches.
     */
    private fun isOverButton(button: ButtonGeneric?, mouseX: Double, mouseY: Double): Boolean {
        if (button == null) {
            return false
        }
        val x = button.x
        val y = button.y
        return mouseX >= x && mouseX < x + button.width && mouseY >= y && mouseY < y + button.height
    }

    private fun canShowServerButton(): Boolean {
        return DlcConfig.isServerSupportOn()
    }

    /**
     * This is true as soon as any configured DLC root has a non-empty required list. Each call
     * loads every root again, which happens on every layout and resize.
     */
    private fun hasRequiredEntries(): Boolean {
        for (dlcRoot in DlcConfig.getDlcRoots()) {
            if (!DlcRequiredLoader.load(dlcRoot).isEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Both header buttons are sized to fit the wider of their normal and "done" labels plus 4,
     * with a minimum of 60. That way a later label swap from `updateHeaderButtonsState` never
     * needs a resize.
     */
    private fun addHeaderButtons() {
        val labels = getHeaderLabels()
        val showEnable = DlcConfig.isEnableAllButtonShown()
        val disableWidth = max(
            60.0,
            (maxTextWidth(labels.disableLabel, labels.disableDone) + 4).toDouble()
        ).toInt()
        val enableWidth = max(
            60.0,
            (maxTextWidth(labels.enableLabel, labels.enableDone) + 4).toDouble()
        ).toInt()
        val gap = 6
        val f = 18
        val disableX: Int
        val enableX: Int
        val y = 0
        val h = 12

        // Right align: DisableAll is the rightmost header button
        disableX = field_22789 - f - disableWidth
        enableX = disableX - gap - enableWidth

        // Safety check for narrow screens
        val finalEnableX: Int
        val finalDisableX: Int
        if (showEnable) {
            // When the enable button would start left of the 18-pixel margin, the pair is laid out
            // from the left margin instead: enable at 18 and disable right after it with the
            // 6-pixel gap.
            if (enableX < f) {
                finalEnableX = f
                finalDisableX = f + enableWidth + gap
            } else {
                finalEnableX = enableX
                finalDisableX = disableX
            }
        } else {
            finalEnableX = -1000
            finalDisableX = disableX
        }

        // The field is reset first so that the notice, remote and required placement and the
        // scroll hit test never see a button from an earlier layout when the enable button is now
        // hidden.
        this.enableAllButton = null
        if (showEnable) {
            this.enableAllButton =
                ButtonGeneric(finalEnableX, y, enableWidth, h, labels.enableLabel)
            this.addButton(this.enableAllButton, HeaderButtonListener(true))
        }
        this.disableAllButton =
            ButtonGeneric(finalDisableX, y, disableWidth, h, labels.disableLabel)
        this.addButton(this.disableAllButton, HeaderButtonListener(false))
        // This sets both labels and enabled states from the current items right away, instead of
        // waiting for the next frame.
        updateHeaderButtonsState()
    }

    /**
     * The button exists only when the config selects the manager-button notice mode and notices
     * are enabled. Otherwise the field is null, and the remote and required buttons fall back to
     * starting after the title.
     */
    private fun addNoticeButton() {
        if (!DlcConfig.isNoticeDisplayModeManagerButton() || !DlcNoticeManager.isNoticeEnabled()) {
            this.noticeButton = null
            return
        }
        val label = StringUtils.translate("dlc_manager.notice")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(36.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        // The preferred x is just after the title text. It is then pulled left so the button ends
        // 6 pixels before the leftmost header button. The left margin of 18 is applied last and
        // wins if both limits conflict.
        var x = 18 + titleWidth + 6
        val y = 1
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth
        }
        if (x < 18) {
            x = 18
        }
        this.noticeButton = ButtonGeneric(x, y, buttonWidth, h, label)
        this.addButton(this.noticeButton, NoticeButtonListener())
    }

    /**
     * This appears only while the remote manager reports missing content. It is chained 4 pixels
     * after the notice button when one exists, and is clamped the same way as the notice button.
     */
    private fun addRemoteButton() {
        if (!DlcRemoteManager.hasMissing()) {
            this.remoteButton = null
            return
        }
        val label = StringUtils.translate("dlc_manager.remote.complete")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(50.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        var x = 18 + titleWidth + 6
        val y = 1
        if (this.noticeButton != null) {
            x = this.noticeButton!!.x + this.noticeButton!!.width + 4
        }
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth
        }
        if (x < 18) {
            x = 18
        }
        this.remoteButton = ButtonGeneric(x, y, buttonWidth, h, label)
        this.addButton(this.remoteButton, RemoteButtonListener())
    }

    /**
     * The button is chained after the remote button, or else after the notice button, or else
     * after the title.
     */
    private fun addRequiredButton() {
        if (!hasRequiredEntries()) {
            this.requiredButton = null
            return
        }
        val label = StringUtils.translate("dlc_manager.required.manage_button")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(50.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        var x = 18 + titleWidth + 6
        val y = 1
        if (this.remoteButton != null) {
            x = this.remoteButton!!.x + this.remoteButton!!.width + 4
        } else if (this.noticeButton != null) {
            x = this.noticeButton!!.x + this.noticeButton!!.width + 4
        }
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        // 如果空间不足以放置此按钮，直接隐藏
        if (rightLimit - x < buttonWidth) {
            this.requiredButton = ButtonGeneric(-9999, -9999, 0, 0, label)
            this.requiredButton!!.setEnabled(false)
            this.addButton(this.requiredButton, RequiredButtonListener())
            return
        }
        this.requiredButton = ButtonGeneric(x, y, buttonWidth, h, label)
        this.addButton(this.requiredButton, RequiredButtonListener())
    }

    /**
     * Buttons share the panel width equally. For example, with `field_22789` = 400 and no TACZ:
     * the available width is 360 and the gap is 6, giving w = (360 − 24) / 5 = 67 by integer
     * division, which fits. If the first try overflows, the gap drops to 2 and the minimum width
     * to 32.
     */
    private fun addFilterButtons() {
        val panelLeft = 20
        val panelRight = field_22789 - 20
        val y = 19
        val h = 18
        var gap = if (field_22789 < 420) 4 else 6
        // The button order is All, Mods, then TACZ only when that mod is loaded, then Resource,
        // Data and Other (the UNKNOWN type).
        val count = if (this.hasTaczMod) 6 else 5
        val available = panelRight - panelLeft
        var w = max(40.0, ((available - (count - 1) * gap) / count).toDouble()).toInt()
        if (w * count + (count - 1) * gap > available) {
            gap = 2
            w = max(32.0, ((available - (count - 1) * gap) / count).toDouble()).toInt()
        }
        var x = panelLeft
        this.allFilterButton = ButtonGeneric(x, y, w, h, this.getFilterLabel(null))
        this.addButton(this.allFilterButton, FilterButtonListener(null))
        x += w + gap
        this.modsFilterButton = ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.MOD))
        this.addButton(this.modsFilterButton, FilterButtonListener(DlcType.MOD))
        x += w + gap
        if (this.hasTaczMod) {
            this.taczFilterButton =
                ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK))
            this.addButton(this.taczFilterButton, FilterButtonListener(DlcType.TACZ_PACK))
            x += w + gap
        }
        this.resourceFilterButton =
            ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK))
        this.addButton(this.resourceFilterButton, FilterButtonListener(DlcType.RESOURCE_PACK))
        x += w + gap
        this.dataFilterButton = ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.DATA_PACK))
        this.addButton(this.dataFilterButton, FilterButtonListener(DlcType.DATA_PACK))
        x += w + gap
        this.otherFilterButton = ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.UNKNOWN))
        this.addButton(this.otherFilterButton, FilterButtonListener(DlcType.UNKNOWN))
    }

    /**
     * The left group chains mode, update, preset, pack and config buttons, each 2 pixels apart.
     * The right group places back at the right margin, apply left of it, and server left of apply.
     * Each width is the larger of a fixed minimum and the label width plus padding.
     */
    private fun addFooterButtons() {
        val y = this.field_22790 - 30
        val margin = 8
        val gap = 2
        val padding = 12
        val left = margin
        val right = this.field_22789 - margin
        var modeWidth = 90
        modeWidth = max(
            modeWidth.toDouble(),
            (StringUtils.getStringWidth(this.dlcApplyModeLabel) + padding).toDouble()
        ).toInt()
        this.modeButton = ButtonGeneric(
            left,
            y,
            modeWidth,
            20,
            this.dlcApplyModeLabel
        )
        this.addButton(this.modeButton, FooterButtonListener())
        this.updateButton = null
        // The update and pack buttons appear here only when their feature is on and their separate
        // "shown" flag is off. The preset and config buttons depend on a single flag each.
        if (DlcConfig.isUpdateManagerOn() && !DlcConfig.isUButtomShown()) {
            var updateWidth = 80
            updateWidth = max(
                updateWidth.toDouble(),
                (StringUtils.getStringWidth(StringUtils.translate("dlc_manager.update.manager"))
                        + padding).toDouble()
            ).toInt()
            this.updateButton = ButtonGeneric(
                left + this.modeButton!!.width + gap,
                y,
                updateWidth,
                20,
                StringUtils.translate("dlc_manager.update.manager")
            )
            this.addButton(this.updateButton, FooterButtonListener())
        }
        this.presetButton = null
        if (DlcConfig.isPresetFuncOn()) {
            var presetWidth = 70
            presetWidth = max(
                presetWidth.toDouble(),
                (StringUtils.getStringWidth(StringUtils.translate("dlc_manager.preset.manager"))
                        + 8).toDouble()
            ).toInt()
            this.presetButton = ButtonGeneric(
                left + this.modeButton!!.width + gap,
                y,
                presetWidth,
                20,
                StringUtils.translate("dlc_manager.preset.manager")
            )
            // Every optional left button starts right after the mode button and is then moved past
            // whichever earlier optional buttons exist. The pack button is moved twice so it lands
            // after preset when both update and preset are present.
            if (this.updateButton != null) {
                this.presetButton!!.x = this.updateButton!!.x + this.updateButton!!.width + gap
            }
            this.addButton(this.presetButton, FooterButtonListener())
        }
        this.packButton = null
        if (DlcConfig.isPackFuncOn() && !DlcConfig.isPButtomShown()) {
            var packWidth = 70
            packWidth = max(
                packWidth.toDouble(),
                (StringUtils.getStringWidth(StringUtils.translate("dlc_manager.pack.manager"))
                        + 8).toDouble()
            ).toInt()
            this.packButton = ButtonGeneric(
                left + this.modeButton!!.width + gap,
                y,
                packWidth,
                20,
                StringUtils.translate("dlc_manager.pack.manager")
            )
            if (this.updateButton != null) {
                this.packButton!!.x = this.updateButton!!.x + this.updateButton!!.width + gap
            }
            if (this.presetButton != null) {
                this.packButton!!.x = this.presetButton!!.x + this.presetButton!!.width + gap
            }
            this.addButton(this.packButton, FooterButtonListener())
        }
        this.configButton = null
        if (DlcConfig.isConfigButtonShown()) {
            // The config x is built by adding the widths of every earlier left-group button
            // present, each followed by the 2-pixel gap.
            var configX = left + this.modeButton!!.width + gap
            if (this.updateButton != null) {
                configX += this.updateButton!!.width + gap
            }
            if (this.presetButton != null) {
                configX += this.presetButton!!.width + gap
            }
            if (this.packButton != null) {
                configX += this.packButton!!.width + gap
            }
            var configWidth = 60
            configWidth = max(
                configWidth.toDouble(),
                (StringUtils.getStringWidth(StringUtils.translate("dlc_manager.config")) + padding).toDouble()
            ).toInt()
            this.configButton = ButtonGeneric(
                configX, y, configWidth, 20,
                StringUtils.translate("dlc_manager.config")
            )
            this.addButton(this.configButton, FooterButtonListener())
        }
        var applyWidth = 70
        applyWidth = max(
            applyWidth.toDouble(),
            (StringUtils.getStringWidth(StringUtils.translate("dlc_manager.apply")) + padding).toDouble()
        ).toInt()
        var backWidth = 70
        backWidth = max(
            backWidth.toDouble(),
            (StringUtils.getStringWidth(this.backButtonLabel) + padding).toDouble()
        ).toInt()
        this.backButton = ButtonGeneric(right - backWidth, y, backWidth, 20, this.backButtonLabel)
        this.addButton(this.backButton, FooterButtonListener())
        this.applyButton = ButtonGeneric(
            this.backButton!!.x - gap - applyWidth,
            y,
            applyWidth,
            20,
            StringUtils.translate("dlc_manager.apply")
        )
        this.addButton(this.applyButton, FooterButtonListener())
        this.serverButton = null
        if (this.canShowServerButton()) {
            var serverWidth = 80
            serverWidth = max(
                serverWidth.toDouble(),
                (StringUtils.getStringWidth(
                    StringUtils.translate("dlc_manager.server.manage")
                )
                        + padding).toDouble()
            ).toInt()
            val serverX = this.applyButton!!.x - gap - serverWidth
            this.serverButton = ButtonGeneric(
                serverX, y, serverWidth, 20,
                StringUtils.translate("dlc_manager.server.manage")
            )
            this.addButton(this.serverButton, FooterButtonListener())
        }

        // These lines find the rightmost edge of the left group and the leftmost edge of the right
        // group. When they come within the 2-pixel gap, the left group moves up to 52 above the
        // bottom and the right group stays at 30 above the bottom.
        var leftSpanEnd = this.modeButton!!.x + this.modeButton!!.width
        if (this.updateButton != null) {
            leftSpanEnd = max(leftSpanEnd, this.updateButton!!.x + this.updateButton!!.width)
        }
        if (this.presetButton != null) {
            leftSpanEnd = max(leftSpanEnd, this.presetButton!!.x + this.presetButton!!.width)
        }
        if (this.packButton != null) {
            leftSpanEnd = max(leftSpanEnd, this.packButton!!.x + this.packButton!!.width)
        }
        if (this.configButton != null) {
            leftSpanEnd = max(leftSpanEnd, this.configButton!!.x + this.configButton!!.width)
        }
        var rightStart = this.applyButton!!.x
        if (this.serverButton != null) {
            rightStart = min(rightStart, this.serverButton!!.x)
        }
        this.footerTwoRows = (leftSpanEnd + gap > rightStart)
        if (this.footerTwoRows) {
            val row1Y = this.field_22790 - 52
            val row2Y = this.field_22790 - 30
            this.modeButton!!.y = row1Y
            if (this.updateButton != null) {
                this.updateButton!!.y = row1Y
            }
            if (this.presetButton != null) {
                this.presetButton!!.y = row1Y
            }
            if (this.packButton != null) {
                this.packButton!!.y = row1Y
            }
            if (this.configButton != null) {
                this.configButton!!.y = row1Y
            }
            if (this.serverButton != null) {
                this.serverButton!!.y = row2Y
            }
            this.applyButton!!.y = row2Y
            this.backButton!!.y = row2Y
        }

        // This runs only after every footer button exists, so the mode label, its enabled state
        // and the back label ("discard" or plain) reflect the current changes.
        this.updateModeAvailability()

        // This second check uses a 6-pixel gap, so it can switch to two rows even when the 2-pixel
        // test above kept one row.
        ensureFooterNoOverlap()
    }

    /**
     * The method resets all derived state, then rescans from disk. Item objects are therefore new
     * on every call, and only the `DlcRuntimeState` overrides carry the user's edits across
     * rebuilds.
     */
    private fun rebuildRows() {
        this.rows.clear()
        this.items.clear()
        this.allItems.clear()
        this.hasModItems = false
        this.hasModChanges = false
        this.userSelectedDlcApplyMode = false
        // Preset runtime state is reloaded before scanning so `applyOverridesToRuntime` at the end
        // works from current preset data. When presets are off, it is cleared instead.
        if (DlcConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.reload()
        } else {
            DlcPresetRuntimeState.clearAll()
        }
        // Redirect entries appear only in the All view, above every type group.
        if (this.activeFilter == null) {
            this.appendRedirectRows()
        }
        val grouped =
            DlcScanner().scan()
        val enabledById = HashMap<String?, Boolean>()
        // Types are walked in enum order, which sets the order of the groups in the All view.
        // TACZ_PACK is skipped entirely when its mod is absent, so such items reach neither list.
        for (type in DlcType.entries) {
            if (type == DlcType.TACZ_PACK && !this.hasTaczMod) {
                continue
            }
            val list = grouped[type]
            var typeItems =
                if (list == null) null else list.filterNotNull()
            if (typeItems == null || typeItems.isEmpty()) {
                continue
            }
            if (type == DlcType.MOD) {
                this.hasModItems = true
            }
            for (item in typeItems) {
                // `ensureBaseline` receives the scanned value before any override replaces
                // `item.enabled`. `enabledById` keeps that scanned value so the second loop can
                // pass the same value again even though the item's `enabled` field has since
                // changed.
                val enabled = item.enabled
                enabledById.put(item.id, enabled)
                DlcRuntimeState.ensureBaseline(item.id, enabled)
                val override = DlcRuntimeState.getOverride(item.id)
                if (override != null) {
                    item.enabled = override
                }
                // Every item of an included type is added here before the filter and hidden
                // checks. Hidden items and items outside the current filter therefore still count
                // for change detection, bulk actions and apply.
                this.allItems.add(item)
            }
            // Under a filter, the other types still go into `allItems` but produce no rows.
            if (this.activeFilter != null && type != this.activeFilter) {
                continue
            }
            typeItems = typeItems.filter { item -> !item.hidden }
            if (typeItems.isEmpty()) {
                continue
            }
            // Type group headers are added only in the All view. A filtered view starts directly
            // with folder headers or items.
            if (this.activeFilter == null) {
                this.rows.add(DlcListRow.groupHeader(type))
            }
            // Groups come from a `TreeMap`, so folder headers are sorted by their relative path
            // string. `ROOT_GROUP` takes its place in that ordering rather than always coming
            // first; for example, "Addons" sorts before "__root__", and "__root__" sorts before
            // "addons".
            val byPath = groupByRelativeFolder(typeItems)
            val hasSubDir = byPath.keys.any { it != ROOT_GROUP }
            // This flag marks only the first header actually added within the type. When root
            // files get no header, the first folder header receives it.
            var firstPathHeader = true
            for (entry in byPath.entries) {
                val path = entry.key
                if (path == ROOT_GROUP) {
                    // 根目录文件：有子目录时显示"根目录"标题，否则不显示
                    if (hasSubDir) {
                        this.rows.add(DlcListRow.pathHeader(resolvePathLabel(path), entry.value.toMutableList<DlcItem?>(), true, firstPathHeader))
                        firstPathHeader = false
                    }
                } else {
                    this.rows.add(DlcListRow.pathHeader(resolvePathLabel(path), entry.value.toMutableList<DlcItem?>(), false, firstPathHeader))
                    firstPathHeader = false
                }
                for (item in entry.value) {
                    val enabled = enabledById[item.id] ?: item.enabled
                    DlcRuntimeState.ensureBaseline(item.id, enabled)
                    val override = DlcRuntimeState.getOverride(item.id)
                    if (override != null) {
                        item.enabled = override
                    }
                    // An item is dirty when its current `enabled` differs from what
                    // `DlcStateConfig` holds as applied. This is a different comparison from the
                    // runtime baseline used for restart and reload decisions.
                    item.dirty = this.isItemModified(item)
                    this.rows.add(DlcListRow.item(item))
                    this.items.add(item)
                }
            }
        }
        // The runtime index is given every item, including hidden ones and ones outside the
        // filter. After that, preset overrides are applied and `hasModChanges` is recomputed from
        // the final values.
        DlcRuntimeState.updateItemIndex(this.allItems)
        DlcPresetRuntimeState.applyOverridesToRuntime()
        this.hasModChanges = this.computeModReloadChanges()
        this.updateHeaderButtonsState()
    }

    /**
     * Entries from every DLC root are merged. Only entries that are not hidden and that
     * `isAvailableFor` accepts, given the value read from `field_1690.field_1883`, are shown. When
     * none remain, no header is added either.
     */
    private fun appendRedirectRows() {
        val redirectEntries: MutableList<DlcRedirectEntry> =
            ArrayList<DlcRedirectEntry>()
        for (dlcRoot in DlcConfig.getDlcRoots()) {
            redirectEntries.addAll(DlcRedirectLoader.load(dlcRoot))
        }
        if (redirectEntries.isEmpty()) {
            return
        }
        val lang = class_310.method_1551().field_1690.field_1883
        val visible: List<DlcRedirectEntry> =
            redirectEntries
                .filter { entry -> !entry.isHidden() && entry.isAvailableFor(lang) }
        if (visible.isEmpty()) {
            return
        }
        this.rows.add(
            DlcListRow.redirectHeader(StringUtils.translate("dlc_manager.redirect.header"))
        )
        for (entry in visible) {
            this.rows.add(DlcListRow.redirectItem(entry))
        }
    }

    /**
     * The result maps each folder label to its items in scan order. Labels are sorted by the
     * `TreeMap` keys.
     */
    private fun groupByRelativeFolder(items: List<DlcItem>): MutableMap<String, MutableList<DlcItem>> {
        val grouped = TreeMap<String, MutableList<DlcItem>>()
        for (item in items) {
            val label = this.resolveGroupLabel(item)
            grouped.computeIfAbsent(label) { _ -> ArrayList<DlcItem>() }
                .add(item)
        }
        return grouped
    }

    /**
     * For example, with a root of `/g/dlc`, the source `/g/dlc/maps/big/a.zip` relativizes to
     * `maps/big/a.zip`, and the text before the last slash gives the group `maps/big`. The source
     * `/g/dlc/a.zip` has no slash, so it maps to `ROOT_GROUP`. A null source or any exception also
     * maps to `ROOT_GROUP`.
     */
    private fun resolveGroupLabel(item: DlcItem): String {
        try {
            val sourcePath = item.sourcePath ?: return ROOT_GROUP
            val source = sourcePath
            var relative: String? = null
            // 尝试找到相对于配置的DLC根目录的路径
            for (dlcRoot in DlcConfig.getDlcRoots()) {
                // `Path.startsWith` compares whole name elements, so a root `/g/dlc` does not
                // claim `/g/dlc2/x`. The first root that matches wins.
                if (source.startsWith(dlcRoot)) {
                    // Backslashes are turned into slashes so `lastIndexOf('/')` finds folder
                    // boundaries on Windows paths too.
                    relative = dlcRoot.relativize(source).toString().replace('\\', '/')
                    break
                }
            }
            // 回退：相对于游戏目录
            if (relative == null) {
                relative = DlcPaths.gameDir().relativize(source).toString().replace('\\', '/')
            }
            val lastSlash = relative!!.lastIndexOf('/')
            // A slash at index 0 also counts as root, so a leading slash never produces an empty
            // group name.
            return if (lastSlash <= 0) ROOT_GROUP else relative.substring(0, lastSlash)
        } catch (e: Exception) {
            return ROOT_GROUP
        }
    }

    private fun resolvePathLabel(raw: String?): String {
        // Every key other than `ROOT_GROUP` comes from `resolveGroupLabel`, which never returns
        // null, so the non-null assertion holds for rows built here.
        return if (ROOT_GROUP == raw) StringUtils.translate("dlc_manager.group.root") else raw!!
    }

    /**
     * This wraps the translated mode name in the shared "apply mode" label. It is used as both the
     * text and the width basis of the mode button.
     */
    private val dlcApplyModeLabel: String
        get() {
            val modeName = StringUtils.translate(this.applyMode.labelKey)
            return StringUtils.translate("dlc_manager.apply_mode_label", modeName)
        }

    /**
     * A button shows its label in square brackets when it matches the active filter. For example,
     * with the filter set to MOD, the Mods button reads "[Mods]" and All reads plain; with no
     * filter, only All is bracketed.
     */
    private fun getFilterLabel(type: com.selladex.dlc_manager.core.DlcType?): String {
        val active = (type == null && this.activeFilter == null || type != null && type == this.activeFilter)
        val base = if (null == type) StringUtils.translate("dlc_manager.filter.all") else StringUtils.translate(
            type.displayKey
        )
        return if (active) "[" + base + "]" else base
    }

    /**
     * While MOD or config-type changes are pending, the toggle forces restart-only and leaves the
     * user flag untouched. Otherwise it flips between the two modes and marks the choice as the
     * user's, so later checks keep it.
     */
    private fun toggleDlcApplyMode() {
        if (this.hasModChanges) {
            this.applyMode = DlcApplyMode.RESTART_ONLY
            this.updateModeAvailability()
            return
        }
        this.applyMode =
            if (this.applyMode == DlcApplyMode.RESTART_ONLY) DlcApplyMode.TRY_HOT_RELOAD else DlcApplyMode.RESTART_ONLY
        this.userSelectedDlcApplyMode = true
        if (this.modeButton != null) {
            this.modeButton!!.setDisplayString(this.dlcApplyModeLabel)
        }
    }

    /**
     * Because `rebuildRows` rescans and creates new item objects, the current toggles must be
     * written to overrides first. After relabelling the filter buttons, the rows and widget are
     * rebuilt. The existing buttons are then repositioned, not recreated, because header label
     * widths depend on the selected type name.
     */
    private fun setFilter(type: com.selladex.dlc_manager.core.DlcType?) {
        // 切换分组前，将当前分组的修改同步到 runtime override
        this.syncVisibleItemOverrides()
        this.activeFilter = type
        if (this.allFilterButton != null) {
            this.allFilterButton!!.setDisplayString(this.getFilterLabel(null))
        }
        if (this.modsFilterButton != null) {
            this.modsFilterButton!!.setDisplayString(
                this.getFilterLabel(
                    com.selladex.dlc_manager.core.DlcType.MOD
                )
            )
        }
        if (this.taczFilterButton != null) {
            this.taczFilterButton!!.setDisplayString(
                this.getFilterLabel(
                    com.selladex.dlc_manager.core.DlcType.TACZ_PACK
                )
            )
        }
        if (this.resourceFilterButton != null) {
            this.resourceFilterButton!!.setDisplayString(
                this.getFilterLabel(
                    DlcType.RESOURCE_PACK
                )
            )
        }
        if (this.dataFilterButton != null) {
            this.dataFilterButton!!.setDisplayString(
                this.getFilterLabel(
                    com.selladex.dlc_manager.core.DlcType.DATA_PACK
                )
            )
        }
        if (this.otherFilterButton != null) {
            this.otherFilterButton!!.setDisplayString(
                this.getFilterLabel(
                    com.selladex.dlc_manager.core.DlcType.UNKNOWN
                )
            )
        }
        this.rebuildRows()
        this.reCreateListWidget()
        this.updateListLayout()
        this.updateHeaderButtonsLayout()
        this.updateNoticeButtonLayout()
        this.updateRemoteButtonLayout()
        this.updateRequiredButtonLayout()
        this.updateModeAvailability()
    }

    /**
     * 将当前分组显示条目的启用状态同步到 runtime override 中，
     * 这样切换分组后，新重建的条目也能正确显示用户修改的状态。
     */
    private fun syncVisibleItemOverrides() {
        // Items with a null or blank id are skipped and keep no override across the rebuild.
        for (item in this.items) {
            val id = item.id
            if (id == null || id.isBlank()) continue
            DlcRuntimeState.setOverride(id, item.enabled)
        }
    }

    /**
     * Three flags are computed first: whether saved state differs from the current state, and
     * whether MOD/config items or other items differ from the runtime baseline. When none is set,
     * only preset status and the required prompt are handled before returning to `parent`.
     */
    private fun applyChanges() {
        val applyNeeded = this.computeApplyChanges()
        var modReloadNeeded = this.computeModReloadChanges()
        var otherReloadNeeded = this.computeNonModReloadChanges()
        val requiredPending = DlcRequiredRuntimeState.hasPendingChanges()
        val presetChanged = DlcConfig.isPresetFuncOn() && this.hasPresetChanges()
        if (!applyNeeded && !modReloadNeeded && !otherReloadNeeded) {
            if (presetChanged) {
                DlcPresetRuntimeState.syncStatusFromRuntime()
            }
            if (requiredPending) {
                showRequiredRestartPrompt()
            } else {
                class_310.method_1551().method_1507(this.parent)
            }
            return
        }
        var applyResult: DlcApplier.ApplyResult? = null
        if (applyNeeded) {
            // The whole `allItems` list is applied, not just the visible rows. A restart
            // requirement forces the MOD path. A scheduled helper also forces it and disables the
            // hot-reload path, so that case always gets the deferred-restart message.
            applyResult = DlcApplier.apply(allItems, this.applyMode)
            if (applyResult.requiresRestart()) {
                modReloadNeeded = true
            }
            if (applyResult.helperScheduled()) {
                modReloadNeeded = true
                otherReloadNeeded = false
            }
            // The resource pack selection is updated before the failure check, so it runs even
            // when the apply reported failures.
            this.updateResourcePackSelection()
            // Any message starting with "Failed to " replaces every later prompt with the failure
            // screen. Preset status is then not synced.
            if (this.shouldShowApplyFailureScreen(applyResult)) {
                this.showApplyFailureScreen(applyResult)
                return
            }
        }
        if (DlcConfig.isPresetFuncOn() && (presetChanged || applyNeeded)) {
            DlcPresetRuntimeState.syncStatusFromRuntime()
        }
        if (!modReloadNeeded && !otherReloadNeeded) {
            if (requiredPending) {
                showRequiredRestartPrompt()
            } else {
                class_310.method_1551().method_1507(this.parent)
            }
            return
        }
        val helperScheduled = applyResult != null && applyResult.helperScheduled()
        val message: String
        // The message is chosen in priority order: helper scheduled, then MOD reload, then other
        // reload in hot-reload mode, and otherwise the reopen-world text. For example, a resource
        // pack toggled in restart-only mode gets the reopen-world message inside a restart dialog.
        if (helperScheduled) {
            message = "dlc_manager.apply.deferred_restart"
        } else if (modReloadNeeded) {
            message = "dlc_manager.message.restart"
        } else if (otherReloadNeeded && this.applyMode == DlcApplyMode.TRY_HOT_RELOAD) {
            message = "dlc_manager.message.reload_prompt"
        } else {
            message = "dlc_manager.message.reopen_world"
        }
        val minecraft = class_310.method_1551()
        // In restart-only mode, accepting calls `method_1592` and declining returns to `parent`.
        if (this.applyMode == DlcApplyMode.RESTART_ONLY) {
            minecraft.method_1507(
                class_410(
                    { accept: Boolean ->
                        if (accept) {
                            minecraft.method_1592()
                        } else {
                            minecraft.method_1507(this.parent)
                        }
                    },
                    class_2561.method_43471("dlc_manager.title"),
                    class_2561.method_43471(message),
                    class_2561.method_43471("dlc_manager.restart_now"),
                    class_2561.method_43471("dlc_manager.restart_later")
                )
            )
        } else if (this.applyMode == DlcApplyMode.TRY_HOT_RELOAD) {
            // In hot-reload mode, accepting starts `tryReloadResources`. Once the future
            // completes, work is posted through `execute` to update baselines and return to
            // `parent`, so the screen is not swapped from the reload's completion thread.
            minecraft.method_1507(
                class_410(
                    { accept: Boolean ->
                        if (accept) {
                            val future =
                                this.tryReloadResources()
                            future.thenRun(
                                Runnable {
                                    minecraft.execute(
                                        Runnable {
                                            this.updateBaselineAfterReload()
                                            minecraft.method_1507(this.parent)
                                        })
                                })
                        } else {
                            minecraft.method_1507(this.parent)
                        }
                    },
                    class_2561.method_43471("dlc_manager.title"),
                    class_2561.method_43471(message),
                    class_2561.method_43471("dlc_manager.reload_now"),
                    class_2561.method_43471("dlc_manager.reload_later")
                )
            )
        } else {
            // For any other mode, a dialog with only a title and a message is shown, and either
            // answer returns to `parent`.
            minecraft.method_1507(
                class_410(
                    { _: Boolean -> minecraft.method_1507(this.parent) },
                    class_2561.method_43471("dlc_manager.title"),
                    class_2561.method_43471(message)
                )
            )
        }
    }

    /**
     * 显示需要重启的提示
     */
    private fun showRequiredRestartPrompt() {
        val minecraft = class_310.method_1551()
        minecraft.method_1507(
            class_410(
                { accept: Boolean ->
                    if (accept) {
                        minecraft.method_1592()
                    } else {
                        minecraft.method_1507(this.parent)
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                class_2561.method_43471("dlc_manager.required.restart_prompt"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
            )
        )
    }

    private fun shouldShowApplyFailureScreen(result: DlcApplier.ApplyResult?): Boolean {
        return hasFailureMessage(result)
    }

    /**
     * The check is true when at least one message starts with "Failed to ". A null result or a
     * null message list gives false.
     */
    private fun hasFailureMessage(result: DlcApplier.ApplyResult?): Boolean {
        val messages = if (result == null) null else result.messages()
        if (messages == null) {
            return false
        }
        for (message in messages) {
            if (message.startsWith("Failed to ")) {
                return true
            }
        }
        return false
    }

    /**
     * The failure screen receives `parent`, not this screen, so its back button skips the list.
     * Pending overrides are not cleared on this path.
     */
    private fun showApplyFailureScreen(result: DlcApplier.ApplyResult) {
        val minecraft = class_310.method_1551()
        val parent: class_437? = this.parent
        val titleText = class_2561.method_43471("dlc_manager.server.apply_failed")
        val messageText = class_2561.method_43470(joinFailureMessages(result))
        val backText = class_2561.method_43471("dlc_manager.back")
        minecraft.method_1507(
            DlcSingleButtonScreen(
                parent,
                titleText,
                messageText,
                backText
            )
        )
    }

    /**
     * Only the "Failed to " lines are kept, joined by newlines with no trailing newline. For
     * example, messages ["ok", "Failed to copy a", "Failed to delete b"] give "Failed to copy
     * a\nFailed to delete b".
     */
    private fun joinFailureMessages(result: DlcApplier.ApplyResult?): String {
        val messages = if (result == null) null else result.messages()
        if (messages == null) {
            return ""
        }
        val builder = StringBuilder()
        for (message in messages) {
            if (!message.startsWith("Failed to ")) {
                continue
            }
            if (!builder.isEmpty()) {
                builder.append('\n')
            }
            builder.append(message)
        }
        return builder.toString()
    }

    override fun drawContents(
        guiGraphics: class_332,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float
    ) {
        // The panel spans from x 16 to 16 pixels short of `field_22789`, and from y 16 down to
        // `footerTop`. It is read once here so the frame and the list edge share the same value
        // within a frame.
        val panelLeft = 16
        val panelRight = this.field_22789 - 16
        val panelTop = 16
        val headerHeight = 22
        val panelBottom = this.field_22790 - 16
        val footerTop = this.footerTop

        // The panel background is drawn first. Border lines follow on the top, bottom, left and
        // right, then separator lines below the header band at 16 + 22 and at `footerTop`, then a
        // 120-pixel strip along the top-left edge.
        guiGraphics.method_25294(
            panelLeft,
            panelTop,
            panelRight,
            footerTop,
            -871427820
        )
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, -14012618)
        guiGraphics.method_25294(
            panelLeft,
            footerTop - 1,
            panelRight,
            footerTop,
            -14012618
        )
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, footerTop, -14012618)
        guiGraphics.method_25294(
            panelRight - 1,
            panelTop,
            panelRight,
            footerTop,
            -14012618
        )
        guiGraphics.method_25294(
            panelLeft,
            panelTop + headerHeight,
            panelRight,
            panelTop + headerHeight + 1,
            -14867927
        )
        guiGraphics.method_25294(panelLeft, footerTop, panelRight, footerTop + 1, -14867927)
        guiGraphics.method_25294(
            panelLeft,
            panelTop,
            panelLeft + 120,
            panelTop + 2,
            -11762433
        )
        // The list and buttons draw over the frame, and the title is drawn last. The mode and
        // header button states are then recomputed every frame by walking `allItems`, which keeps
        // them current after in-row toggles that do not call back into this screen.
        super.drawContents(guiGraphics, mouseX, mouseY, partialTick)
        this.drawTitle(guiGraphics, mouseX, mouseY, partialTick)
        this.updateModeAvailability()
        this.updateHeaderButtonsState()
    }

    /**
     * The listener is shared by all footer buttons and dispatches on the button's identity. Every
     * branch that opens another screen saves the scroll first and passes this screen so the child
     * can return to it. Back, apply and mode do not save the scroll.
     */
    private inner class FooterButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (button == this@DlcMaLiLibScreen.backButton) {
                this@DlcMaLiLibScreen.returnToMainMenu()
            } else if (button == this@DlcMaLiLibScreen.applyButton) {
                this@DlcMaLiLibScreen.applyChanges()
            } else if (button == this@DlcMaLiLibScreen.updateButton) {
                this@DlcMaLiLibScreen.rememberListScroll()
                DlcUpdateClient.openUpdateManager(this@DlcMaLiLibScreen)
            } else if (button == this@DlcMaLiLibScreen.presetButton) {
                this@DlcMaLiLibScreen.rememberListScroll()
                class_310.method_1551()
                    .method_1507(DlcPresetManagerScreen(this@DlcMaLiLibScreen))
            } else if (button == this@DlcMaLiLibScreen.packButton) {
                this@DlcMaLiLibScreen.rememberListScroll()
                class_310.method_1551()
                    .method_1507(DlcPackManagerScreen(this@DlcMaLiLibScreen))
            } else if (button == this@DlcMaLiLibScreen.configButton) {
                this@DlcMaLiLibScreen.rememberListScroll()
                class_310.method_1551().method_1507(DlcConfigScreen(this@DlcMaLiLibScreen))
            } else if (button == this@DlcMaLiLibScreen.serverButton) {
                this@DlcMaLiLibScreen.rememberListScroll()
                class_310.method_1551()
                    .method_1507(DlcServerListScreen(this@DlcMaLiLibScreen))
            } else if (button == this@DlcMaLiLibScreen.modeButton) {
                this@DlcMaLiLibScreen.toggleDlcApplyMode()
            }
        }
    }

    /**
     * The footer reserves 16 pixels above the panel bottom, or 38 with two rows. It is then raised
     * to 2 pixels above the highest footer button. For example, with `field_22790` = 240 and one
     * row, this gives min(208, 210 − 2) = 208; with two rows, min(186, 188 − 2) = 186.
     */
    private val footerTop: Int
        get() {
            val panelBottom = this.field_22790 - 16
            var footerTop = panelBottom - (if (this.footerTwoRows) 38 else 16)
            var buttonTop = Int.Companion.MAX_VALUE
            if (this.modeButton != null) {
                buttonTop = min(buttonTop, this.modeButton!!.y)
            }
            if (this.updateButton != null) {
                buttonTop = min(buttonTop, this.updateButton!!.y)
            }
            if (this.configButton != null) {
                buttonTop = min(buttonTop, this.configButton!!.y)
            }
            if (this.serverButton != null) {
                buttonTop = min(buttonTop, this.serverButton!!.y)
            }
            if (this.presetButton != null) {
                buttonTop = min(buttonTop, this.presetButton!!.y)
            }
            if (this.packButton != null) {
                buttonTop = min(buttonTop, this.packButton!!.y)
            }
            if (this.applyButton != null) {
                buttonTop = min(buttonTop, this.applyButton!!.y)
            }
            if (this.backButton != null) {
                buttonTop = min(buttonTop, this.backButton!!.y)
            }
            if (buttonTop != Int.Companion.MAX_VALUE) {
                footerTop = min(footerTop, buttonTop - 2)
            }
            return footerTop
        }

    /**
     * The title is drawn at (18, 6) in the `textRenderer` font. The notice, remote and required
     * buttons measure this same string to start after it.
     */
    protected fun drawTitle(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.method_51433(
            this.textRenderer, this.getTitleString(), 18, 6, 16777215, false
        )
    }

    /**
     * This works out to 16 + 22 + 20 − 8 − 8 = 42, the y at which the list starts.
     */
    private val listTop: Int
        get() {
            val panelTop = 16
            val headerHeight = 22
            val filterHeight = 20
            val base = panelTop + headerHeight + filterHeight - 8
            return base - 8
        }

    /**
     * The rules are applied in order. MOD or config changes force restart-only, clear the user
     * choice and disable the mode button. Other changes default to hot reload unless the user
     * chose otherwise. With no changes, the mode returns to restart-only unless the user chose
     * otherwise. The back label is refreshed afterwards.
     */
    private fun updateModeAvailability() {
        val modChanges = this.computeModReloadChanges()
        val otherChanges = this.computeNonModReloadChanges()
        this.hasModChanges = modChanges
        if (modChanges) {
            this.applyMode = DlcApplyMode.RESTART_ONLY
            this.userSelectedDlcApplyMode = false
        } else if (otherChanges) {
            if (!this.userSelectedDlcApplyMode) {
                this.applyMode = DlcApplyMode.TRY_HOT_RELOAD
            }
        } else if (!this.userSelectedDlcApplyMode) {
            this.applyMode = DlcApplyMode.RESTART_ONLY
        }
        if (this.modeButton != null) {
            this.modeButton!!.setEnabled(!modChanges)
            this.modeButton!!.setDisplayString(this.dlcApplyModeLabel)
        }
        this.updateBackButtonLabel()
    }

    /**
     * The back button reads "discard" whenever saved state differs from the items or the enabled
     * presets differ from the snapshot, warning that leaving drops them.
     */
    private val backButtonLabel: String
        get() {
            val hasChanges = this.computeApplyChanges() || this.hasPresetChanges()
            return if (hasChanges) StringUtils.translate("dlc_manager.back_discard") else StringUtils.translate(
                "dlc_manager.back"
            )
        }

    private fun updateBackButtonLabel() {
        if (this.backButton != null) {
            this.backButton!!.setDisplayString(this.backButtonLabel)
            // The back button stays clickable in both label states.
            this.backButton!!.setEnabled(true)
        }
    }

    /**
     * MOD items and config-type items are checked against the runtime baseline, not against saved
     * state. Any difference means only a restart can take effect.
     */
    private fun computeModReloadChanges(): Boolean {
        for (item in this.allItems) {
            if (item.type != com.selladex.dlc_manager.core.DlcType.MOD && !DlcConfigTypeSupport.isConfigType(item)) {
                continue
            }
            if (DlcRuntimeState.isBaselineDifferent(item.id, item.enabled)) {
                return true
            }
        }
        return false
    }

    /**
     * This is the complement of `computeModReloadChanges`. Every non-MOD, non-config item that
     * differs from its baseline counts, and hidden items and items outside the filter are
     * included.
     */
    private fun computeNonModReloadChanges(): Boolean {
        for (item in this.allItems) {
            if (item.type == com.selladex.dlc_manager.core.DlcType.MOD || DlcConfigTypeSupport.isConfigType(item)) {
                continue
            }
            if (DlcRuntimeState.isBaselineDifferent(item.id, item.enabled)) {
                return true
            }
        }
        return false
    }

    private fun isItemModified(item: DlcItem?): Boolean {
        return this.hasPendingApplyChange(item)
    }

    /**
     * A pending preset file conflict counts as an apply change even when every item matches its
     * saved state.
     */
    private fun computeApplyChanges(): Boolean {
        if (DlcPresetRuntimeState.hasPendingFileConflictChanges()) {
            return true
        }
        for (item in this.allItems) {
            if (this.hasPendingApplyChange(item)) {
                return true
            }
        }
        return false
    }

    /**
     * An item with no saved state is treated as applied-disabled. For example, a newly found item
     * scanned as enabled with no state entry counts as a pending change, while the same item
     * disabled does not. Null items and blank ids never count.
     */
    private fun hasPendingApplyChange(item: DlcItem?): Boolean {
        if (item == null) {
            return false
        }
        val id = item.id
        if (id == null || id.isBlank()) {
            return false
        }
        val state = DlcStateConfig.getState(item.id)
        val appliedEnabled = state != null && state.enabled
        return appliedEnabled != item.enabled
    }

    /**
     * The scroll is restored after `setSize` and `initGui`, so the clamp in `restoreListScroll`
     * uses the scrollbar maximum for the new size.
     */
    private fun updateListLayout() {
        this.setListPosition(18, this.listTop)
        val listWidget =
            this.getListWidget() as DlcListWidget?
        if (listWidget != null) {
            listWidget.setSize(this.browserWidth, this.browserHeight)
            listWidget.initGui()
        }
        this.restoreListScroll()
    }

    /**
     * This re-reads overrides into the existing item objects without rescanning, recomputes dirty
     * flags for visible items only, then refreshes button states and the list layout. It is used
     * after dialogs and by `refreshCurrentOpenScreen`.
     */
    fun refreshAfterStateChange() {
        for (item in this.allItems) {
            val override = DlcRuntimeState.getOverride(item.id)
            if (override != null) {
                item.enabled = override
            }
        }
        for (item in this.items) {
            item.dirty = this.isItemModified(item)
        }
        this.updateHeaderButtonsState()
        this.updateModeAvailability()
        this.updateListLayout()
    }

    /**
     * Storing the new size here makes the size check in `method_25394` see no change, so the
     * layout is refreshed once rather than again on the next frame.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        super.method_25410(minecraft, width, height)
        lastWidth = width
        lastHeight = height
        this.refreshLayoutForResize()
    }

    /**
     * Buttons are cleared and recreated in the same order as in `initGui`, since each step reads
     * positions set by the previous ones. Rows are not rebuilt, and the required entries are
     * loaded again through `addRequiredButton`.
     */
    private fun refreshLayoutForResize() {
        this.clearButtons()
        this.addHeaderButtons()
        this.addNoticeButton()
        this.addRemoteButton()
        this.addRequiredButton()
        this.addFilterButtons()
        this.addFooterButtons()
        this.updateListLayout()
    }

    /**
     * 最终检查：确保 apply/back 按钮不与左侧按钮重叠。
     * 在所有按钮创建完成后调用，若间距不足则自动换到第二行。
     */
    private fun ensureFooterNoOverlap() {
        val mode = this.modeButton
        val apply = this.applyButton
        val back = this.backButton
        if (mode == null || apply == null || back == null) {
            return
        }
        // For example, if the left group ends at 300 and apply starts at 304, the 2-pixel test in
        // `addFooterButtons` kept one row (302 ≤ 304), but here 4 < 6 moves the left group to row
        // one and the right group to row two.
        val minGap = 6
        var leftEnd = mode.x + mode.width
        if (this.updateButton != null) leftEnd = max(leftEnd, updateButton!!.x + updateButton!!.width)
        if (this.presetButton != null) leftEnd = max(leftEnd, presetButton!!.x + presetButton!!.width)
        if (this.packButton != null) leftEnd = max(leftEnd, packButton!!.x + packButton!!.width)
        if (this.configButton != null) leftEnd = max(leftEnd, configButton!!.x + configButton!!.width)
        var rightStart = apply.x
        if (this.serverButton != null) {
            rightStart = min(rightStart, serverButton!!.x)
        }
        if (rightStart - leftEnd < minGap) {
            val row1Y = this.field_22790 - 52
            val row2Y = this.field_22790 - 30
            mode.y = row1Y
            if (this.updateButton != null) this.updateButton!!.y = row1Y
            if (this.presetButton != null) this.presetButton!!.y = row1Y
            if (this.packButton != null) this.packButton!!.y = row1Y
            if (this.configButton != null) this.configButton!!.y = row1Y
            if (this.serverButton != null) this.serverButton!!.y = row2Y
            apply.y = row2Y
            back.y = row2Y
            this.footerTwoRows = true
        }
    }

    /**
     * 尝试热重载资源包，返回异步 future。
     * 使用 class_374 显示进度和完成通知。
     */
    private fun tryReloadResources(): CompletableFuture<Void?> {
        // A start notice is posted, then `method_1521` supplies the future. The completion notice
        // is posted through `execute` once the future completes. If anything throws, an
        // already-completed future is returned, so the caller's continuation still runs and
        // returns to `parent`.
        val minecraft = class_310.method_1551()
        return try {
            val toasts: class_374 = minecraft.method_1566()
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                toasts,
                class_2561.method_43471("dlc_manager.toast.reload_title"),
                class_2561.method_43471("dlc_manager.toast.reload_start")
            )
            val future: CompletableFuture<Void?> = minecraft
                .method_1521()
            future.thenRun {
                minecraft.execute(
                    Runnable {
                        // 热重载完成 Toast
                        val doneToasts: class_374 =
                            minecraft.method_1566()
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            doneToasts,
                            class_2561.method_43471("dlc_manager.toast.reload_title"),
                            class_2561.method_43471("dlc_manager.toast.reload_done")
                        )
                    })
            }
            future
        } catch (e: Throwable) {
            CompletableFuture.completedFuture<Void?>(null)
        }
    }

    /**
     * 热重载完成后更新非 MOD 条目的基线值
     */
    private fun updateBaselineAfterReload() {
        // Only visible items are updated, and only MOD items are skipped. Config-type, hidden and
        // filtered-out items keep their old baselines.
        for (item in this.items) {
            if (item.type == com.selladex.dlc_manager.core.DlcType.MOD) {
                continue
            }
            DlcRuntimeState.updateBaseline(item.id, item.enabled)
        }
    }

    /**
     * 根据当前条目的 RESOURCE_PACK 状态更新 Minecraft 资源包选择。
     */
    private fun updateResourcePackSelection() {
        // The method starts from the currently selected set so entries this screen does not manage
        // stay selected, and the `LinkedHashSet` keeps their order with new IDs appended. Enabled
        // packs with no known ID are copied and looked up again. The set is then handed to
        // `method_14447`, copied into `field_1690.field_1887`, and saved with `method_1640`. Any
        // throwable stops the rest silently, which can leave a copy done but the selection
        // unchanged.
        val minecraft = class_310.method_1551()
        val repo = minecraft.method_1520()
        try {
            // A rescan runs first so the selection and ID lookups below see packs that are already
            // on disk.
            repo.method_14445()

            // 获取当前已选的资源包（保留非 DLC 管理的包）
            val selected: MutableSet<String?> = LinkedHashSet<String?>(
                repo.method_29210()
            )

            // 对每个 enabled=true 的 RESOURCE_PACK 条目：
            // 确保文件已复制到 resourcepacks，然后查找 packId 并加入选中集合
            for (item in this.allItems) {
                if (item.type != com.selladex.dlc_manager.core.DlcType.RESOURCE_PACK) {
                    continue
                }
                // Items are matched by their source file name only. Items without a source path
                // are skipped.
                val sourcePath = item.sourcePath ?: continue
                val fileName = sourcePath.fileName.toString()

                // 查找已注册的 pack id
                var packId = resolvePackId(repo, fileName)

                // A disabled item whose ID is not found is skipped and not copied. Only enabled
                // items trigger the copy into the directory from `method_1479` followed by a
                // rescan.
                if (item.enabled && packId == null) {
                    // 需要复制文件到 resourcepacks 目录
                    val target = minecraft.method_1479().resolve(fileName)
                    copyRecursive(sourcePath, target)
                    // 重新扫描获取 id
                    repo.method_14445()
                    packId = resolvePackId(repo, fileName)
                }

                if (packId == null) {
                    continue
                }

                if (item.enabled) {
                    selected.add(packId)
                } else {
                    selected.remove(packId)
                }
            }

            // 应用选择到 Minecraft
            repo.method_14447(selected)
            minecraft.field_1690.field_1887 = ArrayList<String?>(selected)
            minecraft.field_1690.method_1640()
        } catch (ignored: Throwable) {
            // Best-effort
        }
    }

    /**
     * 从 ResourcePackRepository 中按文件名查找 pack id
     */
    private fun resolvePackId(repo: class_3283, fileName: String): String? {
        // 先尝试 Minecraft 风格的 file/ 前缀
        val fileId = "file/$fileName"
        if (repo.method_29207(fileId)) {
            return fileId
        }
        if (repo.method_29207(fileName)) {
            return fileName
        }
        // 回退：扫描所有包
        for (id in repo.method_29206()) {
            if (id.endsWith("/$fileName") || id.endsWith(fileName)) {
                return id
            }
        }
        return null
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, DlcMaLiLibScreenCopyRecursiveClosure(source, target))
            return
        }
        Files.createDirectories(target.parent)
        Files.copy(
            source,
            target,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    private inner class FilterButtonListener(private val filter: com.selladex.dlc_manager.core.DlcType?) :
        IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // Each filter button holds its own type, and null stands for All.
            this@DlcMaLiLibScreen.setFilter(this.filter)
        }
    }

    private inner class NoticeButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // The scroll is saved before `forceShow` so the list returns to the same place when
            // this screen is shown again.
            this@DlcMaLiLibScreen.rememberListScroll()
            DlcNoticeManager.forceShow(this@DlcMaLiLibScreen)
        }
    }

    private inner class RemoteButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // The missing list is collected again at click time. If nothing is missing any more,
            // the click does nothing and no scroll is saved.
            val missing =
                DlcRemoteManager.collectMissing()
            if (missing.isEmpty()) {
                return
            }
            this@DlcMaLiLibScreen.rememberListScroll()
            class_310.method_1551().method_1507(
                DlcRemoteDownloadScreen(this@DlcMaLiLibScreen, missing)
            )
        }
    }

    private inner class RequiredButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            this@DlcMaLiLibScreen.rememberListScroll()
            class_310.method_1551()
                .method_1507(DlcRequiredManagerScreen(this@DlcMaLiLibScreen))
        }
    }

    private inner class HeaderButtonListener(private val enable: Boolean) :
        IButtonActionListener {
        /**
         * The confirmation names the active type, or none for All. In the dialog callback this
         * screen is shown again before acting, so any follow-up prompts open over it and the saved
         * scroll is restored.
         */
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val type = activeFilter
            val typeLabel =
                if (type == null) null else class_2561.method_43471(type.displayKey)
            val message =
                DlcConfirmUtil.buildHeaderConfirmMessage(this.enable, typeLabel)
            this@DlcMaLiLibScreen.rememberListScroll()
            val minecraft = class_310.method_1551()
            val screen = this@DlcMaLiLibScreen
            minecraft.method_1507(
                class_410(
                    { accept: Boolean ->
                        class_310.method_1551().method_1507(screen)
                        if (!accept) {
                            return@class_410
                        }
                        // The items are read when the user answers, not when the button was
                        // pressed. They include hidden items and, under a filter, only that type.
                        val actionItems: List<DlcItem> =
                            screen.actionItems
                        if (this.enable) {
                            // Enable-all targets only items that allow bulk enabling, have no
                            // missing dependencies and are currently disabled. With no targets,
                            // nothing happens.
                            val targets = actionItems
                                .filter { item ->
                                    (item.allowEnableByAll && !DlcRuntimeState.hasMissingDependencies(
                                        item
                                    ) && !item.enabled)
                                }
                            if (!targets.isEmpty()) {
                                val scopeLabel: class_2561? = if (screen.activeFilter == null)
                                    class_2561.method_43471("dlc_manager.scope.all")
                                else
                                    class_2561.method_43471("dlc_manager.scope.group")
                                screen.handleBatchEnable(targets, scopeLabel!!)
                            }
                        } else {
                            // Disable-all passes every action item, including ones already
                            // disabled, and also turns off their dependents and hidden
                            // dependencies.
                            screen.disableItemsWithDependents(actionItems)
                            screen.updateModeAvailability()
                        }
                    },
                    class_2561.method_43471("dlc_manager.title"),
                    message,
                    DlcConfirmUtil.confirmYes(),
                    DlcConfirmUtil.confirmNo()
                )
            )
        }
    }

    /**
     * A single pass sets three flags: any item enabled, any item eligible for bulk enable, and all
     * eligible items enabled. It stops early once all three are decided. For example, with
     * eligible A enabled and eligible B disabled, both buttons are active and show their plain
     * labels.
     */
    private fun updateHeaderButtonsState() {
        if (this.disableAllButton == null) {
            return
        }
        val actionItems: List<DlcItem> = this.actionItems
        val any = !actionItems.isEmpty()
        var anyEligible = false
        var allEligibleEnabled = true
        var allDisabled = true
        for (item in actionItems) {
            // This check runs before the eligibility filter, so an enabled item that bulk enable
            // would never touch still keeps disable-all active.
            if (item.enabled) {
                allDisabled = false
            }
            if (!item.allowEnableByAll || DlcRuntimeState.hasMissingDependencies(item)) {
                continue
            }
            anyEligible = true
            if (!item.enabled) {
                allEligibleEnabled = false
            }
            if (!allDisabled && !allEligibleEnabled && anyEligible) {
                break
            }
        }

        val labels = getHeaderLabels()
        // With no action items, both buttons are disabled with their plain labels.
        if (!any) {
            if (this.enableAllButton != null) {
                this.enableAllButton!!.setEnabled(false)
                this.enableAllButton!!.setDisplayString(labels.enableLabel)
            }
            this.disableAllButton!!.setEnabled(false)
            this.disableAllButton!!.setDisplayString(labels.disableLabel)
            return
        }
        if (this.enableAllButton != null) {
            if (!anyEligible) {
                this.enableAllButton!!.setEnabled(false)
                this.enableAllButton!!.setDisplayString(labels.enableLabel)
            } else if (allEligibleEnabled) {
                this.enableAllButton!!.setEnabled(false)
                this.enableAllButton!!.setDisplayString(labels.enableDone)
            } else {
                this.enableAllButton!!.setEnabled(true)
                this.enableAllButton!!.setDisplayString(labels.enableLabel)
            }
        }
        if (allDisabled) {
            this.disableAllButton!!.setEnabled(false)
            this.disableAllButton!!.setDisplayString(labels.disableDone)
        } else {
            this.disableAllButton!!.setEnabled(true)
            this.disableAllButton!!.setDisplayString(labels.disableLabel)
        }
    }

    /**
     * The All view returns a copy of `allItems`, and a filter returns a new filtered list. Either
     * way, hidden items are included, unlike `rows`.
     */
    private val actionItems: List<DlcItem>
        get() {
            if (this.activeFilter == null) {
                return ArrayList<DlcItem>(
                    this.allItems
                )
            }
            return this.allItems
                .filter { item -> item.type == this.activeFilter }
        }

    /**
     * This uses the same sizing and narrow-screen fallback as `addHeaderButtons`, but moves the
     * existing buttons, since the labels change with the filtered type name.
     */
    private fun updateHeaderButtonsLayout() {
        if (this.disableAllButton == null) {
            return
        }
        val labels = getHeaderLabels()
        val showEnable = DlcConfig.isEnableAllButtonShown()
        val disableWidth = max(
            60.0,
            (maxTextWidth(labels.disableLabel, labels.disableDone) + 4).toDouble()
        ).toInt()
        val enableWidth = max(
            60.0,
            (maxTextWidth(labels.enableLabel, labels.enableDone) + 4).toDouble()
        ).toInt()
        val gap = 6
        val f = 18
        val y = 0
        val h = 12
        var enableX = field_22789 - f - disableWidth - gap - enableWidth
        var disableX = field_22789 - f - disableWidth

        if (showEnable) {
            if (enableX < f) {
                enableX = f
                disableX = enableX + enableWidth + gap
            }
        } else {
            enableX = -1000
        }

        if (this.enableAllButton != null) {
            this.enableAllButton!!.setX(enableX)
            this.enableAllButton!!.setY(y)
            this.enableAllButton!!.setWidth(enableWidth)
            this.enableAllButton!!.setHeight(h)
        }
        this.disableAllButton!!.setX(disableX)
        this.disableAllButton!!.setY(y)
        this.disableAllButton!!.setWidth(disableWidth)
        this.disableAllButton!!.setHeight(h)
    }

    /**
     * This mirrors the placement in `addNoticeButton` for an existing button. It runs after the
     * header buttons move so the right limit is current.
     */
    private fun updateNoticeButtonLayout() {
        if (this.noticeButton == null) {
            return
        }
        val label = StringUtils.translate("dlc_manager.notice")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(36.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        var x = 18 + titleWidth + 6
        val y = 1
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth
        }
        if (x < 18) {
            x = 18
        }
        this.noticeButton!!.setX(x)
        this.noticeButton!!.setY(y)
        this.noticeButton!!.setWidth(buttonWidth)
        this.noticeButton!!.setHeight(h)
    }

    /**
     * This mirrors the placement in `addRemoteButton`. It must run after the notice button layout
     * because it chains off the notice button's new position.
     */
    private fun updateRemoteButtonLayout() {
        if (this.remoteButton == null) {
            return
        }
        val label = StringUtils.translate("dlc_manager.remote.complete")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(50.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        var x = 18 + titleWidth + 6
        val y = 1
        if (this.noticeButton != null) {
            x = this.noticeButton!!.x + this.noticeButton!!.width + 4
        }
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth
        }
        if (x < 18) {
            x = 18
        }
        this.remoteButton!!.setX(x)
        this.remoteButton!!.setY(y)
        this.remoteButton!!.setWidth(buttonWidth)
        this.remoteButton!!.setHeight(h)
    }

    /**
     * This mirrors `addRequiredButton`, except that the button can come back here: when room
     * appears, it is re-enabled, relabelled and given its full size. Otherwise it is parked
     * off-screen again.
     */
    private fun updateRequiredButtonLayout() {
        if (this.requiredButton == null) {
            return
        }
        val label = StringUtils.translate("dlc_manager.required.manage_button")
        val textWidth = this.textRenderer.method_1727(label)
        val buttonWidth = max(50.0, (textWidth + 8).toDouble()).toInt()
        val h = 12
        val titleWidth = this.textRenderer.method_1727(this.getTitleString())
        var x = 18 + titleWidth + 6
        val y = 1
        if (this.remoteButton != null) {
            x = this.remoteButton!!.x + this.remoteButton!!.width + 4
        } else if (this.noticeButton != null) {
            x = this.noticeButton!!.x + this.noticeButton!!.width + 4
        }
        var rightLimit = field_22789 - 18
        if (this.enableAllButton != null) {
            rightLimit = min(rightLimit, this.enableAllButton!!.x - 6)
        } else if (this.disableAllButton != null) {
            rightLimit = min(rightLimit, this.disableAllButton!!.x - 6)
        }
        // 如果空间不足以放置此按钮，隐藏按钮
        if (rightLimit - x < buttonWidth) {
            this.requiredButton!!.setEnabled(false)
            this.requiredButton!!.setX(-9999)
            this.requiredButton!!.setY(-9999)
            this.requiredButton!!.setWidth(0)
            this.requiredButton!!.setHeight(0)
            return
        }
        this.requiredButton!!.setEnabled(true)
        this.requiredButton!!.setDisplayString(label)
        this.requiredButton!!.setX(x)
        this.requiredButton!!.setY(y)
        this.requiredButton!!.setWidth(buttonWidth)
        this.requiredButton!!.setHeight(h)
    }

    /**
     * Conflicts are checked first. If any exist, the user sees them and can choose to skip every
     * target named in a conflict and continue. Declining leaves everything unchanged. When
     * skipping leaves nothing, only the mode state is refreshed.
     */
    private fun handleBatchEnable(targets: List<DlcItem>, scopeLabel: class_2561) {
        val conflicts =
            DlcRuntimeState.collectConflicts(targets)
        if (conflicts.lines.isNotEmpty()) {
            val filteredTargets = this.filterConflictTargets(targets, conflicts)
            this.showBatchConflictSkipPrompt(
                conflicts.lines,
                Runnable {
                    if (filteredTargets.isEmpty()) {
                        this@DlcMaLiLibScreen.updateModeAvailability()
                        return@Runnable
                    }
                    this@DlcMaLiLibScreen.continueBatchEnable(filteredTargets, scopeLabel)
                })
            return
        }
        this.continueBatchEnable(targets, scopeLabel)
    }

    /**
     * After conflicts, missing dependencies are handled next through their own prompt. Then, if
     * any target has an alarm, a confirm screen must be accepted before all targets, not just the
     * alarm ones, are enabled. Otherwise the targets are enabled directly.
     */
    private fun continueBatchEnable(targets: List<DlcItem>, scopeLabel: class_2561) {
        if (targets.isEmpty()) {
            this.updateModeAvailability()
            return
        }
        val deps =
            DlcRuntimeState.collectMissingDependencies(targets)
        if (deps.lines.isNotEmpty()) {
            this.showBatchDependencyPrompt(deps.lines, deps.itemsToEnable, targets, scopeLabel)
            return
        }
        val alarmItems = targets.filter { item -> item.alarm }
        if (!alarmItems.isEmpty()) {
            this.rememberListScroll()
            val tip =
                DlcConfirmUtil.buildBatchAlarmTip(alarmItems)
            class_310.method_1551().method_1507(
                DlcAlarmConfirmScreen(
                    this,
                    tip,
                    Runnable {
                        this@DlcMaLiLibScreen.enableItems(targets, true)
                        this@DlcMaLiLibScreen.refreshAfterStateChange()
                    })
            )
            return
        }
        this.enableItems(targets, true)
        this.updateModeAvailability()
    }

    /**
     * Targets are matched by `identifier`, not `id`. Any target named on either side of any
     * conflict line is dropped. For example, targets A, B, C with the line "A vs X" leave B and C.
     * Targets with a null identifier are always kept, but if no target has an identifier at all,
     * the result is empty.
     */
    private fun filterConflictTargets(
        targets: List<DlcItem>,
        conflicts: DlcRuntimeState.ConflictBatchResult?
    ): List<DlcItem> {
        if (targets.isEmpty()) {
            return emptyList()
        }

        val targetIds = HashSet<String?>()
        for (item in targets) {
            val identifier: String? = item.identifier
            if (identifier != null && !identifier.isBlank()) {
                targetIds.add(identifier)
            }
        }
        if (targetIds.isEmpty()) {
            return emptyList()
        }

        if (conflicts != null && !conflicts.lines.isEmpty()) {
            val skipped = HashSet<String?>()
            for (line in conflicts.lines) {
                val left = line.leftName
                val right = line.rightName
                if (targetIds.contains(left)) {
                    skipped.add(left)
                }
                if (targetIds.contains(right)) {
                    skipped.add(right)
                }
            }
            if (skipped.isEmpty()) {
                return targets
            }
            return targets
                .filter { item ->
                    val identifier = item.identifier
                    identifier == null || !skipped.contains(identifier)
                }
        }

        return targets
    }

    /**
     * This dialog's confirm button is the "skip and enable" choice, and only that runs
     * `onSkipConfirm`. Either answer first shows this screen again.
     */
    private fun showBatchConflictSkipPrompt(
        lines: List<DlcRuntimeState.ConflictLine>,
        onSkipConfirm: Runnable?
    ) {
        val message = DlcConfirmUtil.buildConflictMessage(lines)
        val title =
            class_2561.method_43471("dlc_manager.batch.conflicts_title")
                .method_27692(class_124.field_1079)
        this.rememberListScroll()
        class_310.method_1551().method_1507(
            class_410(
                { accept: Boolean ->
                    class_310.method_1551().method_1507(this)
                    if (accept) {
                        onSkipConfirm?.run()
                    }
                },
                title,
                message,
                class_2561.method_43471("dlc_manager.batch.conflicts_skip_enable"),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Each item's field and its runtime override are set together, so a later rebuild or refresh
     * shows the same value.
     */
    private fun enableItems(items: Collection<DlcItem>, enabled: Boolean) {
        if (items.isEmpty()) {
            return
        }
        for (item in items) {
            item.enabled = enabled
            DlcRuntimeState.setOverride(item.id, enabled)
        }
    }

    /**
     * Dependents of every item are gathered into one insertion-ordered set, so shared dependents
     * are handled once. Hidden dependencies of that whole set are then disabled too.
     */
    private fun disableItemsWithDependents(items: Collection<DlcItem>) {
        if (items.isEmpty()) {
            return
        }
        val toDisable: MutableSet<DlcItem> = LinkedHashSet<DlcItem>()
        for (item in items) {
            toDisable.addAll(
                DlcRuntimeState.collectDependentsRecursive(item)
            )
        }
        this.enableItems(toDisable, false)
        val hiddenDeps =
            DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable)
        this.enableItems(hiddenDeps, false)
    }

    /**
     * On acceptance, the missing dependencies are planned ahead of the targets and conflicts are
     * checked again over the combined list. If conflicts appear, the conflict-free plan is further
     * reduced by `dropUnmetDependencyTargets` before another skip prompt. If that leaves nothing,
     * the screen is only refreshed.
     */
    private fun showBatchDependencyPrompt(
        lines: List<DlcRuntimeState.DependencyLine>,
        depsToEnable: List<DlcItem>?,
        targets: List<DlcItem>,
        scopeLabel: class_2561
    ) {
        val message = DlcConfirmUtil.buildDependencyMessage(lines)
        val title =
            class_2561.method_43471("dlc_manager.batch.dependencies_title")
        val enableLabel = class_2561.method_43469(
            "dlc_manager.batch.enable_deps",
            scopeLabel
        )
        this.rememberListScroll()
        class_310.method_1551().method_1507(
            class_410(
                { accept: Boolean ->
                    class_310.method_1551().method_1507(this)
                    if (accept) {
                        val planned = ArrayList<DlcItem>()
                        if (depsToEnable != null) {
                            planned.addAll(depsToEnable)
                        }
                        planned.addAll(targets)
                        val conflicts =
                            DlcRuntimeState.collectConflicts(planned)
                        if (!conflicts.lines.isEmpty()) {
                            val filteredTargets = DlcRuntimeState.dropUnmetDependencyTargets(this.filterConflictTargets(planned, conflicts))
                            if (filteredTargets.isEmpty()) {
                                this.refreshAfterStateChange()
                            } else {
                                this.showBatchConflictSkipPrompt(
                                    conflicts.lines,
                                    Runnable {
                                        this.enableItems(filteredTargets, true)
                                        this.refreshAfterStateChange()
                                    }
                                )
                            }
                        } else {
                            this.enableItems(planned, true)
                            this.refreshAfterStateChange()
                        }
                    }
                },
                title,
                message,
                enableLabel,
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * In the All view the generic labels are used. Under a filter, each label is formatted with
     * the type's translated name, which changes the button widths.
     */
    private fun getHeaderLabels(): HeaderLabels {
        val filter = this.activeFilter
            ?: return HeaderLabels(
                StringUtils.translate("dlc_manager.enable_all"),
                StringUtils.translate("dlc_manager.disable_all"),
                StringUtils.translate("dlc_manager.all_enabled"),
                StringUtils.translate("dlc_manager.all_disabled")
            )
        val typeName = StringUtils.translate(filter.displayKey)
        return HeaderLabels(
            StringUtils.translate("dlc_manager.enable_all_type", typeName),
            StringUtils.translate("dlc_manager.disable_all_type", typeName),
            StringUtils.translate("dlc_manager.all_enabled_type", typeName),
            StringUtils.translate("dlc_manager.all_disabled_type", typeName)
        )
    }

    /**
     * Closing discards preset edits made since the snapshot and every pending toggle override.
     * Applied changes are already written by `DlcApplier` and are not rolled back here.
     */
    override fun closeGui(closeInGame: Boolean) {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot)
        }
        DlcRuntimeState.clearOverrides()
        super.closeGui(closeInGame)
    }

    /**
     * This does the same cleanup as `closeGui`, but opens a new `class_442` instead of returning
     * to `parent`.
     */
    private fun returnToMainMenu() {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot)
        }
        DlcRuntimeState.clearOverrides()
        class_310.method_1551().method_1507(class_442())
    }

    /**
     * The snapshot is taken only on the first layout of this instance, so returning from child
     * screens does not overwrite it. With presets off, it is recorded as empty.
     */
    private fun capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return
        }
        if (!DlcConfig.isPresetFuncOn()) {
            this.presetSnapshot.clear()
            this.presetSnapshotCaptured = true
            return
        }
        this.presetSnapshot.clear()
        this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds())
        this.presetSnapshotCaptured = true
    }

    /**
     * This is false while presets are off or before the snapshot exists. Otherwise it compares the
     * current enabled preset IDs with the snapshot using `equals`.
     */
    private fun hasPresetChanges(): Boolean {
        if (!DlcConfig.isPresetFuncOn() || !this.presetSnapshotCaptured) {
            return false
        }
        return DlcPresetRuntimeState.getEnabledPresetIds() != this.presetSnapshot
    }

    override fun rememberReturnPosition() {
        this.rememberListScroll()
    }

    /**
     * The offset is recorded together with the filter it belongs to. Nothing is recorded when the
     * widget or its scrollbar does not exist yet.
     */
    fun rememberListScroll() {
        val listWidget =
            this.getListWidget() as DlcListWidget?
        if (listWidget == null) {
            return
        }
        val scrollbar: GuiScrollBar? = listWidget.getScrollbar()
        if (scrollbar == null) {
            return
        }
        this.savedScrollOffset = scrollbar.getValue()
        this.savedScrollFilter = this.activeFilter
        this.restoreScrollPending = true
    }

    /**
     * A restore is attempted once per save. If the filter changed since the save, the saved offset
     * is dropped instead. The offset is clamped to the new maximum; for example, a saved offset of
     * 300 with a current maximum of 120 restores to 120.
     */
    private fun restoreListScroll() {
        if (!this.restoreScrollPending) {
            return
        }
        val listWidget =
            this.getListWidget() as DlcListWidget?
        if (listWidget == null) {
            return
        }
        val scrollbar: GuiScrollBar? = listWidget.getScrollbar()
        if (scrollbar == null) {
            return
        }
        if (this.savedScrollFilter != this.activeFilter) {
            this.restoreScrollPending = false
            return
        }
        scrollbar.setValue(min(this.savedScrollOffset, scrollbar.getMaxValue()))
        this.restoreScrollPending = false
    }

    /**
     * Both strings are measured with `textRenderer`, and the wider width is returned.
     */
    private fun maxTextWidth(a: String, b: String): Int {
        return max(
            this.textRenderer.method_1727(a).toDouble(),
            this.textRenderer.method_1727(b).toDouble()
        )
            .toInt()
    }

    /**
     * This holds the four header texts: the two action labels and the two "done" labels that
     * replace them once nothing is left to do.
     */
    private data class HeaderLabels(
        val enableLabel: String,
        val disableLabel: String,
        val enableDone: String,
        val disableDone: String
    )

    companion object {
        /**
         * This is a sentinel key for items directly under a root. It never reaches the screen as
         * text because `resolvePathLabel` swaps in the translated root label.
         */
        private const val ROOT_GROUP = "__root__"

        /**
         * 刷新当前打开的DLC管理界面（仅当当前界面是DLC管理界面时）
         */
        @JvmStatic
        fun refreshCurrentOpenScreen() {
            val minecraft = class_310.method_1551()
            // When `field_1755` holds anything other than this screen type, the call does nothing.
            // It refreshes from overrides without rescanning.
            if (minecraft != null && minecraft.field_1755 is DlcMaLiLibScreen) {
                (minecraft.field_1755 as DlcMaLiLibScreen).refreshAfterStateChange()
            }
        }

        @JvmStatic
        fun getPendingSuffix(item: DlcItem): String {
            if (!DlcRuntimeState.isBaselineDifferent(item.id, item.enabled)) {
                return ""
            }
            // MOD和CONFIG修改都需要重启
            if (item.type == com.selladex.dlc_manager.core.DlcType.MOD
                || DlcConfigTypeSupport.isConfigType(item)
            ) {
                return StringUtils.translate("dlc_manager.pending.restart")
            }
            return StringUtils.translate("dlc_manager.pending.reload")
        }
    }
}
