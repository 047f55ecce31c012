/*
 * Lists the DLC items a remote server reports, lets the user turn them on or off, and sends the
 * changed enable states back to that server. setInfo loads a DlcServerInfo into the items list, a
 * normalized identifier index and a baseline of enabled flags. rebuildRows turns the items into
 * grouped rows, and the list widget reads those rows. Enabling an item first runs conflict and
 * dependency checks, which may open confirmation screens that return here. Apply sends only the
 * items that differ from the baseline, off the client thread, and updates the baseline on success.
 * Preset overrides from DlcPresetRuntimeState are layered onto the item flags and tracked so they
 * can be rolled back to the baseline.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType

import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.GuiScrollBar
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.util.StringUtils

import java.util.ArrayDeque
import java.util.Collections
import java.util.EnumMap
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer
import java.util.function.Supplier
import kotlin.math.max
import kotlin.math.min

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_433
import net.minecraft.class_437
import net.minecraft.class_5250
import net.minecraft.class_5348
import net.minecraft.class_5481

/**
 * The screen for one server entry. When there is no parent, openedFromIngame decides where Back
 * leads. The item objects held here are edited in place by toggles, presets and the bulk buttons,
 * and only the baseline map records what the server last confirmed.
 */
class DlcServerMaLiLibScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
    info: DlcServerInfo?,
    private val openedFromIngame: Boolean
) : GuiListBase<DlcServerListRow, DlcServerListEntry, DlcServerListWidget>(10, 34),
    DlcReturnPositionHost {
    /**
     * The same list object is handed to the list widget in createListWidget, so rebuildRows clears
     * and refills it in place rather than replacing it.
     */
    private val rows: MutableList<DlcServerListRow> = ArrayList()
    private val items = ArrayList<DlcServerItem>()
    /**
     * Keys are trimmed, lowercased identifiers. Items with a blank identifier are left out, and a
     * later item whose key repeats an earlier one replaces it here while both stay in items.
     */
    private val itemsByIdentifier = LinkedHashMap<String, DlcServerItem>()
    /**
     * Keyed by item.id, not by identifier, and holds the enabled state the server last confirmed.
     * Every reader uses true == get(...), so an id with no entry counts as disabled.
     */
    private val baseline: MutableMap<String?, Boolean> = HashMap<String?, Boolean>()
    private var serverBaseVersion: String = ""
    private var serverDlcVersion: String = ""
    /**
     * Preset ids that were enabled when the snapshot was taken. openServerList restores them if
     * the user leaves with preset changes that were never applied.
     */
    private val presetSnapshot: MutableSet<String> = LinkedHashSet<String>()
    private var presetSnapshotCaptured = false
    /**
     * Normalized identifiers whose enabled flag the last applyPresetOverrides run set. The next
     * run compares against this set to return identifiers it no longer wants to their baseline
     * state.
     */
    private val presetAppliedIdentifiers: MutableSet<String> = LinkedHashSet<String>()
    /**
     * Rebuilt from scratch by every updatePresetStatusFromItems call. Other code reads it through
     * getPresetStatus and syncPresetStatusFromItems.
     */
    private val presetStatusById: MutableMap<String, DlcPresetStatus> = LinkedHashMap<String, DlcPresetStatus>()

    /**
     * The scroll position is saved before leaving for a prompt screen. It is restored on the next
     * updateListLayout, but only if the filter is still the one recorded in savedScrollFilter.
     */
    private var savedScrollOffset = 0
    private var savedScrollFilter: DlcType? = null
    private var restoreScrollPending = false
    private var applyButton: ButtonGeneric? = null
    private var backButton: ButtonGeneric? = null
    private var presetButton: ButtonGeneric? = null
    private var enableAllButton: ButtonGeneric? = null
    private var disableAllButton: ButtonGeneric? = null
    private var configButton: ButtonGeneric? = null
    private var serverToolsButton: ButtonGeneric? = null
    private var dlcTabButton: ButtonGeneric? = null
    private var requiredButton: ButtonGeneric? = null
    private var missingButton: ButtonGeneric? = null
    private var allFilterButton: ButtonGeneric? = null
    private var modsFilterButton: ButtonGeneric? = null
    private var taczFilterButton: ButtonGeneric? = null
    private var resourceFilterButton: ButtonGeneric? = null
    private var dataFilterButton: ButtonGeneric? = null
    private var otherFilterButton: ButtonGeneric? = null
    private val filterButtons: MutableMap<DlcType, ButtonGeneric> = EnumMap<DlcType, ButtonGeneric>(DlcType::class.java)
    /**
     * When null, every visible type is shown under group headers. Otherwise only rows of this type
     * are listed.
     */
    private var activeFilter: DlcType? = null
    /**
     * True while an apply request is in flight. It disables Apply and Back, and it makes
     * applyChanges ignore repeated clicks.
     */
    private var applying = false
    private var remoteMissingCount = 0
    private var requiredMissingCount = 0
    private var hasRequiredEntries = false
    /**
     * Stops this instance from prompting twice. REMOTE_PROMPTED in the companion does the same
     * across instances for the same server key.
     */
    private var promptedRemoteDownload = false
    private var hasServerTaczMod = false

    /**
     * Treats the screen as opened in-game when the parent is a class_433 instance. This changes
     * where Back leads only when there is no parent.
     */
    constructor(parent: class_437?, entry: DlcServerEntry?, info: DlcServerInfo?) : this(
        parent,
        entry,
        info,
        parent is class_433
    )

    /**
     * setInfo runs during construction, before any button exists, so the preset overrides it
     * applies are already on the items when initGui first builds rows.
     */
    init {
        this.setTitle("")
        this.setParent(this.parent)
        this.setListPosition(18, 34)

        this.setInfo(info)
    }

    /**
     * Passes the shared rows list, so the widget shows whatever rebuildRows last put there.
     */
    override fun createListWidget(x: Int, y: Int): DlcServerListWidget {
        return DlcServerMaLiLibScreenCreateListWidgetClosure(x, y, this, getBrowserWidth(), this.getBrowserHeight(), rows)
    }

    /**
     * The 36 leaves an 18-pixel margin on each side, which matches the x of 18 given to
     * setListPosition.
     */
    override protected fun getBrowserWidth(): Int {
        return this.field_22789 - 36
    }

    /**
     * The list fills the space from the fixed top of 34 down to the footer, but is never shorter
     * than 80. For example, a screen height of 240 gives 204 − 34 = 170, while a height of 140
     * gives 70, which is raised to 80.
     */
    override protected fun getBrowserHeight(): Int {
        val listTop: Int = this.getListTop()
        val listBottom: Int = this.getFooterTop()
        return max(80.0, (listBottom - listTop).toDouble()).toInt()
    }

    /**
     * The remote download prompt may switch to another screen, but setup here still finishes so
     * this screen is complete when that screen returns to it. rebuildRows must fill rows before
     * reCreateListWidget reads them. updateListLayout runs last so a saved scroll position can be
     * applied to a fully sized list.
     */
    override fun initGui() {
        this.promptRemoteDownloadIfMissing()
        this.rebuildRows()
        this.capturePresetSnapshot()
        this.reCreateListWidget()
        super.initGui()
        this.addHeaderButtons()
        this.addFilterButtons()
        this.addFooterButtons()
        this.updateListLayout()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The tooltip context is cleared before the superclass draws. It is drawn last, after the
        // title, so a tooltip set during this frame ends up above everything else.
        DlcTooltipContext.clear()
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick)
        this.renderTitle(guiGraphics)
        val font: class_327 = class_310.method_1551().field_1772
        DlcTooltipContext.render(guiGraphics, font)
    }

    /**
     * Replaces all item state with what the server reported. A null info leaves an empty list,
     * zero counts and blank versions. The baseline is filled from the server's flags before
     * applyPresetOverrides runs, so any item that a preset changes shows as pending until Apply.
     */
    private fun setInfo(info: DlcServerInfo?) {
        this.items.clear()
        this.itemsByIdentifier.clear()
        this.baseline.clear()
        this.remoteMissingCount = if (info != null) info.remoteMissing else 0
        this.requiredMissingCount = if (info != null) info.requiredMissing else 0
        this.hasRequiredEntries = if (info != null) info.hasRequired else false
        this.hasServerTaczMod = if (info != null) info.hasTaczMod else false
        // If the server has no TACZ mod, TACZ rows are hidden, so a TACZ filter left over from an
        // earlier info would show an empty list. The filter falls back to All instead.
        if (!this.hasServerTaczMod && this.activeFilter == DlcType.TACZ_PACK) {
            this.activeFilter = null
        }
        this.serverBaseVersion = info?.baseVersion ?: ""
        this.serverDlcVersion = info?.dlcVersion ?: ""
        for (item in info?.items ?: emptyList<DlcServerItem>()) {
            this.items.add(item)
            this.baseline.put(item.id, item.enabled)
            val identifier = item.identifier
            if (identifier != null && !identifier.isBlank()) {
                // The identifier is normalized so that lookups by dependency or conflict ids match
                // it regardless of case or surrounding spaces.
                val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(identifier)
                if (!key.isBlank()) {
                    this.itemsByIdentifier.put(key, item)
                }
            }
        }
        this.applyPresetOverrides()
    }

    /**
     * Items whose type mapType cannot read, including a null type, are listed under UNKNOWN. TACZ
     * items are dropped when the server has no TACZ mod. Without a filter, each non-empty type
     * gets a header in DlcType declaration order. With a filter, only that type's rows appear,
     * without a type header.
     */
    private fun rebuildRows() {
        this.rows.clear()
        val grouped = EnumMap<DlcType, MutableList<DlcServerItem>>(DlcType::class.java)
        for (item in this.items) {
            val type: DlcType? = mapType(item.type)
            val resolvedType = if (type != null) type else DlcType.UNKNOWN
            if (!this.isServerTypeVisible(resolvedType)) {
                continue
            }
            grouped.computeIfAbsent(
                resolvedType,
                java.util.function.Function { k: DlcType -> ArrayList<DlcServerItem>() }).add(item)
        }
        if (this.activeFilter == null) {
            for (type in DlcType.entries.toTypedArray()) {
                if (!this.isServerTypeVisible(type)) {
                    continue
                }
                val group = grouped.get(type)
                if (group == null || group.isEmpty()) {
                    continue
                }
                this.rows.add(DlcServerListRow.Companion.groupHeader(type))
                this.addGroupedRows(group)
            }
        } else {
            val group = grouped.get(this.activeFilter)
            if (group != null && !group.isEmpty()) {
                this.addGroupedRows(group)
            }
        }
    }

    /**
     * Adds path headers and item rows for one type. Folders come in TreeMap key order. The root
     * bucket gets its own header only when at least one real subfolder exists, so a type whose
     * items all sit at the root shows plain item rows. The first header emitted is flagged so the
     * row can be drawn as the first in its group.
     */
    private fun addGroupedRows(group: List<DlcServerItem>) {
        val byPath = this.groupByRelativeFolder(group)
        val hasSubDir: Boolean
        run {
            var hasSub = false
            for (key in byPath.keys) {
                if (key != "__root__") {
                    hasSub = true
                    break
                }
            }
            hasSubDir = hasSub
        }
        var firstPathHeader = true
        for (entry in byPath.entries) {
            val path = entry.key
            val pathItems = entry.value
            if (path == "__root__") {
                if (hasSubDir) {
                    this.rows.add(
                        DlcServerListRow.Companion.pathHeader(
                            this.resolvePathLabel(path),
                            pathItems,
                            true,
                            firstPathHeader
                        )
                    )
                    firstPathHeader = false
                }
            } else {
                this.rows.add(
                    DlcServerListRow.Companion.pathHeader(
                        this.resolvePathLabel(path),
                        pathItems,
                        false,
                        firstPathHeader
                    )
                )
                firstPathHeader = false
            }
            for (item in pathItems) {
                this.rows.add(DlcServerListRow.Companion.item(item))
            }
        }
    }

    /**
     * Header buttons are placed right to left from the right edge: config, then servers, then the
     * DLC tab. Each is as wide as its label plus 12, but at least 60, or 48 for the DLC tab. For
     * example, a label 40 wide gives 52, which is raised to 60.
     */
    private fun addHeaderButtons() {
        val right: Int = this.field_22789 - 2
        val y = 0
        val h = 14
        val gap = 6

        val configLabel: String = StringUtils.translate("dlc_manager.server.config")
        val configWidth: Int = max(60.0, (StringUtils.getStringWidth(configLabel) + 12).toDouble()).toInt()
        val configX: Int = right - configWidth
        this.configButton = ButtonGeneric(configX, y, configWidth, h, configLabel)
        this.addButton(this.configButton, SimpleButtonListener { this.openConfig() })

        val serverLabel: String = StringUtils.translate("dlc_manager.server.tab.servers")
        val serverWidth: Int = max(60.0, (StringUtils.getStringWidth(serverLabel) + 12).toDouble()).toInt()
        val serverX: Int = configX - gap - serverWidth
        this.serverToolsButton = ButtonGeneric(serverX, y, serverWidth, h, serverLabel)
        this.addButton(this.serverToolsButton, SimpleButtonListener { this.openServerTools() })

        val dlcLabel: String = StringUtils.translate("dlc_manager.server.tab.dlc")
        val dlcWidth: Int = max(48.0, (StringUtils.getStringWidth(dlcLabel) + 12).toDouble()).toInt()
        val dlcX: Int = serverX - gap - dlcWidth
        this.dlcTabButton = ButtonGeneric(dlcX, y, dlcWidth, h, dlcLabel)
        // The DLC tab stands for this screen, so it is shown but disabled and its listener does
        // nothing.
        this.dlcTabButton?.setEnabled(false)
        this.addButton(this.dlcTabButton, SimpleButtonListener {})

        val requiredLabel: String = StringUtils.translate("dlc_manager.required.manage_title")
        val requiredWidth: Int = max(60.0, (StringUtils.getStringWidth(requiredLabel) + 12).toDouble()).toInt()
        // The required and missing buttons both start at (8, 2). renderTitle moves them on every
        // frame to sit after the title text.
        this.requiredButton = ButtonGeneric(8, 2, requiredWidth, h, requiredLabel)
        this.addButton(this.requiredButton, SimpleButtonListener { this.openRequiredManager() })
        if (!this.shouldShowRequiredButton()) {
            // Hidden by moving it off-screen
            this.requiredButton?.setEnabled(false)
            this.requiredButton?.setX(-9999)
            this.requiredButton?.setY(-9999)
        }

        // The missing button exists only while the server reports missing remote files. Otherwise
        // the field is nulled so renderTitle skips it.
        if (remoteMissingCount > 0) {
            val missingLabel: String = StringUtils.translate("dlc_manager.server.remote_missing_button")
            val missingWidth: Int = max(60.0, (StringUtils.getStringWidth(missingLabel) + 12).toDouble()).toInt()
            this.missingButton = ButtonGeneric(8, 2, missingWidth, h, missingLabel)
            this.addButton(this.missingButton, SimpleButtonListener { this.startRemoteDownload() })
        } else {
            this.missingButton = null
        }
    }

    /**
     * Lays out one equal-width button per visible type, plus an All button first. For example,
     * with a width of 420 and four visible types, count is 5 and available is 380. The gap is 6,
     * totalGap is 24, and w is 356 / 5 = 71. If the 40 minimum makes the row overflow, the gap
     * drops to 2 and the minimum drops to 32, and that minimum can still carry the row past
     * panelRight on very narrow screens.
     */
    private fun addFilterButtons() {
        this.filterButtons.clear()
        // The per-type fields are reset because a type that is no longer visible, such as TACZ
        // after new info, must not keep a stale button that updateFilterButtons would relabel.
        this.modsFilterButton = null
        this.taczFilterButton = null
        this.resourceFilterButton = null
        this.dataFilterButton = null
        this.otherFilterButton = null

        val panelLeft = 20
        val panelRight: Int = this.field_22789 - 20
        val y = 19
        val h = 18
        var gap: Int = if (this.field_22789 < 420) 4 else 6
        val visibleTypes: MutableList<DlcType> = this.visibleFilterTypes()
        val count: Int = visibleTypes.size + 1
        val available: Int = panelRight - panelLeft
        var totalGap: Int = gap * (count - 1)
        var w: Int = max(40.0, ((available - totalGap) / count).toDouble()).toInt()
        if (w * count + totalGap > available) {
            gap = 2
            totalGap = gap * (count - 1)
            w = max(32.0, ((available - totalGap) / count).toDouble()).toInt()
        }
        var x = panelLeft

        this.allFilterButton = ButtonGeneric(x, y, w, h, this.getFilterLabel(null))
        this.addButton(this.allFilterButton, FilterButtonListener(null))

        x += w + gap
        for (type in visibleTypes) {
            val button = ButtonGeneric(x, y, w, h, this.getFilterLabel(type))
            this.addButton(button, FilterButtonListener(type))
            this.filterButtons.put(type, button)
            when (type) {
                DlcType.MOD -> this.modsFilterButton = button
                DlcType.TACZ_PACK -> this.taczFilterButton = button
                DlcType.RESOURCE_PACK -> this.resourceFilterButton = button
                DlcType.DATA_PACK -> this.dataFilterButton = button
                DlcType.UNKNOWN -> this.otherFilterButton = button
                // This branch exists only so the when covers every type. visibleFilterTypes never
                // returns DLC_PACK.
                DlcType.DLC_PACK -> {}
            }
            x += w + gap
        }
        this.updateFilterButtons()
    }

    /**
     * The footer width is split into five equal slots capped at 80. For example, a width of 427
     * gives (427 − 16 − 16) / 5 = 79. Enable all and Disable all sit on the left. Back, Apply and
     * Preset are placed leftward from the right edge with a gap of 2, so Apply must exist before
     * Preset reads its x. updateApplyState then sets the first enabled states.
     */
    private fun addFooterButtons() {
        val gap = 4
        val rightGap = 2
        val totalButtons = 5
        val buttonWidth = min(80.0, ((this.field_22789 - 16 - gap * (totalButtons - 1)) / totalButtons).toDouble())
            .toInt()
        val buttonHeight = 20
        val buttonY: Int = this.field_22790 - 28
        val leftX = 6
        val rightX: Int = this.field_22789 - 6

        this.enableAllButton = ButtonGeneric(
            leftX,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.enable_all")
        )
        this.disableAllButton = ButtonGeneric(
            leftX + buttonWidth + gap,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.disable_all")
        )
        this.addButton(this.enableAllButton, SimpleButtonListener { this.setAllEnabled(true) })
        this.addButton(this.disableAllButton, SimpleButtonListener { this.setAllEnabled(false) })

        this.backButton = ButtonGeneric(
            rightX - buttonWidth,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("gui.back")
        )
        this.applyButton = ButtonGeneric(
            rightX - buttonWidth * 2 - rightGap,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.apply")
        )
        this.presetButton = ButtonGeneric(
            this.applyButton!!.getX() - rightGap - buttonWidth,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.preset.manager")
        )
        this.addButton(this.presetButton, SimpleButtonListener { this.openPreset() })
        this.addButton(this.applyButton, SimpleButtonListener { this.applyChanges() })
        this.addButton(this.backButton, SimpleButtonListener { this.openServerList() })
        this.updateApplyState()
    }

    /**
     * Labels are re-read because getFilterLabel brackets the active filter. The button for the
     * current selection is disabled, so All is disabled while no filter is set.
     */
    private fun updateFilterButtons() {
        if (this.allFilterButton != null) {
            this.allFilterButton!!.setDisplayString(this.getFilterLabel(null))
            this.allFilterButton!!.setEnabled(this.activeFilter != null)
        }
        if (this.modsFilterButton != null) {
            this.modsFilterButton!!.setDisplayString(this.getFilterLabel(DlcType.MOD))
        }
        if (this.taczFilterButton != null) {
            this.taczFilterButton!!.setDisplayString(this.getFilterLabel(DlcType.TACZ_PACK))
        }
        if (this.resourceFilterButton != null) {
            this.resourceFilterButton!!.setDisplayString(this.getFilterLabel(DlcType.RESOURCE_PACK))
        }
        if (this.dataFilterButton != null) {
            this.dataFilterButton!!.setDisplayString(this.getFilterLabel(DlcType.DATA_PACK))
        }
        if (this.otherFilterButton != null) {
            this.otherFilterButton!!.setDisplayString(this.getFilterLabel(DlcType.UNKNOWN))
        }
        for (entry in this.filterButtons.entries) {
            entry.value.setEnabled(this.activeFilter != entry.key)
        }
    }

    /**
     * Types offered as filters, in DlcType declaration order, leaving out DLC_PACK and any type
     * the server cannot show.
     */
    private fun visibleFilterTypes(): MutableList<DlcType> {
        val types: MutableList<DlcType> = ArrayList<DlcType>()
        for (type in DlcType.entries.toTypedArray()) {
            if (type == DlcType.DLC_PACK) {
                continue
            }
            if (this.isServerTypeVisible(type)) {
                types.add(type)
            }
        }
        return types
    }

    /**
     * Only TACZ_PACK depends on the server. Every other type, including a null type, counts as
     * visible.
     */
    private fun isServerTypeVisible(type: DlcType?): Boolean {
        return type != DlcType.TACZ_PACK || this.hasServerTaczMod
    }

    /**
     * Does nothing without a server entry, because the config screen needs one to talk to.
     */
    private fun openConfig() {
        if (this.entry == null) {
            return
        }
        class_310.method_1551().method_1507(DlcServerConfigMaLiLibScreen(this, this.entry))
    }

    /**
     * Hands over a new DlcServerInfo whose item list is a fresh list that holds the same item
     * objects, along with the current counts and versions.
     */
    private fun openServerTools() {
        class_310.method_1551().method_1507(
            DlcServerManagerScreen(
                this, this.entry, this.buildInfoSnapshot(),
                DlcServerManagerScreen.Tab.SERVERS, this.openedFromIngame
            )
        )
    }

    private fun openRequiredManager() {
        class_310.method_1551().method_1507(DlcServerRequiredManagerScreen(this, this.entry))
    }

    /**
     * If the enabled presets differ from the snapshot, they are restored first, and the overrides
     * are run again so item flags set by discarded presets go back to baseline. The destination is
     * the parent if there is one, no screen when opened in-game, and otherwise a new server list.
     */
    private fun openServerList() {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot)
            this.presetAppliedIdentifiers.clear()
            this.applyPresetOverrides()
        }
        if (this.parent != null) {
            class_310.method_1551().method_1507(this.parent)
            return
        }
        if (this.openedFromIngame) {
            class_310.method_1551().method_1507(null)
            return
        }
        class_310.method_1551().method_1507(DlcServerListScreen(null))
    }

    fun getRootParent(): class_437? {
        return this.parent
    }

    /**
     * Normalizes the lookup the same way setInfo built the index, so " Foo " finds an item whose
     * identifier is "foo". A blank input returns null.
     */
    fun getItemByIdentifier(identifier: String?): DlcServerItem? {
        if (identifier == null || identifier.isBlank()) {
            return null
        }
        val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(identifier)
        return this.itemsByIdentifier.get(key)
    }

    /**
     * A new list, so callers can iterate it while this screen changes membership. The items in it
     * are the same objects.
     */
    fun getItemsSnapshot(): MutableList<DlcServerItem> {
        return ArrayList<DlcServerItem>(this.items)
    }

    private fun buildInfoSnapshot(): DlcServerInfo {
        val info = DlcServerInfo()
        info.items = ArrayList<DlcServerItem>(this.items)
        info.remoteMissing = this.remoteMissingCount
        info.requiredMissing = this.requiredMissingCount
        info.hasRequired = this.hasRequiredEntries
        info.hasTaczMod = this.hasServerTaczMod
        info.baseVersion = this.serverBaseVersion
        info.dlcVersion = this.serverDlcVersion
        return info
    }

    /**
     * capturePresetSnapshot does nothing once a snapshot exists, so the snapshot keeps the presets
     * that were enabled before the first visit to the preset screen.
     */
    private fun openPreset() {
        this.capturePresetSnapshot()
        class_310.method_1551().method_1507(DlcServerMaLiLibScreenOpenPresetClosure(this))
    }

    /**
     * Sets every item of the active filter's type, or every item when no filter is set. This sets
     * the flags directly and runs no conflict or dependency checks.
     */
    private fun setAllEnabled(enabled: Boolean) {
        for (item in this.items) {
            if (this.activeFilter != null && mapType(item.type) != this.activeFilter) {
                continue
            }
            item.enabled = enabled
        }
        this.updateApplyState()
    }

    /**
     * Disabling happens at once and also disables everything that depends on the item. Enabling an
     * item marked alarm first shows its tooltip text on a confirmation screen. The scroll is saved
     * so the list returns to the same place when this screen is shown again.
     */
    fun handleToggle(item: DlcServerItem?, button: ButtonGeneric?) {
        if (item == null) {
            return
        }
        if (item.enabled) {
            this.disableWithDependents(item)
            this.updateApplyState()
            return
        }
        if (item.alarm) {
            val tip: String? = this.getTooltipText(item)
            this.rememberListScroll()
            class_310.method_1551().method_1507(DlcAlarmConfirmScreen(this, tip) {
                this.continueEnableWithChecks(
                    item
                )
            })
            return
        }
        this.continueEnableWithChecks(item)
    }

    /**
     * Checks conflicts before dependencies. Each prompt switches back to this screen inside its
     * callback before acting, so a follow-up prompt opened by
     * continueEnableAfterConflictResolution replaces this screen and not the dialog.
     */
    private fun continueEnableWithChecks(item: DlcServerItem?) {
        if (item == null) {
            return
        }
        val conflicts = this.checkConflicts(item)
        if (!conflicts.conflicts.isEmpty()) {
            val message: class_2561? =
                DlcConfirmUtil.buildConflictPromptMessage(conflicts.conflictNames)
            this.rememberListScroll()
            class_310.method_1551().method_1507(
                class_410(
                    { confirmed ->
                        class_310.method_1551().method_1507(this)
                        if (confirmed) {
                            this.continueEnableAfterConflictResolution(item)
                        }
                    },
                    class_2561.method_43471("dlc_manager.conflict.word"),
                    message,
                    class_2561.method_43471("dlc_manager.conflict.resolve"),
                    class_2561.method_43471("gui.cancel")
                )
            )
            return
        }
        // Dependency prompt: confirming enables every missing dependency that exists on the
        // server, then the item itself. Dependencies the server does not have are named but cannot
        // be enabled.
        val deps = this.checkDependencies(item)
        if (!deps.missing.isEmpty()) {
            val message: class_2561? =
                DlcConfirmUtil.buildDependencyPromptMessage(deps.missingNames)
            this.rememberListScroll()
            class_310.method_1551().method_1507(
                class_410(
                    { confirmed ->
                        class_310.method_1551().method_1507(this)
                        if (confirmed) {
                            for (dep in deps.missingItems) {
                                dep.enabled = true
                            }
                            item.enabled = true
                            this.updateApplyState()
                        }
                    },
                    class_2561.method_43471("dlc_manager.dependency.enable"),
                    message,
                    class_2561.method_43471("dlc_manager.dependency.enable"),
                    class_2561.method_43471("gui.cancel")
                )
            )
            return
        }
        item.enabled = true
        this.updateApplyState()
    }

    /**
     * Disables the reported conflicting items and their dependents, then checks again. Disabled
     * items no longer count as conflicts, so this usually ends on the second pass, and it stops
     * after at most 64 passes. Dependencies are checked only after conflicts are cleared.
     */
    private fun continueEnableAfterConflictResolution(item: DlcServerItem) {
        var guard = 0
        while (guard++ < 64) {
            val conflicts = this.checkConflicts(item)
            if (conflicts.conflicts.isEmpty() || conflicts.conflictItems.isEmpty()) {
                break
            }
            this.disableItemsWithDependents(conflicts.conflictItems)
        }
        val deps = this.checkDependencies(item)
        if (!deps.missing.isEmpty()) {
            val message: class_2561? =
                DlcConfirmUtil.buildDependencyPromptMessage(deps.missingNames)
            this.rememberListScroll()
            class_310.method_1551().method_1507(
                class_410(
                    { confirmed ->
                        class_310.method_1551().method_1507(this)
                        if (confirmed) {
                            for (dep in deps.missingItems) {
                                dep.enabled = true
                            }
                            item.enabled = true
                            this.updateApplyState()
                        }
                    },
                    class_2561.method_43471("dlc_manager.dependency.enable"),
                    message,
                    class_2561.method_43471("dlc_manager.dependency.enable"),
                    class_2561.method_43471("gui.cancel")
                )
            )
            return
        }
        item.enabled = true
        this.updateApplyState()
    }

    private fun disableWithDependents(item: DlcServerItem?) {
        if (item == null) {
            return
        }
        this.disableItemsWithDependents(Collections.singletonList<DlcServerItem>(item))
    }

    /**
     * Each root and every item that depends on it, directly or through a chain, is disabled. For
     * example, if B depends on A and C depends on B, disabling A also disables B and C. An empty
     * or null collection changes nothing.
     */
    fun disableItemsWithDependents(itemsToDisable: Collection<DlcServerItem>?) {
        if (itemsToDisable == null || itemsToDisable.isEmpty()) {
            return
        }
        val toDisable = LinkedHashSet<DlcServerItem>()
        for (item in itemsToDisable) {
            toDisable.addAll(this.collectDependentsRecursive(item))
        }
        for (target in toDisable) {
            target.enabled = false
        }
    }

    /**
     * Breadth-first walk. Items are taken from the front of the deque and added to the back. The
     * result includes the root and each item whose dependency list names the current item by
     * normalized id. Every step scans all items. An item with a blank identifier is kept in the
     * result, but nothing can depend on it, so its branch ends there.
     */
    private fun collectDependentsRecursive(root: DlcServerItem?): MutableSet<DlcServerItem> {
        val result = LinkedHashSet<DlcServerItem>()
        if (root == null) {
            return result
        }
        val stack = ArrayDeque<DlcServerItem>()
        stack.add(root)
        while (!stack.isEmpty()) {
            val current = stack.removeFirst()
            // The set also acts as the visited list, so dependency cycles end instead of looping.
            if (!result.add(current)) {
                continue
            }
            val currentId: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(current.identifier)
            if (currentId.isBlank()) {
                continue
            }
            for (item in this.items) {
                val deps = item.dependencies
                if (deps == null || deps.isEmpty()) {
                    continue
                }
                var depends = false
                for (dep in deps) {
                    if (dep == null || dep.isBlank()) {
                        continue
                    }
                    if (DlcServerMaLiLibScreen.Companion.normalizeIdentifier(dep) == currentId) {
                        depends = true
                        break
                    }
                }
                if (depends) {
                    stack.add(item)
                }
            }
        }
        return result
    }

    /**
     * The screen is dirty when any item's flag differs from its baseline. Back is disabled while
     * there are unapplied changes, while a request is running, and while the server reports
     * required items as missing, so leaving requires applying or undoing changes first.
     */
    fun updateApplyState() {
        if (this.applyButton == null) {
            return
        }
        var dirty = false
        for (item in this.items) {
            val baselineValue: Boolean = true == this.baseline.get(item.id)
            if (baselineValue != item.enabled) {
                dirty = true
                break
            }
        }
        this.applyButton!!.setEnabled(dirty && !this.applying)
        if (this.backButton != null) {
            this.backButton!!.setEnabled((!dirty && !this.applying) && this.requiredMissingCount <= 0)
        }
    }

    /**
     * Compares one item with its baseline. This is the per-row form of the check in
     * updateApplyState.
     */
    fun isDirty(item: DlcServerItem?): Boolean {
        if (item == null) {
            return false
        }
        val baseline: Boolean = true == this.baseline.get(item.id)
        return baseline != item.enabled
    }

    /**
     * MOD items get the restart suffix and every other type gets the reload suffix. Items that
     * match their baseline get an empty suffix.
     */
    fun getPendingSuffix(item: DlcServerItem?): String {
        if (!this.isDirty(item)) {
            return ""
        }
        return if (mapType(item!!.type) == DlcType.MOD) StringUtils.translate("dlc_manager.pending.restart") else StringUtils.translate(
            "dlc_manager.pending.reload"
        )
    }

    /**
     * Tries the client's current language, then en_us, then the first value in the map's own
     * order, then the identifier. Without display names, it falls back to name and then to
     * identifier. A null item gives an empty string.
     */
    fun resolveDisplayName(item: DlcServerItem?): String {
        if (item == null) {
            return ""
        }
        val names = item.displayNames
        if (names != null && !names.isEmpty()) {
            val lang: String = class_310.method_1551().field_1690.field_1883
            if (names.containsKey(lang)) {
                return names.get(lang) ?: ""
            }
            if (names.containsKey("en_us")) {
                return names.get("en_us") ?: ""
            }
            return names.values.firstOrNull() ?: (item.identifier ?: "")
        }
        if (item.name != null && !item.name!!.isBlank()) {
            return item.name!!
        }
        return item.identifier ?: ""
    }

    /**
     * Builds the sections in order: the tip text, preset blockers, missing dependencies, all
     * dependencies (transitive), and the item's own direct conflicts. A blank separator line goes
     * before a section only when earlier lines exist, so no tooltip starts with a gap.
     */
    fun buildTooltipLines(font: class_327, item: DlcServerItem?, maxWidth: Int): MutableList<class_5481> {
        val lines: MutableList<class_5481> = ArrayList<class_5481>()
        val tooltip: String? = this.getTooltipText(item)
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth))
        }

        val deps = this.collectDependencyNamesRecursive(item)
        val conflicts: List<String> = item?.conflicts ?: emptyList<String>()
        val missing = this.collectMissingDependencyIdentifiers(item)
        val presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(
            if (item != null) item.identifier else null,
            class_310.method_1551().field_1690.field_1883
        )

        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            for (blocker in presetBlockers) {
                val line: class_5250 = class_2561.method_43469("dlc_manager.preset.conflict", blocker)
                    .method_27692(class_124.field_1079)
                lines.addAll(font.method_1728(line as class_5348, maxWidth))
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val missingLabel: class_5250 = class_2561.method_43473()
                .method_10852(
                    class_2561.method_43471("dlc_manager.tooltip.missing_dependencies").method_27692(class_124.field_1061)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(missingLabel as class_5348, maxWidth))
            for (id in missing) {
                val displayName: String = this.resolveDisplayName(this.resolveDependencyItem(id))
                lines.addAll(font.method_1728(DlcTextFormatter.parse(displayName), maxWidth))
            }
        }
        if (!deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val depLabel: class_5250 = class_2561.method_43473()
                .method_10852(
                    class_2561.method_43471("dlc_manager.tooltip.dependencies").method_27692(class_124.field_1065)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(depLabel as class_5348, maxWidth))
            for (id in deps) {
                val displayName: String = this.resolveDisplayName(this.resolveDependencyItem(id))
                lines.addAll(font.method_1728(DlcTextFormatter.parse(displayName), maxWidth))
            }
        }
        if (!conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val conflictLabel: class_5250 = class_2561.method_43473()
                .method_10852(
                    class_2561.method_43471("dlc_manager.tooltip.conflicts").method_27692(class_124.field_1079)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(conflictLabel as class_5348, maxWidth))
            for (id in conflicts) {
                val displayName: String = this.resolveDisplayName(this.resolveDependencyItem(id))
                lines.addAll(font.method_1728(DlcTextFormatter.parse(displayName), maxWidth))
            }
        }
        return lines
    }

    /**
     * Uses the same language fallback as resolveDisplayName. A null item or empty tips map returns
     * null, and the final fallback takes the first value in map iteration order.
     */
    private fun getTooltipText(item: DlcServerItem?): String? {
        val tips = item?.tips
        if (tips == null || tips.isEmpty()) {
            return null
        }
        val lang: String = class_310.method_1551().field_1690.field_1883
        if (tips.containsKey(lang)) {
            return tips.get(lang)
        }
        if (tips.containsKey("en_us")) {
            return tips.get("en_us")
        }
        return tips.values.iterator().next()
    }

    /**
     * Returns dependency identifiers, not names, reached breadth-first through items found on the
     * server. Repeats are removed on the exact raw string, and an id that does not resolve to an
     * item still appears but is not expanded further.
     */
    private fun collectDependencyNamesRecursive(item: DlcServerItem?): MutableList<String> {
        if (item == null || item.dependencies == null) {
            return mutableListOf<String>()
        }
        val result = LinkedHashSet<String>()
        val queue = ArrayDeque<String>(item.dependencies)
        while (!queue.isEmpty()) {
            val id = queue.poll()
            if (id == null || id.isBlank()) {
                continue
            }
            if (!result.add(id)) {
                continue
            }
            val dep: DlcServerItem? = this.resolveDependencyItem(id)
            if (dep != null && dep.dependencies != null) {
                queue.addAll(dep.dependencies!!)
            }
        }
        return ArrayList<String>(result)
    }

    /**
     * Only direct dependencies are checked, and an id counts as missing only when no server item
     * has it. A dependency that exists but is disabled is not included here.
     */
    private fun collectMissingDependencyIdentifiers(item: DlcServerItem?): MutableSet<String> {
        if (item == null || item.dependencies.isNullOrEmpty()) {
            return mutableSetOf<String>()
        }
        val missing = LinkedHashSet<String>()
        for (depId in item.dependencies) {
            if (depId == null || depId.isBlank()) {
                continue
            }
            val dep: DlcServerItem? = this.resolveDependencyItem(depId)
            if (dep != null) {
                continue
            }
            missing.add(depId)
        }
        return missing
    }

    /**
     * Walks the item and its transitive dependencies, visiting each normalized id once. A
     * dependency is missing when it is absent or disabled. Disabled ones are still walked, so
     * their own needs are reported too. For example, if A needs B and B needs C, with B and C both
     * disabled, the result is B and C. The root is skipped when its identifier is blank.
     */
    private fun checkDependencies(item: DlcServerItem?): DependencyCheck {
        val check = DependencyCheck()
        if (item == null || item.dependencies == null) {
            return check
        }
        val visited = LinkedHashSet<String>()
        val queue = ArrayDeque<DlcServerItem>()
        queue.add(item)
        while (!queue.isEmpty()) {
            val current: DlcServerItem = queue.poll()
            if (current.identifier.isNullOrBlank()) {
                continue
            }
            val currentId: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(current.identifier)
            if (currentId.isBlank() || !visited.add(currentId)) {
                continue
            }
            if (current.dependencies.isNullOrEmpty()) {
                continue
            }
            for (depId in current.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue
                }
                val dep: DlcServerItem? = this.resolveDependencyItem(depId)
                if (dep == null || !dep.enabled) {
                    val norm: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(depId)
                    // missing, missingNames and missingItems are filled together but can differ in
                    // length. missingItems leaves out ids with no server item, so index i of one
                    // list does not always match index i of the others.
                    if (!check.missing.contains(norm)) {
                        check.missing.add(norm)
                        check.missingNames.add(this.resolveDisplayName(dep))
                    }
                    if (dep != null && !check.missingItems.contains(dep)) {
                        check.missingItems.add(dep)
                    }
                }
                if (dep != null) {
                    queue.add(dep)
                }
            }
        }
        return check
    }

    /**
     * The plan is the item plus every dependency it reaches, whether enabled or not. The check
     * then looks in both directions. It reports enabled items outside the plan that a planned item
     * lists as a conflict, and enabled items outside the plan whose own conflicts name a planned
     * item. For example, enabling A, which needs B, reports an enabled C that lists B as a
     * conflict.
     */
    private fun checkConflicts(item: DlcServerItem?): ConflictCheck {
        val check = ConflictCheck()
        if (item == null) {
            return check
        }
        val plannedIds = LinkedHashSet<String>()
        val visited = LinkedHashSet<String>()
        val queue = ArrayDeque<DlcServerItem>()
        queue.add(item)
        while (!queue.isEmpty()) {
            val current: DlcServerItem = queue.poll()
            if (current.identifier.isNullOrBlank()) {
                continue
            }
            val currentId: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(current.identifier)
            if (currentId.isBlank() || !visited.add(currentId)) {
                continue
            }
            plannedIds.add(currentId)
            if (current.dependencies == null) {
                continue
            }
            for (depId in current.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue
                }
                val dep: DlcServerItem? = this.resolveDependencyItem(depId)
                if (dep != null) {
                    queue.add(dep)
                }
            }
        }
        for (plannedId in plannedIds) {
            val planned: DlcServerItem? = this.itemsByIdentifier.get(plannedId)
            if (planned == null || planned.conflicts.isNullOrEmpty()) {
                continue
            }
            for (conflictId in planned.conflicts) {
                if (conflictId == null || conflictId.isBlank()) {
                    continue
                }
                val conflictKey: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(conflictId)
                if (conflictKey.isBlank()) {
                    continue
                }
                // Conflicts inside the plan are ignored, because enabling the item would enable
                // both sides anyway.
                if (plannedIds.contains(conflictKey)) {
                    continue
                }
                val conflict: DlcServerItem? = this.resolveDependencyItem(conflictId)
                if (conflict == null || !conflict.enabled) {
                    continue
                }
                if (!check.conflicts.contains(conflictKey)) {
                    check.conflicts.add(conflictKey)
                    check.conflictItems.add(conflict)
                    check.conflictNames.add(this.resolveDisplayName(conflict))
                }
            }
        }
        for (existing in this.items) {
            if (existing.identifier.isNullOrBlank()) {
                continue
            }
            if (!existing.enabled) {
                continue
            }
            val existingKey: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(existing.identifier)
            if (existingKey.isBlank()) {
                continue
            }
            if (plannedIds.contains(existingKey)) {
                continue
            }
            if (existing.conflicts.isNullOrEmpty()) {
                continue
            }
            var hit = false
            for (conflictId in existing.conflicts) {
                if (conflictId == null || conflictId.isBlank()) {
                    continue
                }
                val conflictKey: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(conflictId)
                if (conflictKey.isBlank()) {
                    continue
                }
                if (plannedIds.contains(conflictKey)) {
                    hit = true
                    break
                }
            }
            if (!hit) {
                continue
            }
            if (!check.conflicts.contains(existingKey)) {
                check.conflicts.add(existingKey)
                check.conflictItems.add(existing)
                check.conflictNames.add(this.resolveDisplayName(existing))
            }
        }
        return check
    }

    /**
     * Resolves any dependency, conflict or preset token to a server item through the normalized
     * index. Blank input returns null.
     */
    private fun resolveDependencyItem(depId: String?): DlcServerItem? {
        if (depId == null || depId.isBlank()) {
            return null
        }
        val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(depId)
        if (key.isBlank()) {
            return null
        }
        return this.itemsByIdentifier.get(key)
    }

    /**
     * Sends bare copies that hold only id and enabled for the items that differ from the baseline.
     * The request runs on a worker thread. The result is handled back on the client thread through
     * execute, so screen state is only touched there. On failure, applying is cleared but the
     * baseline stays, so the items remain dirty and Apply becomes clickable again.
     */
    private fun applyChanges() {
        if (this.applying) {
            return
        }
        this.applying = true
        this.updateApplyState()
        val changed = ArrayList<DlcServerItem>()
        for (item in this.items) {
            val baselineValue: Boolean = true == this.baseline.get(item.id)
            if (baselineValue != item.enabled) {
                val copy = DlcServerItem()
                copy.id = item.id
                copy.enabled = item.enabled
                changed.add(copy)
            }
        }
        CompletableFuture.supplyAsync<DlcServerConnection.ApplyResponse?>(Supplier { this.applyRemoteChanges(changed) })
            .whenComplete(BiConsumer { response: DlcServerConnection.ApplyResponse?, throwable: Throwable? ->
                class_310.method_1551().execute(Runnable {
                    this.applying = false
                    if (response != null && response.ok) {
                        // Only the items that were sent move into the baseline. An item toggled
                        // again while the request ran stays dirty if its new value differs from
                        // what was sent.
                        for (sent in changed) {
                            this.baseline.put(sent.id, sent.enabled)
                        }
                        // After a successful apply, the current item states become the preset
                        // status and the new snapshot. Leaving afterwards then does not roll back
                        // presets that were just applied.
                        if (DlcConfig.isPresetFuncOn()) {
                            this.syncPresetStatusFromItems()
                            this.updatePresetSnapshot()
                        }
                    }
                    this.updateApplyState()
                    if (response != null && response.ok && response.requiresRestart) {
                        this.promptServerRestart()
                    }
                })
            })
    }

    /**
     * Any exception becomes null, which the completion handler treats the same way as a rejected
     * response.
     */
    private fun applyRemoteChanges(changes: List<DlcServerItem>): DlcServerConnection.ApplyResponse? {
        try {
            return DlcServerConnection.applyChangesWithResponse(this.entry, 8000, changes)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * A yes starts the restart request on a worker thread without waiting for it, and any error is
     * dropped. Either answer returns to this screen.
     */
    private fun promptServerRestart() {
        class_310.method_1551().method_1507(
            class_410(
                { result ->
                    if (result) {
                        CompletableFuture.runAsync(Runnable {
                            try {
                                DlcServerConnection.restartServer(this.entry, 8000)
                            } catch (ignored: Exception) {
                            }
                        })
                    }
                    class_310.method_1551().method_1507(this)
                },
                class_2561.method_43471("dlc_manager.server.restart_title"),
                class_2561.method_43471("dlc_manager.server.restart_prompt")
            )
        )
    }

    /**
     * Sets item flags from the enabled presets. With the feature off, runtime and local preset
     * state are cleared but item flags are left as they are. With nothing enabled, the items this
     * method set last time go back to baseline. Otherwise it computes enable and disable sets, and
     * disables win. Example: preset P enables a and b and conflicts with c, d depends on c, and b
     * lists e as a conflict. Then a and b are enabled and c, e and d are disabled.
     */
    private fun applyPresetOverrides() {
        if (!DlcConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.clearAll()
            this.presetAppliedIdentifiers.clear()
            this.presetStatusById.clear()
            return
        }
        if (DlcPresetRuntimeState.getPresets().isEmpty()) {
            DlcPresetRuntimeState.reload()
        }
        val entries: List<DlcPresetEntry> = DlcPresetRuntimeState.getPresets()
        val enabledPresets: Set<String> = DlcPresetRuntimeState.getEnabledPresetIds()
        // Status is recomputed from the item flags as they are before this run changes them.
        this.updatePresetStatusFromItems()
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            if (!this.presetAppliedIdentifiers.isEmpty()) {
                for (id in this.presetAppliedIdentifiers) {
                    val item: DlcServerItem? = this.getItemByIdentifier(id)
                    if (item != null) {
                        item.enabled = this.baseline.get(item.id) == true
                    }
                }
                this.presetAppliedIdentifiers.clear()
            }
            return
        }
        val byId = HashMap<String, DlcPresetEntry>()
        for (entry in entries) {
            val id = entry.id
            if (id != null) {
                byId.put(id, entry)
            }
        }
        val desiredEnable = LinkedHashSet<String>()
        var desiredDisable: MutableSet<String> = LinkedHashSet<String>()
        val enableCache: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        val conflictCache: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        // The enable cache is shared by all presets in this run, so a preset referenced by several
        // others is expanded only once. Each top-level call gets a fresh cycle stack.
        for (id in enabledPresets) {
            val preset: DlcPresetEntry = byId.get(id) ?: continue
            val partial: Boolean = preset.getStatus() === DlcPresetStatus.PART
            for (enable in resolvePresetEnableIdentifiers(preset.id, byId, enableCache, LinkedHashSet<String>())) {
                val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(enable)
                if (key.isBlank()) {
                    continue
                }
                // For an entry whose getStatus() is PART, only identifiers already enabled are
                // kept. This holds the partial selection instead of enabling the rest of the
                // preset.
                if (partial) {
                    val item: DlcServerItem? = this.getItemByIdentifier(key)
                    if (item == null || !item.enabled) {
                        continue
                    }
                    desiredEnable.add(key)
                } else {
                    desiredEnable.add(key)
                }
            }
            for (conflict in resolvePresetConflictIdentifiers(
                preset.id,
                byId,
                enableCache,
                conflictCache,
                LinkedHashSet<String>(),
                LinkedHashSet<String>()
            )) {
                val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(conflict)
                if (key.isBlank()) {
                    continue
                }
                desiredDisable.add(key)
            }
        }
        // Conflicts declared by the items to be enabled are added, then the disable set is widened
        // to include everything that depends on it. The final removeAll makes disable win when an
        // identifier lands in both sets.
        desiredDisable.addAll(collectInfoConflicts(desiredEnable))
        desiredDisable = expandDisabledByDependents(desiredDisable).toMutableSet()
        desiredEnable.removeAll(desiredDisable)
        val desiredAll = LinkedHashSet<String>(desiredEnable)
        desiredAll.addAll(desiredDisable)
        // Identifiers set by the last run but no longer wanted here go back to the server
        // baseline.
        val toDisable = LinkedHashSet<String>(this.presetAppliedIdentifiers)
        toDisable.removeAll(desiredAll)
        for (id in desiredEnable) {
            val item: DlcServerItem? = this.getItemByIdentifier(id)
            if (item != null) {
                item.enabled = true
            }
        }
        for (id in desiredDisable) {
            val item: DlcServerItem? = this.getItemByIdentifier(id)
            if (item != null) {
                item.enabled = false
            }
        }
        for (id in toDisable) {
            val item: DlcServerItem? = this.getItemByIdentifier(id)
            if (item != null) {
                item.enabled = this.baseline.get(item.id) == true
            }
        }
        this.presetAppliedIdentifiers.clear()
        this.presetAppliedIdentifiers.addAll(desiredAll)
    }

    /**
     * Collects the conflicts that items in the set declare themselves, leaving out any identifier
     * that is also in the set. Reverse conflicts declared by other items are not looked at here.
     */
    private fun collectInfoConflicts(enabledIdentifiers: Set<String>): MutableSet<String> {
        val result = LinkedHashSet<String>()
        if (enabledIdentifiers.isEmpty()) {
            return result
        }
        for (id in enabledIdentifiers) {
            if (id.isNullOrBlank()) {
                continue
            }
            val item: DlcServerItem? = this.getItemByIdentifier(id)
            if (item == null || item.conflicts.isNullOrEmpty()) {
                continue
            }
            for (conflict in item.conflicts) {
                val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(conflict)
                if (key.isBlank()) {
                    continue
                }
                if (enabledIdentifiers.contains(key)) {
                    continue
                }
                result.add(key)
            }
        }
        return result
    }

    /**
     * Returns the input identifiers, including ones with no server item, plus the normalized
     * identifiers of all their transitive dependents. A dependent is queued only the first time
     * its key is added, so shared dependents are expanded once.
     */
    private fun expandDisabledByDependents(disabledIdentifiers: Set<String>): MutableSet<String> {
        val expanded = LinkedHashSet<String>()
        if (disabledIdentifiers.isEmpty()) {
            return expanded
        }
        val queue = ArrayDeque<DlcServerItem>()
        for (id in disabledIdentifiers) {
            if (id.isNullOrBlank()) {
                continue
            }
            expanded.add(id)
            val root: DlcServerItem? = this.getItemByIdentifier(id)
            if (root != null) {
                queue.add(root)
            }
        }
        while (!queue.isEmpty()) {
            val current: DlcServerItem = queue.poll()
            if (current.identifier.isNullOrBlank()) {
                continue
            }
            for (dependent in this.collectDependentsRecursive(current)) {
                if (dependent.identifier.isNullOrBlank()) {
                    continue
                }
                val key: String = DlcServerMaLiLibScreen.Companion.normalizeIdentifier(dependent.identifier)
                if (key.isBlank()) {
                    continue
                }
                if (expanded.add(key)) {
                    queue.add(dependent)
                }
            }
        }
        return expanded
    }

    /**
     * Public entry point used after preset changes. It reapplies overrides, rebuilds and relays
     * out the list from the new flags, then refreshes the Apply and Back states.
     */
    fun refreshAfterPresetChange() {
        this.applyPresetOverrides()
        this.rebuildRows()
        this.reCreateListWidget()
        this.updateListLayout()
        this.updateApplyState()
    }

    /**
     * Recomputes all statuses on every call. A blank or unknown id reports OFF.
     */
    fun getPresetStatus(presetId: String?): DlcPresetStatus {
        if (presetId.isNullOrBlank()) {
            return DlcPresetStatus.OFF
        }
        this.updatePresetStatusFromItems()
        return this.presetStatusById.getOrDefault(presetId, DlcPresetStatus.OFF)
    }

    /**
     * An enabled preset is ON when every identifier it expands to exists and is enabled, and PART
     * otherwise. An enabled preset that expands to nothing is ON. A preset that is not enabled is
     * OFF. The shared map itself is returned, so callers see it change on the next call.
     */
    private fun updatePresetStatusFromItems(): MutableMap<String, DlcPresetStatus> {
        this.presetStatusById.clear()
        if (!DlcConfig.isPresetFuncOn()) {
            return this.presetStatusById
        }
        val entries: List<DlcPresetEntry> = DlcPresetRuntimeState.getPresets()
        val enabledPresets: Set<String> = DlcPresetRuntimeState.getEnabledPresetIds()
        val byId = LinkedHashMap<String, DlcPresetEntry>()
        for (entry in entries) {
            val id = entry.id
            if (!id.isNullOrBlank()) {
                byId.put(id, entry)
            }
        }
        val enableCache: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        for (entry in entries) {
            var status: DlcPresetStatus
            if (enabledPresets.contains(entry.id)) {
                var allEnabled = true
                for (idRaw in this.resolvePresetEnableIdentifiers(
                    entry.id,
                    byId,
                    enableCache,
                    LinkedHashSet<String>()
                )) {
                    if (idRaw.isNullOrBlank()) {
                        continue
                    }
                    val dep: DlcServerItem? = this.resolveDependencyItem(idRaw)
                    if (dep == null || !dep.enabled) {
                        allEnabled = false
                        break
                    }
                }
                status = if (allEnabled) DlcPresetStatus.ON else DlcPresetStatus.PART
            } else {
                status = DlcPresetStatus.OFF
            }
            val id = entry.id
            if (id != null) {
                this.presetStatusById.put(id, status)
            }
        }
        return this.presetStatusById
    }

    /**
     * Expands a preset's enable tokens. Tokens that resolve to a preset are expanded recursively,
     * and other tokens are kept trimmed but not normalized. For example, P with ["preset:Q", "x"]
     * and Q with ["y"] gives {y, x}. On a cycle, the id reached again contributes nothing, so the
     * set cached for the inner preset lacks the ids of the outer one.
     */
    private fun resolvePresetEnableIdentifiers(
        presetId: String?,
        byId: Map<String, DlcPresetEntry>,
        cache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) {
            return emptySet<String>()
        }
        val cached = cache.get(presetId)
        if (cached != null) {
            return cached
        }
        if (!stack.add(presetId)) {
            return emptySet<String>()
        }
        val preset: DlcPresetEntry? = byId.get(presetId)
        if (preset == null) {
            stack.remove(presetId)
            return emptySet<String>()
        }

        val result = LinkedHashSet<String>()
        for (token in preset.enable) {
            val value: String = token.trim()
            if (value.isBlank()) {
                continue
            }
            val refPresetId: String? = this.resolvePresetReference(value, byId)
            if (refPresetId != null) {
                result.addAll(this.resolvePresetEnableIdentifiers(refPresetId, byId, cache, stack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        val unmodifiable: Set<String> = Collections.unmodifiableSet<String>(LinkedHashSet<String>(result))
        cache.put(presetId, unmodifiable)
        return unmodifiable
    }

    /**
     * A preset reference inside a conflict list expands to that preset's enable set, not its
     * conflicts. The enable cache and stack are shared with resolvePresetEnableIdentifiers for
     * that reason.
     */
    private fun resolvePresetConflictIdentifiers(
        presetId: String?,
        byId: Map<String, DlcPresetEntry>,
        enableCache: MutableMap<String, Set<String>>,
        cache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>,
        enableStack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) {
            return emptySet<String>()
        }
        val cached = cache.get(presetId)
        if (cached != null) {
            return cached
        }
        if (!stack.add(presetId)) {
            return emptySet<String>()
        }
        val preset: DlcPresetEntry? = byId.get(presetId)
        if (preset == null) {
            stack.remove(presetId)
            return emptySet<String>()
        }

        val result = LinkedHashSet<String>()
        for (token in preset.conflicts) {
            val value: String = token.trim()
            if (value.isBlank()) {
                continue
            }
            val refPresetId: String? = this.resolvePresetReference(value, byId)
            if (refPresetId != null) {
                result.addAll(this.resolvePresetEnableIdentifiers(refPresetId, byId, enableCache, enableStack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        val unmodifiable: Set<String> = Collections.unmodifiableSet<String>(LinkedHashSet<String>(result))
        cache.put(presetId, unmodifiable)
        return unmodifiable
    }

    /**
     * A "preset:" prefix, in any case, forces the token to be read as a preset. A token without
     * the prefix counts as a preset only when no server item uses it as an identifier. For
     * example, "Basic" matches preset basic unless an item "basic" exists. On null, the caller
     * keeps the whole token, prefix included, as an item identifier.
     */
    private fun resolvePresetReference(
        token: String?,
        byId: Map<String, DlcPresetEntry>
    ): String? {
        if (token.isNullOrBlank()) {
            return null
        }
        var forcedPreset = false
        var value: String = token.trim()
        if (value.regionMatches(0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length, true)) {
            forcedPreset = true
            value = value.substring(PRESET_REF_PREFIX.length).trim()
            if (value.isBlank()) {
                return null
            }
        }
        val presetId: String? = this.findPresetId(value, byId)
        if (presetId == null) {
            return null
        }
        if (!forcedPreset && this.getItemByIdentifier(value) != null) {
            return null
        }
        return presetId
    }

    /**
     * Tries an exact map key first. Then it scans for a case-insensitive match on id or fileName,
     * and the first match in map order wins.
     */
    private fun findPresetId(
        value: String,
        byId: Map<String, DlcPresetEntry>
    ): String? {
        val exact: DlcPresetEntry? = byId.get(value)
        if (exact != null && !exact.id.isNullOrBlank()) {
            return exact.id
        }
        for (entry in byId.values) {
            if (entry.id.isNullOrBlank()) {
                continue
            }
            if (entry.id.equals(value, ignoreCase = true)) {
                return entry.id
            }
            if (!entry.fileName.isNullOrBlank() && entry.fileName.equals(value, ignoreCase = true)) {
                return entry.id
            }
        }
        return null
    }

    private fun syncPresetStatusFromItems() {
        val statuses = this.updatePresetStatusFromItems()
        DlcPresetRuntimeState.syncStatusFromExternal(statuses)
    }

    /**
     * Takes the snapshot only once per screen instance. updatePresetSnapshot can replace it later,
     * after a successful apply.
     */
    private fun capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return
        }
        this.updatePresetSnapshot()
    }

    private fun updatePresetSnapshot() {
        this.presetSnapshot.clear()
        if (DlcConfig.isPresetFuncOn()) {
            this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds())
        }
        this.presetSnapshotCaptured = true
    }

    /**
     * Compares the currently enabled preset ids with the snapshot as sets. Before any snapshot
     * exists, it reports no change.
     */
    private fun hasPresetChanges(): Boolean {
        if (!DlcConfig.isPresetFuncOn()) {
            return false
        }
        if (!this.presetSnapshotCaptured) {
            return false
        }
        return DlcPresetRuntimeState.getEnabledPresetIds() != this.presetSnapshot
    }

    /**
     * Opens the download screen on its own only once per server key across all screen instances.
     * The key is removed when the server reports nothing missing, so the server prompts again if
     * files go missing later.
     */
    private fun promptRemoteDownloadIfMissing() {
        if (this.remoteMissingCount <= 0) {
            REMOTE_PROMPTED.remove(this.getPromptKey())
            return
        }
        if (!this.promptedRemoteDownload && !REMOTE_PROMPTED.contains(this.getPromptKey())) {
            this.promptedRemoteDownload = true
            REMOTE_PROMPTED.add(this.getPromptKey())
            this.startRemoteDownload()
        }
    }

    private fun getPromptKey(): String {
        return this.entry?.getKey() ?: ""
    }

    private fun startRemoteDownload() {
        class_310.method_1551().method_1507(DlcServerRemoteDownloadScreen(this, this.entry))
    }

    /**
     * Public refresh. The fetch runs on a worker thread and its result is applied on the client
     * thread. A failed fetch returns null and leaves the screen unchanged. A successful one
     * replaces items and the baseline, so local edits that were not applied are discarded.
     */
    fun refreshServerInfo() {
        CompletableFuture.supplyAsync<DlcServerInfo?>(Supplier { this.fetchInfo(this.entry) })
            .whenComplete(BiConsumer { info: DlcServerInfo?, throwable: Throwable? ->
                class_310.method_1551().execute(Runnable {
                    if (info != null) {
                        this.setInfo(info)
                        this.rebuildRows()
                        this.reCreateListWidget()
                        this.updateListLayout()
                    }
                })
            })
    }

    private fun fetchInfo(entry: DlcServerEntry?): DlcServerInfo? {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * Resizes and reinitializes the list for the current screen size, then applies any pending
     * scroll restore once the list has its final size.
     */
    private fun updateListLayout() {
        this.setListPosition(18, this.getListTop())
        val list: DlcServerListWidget? = this.getListWidget()
        if (list != null) {
            list.setSize(this.getBrowserWidth(), this.getBrowserHeight())
            list.initGui()
        }
        this.restoreListScroll()
    }

    private fun getListTop(): Int {
        return 34
    }

    /**
     * Space above the footer buttons, which addFooterButtons places 28 pixels above the bottom.
     */
    private fun getFooterTop(): Int {
        return this.field_22790 - 36
    }

    private fun typeId(type: DlcType): String {
        return when (type) {
            DlcType.MOD -> "mod"
            DlcType.TACZ_PACK -> "tacz"
            DlcType.RESOURCE_PACK -> "resource"
            DlcType.DATA_PACK -> "data"
            DlcType.UNKNOWN -> "other"
            DlcType.DLC_PACK -> "dlcpack"
        }
    }

    /**
     * Lets other screens ask this one to keep its scroll position before they take over.
     */
    override fun rememberReturnPosition() {
        this.rememberListScroll()
    }

    /**
     * Saves only when a scrollbar exists. The filter is recorded so a restore can tell whether the
     * rows have changed.
     */
    private fun rememberListScroll() {
        val widget: DlcServerListWidget? = this.getListWidget()
        if (widget != null && widget.getScrollbar() != null) {
            this.savedScrollOffset = widget.getScrollbar()!!.getValue()
            this.savedScrollFilter = this.activeFilter
            this.restoreScrollPending = true
        }
    }

    /**
     * The restore stays pending while no list or scrollbar exists. It is dropped if the filter
     * changed, and the offset is clamped to the new maximum, so a saved 300 with a maximum of 120
     * restores to 120.
     */
    private fun restoreListScroll() {
        if (!this.restoreScrollPending) {
            return
        }
        val widget: DlcServerListWidget? = this.getListWidget()
        if (widget != null && widget.getScrollbar() != null) {
            if (this.savedScrollFilter != this.activeFilter) {
                this.restoreScrollPending = false
                return
            }
            val scrollBar: GuiScrollBar = widget.getScrollbar()!!
            scrollBar.setValue(min(this.savedScrollOffset, scrollBar.getMaxValue()))
            this.restoreScrollPending = false
        }
    }

    private fun renderTitle(guiGraphics: class_332) {
        val title: String = StringUtils.translate("dlc_manager.server.title")
        val base = this.serverBaseVersion
        val dlc = this.serverDlcVersion
        var version = ""
        if (!base.isBlank() || !dlc.isBlank()) {
            // The version joins both parts with "+" when both are set, as in "1.2+3", and uses
            // whichever one is present otherwise.
            version = if (dlc.isBlank()) base else (if (base.isBlank()) dlc else "$base+$dlc")
        }
        val titleX = 8
        val titleY = 6
        guiGraphics.method_51433(class_310.method_1551().field_1772, title, titleX, titleY, 16777215, false)
        if (!version.isBlank()) {
            val titleWidth: Int = class_310.method_1551().field_1772.method_1727(title)
            guiGraphics.method_51433(
                class_310.method_1551().field_1772,
                version,
                titleX + titleWidth + 6,
                titleY,
                13158600,
                false
            )
        }
        // nextX is just past the title and version text, and it is where the required and missing
        // buttons try to sit.
        val textWidth: Int = class_310.method_1551().field_1772.method_1727(title) + (if (version.isBlank()) 0 else (6 + class_310.method_1551().field_1772.method_1727(
            version
        )))
        val nextX = titleX + textWidth + 8
        val showRequired: Boolean = this.shouldShowRequiredButton()
        if (this.requiredButton != null) {
            if (!showRequired) {
                this.requiredButton!!.setEnabled(false)
                this.requiredButton!!.setX(-9999)
                this.requiredButton!!.setY(-9999)
            } else {
                this.requiredButton!!.setEnabled(true)
                // The required button must stay inside the right edge with room for the missing
                // button and its 6-pixel gap. It also never moves left of titleX, so on narrow
                // screens it may overlap the title instead of going off-screen.
                val maxXRaw: Int =
                    this.field_22789 - 10 - this.requiredButton!!.getWidth() - (if (this.missingButton != null) this.missingButton!!.getWidth() + 6 else 0)
                this.requiredButton!!.setX(min(nextX, max(titleX, maxXRaw)))
                this.requiredButton!!.setY(2)
            }
        }
        if (this.missingButton != null) {
            // The missing button follows the required button when that button is shown, and
            // otherwise takes its place after the title, with the same clamping.
            val missingBaseX: Int =
                if (showRequired && this.requiredButton != null) (this.requiredButton!!.getX() + this.requiredButton!!.getWidth() + 6) else nextX
            val missingMaxXRaw: Int = this.field_22789 - 10 - this.missingButton!!.getWidth()
            this.missingButton!!.setX(min(missingBaseX, max(titleX, missingMaxXRaw)))
            this.missingButton!!.setY(2)
        }
    }

    /**
     * Shown when the server has required entries or reports any required item as missing.
     */
    private fun shouldShowRequiredButton(): Boolean {
        return this.hasRequiredEntries || this.requiredMissingCount > 0
    }

    /**
     * The active choice is wrapped in brackets. For example, with activeFilter MOD the mods label
     * becomes "[label]", and All is bracketed only while no filter is set.
     */
    private fun getFilterLabel(type: DlcType?): String {
        val active = type == this.activeFilter
        val base: String?
        if (type == null) {
            base = StringUtils.translate("dlc_manager.filter.all")
        } else {
            base = StringUtils.translate(type.displayKey)
        }
        return if (active) "[" + base + "]" else base!!
    }

    /**
     * A TreeMap keeps folders in natural string order. Items with a null or blank path share the
     * "__root__" bucket, which resolvePathLabel shows with a translated label.
     */
    private fun groupByRelativeFolder(items: List<DlcServerItem>): MutableMap<String, MutableList<DlcServerItem>> {
        val grouped = TreeMap<String, MutableList<DlcServerItem>>()
        for (item in items) {
            val path = item.path.takeUnless { it.isNullOrBlank() } ?: "__root__"
            grouped.computeIfAbsent(path,
                java.util.function.Function { k: String -> ArrayList<DlcServerItem>() }).add(item)
        }
        return grouped
    }

    private fun resolvePathLabel(raw: String): String {
        if (raw == "__root__") {
            return StringUtils.translate("dlc_manager.group.root")
        }
        return raw
    }

    /**
     * One listener per filter button. A filter for a type that is now hidden falls back to All.
     * After the rebuild and layout, the scroll resets to the top, because the rows have changed.
     */
    private inner class FilterButtonListener(private val filter: DlcType?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            activeFilter = if (filter != null && !isServerTypeVisible(filter)) null else filter
            rebuildRows()
            reCreateListWidget()
            updateFilterButtons()
            updateListLayout()
            val widget: DlcServerListWidget? = getListWidget()
            if (widget != null && widget.getScrollbar() != null) {
                widget.getScrollbar()!!.setValue(0)
            }
        }
    }

    /**
     * Adapts a Runnable to the button listener interface. The button and mouse button are ignored.
     */
    private class SimpleButtonListener(private val action: Runnable) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            action.run()
        }
    }

    /**
     * Result of checkDependencies: normalized ids, display names, and the items that exist on the
     * server.
     */
    private class DependencyCheck {
        val missing: MutableList<String> = ArrayList<String>()
        val missingNames: MutableList<String> = ArrayList<String>()
        val missingItems: MutableList<DlcServerItem> = ArrayList<DlcServerItem>()
    }

    /**
     * Result of checkConflicts. The three lists are filled together, so index i refers to the same
     * conflict in each.
     */
    private class ConflictCheck {
        val conflicts: MutableList<String> = ArrayList<String>()
        val conflictNames: MutableList<String> = ArrayList<String>()
        val conflictItems: MutableList<DlcServerItem> = ArrayList<DlcServerItem>()
    }

    companion object {
        /**
         * Matched case-insensitively by resolvePresetReference to mark a token as a preset
         * reference.
         */
        private const val PRESET_REF_PREFIX = "preset:"
        /**
         * Shared by every screen instance in the process and keyed by server entry key. It records
         * which servers have already shown the automatic download prompt.
         */
        private val REMOTE_PROMPTED: MutableSet<String> = HashSet<String>()

        /**
         * Null becomes an empty string. Otherwise the value is trimmed and lowercased with
         * Kotlin's locale-independent lowercase(), so " MyPack " and "mypack" match.
         */
        private fun normalizeIdentifier(identifier: String?): String {
            if (identifier == null) {
                return ""
            }
            return identifier.trim().lowercase()
        }

        /**
         * The order of the checks matters, because substring tests come first. For example,
         * "tacz_resourcepack" contains "resourcepack" and maps to RESOURCE_PACK, not TACZ_PACK.
         * Then come the exact "mod" and "mods" tests, and then a case-insensitive match against
         * short ids or enum names that skips DLC_PACK. Anything else becomes UNKNOWN, and null
         * stays null.
         */
        private fun mapType(type: String?): DlcType? {
            if (type == null) {
                return null
            }
            val lower = type.lowercase()
            if (lower.contains("datapack") || lower == "data_pack" || lower == "data") {
                return DlcType.DATA_PACK
            }
            if (lower.contains("resourcepack") || lower == "resource_pack" || lower == "resource") {
                return DlcType.RESOURCE_PACK
            }
            if (lower.contains("tacz")) {
                return DlcType.TACZ_PACK
            }
            if (lower == "mods" || lower == "mod") {
                return DlcType.MOD
            }
            for (dlcType in DlcType.entries.toTypedArray()) {
                if (dlcType == DlcType.DLC_PACK) {
                    continue
                }
                val id: String = when (dlcType) {
                    DlcType.MOD -> "mod"
                    DlcType.RESOURCE_PACK -> "resource"
                    DlcType.DATA_PACK -> "data"
                    DlcType.TACZ_PACK -> "tacz"
                    DlcType.DLC_PACK -> "dlcpack"
                    DlcType.UNKNOWN -> "other"
                }
                if (id.equals(type, ignoreCase = true) || dlcType.name.equals(type, ignoreCase = true)) {
                    return dlcType
                }
            }
            return DlcType.UNKNOWN
        }
    }
}
