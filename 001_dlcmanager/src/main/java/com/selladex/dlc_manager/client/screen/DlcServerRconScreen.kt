/*
 * Lets the user test RCON access to the server in `entry` and, once a test succeeds, switches to a
 * hub of buttons that open the players, console and quick-command screens. The connectOnly flag
 * picks the mode, and method_25426 rebuilds the widgets for whichever mode is current, so
 * connect() flips the flag and calls method_25426 again after a successful probe. The probe and
 * fetchRconInfo run on CompletableFuture background threads, and each result is passed back
 * through class_310.method_1551().execute before it touches fields or widgets. Port and password
 * start from the entry, and a successful connection writes them back into DlcServerList.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.server.DlcServerRconInfo
import com.selladex.dlc_manager.server.DlcRconClient
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import java.util.ArrayList
import java.util.concurrent.CompletableFuture

/**
 * The back button returns to parent; entry may be null, in which case the host is drawn empty and
 * connect() returns without starting a probe.
 */
class DlcServerRconScreen(private val parent: class_437?, private val entry: DlcServerEntry?) :
    class_437(class_2561.method_43471("dlc_manager.server.rcon_title")) {
    private var portField: class_342? = null
    private var passwordField: class_342? = null
    private var connectButton: class_4185? = null
    private var backButton: class_4185? = null
    private var playersButton: class_4185? = null
    private var consoleButton: class_4185? = null
    private var quickButton: class_4185? = null
    /**
     * rconEnabled and passwordSet are set only by loadRconInfo and serve only to choose the status
     * text.
     */
    private var rconEnabled = false
    private var passwordSet = false
    private var connected = false
    private var loadingInfo = false
    /**
     * Starts true and becomes false only after a successful probe in connect(), which then
     * rebuilds the screen as the hub.
     */
    private var connectOnly = true
    /**
     * initConnectPanel can run again when the screen is rebuilt, so this flag limits the automatic
     * connect to once per screen instance.
     */
    private var autoConnectAttempted = false
    /**
     * True while a probe is running; updateButtonStates disables the connect button for that time.
     */
    private var connectingRcon = false
    private var statusText: String? = null
    private var rconPort = 25575
    private var rconPassword = ""

    override fun method_25426() {
        method_37067()
        // Runs on every rebuild, including the one from connect(); by then saveRconConfig has
        // written the same port and password into entry, so re-reading them changes nothing.
        loadSavedRcon()
        if (connectOnly) {
            initConnectPanel()
        } else {
            initHubPanel()
        }
    }

    private fun initConnectPanel() {
        val centerX = field_22789 / 2
        val y = 60
        // Width is capped by the screen, e.g. a 260-wide screen gives min(220, 180) = 180, and
        // fieldX = 130 - 90 = 40 centres the field.
        val fieldWidth = kotlin.math.min(220, field_22789 - 80)
        val fieldX = centerX - fieldWidth / 2
        portField = class_342(field_22793, fieldX, y + 18, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.rcon_port"))
        passwordField = class_342(field_22793, fieldX, y + 44, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.rcon_password"))
        portField?.method_1880(16)
        passwordField?.method_1880(256)
        portField?.method_1852(rconPort.toString())
        passwordField?.method_1852(rconPassword)
        method_37063(portField!!)
        method_37063(passwordField!!)

        val btnY = y + 76
        val buttonWidth = 90
        val gap = 8
        val totalWidth = buttonWidth * 2 + gap
        // Two 90-wide buttons plus an 8 gap span 188, so the pair starts 94 left of centre.
        val startX = centerX - totalWidth / 2
        connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_connect")) { connect() }
            .method_46434(startX, btnY, buttonWidth, 20)
            .method_46431()
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) { class_310.method_1551().method_1507(parent) }
            .method_46434(startX + buttonWidth + gap, btnY, buttonWidth, 20)
            .method_46431()
        method_37063(connectButton!!)
        method_37063(backButton!!)

        // Runs alongside the auto-connect below; when its callback arrives it may replace the port
        // text with the port the server reports.
        loadRconInfo()
        updateButtonStates()
        // Connect automatically once when a saved password is available
        if (!autoConnectAttempted && rconPassword.isNotBlank()) {
            // Set before calling connect() so a later rebuild does not probe again.
            autoConnectAttempted = true
            connect()
        }
    }

    private fun initHubPanel() {
        val centerX = field_22789 / 2
        val startY = 80
        val buttonWidth = 140
        val buttonHeight = 20
        val gap = 8

        playersButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_players")) { openPlayers() }
            .method_46434(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
            .method_46431()
        consoleButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_console")) { openConsole() }
            .method_46434(centerX - buttonWidth / 2, startY + buttonHeight + gap, buttonWidth, buttonHeight)
            .method_46431()
        quickButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_common")) { openQuickCommands() }
            .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight)
            .method_46431()
        // Buttons sit at y 80, 108 and 136; back goes at 80 + 28 * 3 + 6 = 170, leaving an extra 6
        // of space above it.
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) { class_310.method_1551().method_1507(parent) }
            .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight)
            .method_46431()
        method_37063(playersButton!!)
        method_37063(consoleButton!!)
        method_37063(quickButton!!)
        method_37063(backButton!!)
        updateButtonStates()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF)
        val host = entry?.host ?: ""
        val hostValue = host
        val hostLabel = class_2561.method_43471("dlc_manager.server.rcon_host")
        val hostLabelWidth = field_22793.method_27525(hostLabel)
        // The label starts 120 left of centre, and the host value follows it after the label's
        // width plus 6.
        val hostX = field_22789 / 2 - 120
        guiGraphics.method_51439(field_22793, hostLabel, hostX, 42, 0xC8C8C8, false)
        guiGraphics.method_51433(field_22793, hostValue, hostX + hostLabelWidth + 6, 42, 0xE6E6E6, false)
        if (!statusText.isNullOrBlank()) {
            guiGraphics.method_25300(field_22793, statusText ?: "", field_22789 / 2, 60, 0xC8C8C8)
        }
        if (connectOnly) {
            val portField = portField
            if (portField != null) {
                val label = class_2561.method_43471("dlc_manager.server.rcon_port")
                // Each label is right-aligned to end 6 left of its field and drawn 6 below the
                // field's top.
                val labelX = portField.method_46426() - field_22793.method_27525(label) - 6
                guiGraphics.method_51439(field_22793, label, labelX, portField.method_46427() + 6, 0xC8C8C8, false)
            }
            val passwordField = passwordField
            if (passwordField != null) {
                val label = class_2561.method_43471("dlc_manager.server.rcon_password")
                val labelX = passwordField.method_46426() - field_22793.method_27525(label) - 6
                guiGraphics.method_51439(field_22793, label, labelX, passwordField.method_46427() + 6, 0xC8C8C8, false)
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun method_25393() {
        // Re-applies the enabled flags, because the async callbacks change connected and
        // connectingRcon outside of init.
        updateButtonStates()
    }

    private fun connect() {
        val host = entry?.host ?: ""
        // A port that is missing, non-numeric or out of range becomes 25575 (see parsePort), so
        // the probe never gets an invalid port.
        val port = parsePort()
        val password = passwordField?.method_1882() ?: ""
        if (host.isBlank()) {
            return
        }
        connectingRcon = true
        // These values are kept before the outcome is known, so a failed attempt still replaces
        // the port and password that the child screens receive.
        rconPort = port
        rconPassword = password
        updateButtonStates()
        // A harmless "list" command is used to check the connection
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, "list", 8000)
        }
        // If the future completes exceptionally, response is null, so a thrown error is handled
        // the same way as a failed command.
        future.whenComplete { response, _ ->
            class_310.method_1551().execute {
                connectingRcon = false
                if (response == null) {
                    connected = false
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.rcon_connect_failed"),
                        class_2561.method_43473()
                    )
                } else {
                    connected = true
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_connected").string
                    // Saving happens before the rebuild, so loadSavedRcon in method_25426 reads
                    // back the values that just worked.
                    saveRconConfig()
                    connectOnly = false
                    // With connectOnly now false, this rebuild shows the hub instead of the
                    // fields.
                    method_25426()
                }
                updateButtonStates()
            }
        }
    }

    private fun openPlayers() {
        // Each child screen gets this screen as its parent plus the port and password stored by
        // the last connect().
        class_310.method_1551().method_1507(DlcServerRconPlayersScreen(this, entry, rconPort, rconPassword))
    }

    private fun openConsole() {
        class_310.method_1551().method_1507(DlcServerRconConsoleScreen(this, entry, rconPort, rconPassword))
    }

    private fun openQuickCommands() {
        class_310.method_1551().method_1507(DlcServerRconQuickScreen(this, entry, rconPort, rconPassword))
    }

    private fun parsePort(): Int {
        // Without a port field the last stored port is used unchanged.
        val field = portField ?: return rconPort
        val text = field.method_1882().trim()
        var port = 25575
        try {
            port = text.toInt()
        } catch (ignored: NumberFormatException) {
        }
        // Examples: "25580" gives 25580, while "abc", "" and "70000" all fall back to 25575.
        if (port < 1 || port > 65535) {
            port = 25575
        }
        return port
    }

    private fun loadRconInfo() {
        // Prevents a second fetch while one is in progress, for example when the panel is rebuilt
        // quickly.
        if (loadingInfo) {
            return
        }
        loadingInfo = true
        val future = CompletableFuture.supplyAsync { fetchRconInfo() }
        future.whenComplete { info, _ ->
            class_310.method_1551().execute {
                loadingInfo = false
                if (info != null) {
                    rconEnabled = info.enabled
                    passwordSet = info.passwordSet
                    // Replaces whatever the user typed with the port reported by the server.
                    portField?.method_1852(info.port.toString())
                }
                // When info is null, the earlier flags are kept, which at start means rconEnabled
                // is false and "disabled" is shown. Checks run in order: disabled, then password
                // missing, then not connected; if all pass, the status text is left as is.
                if (!rconEnabled) {
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_disabled").string
                } else if (!passwordSet) {
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_password_missing").string
                } else if (!connected) {
                    statusText = class_2561.method_43471("dlc_manager.server.rcon_disconnected").string
                }
                updateButtonStates()
            }
        }
    }

    private fun fetchRconInfo(): DlcServerRconInfo? {
        return try {
            DlcServerConnection.fetchRconInfo(entry, 8000)
        } catch (ignored: Exception) {
            null
        }
    }

    private fun updateButtonStates() {
        // In connect mode only the connect button is managed; the back button stays enabled.
        if (connectOnly) {
            connectButton?.field_22763 = !connectingRcon
            return
        }
        val enable = connected
        playersButton?.field_22763 = enable
        consoleButton?.field_22763 = enable
        quickButton?.field_22763 = enable
    }

    private fun loadSavedRcon() {
        val current = entry ?: return
        // Only a positive saved port replaces the default 25575.
        if (current.rconPort > 0) {
            rconPort = current.rconPort
        }
        if (current.rconPassword != null) {
            val savedPassword = current.rconPassword ?: ""
            rconPassword = savedPassword
        }
    }

    /**
     * Updates entry in place, then merges it into the stored list and saves.
     */
    private fun saveRconConfig() {
        val current = entry ?: return
        current.rconPort = rconPort
        current.rconPassword = rconPassword
        // Reloading first means the saved list is the stored one plus this change, not a stale
        // copy.
        DlcServerList.load()
        val list = ArrayList(DlcServerList.getEntries())
        var updated = false
        for (item in list) {
            if (item == null) {
                continue
            }
            // Entries are matched by getKey(); only the first match is updated, and if none
            // matches, entry is appended.
            if (current.getKey() == item.getKey()) {
                item.rconPort = rconPort
                item.rconPassword = rconPassword
                updated = true
                break
            }
        }
        if (!updated) {
            list.add(current)
        }
        DlcServerList.setEntries(list)
        DlcServerList.save()
    }
}
