/*
 * Shows the saved server entries as a scrollable, selectable list with delete, edit, add, connect
 * and back buttons. method_25426 reloads entries from DlcServerList, restores the last selected
 * key and lays out the buttons. method_25394 draws the rows visible from scrollIndex, and the
 * click and scroll handlers move selectedIndex and scrollIndex using the same list band: 50 px
 * top, height minus 70 bottom and 22 px rows. Every list change is written back through
 * DlcServerList.setEntries and then save. Connecting fetches server info off the render thread,
 * then uses execute to clear the connecting flag and, on success, cache the info and pass a new
 * DlcServerMaLiLibScreen to method_1507.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import java.util.concurrent.CompletableFuture
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * Simple server list screen.
 */
class DlcServerListScreen(private val parent: class_437?) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.list_title")) {
    /**
     * Working copy of DlcServerList's entries; selectedIndex, scrollIndex and lastClickIndex are
     * indices into it, and it is replaced on every init.
     */
    private var servers = mutableListOf<DlcServerEntry>()
    /**
     * Index of the first drawn row, clamped to 0..maxScroll while rendering and scrolling.
     */
    private var scrollIndex = 0
    /**
     * -1 means no selection; getSelectedEntry treats any index outside servers as no selection.
     */
    private var selectedIndex = -1
    /**
     * Row and time of the previous left click, used to detect a double click; both are reset after
     * a double click so a third click starts a new pair.
     */
    private var lastClickIndex = -1
    private var lastClickTime = 0L

    private var addButton: class_4185? = null
    private var connectButton: class_4185? = null
    private var deleteButton: class_4185? = null
    private var editButton: class_4185? = null
    private var backButton: class_4185? = null

    /**
     * Set in connectSelected and cleared in the execute callback, then read while rendering; while
     * true, a second connect is refused and the connect button is disabled.
     */
    @Volatile
    private var connecting = false

    companion object {
        private const val ROW_HEIGHT = 22
    }

    /**
     * Runs again from method_25410 after a resize, so the selection comes from the stored last
     * key; if that key is no longer present, selectedIndex keeps its earlier value.
     */
    override fun method_25426() {
        DlcServerList.load()
        servers = DlcServerList.getEntries().toMutableList()
        // Restore last selected server
        val lastKey = DlcServerList.getLastSelectedKey()
        if (lastKey != null) {
            for (i in servers.indices) {
                if (lastKey == servers[i].getKey()) {
                    selectedIndex = i
                    break
                }
            }
        }

        val btnW = 110
        val btnH = 20
        val btnX2 = this.field_22789 / 2
        // The two button rows sit 52 and 28 px above the bottom, below the list band, which ends
        // 70 px above it.
        val btnY1 = this.field_22790 - 52
        val btnY2 = this.field_22790 - 28
        val gap = 6
        // Row one holds three buttons: 3*110 + 2*6 = 342 px, so it starts 171 px left of centre;
        // row two holds two: 226 px, starting 113 px left of centre.
        val row1Total = btnW * 3 + gap * 2
        val row2Total = btnW * 2 + gap

        var x = btnX2 - row1Total / 2
        val deleteButton = class_4185.method_46430(class_2561.method_43471("selectServer.delete")) { _ -> deleteSelected() }
            .method_46434(x, btnY1, btnW, btnH)
            .method_46431()
        this.deleteButton = deleteButton
        x += btnW + gap
        val editButton = class_4185.method_46430(class_2561.method_43471("selectServer.edit")) { _ -> editSelected() }
            .method_46434(x, btnY1, btnW, btnH)
            .method_46431()
        this.editButton = editButton
        x += btnW + gap
        val addButton = class_4185.method_46430(class_2561.method_43471("selectServer.add")) { _ -> openAdd() }
            .method_46434(x, btnY1, btnW, btnH)
            .method_46431()
        this.addButton = addButton

        x = btnX2 - row2Total / 2
        val connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect")) { _ ->
            connectSelected()
        }.method_46434(x, btnY2, btnW, btnH).method_46431()
        this.connectButton = connectButton
        x += btnW + gap
        val backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) { _ ->
            if (parent != null) {
                class_310.method_1551().method_1507(parent)
            } else {
                class_310.method_1551().method_1507(DlcMaLiLibScreen(null))
            }
        }.method_46434(x, btnY2, btnW, btnH).method_46431()
        this.backButton = backButton

        method_37063(deleteButton)
        method_37063(editButton)
        method_37063(addButton)
        method_37063(connectButton)
        method_37063(backButton)

        // Runs after the buttons exist, so delete, edit and connect start enabled only when the
        // restored selection is valid.
        updateButtonStates()
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        DlcScreenCompat.renderModalBackground(this, context, mouseX, mouseY, delta)

        val centerX = this.field_22789 / 2
        context.method_27534(this.field_22793, this.field_22785, centerX, 20, 0xFFFFFF)

        val top = 50
        val bottom = this.field_22790 - 70
        // Example: height 240 gives bottom 170 and (170-50)/22 = 5 rows, so 8 servers give
        // maxScroll 3; at least one row is counted even on tiny windows.
        val visibleRows = Math.max(1, (bottom - top) / ROW_HEIGHT)
        val maxScroll = Math.max(0, servers.size - visibleRows)
        // Clamped here because the list can shrink after a delete or a resize while scrollIndex
        // keeps its old value.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = top
        for (i in servers.indices) {
            // Only rows in scrollIndex until scrollIndex+visibleRows are drawn, and y advances
            // only for drawn rows, so the first visible row lands at top.
            if (i < scrollIndex || i >= scrollIndex + visibleRows) {
                continue
            }
            val entry = servers[i]
            val isSelected = i == selectedIndex
            if (isSelected) {
                val left = 28
                val right = this.field_22789 - 28
                val rowTop = y + 2
                val rowBottom = y + ROW_HEIGHT
                // Translucent fill, then four 1 px edges drawn as thin rectangles for the outline.
                context.method_25294(left, rowTop, right, rowBottom, 0x33222222)
                // Selection outline
                context.method_25294(left, rowTop, right, rowTop + 1, -1)
                context.method_25294(left, rowBottom - 1, right, rowBottom, -1)
                context.method_25294(left, rowTop, left + 1, rowBottom, -1)
                context.method_25294(right - 1, rowTop, right, rowBottom, -1)
            }

            val title = entry.getDisplayName()
            val subtitle = entry.getKey()
            // The display name goes through DlcTextFormatter.parse; the key is drawn unparsed
            // underneath as a dimmer subtitle.
            context.method_51439(this.field_22793, DlcTextFormatter.parse(title), 36, y + 4, 0xE6E6E6, false)
            context.method_51433(this.field_22793, subtitle, 36, y + 13, 0x9A9A9A, false)
            y += ROW_HEIGHT
        }

        drawScrollBar(context, top, bottom, servers.size, visibleRows, maxScroll)

        if (connecting) {
            context.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.server.connecting"),
                centerX,
                bottom + 4,
                0xC8C8C8
            )
        }

        // Widgets are drawn last so the buttons sit above the rows.
        DlcScreenCompat.renderWidgets(this, context, mouseX, mouseY, delta)
    }

    /**
     * Clicks outside the band or past the last entry go to super so the buttons still work. A hit
     * maps y to a row: mouseY 100 with scrollIndex 2 gives (100-50)/22 = 2, plus 2, which is row
     * 4.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val top = 50
        val bottom = this.field_22790 - 70
        if (mouseY < top || mouseY > bottom) {
            return super.method_25402(mouseX, mouseY, button)
        }
        val index = ((mouseY - top) / ROW_HEIGHT).toInt() + scrollIndex
        if (index < 0 || index >= servers.size) {
            return super.method_25402(mouseX, mouseY, button)
        }
        // Any mouse button selects a row and saves the choice at once; only button 0 counts toward
        // a double click.
        selectedIndex = index
        // Remember last selected server
        DlcServerList.setLastSelectedKey(servers[index].getKey())
        DlcServerList.save()
        updateButtonStates()
        if (button == 0) {
            val now = System.currentTimeMillis()
            // Two left clicks on the same row less than 250 ms apart connect.
            if (lastClickIndex == index && now - lastClickTime < 250L) {
                connectSelected()
                lastClickIndex = -1
                lastClickTime = 0L
            } else {
                lastClickIndex = index
                lastClickTime = now
            }
        }
        return true
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, verticalAmount)
    }

    /**
     * Moves exactly one row per event whatever the amount, with a positive amount scrolling up.
     * Returns false outside the band or when every row fits, so the event is not consumed.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        val top = 50
        val bottom = this.field_22790 - 70
        if (mouseY < top || mouseY > bottom) {
            return false
        }
        val visibleRows = Math.max(1, (bottom - top) / ROW_HEIGHT)
        val maxScroll = Math.max(0, servers.size - visibleRows)
        if (maxScroll <= 0) {
            return false
        }
        val direction = if (verticalAmount > 0) -1 else 1
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + direction))
        return true
    }

    override fun method_25410(client: class_310, width: Int, height: Int) {
        super.method_25410(client, width, height)
        // Calls method_37067, then re-runs method_25426, which reloads the entries and lays the
        // buttons out for the new size.
        method_37067()
        method_25426()
    }

    private fun openAdd() {
        // The callback appends the new entry, saves the whole list and selects the new last index.
        class_310.method_1551().method_1507(
            DlcServerEditScreen(this, null as DlcServerEntry?) { entry ->
                servers.add(entry)
                DlcServerList.setEntries(servers)
                DlcServerList.save()
                selectedIndex = servers.size - 1
                updateButtonStates()
            }
        )
    }

    private fun editSelected() {
        val entry = getSelectedEntry() ?: return
        class_310.method_1551().method_1507(
            DlcServerEditScreen(this, entry) { updated ->
                if (selectedIndex in servers.indices) {
                    servers[selectedIndex] = updated
                    DlcServerList.setEntries(servers)
                    DlcServerList.save()
                }
                updateButtonStates()
            }
        )
    }

    private fun deleteSelected() {
        val entry = getSelectedEntry() ?: return
        val title = class_2561.method_43471("selectServer.deleteQuestion")
        val message = class_2561.method_43469("selectServer.deleteWarning", entry.getDisplayName())
        // On confirm, the selection moves to the row that took the removed one's place, or to the
        // new last row; deleting the only entry leaves -1. This screen is passed back to
        // method_1507 whatever the answer.
        class_310.method_1551().method_1507(class_410(
            { result ->
                if (result && selectedIndex in servers.indices) {
                    servers.removeAt(selectedIndex)
                    if (selectedIndex >= servers.size) {
                        selectedIndex = servers.size - 1
                    }
                    DlcServerList.setEntries(servers)
                    DlcServerList.save()
                }
                updateButtonStates()
                class_310.method_1551().method_1507(this)
            },
            title,
            message
        ))
    }

    private fun connectSelected() {
        // Ignores requests while a fetch is running; with no selection it only posts a
        // notification.
        if (connecting) {
            return
        }
        val entry = getSelectedEntry()
        if (entry == null) {
            var client = class_310.method_1551()
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                client.method_1566(),
                class_2561.method_43471("dlc_manager.server.select_required"),
                class_2561.method_43473()
            )
            return
        }
        connecting = true
        updateButtonStates()
        // fetchInfo runs through supplyAsync, and the callback posts its work with execute, so
        // button states and the screen switch happen on the client's own thread.
        val future = CompletableFuture.supplyAsync<DlcServerInfo?>({ fetchInfo(entry) })
        future.whenComplete { info, error ->
            class_310.method_1551().execute {
                connecting = false
                updateButtonStates()
                // A null info covers both a failed fetch and a thrown exception, because fetchInfo
                // turns exceptions into null.
                if (info == null) {
                    var client = class_310.method_1551()
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        client.method_1566(),
                        class_2561.method_43471("dlc_manager.server.connect_failed"),
                        class_2561.method_43473()
                    )
                    return@execute
                }
                // The fetched info is cached under the entry's key before the server screen opens.
                DlcServerCache.put(entry.getKey(), info)
                class_310.method_1551().method_1507(DlcServerMaLiLibScreen(this, entry, info))
            }
        }
    }

    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            // Passes 5000 to fetchServerInfo and returns null instead of throwing.
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The null checks let this run before the buttons exist. Delete and edit need a valid
     * selection, connect also needs no fetch in progress, and add and back are never changed.
     */
    private fun updateButtonStates() {
        val hasSelection = getSelectedEntry() != null
        if (deleteButton != null) {
            deleteButton!!.field_22763 = hasSelection
        }
        if (editButton != null) {
            editButton!!.field_22763 = hasSelection
        }
        if (connectButton != null) {
            connectButton!!.field_22763 = hasSelection && !connecting
        }
    }

    private fun getSelectedEntry(): DlcServerEntry? {
        return if (selectedIndex in servers.indices) servers[selectedIndex] else null
    }

    /**
     * Draws nothing when all rows fit. The thumb is the track scaled by visibleRows/totalRows, at
     * least 20 px, and moves over maxScroll steps. Example: a track of 120 with 5 of 8 rows gives
     * height 75, and scrollIndex 3 of 3 puts it at top+45, ending at bottom.
     */
    private fun drawScrollBar(
        context: class_332,
        top: Int,
        bottom: Int,
        totalRows: Int,
        visibleRows: Int,
        maxScroll: Int,
    ) {
        if (totalRows <= visibleRows) {
            return
        }
        val barX = this.field_22789 - 20
        val barWidth = 6
        val barHeight = Math.max(20, (bottom - top) * visibleRows / Math.max(1, totalRows))
        val track = bottom - top
        val barY = top + (track - barHeight) * scrollIndex / Math.max(1, maxScroll)
        context.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B.toInt())
        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }
}
