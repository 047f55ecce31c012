/*
 * Shows a connected server's DLC items and a set of server actions on one screen, and sends
 * enable/disable changes back to that server. setInfo fills the item list and a baseline of
 * enabled states from a DlcServerInfo. Toggles, bulk enable/disable and enabled presets then
 * change those items in place, and the Apply button is enabled only while some item differs from
 * the baseline. Applying, fetching info and restarting run on CompletableFuture worker threads,
 * and each result is handed back through execute on the client before any screen state changes.
 * rebuildUi recreates the widgets on init and on resize, and shared geometry helpers plus
 * ROW_HEIGHT keep the drawing, hover and scroll-bar math in step.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * The info argument seeds the item list and baseline through setInfo during construction, before
 * any widget exists. entry is the server every network call and sub-screen targets. parent is the
 * screen the Back button returns to. openedFromIngame adds a return-to-game button and is passed
 * on to screens opened from here.
 */
class DlcServerManagerScreen @JvmOverloads constructor(

    private val parent: class_437?,

    private val entry: DlcServerEntry?,

    info: DlcServerInfo?,

    startTab: Tab? = null,

    private val openedFromIngame: Boolean = false

) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.title")) {
    /**
     * When the constructor gets no start tab, it falls back to SERVERS.
     */
    enum class Tab {

        SERVERS

    }

    /**
     * Enabled state of each item id as last confirmed by the server. Ids absent from the map count
     * as false. updateApplyState and applyChanges compare it against items to find pending
     * changes, and it is only updated after a successful apply response.
     */
    private val baseline: MutableMap<String?, Boolean> = HashMap()

    /**
     * Items are edited in place by toggles, setAllEnabled and applyPresetOverrides, so
     * buildInfoSnapshot passes on the edited states.
     */
    private var items: MutableList<DlcServerItem> = ArrayList()

    /**
     * Flattened rows built from items by rebuildDisplayEntries: header rows for type groups,
     * followed by item rows. Scrolling and hit-testing index into this list, not into items.
     */
    private val displayEntries: MutableList<DisplayEntry> = ArrayList()

    /**
     * Index of the first visible display row. renderDlcTab clamps it to maxScroll, and setFilter
     * resets it to 0.
     */
    private var scrollIndex = 0

    private var applyButton: class_4185? = null

    private var backButton: class_4185? = null

    private var presetButton: class_4185? = null

    private var packButton: class_4185? = null

    private var enableAllButton: class_4185? = null

    private var disableAllButton: class_4185? = null

    /**
     * Set before the apply request starts and cleared inside the execute callback. Being volatile,
     * its value is visible across the worker and client threads, and it blocks a second apply
     * while one is running.
     */
    @Volatile

    private var applying = false

    /**
     * Version text drawn under the title. It is null when the server reported neither version.
     */
    private var headerLine: String? = null

    /**
     * Null means every visible type is listed, grouped under headers. A type means a flat list of
     * only that type's items.
     */
    private var activeFilter: DlcType? = null

    private var filterAllButton: class_4185? = null

    /**
     * One button per visible type, keyed by type. It is refilled on every initDlcFilters call.
     */
    private val filterButtons: MutableMap<DlcType, class_4185> = EnumMap(
        DlcType::class.java
    )

    /**
     * Copy of the saved server list, filled by loadServers. openAdd appends to it and writes it
     * back.
     */
    private var servers: MutableList<DlcServerEntry> = ArrayList()

    private var serverScrollIndex = 0

    /**
     * -1 means no server is selected. getSelectedEntry bounds-checks this index against servers.
     */
    private var serverSelectedIndex = -1

    private var pushButton: class_4185? = null

    private var rconButton: class_4185? = null

    private var filesButton: class_4185? = null

    private var updateManagerButton: class_4185? = null

    private var packManagerButton: class_4185? = null

    private var returnToGameButton: class_4185? = null

    /**
     * Keeps connectSelected from starting a second fetch while one is running. It is cleared on
     * the client thread when the fetch completes.
     */
    @Volatile

    private var connecting = false

    /**
     * Recorded on every render so isRowHovered can test rows without receiving mouse coordinates.
     */
    private var lastMouseX = 0

    private var lastMouseY = 0

    private var activeTab: Tab

    private var tabDlc: class_4185? = null

    private var tabServers: class_4185? = null

    private var configButton: class_4185? = null

    /**
     * The drag offset is the distance from the top of the scroll thumb to the point that was
     * grabbed, so the thumb does not jump under the cursor.
     */
    private var draggingDlcScroll = false

    private var dlcScrollDragOffset = 0

    private var remoteMissingCount = 0

    /**
     * While this is positive, updateApplyState keeps the Back button disabled.
     */
    private var requiredMissingCount = 0

    /**
     * Ensures the remote-download prompt is shown at most once for each screen instance.
     */
    private var promptedRemoteDownload = false

    /**
     * When false, the TACZ_PACK type is hidden from grouping, filter buttons and setFilter.
     */
    private var hasServerTaczMod = false

    private var serverBaseVersion: String = ""

    private var serverDlcVersion: String = ""

    /**
     * setInfo runs before any button exists, so updateApplyState returns early at that point
     * because applyButton is still null.
     */
    init {

        this.activeTab = if (startTab != null) startTab else Tab.SERVERS

        setInfo(info)

    }

    /**
     * Replaces all item and version state from a server response. The baseline is captured before
     * applyPresetOverrides runs, so items switched by presets show up as pending changes and
     * enable Apply. A null info, or null items, leaves an empty list and zero counts.
     */
    private fun setInfo(info: DlcServerInfo?) {

        items.clear()

        baseline.clear()

        if (info != null && info.items != null) {

            items.addAll(info.items)

        }

        for (item in items) {

            baseline[item.id] = item.enabled

        }

        val base = if (info != null) info.baseVersion else null

        val dlc = if (info != null) info.dlcVersion else null

        serverBaseVersion = base ?: ""

        serverDlcVersion = dlc ?: ""

        remoteMissingCount = if (info != null) info.remoteMissing else 0

        requiredMissingCount = if (info != null) info.requiredMissing else 0

        hasServerTaczMod = if (info != null) info.hasTaczMod else false
        // If the server no longer has the TACZ mod, a TACZ filter is dropped so the list does not
        // stay stuck on a hidden type.
        if (!hasServerTaczMod && activeFilter == DlcType.TACZ_PACK) {
            activeFilter = null
        }

        val baseBlank = base == null || base.isBlank()

        val dlcBlank = dlc == null || dlc.isBlank()

        // Joins whichever versions are non-blank. For example, base "1.2" and dlc "3" give
        // "1.2+3", and a blank base with dlc "3" gives just "3".
        headerLine = if (baseBlank && dlcBlank) {

            null

        } else if (dlcBlank) {

            base

        } else if (baseBlank) {

            dlc

        } else {

            base + "+" + dlc

        }

        // Display rows are built first. applyPresetOverrides rebuilds them again only when it
        // actually changes items.
        rebuildDisplayEntries()
        applyPresetOverrides()

    }

    /**
     * Runs whenever the screen is initialised. method_25410 on resize also goes through rebuildUi,
     * so the layout is recomputed for the new size.
     */
    override fun method_25426() {

        rebuildUi()

    }

    /**
     * Runs at most once, and only when the server reported remote items it is missing.
     */
    private fun promptRemoteDownloadIfMissing() {

        if (promptedRemoteDownload || remoteMissingCount <= 0) {

            return

        }

        promptedRemoteDownload = true

        val title: class_2561 = class_2561.method_43469("dlc_manager.server.remote_missing_title", remoteMissingCount)

        val desc: class_2561 = class_2561.method_43471("dlc_manager.server.remote_missing_desc")

        // The callback shows this screen again before starting the download, so the download
        // screen gets this screen as its parent. Cancelling just comes back here.
        class_310.method_1551().method_1507(class_410({ accepted: Boolean ->

            class_310.method_1551().method_1507(this)

            if (accepted) {

                startRemoteDownload()

            }

        }, title, desc, class_2561.method_43471("dlc_manager.server.remote_missing_confirm"), class_2561.method_43471("gui.cancel")))

    }

    /**
     * Calls method_37067 and then re-adds the tab row and the server buttons. Each init helper
     * overwrites the stored button references with new instances.
     */
    private fun rebuildUi() {

        method_37067()

        this.initTabs()

        initServerTab()

    }

    /**
     * Lays the tab row out from the right edge toward the left. For example, at width 400 with a
     * config label 50 pixels wide: configWidth is 62 and configX is 336. A 40-pixel servers label
     * gives max(60, 52) = 60 at x 270. The DLC tab follows 6 pixels further left, with a minimum
     * width of 48.
     */
    private fun initTabs() {

        val right = field_22789 - 2

        val y = 0

        val h = 14

        val gap = 6

        val configWidth = max(
            60,
            field_22793.method_27525(class_2561.method_43471("dlc_manager.server.config")) + 12
        )

        val configX = right - configWidth

        val config = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.server.config"),
            { openConfig() }
        ).method_46434(configX, y, configWidth, h).method_46431()

        this.configButton = config
        val serverWidth = max(
            60,
            field_22793.method_27525(class_2561.method_43471("dlc_manager.server.tab.servers")) + 12
        )
        val serverX = configX - gap - serverWidth
        val serversTab = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.server.tab.servers"),
            { openTab(Tab.SERVERS) }
        ).method_46434(serverX, y, serverWidth, h).method_46431()
        this.tabServers = serversTab

        val dlcWidth =
            max(
                48,
                field_22793.method_27525(class_2561.method_43471("dlc_manager.server.tab.dlc")) + 12
            )
        val dlcX = serverX - gap - dlcWidth
        val dlcTab = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.server.tab.dlc"),
            { openDlcPage() }
        ).method_46434(dlcX, y, dlcWidth, h).method_46431()
        this.tabDlc = dlcTab




        method_37063(dlcTab)

        method_37063(serversTab)

        method_37063(config)

        updateTabStates()

    }

    /**
     * The DLC tab always has field_22763 set to true. The servers tab has it set to false while it
     * is the active tab.
     */
    private fun updateTabStates() {

        if (tabDlc != null) {

            tabDlc!!.field_22763 = true

        }

        if (tabServers != null) {

            tabServers!!.field_22763 = activeTab != Tab.SERVERS

        }

    }

    /**
     * Selecting the current tab does nothing. Switching to SERVERS reloads the saved server list
     * before the widgets are rebuilt.
     */
    private fun openTab(tab: Tab) {

        if (activeTab == tab) {

            return

        }

        this.activeTab = tab

        if (activeTab == Tab.SERVERS) {

            loadServers()

        }

        rebuildUi()

    }

    /**
     * If this screen was opened from a DlcServerMaLiLibScreen, its root parent is used instead.
     * Going back and forth between the two pages therefore does not stack parents, and the DLC
     * page gets a snapshot of the current item states.
     */
    private fun openDlcPage() {

        var rootParent: class_437? = this.parent

        if (rootParent is DlcServerMaLiLibScreen) {

            val root: class_437? = rootParent.getRootParent()

            if (root != null) {

                rootParent = root

            }

        }

        class_310.method_1551().method_1507(
            DlcServerMaLiLibScreen(
                rootParent, entry, buildInfoSnapshot(),
                openedFromIngame
            )
        )

    }

    /**
     * The ArrayList copy gives the snapshot its own list but the same item objects, so toggles
     * already made here are carried over.
     */
    private fun buildInfoSnapshot(): DlcServerInfo {

        val info = DlcServerInfo()

        info.items = ArrayList(items)

        info.remoteMissing = remoteMissingCount

        info.requiredMissing = requiredMissingCount

        info.hasTaczMod = hasServerTaczMod

        info.baseVersion = serverBaseVersion

        info.dlcVersion = serverDlcVersion

        return info

    }

    /**
     * Does nothing when no server entry is attached.
     */
    private fun openConfig() {

        val target = entry ?: return

        class_310.method_1551().method_1507(DlcServerConfigMaLiLibScreen(this, target))

    }

    private fun openPreset() {

        class_310.method_1551().method_1507(DlcServerManagerScreenOpenPresetClosure(this))

    }

    private fun openPackManager() {

        val target = entry

        if (target != null) {

            class_310.method_1551().method_1507(DlcServerPackManagerScreen(this, target))

        }

    }

    /**
     * Computes one shared button width. For example, with a panel 448 wide and six buttons: (448 -
     * 16 - 40) / 6 = 65, which is under 70 and is raised to 70. Enable-all and disable-all start
     * at the left. Back sits at the right edge, with Apply, Preset and Pack each placed one width
     * and gap further left. The pack button is always positioned but is only added when
     * showPackButton is true.
     */
    private fun initDlcTab() {

        val gap = 8

        val panelLeft = panelLeft()

        val panelRight = panelRight()

        val panelWidth = panelRight - panelLeft

        val showPackButton =
            DlcConfig.isPackFuncOn() && !DlcConfig.isPButtomShown()

        val buttonCount = if (showPackButton) 6 else 5

        var buttonWidth = min(
            90,
            (panelWidth - 16 - gap * (buttonCount - 1)) / buttonCount
        )

        if (buttonWidth < 70) {

            buttonWidth = 70

        }

        val buttonHeight = 20

        val y = field_22790 - 22

        val rightX = panelRight - 8

        val leftX = panelLeft + 8

        val enableAll = class_4185.method_46430(class_2561.method_43471("dlc_manager.enable_all")) {
            setAllEnabled(
                true
            )
        }.method_46434(leftX, y, buttonWidth, buttonHeight)
            .method_46431()
        val disableAll = class_4185.method_46430(class_2561.method_43471("dlc_manager.disable_all")) {
            setAllEnabled(
                false
            )
        }.method_46434(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight)
            .method_46431()
        val apply =
            class_4185.method_46430(class_2561.method_43471("dlc_manager.apply")) { applyChanges() }.method_46434(
                rightX - buttonWidth * 2 - gap,
                y,
                buttonWidth,
                buttonHeight
            ).method_46431()
        val preset =
            class_4185.method_46430(class_2561.method_43471("dlc_manager.preset.manager")) { this.openPreset() }.method_46434(
                apply.method_46426() - gap - buttonWidth, y, buttonWidth,
                buttonHeight
            ).method_46431()
        val pack =
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.manager")) { this.openPackManager() }.method_46434(
                preset.method_46426() - gap - buttonWidth, y, buttonWidth,
                buttonHeight
            ).method_46431()
        val back =
            class_4185.method_46430(class_2561.method_43471("gui.back")) { class_310.method_1551().method_1507(parent) }.method_46434(
                rightX - buttonWidth,
                y,
                buttonWidth,
                buttonHeight
            ).method_46431()

        this.enableAllButton = enableAll

        this.disableAllButton = disableAll

        this.applyButton = apply

        this.presetButton = preset

        this.packButton = pack

        this.backButton = back



        method_37063(enableAll)

        method_37063(disableAll)

        if (showPackButton) {

        method_37063(pack)

        }

        method_37063(preset)

        this.method_37063(apply)

        method_37063(back)

        this.initDlcFilters()

        updateApplyState()

    }

    /**
     * Stacks five 120x20 buttons in a centred column with 8-pixel gaps, 132 pixels tall in total.
     * At height 300 the vertical centre gives (28 + 276 - 132) / 2 - 6 = 80. startY never goes
     * above panelTop + 12, which is 40.
     */
    private fun initServerTab() {

        val buttonWidth = 120

        val buttonHeight = 20

        val centerX = field_22789 / 2

        val buttonGap = 8

        val buttonCount = 5

        val totalHeight = buttonCount * buttonHeight + (buttonCount - 1) * buttonGap

        val startY = max(
            panelTop() + 12,
            (panelTop() + panelBottom() - totalHeight) / 2 - 6
        )

        val push = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push")) {
            openPush()
        }.method_46434(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
            .method_46431()
        val rcon = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon")) {
            openRcon()
        }.method_46434(
            centerX - buttonWidth / 2,
            startY + buttonHeight + buttonGap,
            buttonWidth,
            buttonHeight
        ).method_46431()
        val files = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files")) {
            openFiles()
        }.method_46434(
            centerX - buttonWidth / 2,
            startY + (buttonHeight + buttonGap) * 2,
            buttonWidth,
            buttonHeight
        ).method_46431()
        val updateManager = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.manager")) {
            class_310.method_1551()
                .method_1507(DlcServerUpdateManagerScreen(this, entry))
        }.method_46434(
            centerX - buttonWidth / 2,
            startY + (buttonHeight + buttonGap) * 3,
            buttonWidth,
            buttonHeight
        ).method_46431()
        val packManager = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.manager")) {
            openPackManager()
        }.method_46434(
            centerX - buttonWidth / 2,
            startY + (buttonHeight + buttonGap) * 4,
            buttonWidth,
            buttonHeight
        ).method_46431()

        this.pushButton = push

        this.rconButton = rcon

        this.filesButton = files

        this.updateManagerButton = updateManager

        this.packManagerButton = packManager



        method_37063(push)

        method_37063(rcon)

        method_37063(files)

        method_37063(updateManager)

        method_37063(packManager)

        // Only shown when the screen came from in-game. Passing null to method_1507 leaves the
        // menu stack.
        if (openedFromIngame) {

            val returnToGame =
                class_4185.method_46430(class_2561.method_43471("menu.returnToGame")) { class_310.method_1551().method_1507(null) }.method_46434(
                    centerX - buttonWidth / 2, field_22790 - 22, buttonWidth,
                    buttonHeight
                ).method_46431()

            this.returnToGameButton = returnToGame

            method_37063(returnToGame)

        }

    }

    /**
     * Draw order matters here. Background and panel come first, then the title at (8, 6) and the
     * version line at (8, 16). Widgets are drawn last so they sit on top of the panel.
     */
    override fun method_25394(
        guiGraphics: class_332, mouseX: Int, mouseY: Int,
        partialTick: Float
    ) {

        lastMouseX = mouseX

        lastMouseY = mouseY

        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        drawPanel(guiGraphics)

        guiGraphics.method_51439(field_22793, field_22785, 8, 6, 16777215, false)

        if (headerLine != null) {

            guiGraphics.method_51433(field_22793, headerLine!!, 8, 16, 13158600, false)

        }

        renderServerTab(guiGraphics)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)

    }

    /**
     * The border is 2 pixels on the top and left and 1 pixel on the bottom and right. The accent
     * strip is drawn last, over the first 120 pixels of the top border.
     */
    private fun drawPanel(guiGraphics: class_332) {

        val panelLeft = panelLeft()

        val panelRight = panelRight()

        val panelTop = panelTop()

        val panelBottom = panelBottom()

        val panelColor = -871427820

        val panelBorder = -14012618

        val accent = -11762433

        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, panelColor)

        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, panelBorder)

        guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, panelBorder)

        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, panelBottom, panelBorder)

        guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, panelBorder)

        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accent)

    }

    /**
     * Clamps scrollIndex before drawing, because the list may have shrunk since the last frame. At
     * height 300, listTop is 34 and listBottom is 246, giving 212 / 22 = 9 visible rows. With 15
     * rows, maxScroll is 6. Rows outside the window are skipped without advancing rowY.
     */
    private fun renderDlcTab(guiGraphics: class_332) {

        val listTop = listTop()

        val listBottom = listBottom()

        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)

        val totalLines = displayEntries.size

        val maxScroll = max(0, totalLines - maxVisible)

        if (scrollIndex > maxScroll) {

            scrollIndex = maxScroll

        }

        var rowY = listTop

        var hovered: DisplayEntry? = null

        var i = 0

        val size = displayEntries.size

        while (i < size) {

            val entry = displayEntries[i]

            if (i < scrollIndex || i >= scrollIndex + maxVisible) {

                i++

                continue

            }

            // Header labels start at x 36 and item labels at x 48, which indents items under their
            // group.
            val labelY = rowY + 6

            if (entry.header) {

                guiGraphics.method_51439(
                    field_22793,
                    if (entry.label != null
                    ) entry.label
                    else class_2561.method_43473(), 36, labelY, 9221119, false
                )

            } else if (entry.item != null) {

                guiGraphics.method_51439(
                    field_22793,
                    DlcTextFormatter.parse(resolveDisplayName(entry.item)),
                    48, labelY, 15132390, false
                )

                drawToggle(guiGraphics, rowY, entry.item!!.enabled)

            }

            // Hover is tested on Y only, against the position recorded at the last render. Header
            // rows are never treated as hovered.
            if (!entry.header && entry.item != null && isRowHovered(
                    rowY
                )
            ) {

                hovered = entry

            }

            rowY += ROW_HEIGHT

            i++

        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll, scrollIndex)

        if (applying) {

            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.server.applying"),
                field_22789 / 2,
                listBottom + 4,
                13158600
            )

        }

        // The tooltip is drawn after the scroll bar and the status text so it appears on top of
        // them.
        if (hovered != null) {

            renderItemTooltip(guiGraphics, hovered.item)

        }

    }

    private fun renderServerTab(guiGraphics: class_332) {

    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {

        return super.method_25402(mouseX, mouseY, button)

    }

    override fun method_25403(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double
    ): Boolean {

        return super.method_25403(mouseX, mouseY, button, dragX, dragY)

    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {

        return super.method_25406(mouseX, mouseY, button)

    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return false
    }

    /**
     * Buckets items by mapped type in DlcType order and skips hidden types. Without a filter, each
     * non-empty group becomes a header followed by its items. For example, two mods and one data
     * pack give header, mod, mod, header, pack. With a filter, only that group's items are added,
     * with no header.
     */
    private fun rebuildDisplayEntries() {

        this.displayEntries.clear()

        val grouped: MutableMap<DlcType, MutableList<DlcServerItem>> = EnumMap(DlcType::class.java)

        for (type in DlcType.entries) {

            grouped[type] = ArrayList()

        }

        for (item in items) {

            val type = mapType(item.type)

            if (!isServerTypeVisible(type)) {
                continue
            }

            grouped[type]!!.add(item)

        }

        if (activeFilter == null) {

            for (type in DlcType.entries) {
                if (!isServerTypeVisible(type)) {
                    continue
                }

                val group = grouped[type]

                if (group == null || group.isEmpty()) {

                    continue

                }

                displayEntries.add(DisplayEntry.header(class_2561.method_43471(type.displayKey)))

                for (item in group) {

                    displayEntries.add(DisplayEntry.item(item))

                }

            }

        } else {

            val group = grouped[activeFilter]

            if (group != null) {

                for (item in group) {

                    displayEntries.add(DisplayEntry.item(item))

                }

            }

        }

    }

    /**
     * Trims and lowercases before matching, so " Mods " maps to MOD and "TACZ" maps to TACZ_PACK.
     * Null and any unlisted spelling map to UNKNOWN.
     */
    private fun mapType(raw: String?): DlcType {

        if (raw == null) {

            return DlcType.UNKNOWN

        }

        val value = raw.trim().lowercase()

        if ("mod" == value || "mods" == value) {

            return DlcType.MOD

        }

        return when (value) {
            "resourcepack", "resource_pack", "resourcepacks" -> DlcType.RESOURCE_PACK
            "data_pack", "datapacks", "datapack" -> DlcType.DATA_PACK
            "taczpack", "tacz_pack", "tacz_packs", "tacz" -> DlcType.TACZ_PACK
            else -> DlcType.UNKNOWN
        }

    }

    /**
     * Fits the "all" button plus one button per visible type into the panel width minus 20. gap
     * works out to 6. For example, with available 428 and 5 buttons: (428 - 24) / 5 = 80, the
     * total is 424, and startX is 16 + 2 + 10 = 28. Below 48, widths are first raised to 48. If
     * that overflows, they are recomputed with a floor of 32.
     */
    private fun initDlcFilters() {

        filterButtons.clear()

        val panelLeft = panelLeft()

        val panelRight = panelRight()

        val available = panelRight - panelLeft - 20

        val visibleTypes = visibleFilterTypes()
        val count = visibleTypes.size + 1

        var gap = Math.max(4, Math.min(6, 8))

        var tabWidth = (available - gap * (count - 1)) / count

        if (tabWidth < 48) {

            tabWidth = 48

        }

        var totalWidth = tabWidth * count + gap * (count - 1)

        if (totalWidth > available) {

            tabWidth = Math.max(32, (available - gap * (count - 1)) / count)

            totalWidth = tabWidth * count + gap * (count - 1)

        }

        var startX = (panelLeft + (available - totalWidth) / 2) + 10

        if (startX < panelLeft + 6) {

            startX = panelLeft + 6

        }

        val y = filterTabsY()

        val filterAll =
            class_4185.method_46430(class_2561.method_43471("dlc_manager.filter_all")) {
                setFilter(
                    null
                )
            }.method_46434(startX, y, tabWidth, FILTER_TAB_HEIGHT)
                .method_46431()
        this.filterAllButton = filterAll
        method_37063(filterAll)

        var index = 1

        for (type in visibleTypes) {

            val button =
                class_4185.method_46430(class_2561.method_43471(type.displayKey)) { setFilter(type) }.method_46434(
                    startX + (tabWidth + gap) * index,
                    y,
                    tabWidth,
                    FILTER_TAB_HEIGHT
                ).method_46431()

            filterButtons[type] = button

            method_37063(button)

            index++

        }

        updateFilterButtons()

    }

    /**
     * Requests for a hidden type fall back to null, the unfiltered view. Re-selecting the current
     * filter returns without resetting the scroll position.
     */
    private fun setFilter(type: DlcType?) {
        val nextType = if (type != null && !isServerTypeVisible(type)) null else type

        if (activeFilter == nextType) {

            return

        }

        activeFilter = nextType

        scrollIndex = 0

        rebuildDisplayEntries()

        updateFilterButtons()

    }

    /**
     * The button for the current filter gets field_22763 = false. Every other filter button, and
     * "all" when a type is selected, gets true.
     */
    private fun updateFilterButtons() {

        if (filterAllButton != null) {

            filterAllButton!!.field_22763 = activeFilter != null

        }

        for (entry in filterButtons.entries) {

            entry.value.field_22763 = activeFilter != entry.key

        }

    }

    /**
     * The panel geometry helpers below are shared by drawing, button layout, toggles and the
     * scroll bar. Changing one moves all of them together.
     */
    private fun panelLeft(): Int {

        return 16

    }

    private fun panelRight(): Int {

        return field_22789 - 16

    }

    private fun panelTop(): Int {

        return 28

    }

    private fun panelBottom(): Int {

        return field_22790 - 24

    }

    private fun filterTabsY(): Int {

        return panelTop() + 6

    }

    private fun listTop(): Int {

        return panelTop() + 6

    }

    private fun listBottom(): Int {

        return field_22790 - 54

    }

    /**
     * The toggle is right-aligned 12 pixels inside the panel and vertically centred in the row.
     * With ROW_HEIGHT 22 and a height of 16, it starts 3 pixels below rowY. The label is centred
     * using its measured width.
     */
    private fun drawToggle(guiGraphics: class_332, rowY: Int, enabled: Boolean) {

        val toggleWidth = 54

        val toggleHeight = 16

        val toggleX = panelRight() - 12 - toggleWidth

        val toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2

        val bg = if (enabled) -13734951 else -12961222

        val border = -10855846

        guiGraphics.method_25294(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, bg)

        guiGraphics.method_25294(toggleX, toggleY, toggleX + toggleWidth, toggleY + 1, border)

        guiGraphics.method_25294(
            toggleX,
            toggleY + toggleHeight - 1,
            toggleX + toggleWidth,
            toggleY + toggleHeight,
            border
        )

        guiGraphics.method_25294(toggleX, toggleY, toggleX + 1, toggleY + toggleHeight, border)

        guiGraphics.method_25294(
            toggleX + toggleWidth - 1,
            toggleY,
            toggleX + toggleWidth,
            toggleY + toggleHeight,
            border
        )

        val label = if (enabled)
            class_2561.method_43471("dlc_manager.server.toggle_on").string
        else
            class_2561.method_43471("dlc_manager.server.toggle_off").string

        val textX = toggleX + (toggleWidth - field_22793.method_1727(label)) / 2

        val textY = toggleY + 4

        guiGraphics.method_51433(field_22793, label, textX, textY, 16777215, false)

    }

    /**
     * Uses the same geometry as drawToggle, so the two must be changed together. Both edges count
     * as inside the toggle.
     */
    private fun isToggleClick(mouseX: Double, mouseY: Double, rowY: Int): Boolean {

        val toggleWidth = 54

        val toggleHeight = 16

        val toggleX = panelRight() - 12 - toggleWidth

        val toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2

        return mouseX >= toggleX && mouseX <= (toggleX + toggleWidth)
                && mouseY >= toggleY && mouseY <= (toggleY + toggleHeight)

    }

    /**
     * Converts a display-row index into its on-screen top, relative to the current scroll
     * position. Rows above the window give a Y above listTop.
     */
    private fun rowYForIndex(index: Int, listTop: Int): Int {

        return listTop + (index - scrollIndex) * ROW_HEIGHT

    }

    /**
     * Rebuilding after the size update lets every layout helper read the new field_22789 and
     * field_22790.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {

        super.method_25410(minecraft, width, height)

        rebuildUi()

    }

    /**
     * Apply is enabled only when some item differs from its baseline and no apply is running. Back
     * is additionally disabled while required items are still missing. Before initDlcTab has run,
     * applyButton is null and this method returns at once.
     */
    private fun updateApplyState() {

        val apply = applyButton ?: return

        var dirty = false

        for (item in items) {

            val baselineValue = baseline.getOrDefault(item.id, false)

            if (baselineValue != item.enabled) {

                dirty = true

                break

            }

        }

        apply.field_22763 = dirty && !applying

        if (backButton != null) {

            backButton!!.field_22763 = !dirty && !applying && requiredMissingCount <= 0

        }

    }

    /**
     * Only items matching the current filter are changed. With no filter, this includes items of
     * hidden types such as TACZ packs when the server lacks the mod.
     */
    private fun setAllEnabled(enabled: Boolean) {

        for (item in items) {

            if (!matchesActiveFilter(item)) {

                continue

            }

            item.enabled = enabled

        }

        updateApplyState()

    }

    private fun matchesActiveFilter(item: DlcServerItem): Boolean {

        if (activeFilter == null) {

            return true

        }

        return mapType(item.type) === activeFilter

    }

    private fun visibleFilterTypes(): List<DlcType> {
        return DlcType.entries.filter { type -> isServerTypeVisible(type) }
    }

    /**
     * Every type except TACZ_PACK is always visible. TACZ_PACK needs the server to report the TACZ
     * mod.
     */
    private fun isServerTypeVisible(type: DlcType): Boolean {
        return type != DlcType.TACZ_PACK || hasServerTaczMod
    }

    // Applies the enabled presets: their "enable" entries are switched on, their conflicts
    // (and everything depending on them) are switched off.
    internal fun applyPresetOverrides() {

        // Presets are reloaded on every call, so edits made in the preset screen take effect when
        // this method is called again.
        DlcPresetRuntimeState.reload()

        val entries = DlcPresetRuntimeState.getPresets()

        val enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds()

        if (enabledPresets.isEmpty() || entries.isEmpty()) {

            return

        }

        val byId = HashMap<String?, DlcPresetEntry?>()

        for (entry in entries) {

            if (entry.id != null) {

                byId[entry.id] = entry

            }

        }

        // Identifiers are normalised on both sides, so preset entries and item identifiers match
        // regardless of case or surrounding spaces.
        val enableIds = HashSet<String?>()

        val conflictIds = LinkedHashSet<String?>()

        for (id in enabledPresets) {

            val entry = byId[id] ?: continue

            for (enable in entry.enable) {

                val normalized = normalizeServerIdentifier(enable)

                if (normalized.isNotBlank()) {

                    enableIds.add(normalized)

                }

            }

            for (conflict in entry.conflicts) {

                val normalized = normalizeServerIdentifier(conflict)

                if (normalized.isNotBlank()) {

                    conflictIds.add(normalized)

                }

            }

        }

        val expandedConflictIds = expandConflictIdentifiers(conflictIds)

        for (item in items) {

            if (item.identifier == null) {

                continue

            }

            val key = normalizeServerIdentifier(item.identifier)

            if (enableIds.contains(key)) {

                item.enabled = true

            }

            // The conflict check runs after the enable check. An item that is both enabled by one
            // preset and conflicting with another therefore ends up disabled.
            if (expandedConflictIds.contains(key)) {

                item.enabled = false

            }

        }

        // Rows are rebuilt and Apply is re-evaluated because items were changed directly. An item
        // switched here appears as a pending change against the baseline.
        rebuildDisplayEntries()

        updateApplyState()

    }

    // Breadth-first walk adding every item that directly or transitively depends on a conflict.
    private fun expandConflictIdentifiers(conflictIds: MutableSet<String?>): MutableSet<String?> {
        // The set doubles as the visited list. add returning false stops an identifier from being
        // queued twice, which also ends dependency cycles.
        val expanded = LinkedHashSet<String?>()

        if (conflictIds.isEmpty()) {
            return expanded
        }

        val queue = ArrayDeque<String?>()
        for (id in conflictIds) {
            val normalized = normalizeServerIdentifier(id)
            if (normalized.isBlank() || !expanded.add(normalized)) {
                continue
            }
            queue.add(normalized)
        }

        // Example: A conflicts, B depends on A, and C depends on B. Popping A adds B, popping B
        // adds C, and the result is {A, B, C}. Each pop scans every item through
        // collectDependentIdentifiers.
        while (!queue.isEmpty()) {
            val current = queue.poll()

            for (dependent in collectDependentIdentifiers(current)) {
                if (!dependent.isBlank() && expanded.add(dependent)) {
                    queue.add(dependent)
                }
            }
        }

        return expanded
    }

    /**
     * Returns the normalised identifiers of items that list the target among their dependencies.
     * The target must already be normalised, because only the dependency side is normalised before
     * comparing. Items without an identifier or dependencies are skipped.
     */
    private fun collectDependentIdentifiers(targetIdentifier: String?): MutableSet<String> {
        val dependents = LinkedHashSet<String>()
        if (targetIdentifier.isNullOrBlank()) {
            return dependents
        }

        for (item in items) {
            val identifier = item.identifier

            val dependencies = item.dependencies

            if (identifier == null || dependencies == null || dependencies.isEmpty()) {
                continue
            }

            for (dep in dependencies) {
                if (normalizeServerIdentifier(dep) == targetIdentifier) {
                    val normalized = normalizeServerIdentifier(identifier)
                    if (!normalized.isBlank()) {
                        dependents.add(normalized)
                    }
                    // One matching dependency is enough to count an item, so the remaining
                    // dependencies are not checked.
                    break
                }
            }
        }

        return dependents
    }

    /**
     * Sends only the items whose state differs from the baseline. The request runs on a worker
     * thread, and the result is handled back on the client thread through execute. On an ok
     * response, the baseline takes on the sent states, so Apply becomes disabled. Otherwise a
     * failure notification is shown and the baseline is unchanged, so the edits remain pending.
     */
    private fun applyChanges() {

        if (applying) {

            return

        }

        applying = true

        updateApplyState()

        val changed: MutableList<DlcServerItem> = ArrayList()

        for (item in items) {

            val baselineValue = baseline.getOrDefault(item.id, false)

            if (baselineValue != item.enabled) {

                // Copies hold only the id and the enabled state. Toggling items while the request
                // runs does not change what was sent or what the baseline is set to afterwards.
                val copy = DlcServerItem()

                copy.id = item.id

                copy.enabled = item.enabled

                changed.add(copy)

            }

        }

        val future = CompletableFuture.supplyAsync<DlcServerConnection.ApplyResponse?> {
            applyRemoteChanges(changed)
        }

        future.whenComplete { response: DlcServerConnection.ApplyResponse?, throwable: Throwable? ->

            class_310.method_1551().execute {

                applying = false

                if ( response != null && response.ok) {

                    for (sent in changed) {

                        baseline[sent.id] = sent.enabled

                    }

                } else {

                    val toasts = class_310.method_1551().method_1566()

                    val message: class_2561 = class_2561.method_43471("dlc_manager.server.apply_failed")

                    val empty: class_2561 = class_2561.method_43473()

                    DlcScreenCompat.addOrUpdatePeriodicNotification(toasts, message, empty)

                }

                updateApplyState()

                // A restart prompt appears only after a successful apply whose response asks for a
                // restart.
                if ( response != null && response.ok  && response.requiresRestart) {

                    promptServerRestart()

                }

            }

        }

    }

    /**
     * Runs on the worker thread with an 8000 argument to the connection call. Any exception
     * becomes a null response, which applyChanges handles the same way as a rejected one.
     */
    private fun applyRemoteChanges(changes: List<DlcServerItem>): DlcServerConnection.ApplyResponse? {

        var response: DlcServerConnection.ApplyResponse? = null

        try {

            response = DlcServerConnection.applyChangesWithResponse(entry, 8000, changes)

        } catch (e: Exception) {

            response = null

        }

        return response

    }

    /**
     * On confirmation, the restart runs on a worker thread, and any exception from it is dropped.
     * Either answer shows this screen again.
     */
    private fun promptServerRestart() {

        class_310.method_1551().method_1507(class_410({ result: Boolean ->

            if (result) {

                CompletableFuture.runAsync(Runnable {

                    try {

                        DlcServerConnection.restartServer(entry, 8000)

                    } catch (e: Exception) {

                    }

                })

            }

            class_310.method_1551().method_1507(this)

        }, class_2561.method_43471("dlc_manager.server.restart_title"), class_2561.method_43471("dlc_manager.server.restart_prompt")))

    }

    private fun startRemoteDownload() {

        class_310.method_1551().method_1507(DlcServerRemoteDownloadScreen(this, entry))

    }

    /**
     * Fetches fresh server info on a worker thread. Only a non-null result replaces the item state
     * and rebuilds the widgets. A failed fetch keeps the current state.
     */
    fun refreshServerInfo() {

        val future = CompletableFuture.supplyAsync<DlcServerInfo?> { fetchInfo(entry) }

        future.whenComplete { info: DlcServerInfo?, throwable: Throwable? ->

            class_310.method_1551().execute {

                if (info != null) {

                    setInfo(info)

                    rebuildUi()

                }

            }

        }

    }

    /**
     * Reloads the saved list and reselects the entry whose key matches the last selected key. If
     * there is no match, the selection stays at -1.
     */
    private fun loadServers() {

        DlcServerList.load()

        this.servers = ArrayList(DlcServerList.getEntries())

        val lastKey = DlcServerList.getLastSelectedKey()

        serverSelectedIndex = -1

        if (lastKey != null) {

            for (i in servers.indices) {

                val serverEntry = servers[i]

                if (lastKey == serverEntry.getKey()) {

                    serverSelectedIndex = i

                    break

                }

            }

        }

    }

    /**
     * The edit screen's callback appends the new entry to servers, then writes the whole list back
     * and saves it.
     */
    private fun openAdd() {

        class_310.method_1551().method_1507(DlcServerEditScreen(this, null) { entry: DlcServerEntry ->

            servers.add(entry)

            DlcServerList.setEntries(servers)

            DlcServerList.save()

        })

    }



    /**
     * Fetches info for this screen's entry, not for the list selection. On success, the info is
     * cached under the entry's key and a new manager screen opens with this screen as its parent.
     * On failure, a notification is shown. The connecting flag is cleared on the client thread in
     * both cases.
     */
    private fun connectSelected() {

        if (connecting) {

            return

        }

        val target = entry ?: return

        connecting = true

        val future = CompletableFuture.supplyAsync<DlcServerInfo?> { fetchInfo(target) }

        future.whenComplete { info: DlcServerInfo?, throwable: Throwable? ->

            class_310.method_1551().execute {

                connecting = false

                if (info == null) {

                    val toasts = class_310.method_1551().method_1566()

                    val message: class_2561 =
                        class_2561.method_43471("dlc_manager.server.connect_failed")

                    val empty: class_2561 = class_2561.method_43473()

                    DlcScreenCompat.addOrUpdatePeriodicNotification(toasts, message, empty)

                    return@execute

                }

                DlcServerCache.put(target.getKey(), info)

                class_310.method_1551().method_1507(
                    DlcServerManagerScreen(
                        this, target, info, null,
                        openedFromIngame
                    )
                )

            }

        }

    }

    /**
     * Passes 5000 to fetchServerInfo. Any exception comes back as null, which callers treat as a
     * failed fetch.
     */
    private fun fetchInfo(entry: DlcServerEntry?): DlcServerInfo? {

        var info: DlcServerInfo?

        try {

            info = DlcServerConnection.fetchServerInfo(entry, 5000)

        } catch (e: Exception) {

            info = null

        }

        return info

    }

    /**
     * Returns null when nothing is selected or the index is outside the list.
     */
    private fun getSelectedEntry(): DlcServerEntry? {

        if (serverSelectedIndex >= 0 && serverSelectedIndex < servers.size) {

            return servers[serverSelectedIndex]

        }

        return null

    }

    private fun openPush() {

        class_310.method_1551().method_1507(DlcServerPushScreen(this, entry))

    }

    private fun openRcon() {

        class_310.method_1551().method_1507(DlcServerRconScreen(this, entry))

    }

    private fun openFiles() {

        class_310.method_1551().method_1507(DlcServerFileManagerScreen(this, entry))

    }

    /**
     * Lookup order: the current language, then "en_us", then whichever value the map yields first.
     * Only when the map is null or empty does it use item.name, with "" for a missing name.
     */
    private fun resolveDisplayName(item: DlcServerItem?): String {

        if (item == null) {

            return ""

        }

        val displayNames = item.displayNames

        if (displayNames != null && !displayNames.isEmpty()) {

            val lang = CrossPlatformRuntime.languageCode()

            if (displayNames.containsKey(lang)) {

                return displayNames[lang] ?: ""

            }

            if (displayNames.containsKey("en_us")) {

                return displayNames["en_us"] ?: ""

            }

            val name = item.name ?: ""

            return displayNames.values.stream().findFirst().orElse(name)

        }

        return item.name ?: ""

    }

    /**
     * Uses the current language's tip and falls back to "en_us" when that tip is blank. Text is
     * wrapped at 240 pixels, and nothing is drawn when both tips are blank.
     */
    private fun renderItemTooltip(guiGraphics: class_332, item: DlcServerItem?) {

        if (item == null || item.tips == null) {

            return

        }

        val tips = item.tips ?: return

        if (tips.isEmpty()) {

            return

        }

        val lang = CrossPlatformRuntime.languageCode()

        var tip: String? = tips[lang]

        if (tip.isNullOrBlank()) {

            tip = tips.getOrDefault("en_us", "")

        }

        if (tip.isNullOrBlank()) {

            return

        }

        guiGraphics.method_51447(
            field_22793,
            DlcTextFormatter.splitMultiline(field_22793, tip, 240),
            0,
            0
        )

    }

    /**
     * Both ends are inclusive, so the pixel on a boundary between two rows counts as hovering both
     * of them.
     */
    private fun isRowHovered(rowY: Int): Boolean {

        return lastMouseY >= rowY && lastMouseY <= (rowY + ROW_HEIGHT)

    }

    /**
     * Drawn only when the rows overflow. Example: a 212-pixel track with 9 visible rows of 15
     * gives a thumb of max(20, 127) = 127. At index 3 of maxScroll 6, the thumb sits (212 - 127) *
     * 3 / 6 = 42 pixels below the top.
     */
    private fun drawScrollBar(

        guiGraphics: class_332, top: Int, bottom: Int, totalLines: Int, maxVisible: Int,
        maxScroll: Int, index: Int
    ) {

        if (totalLines <= maxVisible) {

            return

        }

        val barX = field_22789 - 20

        val barWidth = 6

        val barHeight = max(20, (bottom - top) * maxVisible / max(1, totalLines))

        val trackHeight = bottom - top

        val barY = top + (trackHeight - barHeight) * index / max(1, maxScroll)

        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, -12895429)

        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, -6579301)

    }

    /**
     * Repeats drawScrollBar's thumb math so the hit area matches what is drawn. Only a press on
     * the thumb itself starts a drag and records the grab offset.
     */
    private fun startDlcScrollDrag(
        mouseX: Double, mouseY: Double, top: Int, bottom: Int, totalLines: Int,
        maxVisible: Int, maxScroll: Int
    ): Boolean {

        if (totalLines <= maxVisible) {

            return false

        }

        val barX = field_22789 - 20

        val barWidth = 6

        val trackHeight = bottom - top

        val barHeight = max(20, trackHeight * maxVisible / max(1, totalLines))

        val barY = top + (trackHeight - barHeight) * scrollIndex / max(1, maxScroll)

        if (mouseX >= barX && mouseX <= (barX + barWidth) && mouseY >= barY && mouseY <= (barY + barHeight)) {

            draggingDlcScroll = true

            dlcScrollDragOffset = (mouseY - barY).toInt()

            return true

        }

        return false

    }

    /**
     * Maps the thumb's clamped top position back to a row index. Example: top 34, bottom 246,
     * thumb height 127 gives maxY 119 and a range of 85. A thumb at 76 gives 42 / 85 ≈ 0.494,
     * times 6 ≈ 2.96, which rounds to index 3. Lists that fit on screen reset to 0.
     */
    private fun updateDlcScrollFromDrag(
        mouseY: Double,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {

        if (totalLines <= maxVisible || maxScroll <= 0) {

            scrollIndex = 0

            return

        }

        val trackHeight = bottom - top

        val barHeight = max(20, trackHeight * maxVisible / max(1, totalLines))

        val minY = top

        val maxY = bottom - barHeight

        val barY = max(minY.toDouble(), min(maxY.toDouble(), (mouseY - dlcScrollDragOffset)))
            .toInt()

        val range = max(1, maxY - minY)

        val ratio: Double = (barY - minY) / range.toDouble()

        scrollIndex = max(
            0,
            min(maxScroll, (ratio * maxScroll).roundToInt())
        )

    }

    /**
     * The private constructor forces the factories. A header row carries only a label, and an item
     * row carries only an item, so render code can branch on header or a non-null item.
     */
    private class DisplayEntry private constructor(

        val header: Boolean,

        val label: class_2561?,

        val item: DlcServerItem?
    ) {
        companion object {


            fun header(label: class_2561): DisplayEntry {

                return DisplayEntry(true, label, null)

            }

            fun item(item: DlcServerItem): DisplayEntry {

                return DisplayEntry(false, null, item)

            }
        }

    }

    companion object {

        /**
         * ROW_HEIGHT is shared by row layout, hover, toggle centring, and the scroll-bar math in
         * both drawing and dragging.
         */
        private const val ROW_HEIGHT = 22

        private const val FILTER_TAB_HEIGHT = 18

        private const val FILTER_TAB_GAP = 6

        /**
         * Null becomes "", which callers treat as blank and skip. Otherwise the identifier is
         * trimmed and lowercased with Kotlin's locale-independent lowercase(), so " Foo:Bar "
         * becomes "foo:bar".
         */
        private fun normalizeServerIdentifier(identifier: String?): String {

            if (identifier == null) {

                return ""

            }

            return identifier.trim().lowercase()

        }

    }

}
