/*
 * Asks for a port and password for a server entry, fetches the server's info in the background
 * and, on success, stores the entry and opens a management screen. startConnect validates the port
 * through parsePort, writes port and password into the shared entry object, then runs fetchInfo on
 * a CompletableFuture and handles the outcome on the client thread. A null result only raises a
 * notification; a non-null one is persisted by saveEntry, cached in DlcServerCache under the
 * entry's key, and leads to DlcServerManagerScreen or DlcServerMaLiLibScreen depending on
 * openServerManagerOnSuccess.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import java.util.concurrent.CompletableFuture
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcServerPasswordScreen @JvmOverloads constructor(
    private val parent: net.minecraft.class_437?,
    private val entry: DlcServerEntry,
    private val autoConnect: Boolean,
    private val openServerManagerOnSuccess: Boolean = false
) : class_437(class_2561.method_43471("dlc_manager.server.password_title")) {
    private var portField: class_342? = null
    private var passwordField: class_342? = null
    private var connectButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * Set for the whole of one fetch; it gates startConnect and, through updateButtonState,
     * disables both buttons.
     */
    private var connecting = false

    override fun method_25426() {
        val fieldWidth = min(260, field_22789 - 40)
        val fieldHeight = 18
        val centerX = field_22789 / 2
        // Vertical layout from startY: port field, password field 24 below, buttons 56 below.
        val startY = field_22790 / 2 - 32
        val portWidget = class_342(
            field_22793,
            centerX - fieldWidth / 2,
            startY,
            fieldWidth,
            fieldHeight,
            class_2561.method_43473()
        )
        portWidget.method_1852(entry.port.toString())
        // Only all-digit text passes this predicate, empty text included, so parsePort never sees
        // signs or letters but can still see an overlong number.
        portWidget.method_1890 { value -> value.chars().allMatch { char -> Character.isDigit(char) } }
        method_37063(portWidget)
        portField = portWidget

        val passwordWidget = class_342(
            field_22793,
            centerX - fieldWidth / 2,
            startY + 24,
            fieldWidth,
            fieldHeight,
            class_2561.method_43473()
        )
        if (entry.password != null) {
            passwordWidget.method_1852(entry.password)
        }
        method_37063(passwordWidget)
        passwordField = passwordWidget

        val buttonWidth = 90
        val buttonHeight = 20
        // Buttons sit 6 either side of the centre, 12 apart: connect starts at centerX minus 96,
        // back at centerX plus 6.
        val buttonY = startY + 56
        connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect")) {
            startConnect()
        }.method_46434(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight).method_46431()
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(centerX + 6, buttonY, buttonWidth, buttonHeight).method_46431()
        connectButton?.let { method_37063(it) }
        backButton?.let { method_37063(it) }
        updateButtonState()
        // With autoConnect, a saved non-blank password starts the connection as soon as the
        // widgets exist, without a click.
        if (autoConnect && !entry.password.isNullOrBlank()) {
            startConnect()
        }
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        guiGraphics.method_27534(field_22793, field_22785, centerX, field_22790 / 2 - 60, 0xFFFFFF)
        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43469("dlc_manager.server.address", entry.host ?: ""),
            centerX,
            field_22790 / 2 - 48,
            0xC8C8C8
        )
        portField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.port", it) }
        passwordField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.password", it) }
        // Button state is reapplied every frame as well as at each change of connecting.
        updateButtonState()
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawFieldLabel(guiGraphics: class_332, key: String, field: class_342) {
        val labelWidth = field_22793.method_27525(class_2561.method_43471(key))
        // The label ends 8 left of the field and is clamped to x 8 on narrow screens, where it may
        // overlap the field.
        var x = field.method_46426() - labelWidth - 8
        if (x < 8) {
            x = 8
        }
        // Centred by halving the gap between widget height and field_2000: height 18 and
        // field_2000 of 9 give an offset of 4 after integer division.
        val y = field.method_46427() + (field.method_25364() - field_22793.field_2000) / 2
        guiGraphics.method_51439(field_22793, class_2561.method_43471(key), x, y, 0xC8C8C8, false)
    }

    private fun updateButtonState() {
        connectButton?.field_22763 = !connecting
        backButton?.field_22763 = !connecting
    }

    private fun startConnect() {
        if (connecting) return
        val port = parsePort()
        if (port <= 0) return
        connecting = true
        // The entry is updated before the fetch because fetchInfo reads port and password from it;
        // these values remain on the entry even if the fetch fails.
        entry.port = port
        entry.password = passwordField?.method_1882()?.trim().orEmpty()
        updateButtonState()
        CompletableFuture.supplyAsync {
            fetchInfo(entry)
        }.whenComplete { info, _ ->
            class_310.method_1551().execute {
                connecting = false
                updateButtonState()
                // fetchInfo turns exceptions into null, so null is the failure signal here and the
                // throwable argument is not consulted.
                if (info == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.connect_failed"),
                        class_2561.method_43473()
                    )
                    return@execute
                }
                saveEntry(entry)
                DlcServerCache.put(entry.getKey(), info)
                if (openServerManagerOnSuccess) {
                    class_310.method_1551().method_1507(
                        DlcServerManagerScreen(parent, entry, info, DlcServerManagerScreen.Tab.SERVERS, true)
                    )
                } else {
                    class_310.method_1551().method_1507(DlcServerMaLiLibScreen(parent, entry, info))
                }
            }
        }
    }

    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            null
        }
    }

    private fun saveEntry(entry: DlcServerEntry) {
        // Reloads the stored list first so the change merges into the currently saved entries.
        DlcServerList.load()
        val updated = ArrayList(DlcServerList.getEntries())
        var replaced = false
        for (index in updated.indices) {
            val existing = updated[index] ?: continue
            // Matching is by getKey; the first match takes the new password and port, and its name
            // is replaced only by a non-blank one.
            if (entry.getKey() == existing.getKey()) {
                existing.password = entry.password
                existing.port = entry.port
                if (!entry.name.isNullOrBlank()) {
                    existing.name = entry.name
                }
                replaced = true
                break
            }
        }
        // With no match the entry object itself is appended.
        if (!replaced) {
            updated.add(entry)
        }
        DlcServerList.setEntries(updated)
        DlcServerList.setLastSelectedKey(entry.getKey())
        DlcServerList.save()
    }

    private fun parsePort(): Int {
        // Falls back to the entry's current port when there is no field or its text is blank after
        // trimming.
        val field = portField ?: return entry.port
        val value = field.method_1882().trim()
        if (value.isEmpty()) return entry.port
        return try {
            val port = value.toInt()
            // 0 or 70000 fail the range check, and a digit string too long for Int such as
            // 99999999999 throws; both notify and return -1, which startConnect treats as abort.
            if (port in 1..65535) {
                port
            } else {
                DlcScreenCompat.addOrUpdatePeriodicNotification(
                    class_310.method_1551().method_1566(),
                    class_2561.method_43471("dlc_manager.server.port_invalid"),
                    class_2561.method_43473()
                )
                -1
            }
        } catch (e: NumberFormatException) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                class_310.method_1551().method_1566(),
                class_2561.method_43471("dlc_manager.server.port_invalid"),
                class_2561.method_43473()
            )
            -1
        }
    }
}
