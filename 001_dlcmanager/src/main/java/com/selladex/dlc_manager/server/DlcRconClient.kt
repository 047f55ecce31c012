package com.selladex.dlc_manager.server

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * A Source-RCON client as Minecraft's RCON speaks it: little-endian packets `length, requestId, type, body, 0, 0`;
 * login is type 3 (answered with id -1 on a wrong password), a command is type 2, its output comes back as type 0
 * packets of at most 4096 bytes each.
 */
object DlcRconClient {
    private const val LOGIN = 3
    private const val COMMAND = 2
    private const val AUTH_RESPONSE = 2
    private const val MAX_PAYLOAD = 4096

    private class Packet(val id: Int, val type: Int, val body: ByteArray)

    /** Runs one command and returns its output ("" when there is none), or null on any failure. */
    @JvmStatic
    fun execute(host: String?, port: Int, password: String?, command: String?, timeoutMs: Int): String? {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host ?: "", port), timeoutMs)
                socket.soTimeout = timeoutMs
                val input = DataInputStream(socket.getInputStream().buffered())
                val output = socket.getOutputStream()
                send(output, 1, LOGIN, password ?: "")
                var auth = read(input)
                if (auth.type != AUTH_RESPONSE) auth = read(input) // Source servers send an empty reply first
                if (auth.id != 1) return null
                send(output, 2, COMMAND, command ?: "")
                val text = StringBuilder()
                while (true) {
                    val packet = try {
                        read(input)
                    } catch (e: SocketTimeoutException) {
                        if (text.isEmpty()) throw e else break
                    }
                    if (packet.id != 2) continue
                    text.append(String(packet.body, StandardCharsets.UTF_8))
                    // A full-size packet means the output was split and more follows.
                    if (packet.body.size < MAX_PAYLOAD) break
                }
                text.toString()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun send(output: OutputStream, id: Int, type: Int, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.allocate(14 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(10 + bytes.size).putInt(id).putInt(type).put(bytes).put(0).put(0)
        output.write(buffer.array())
        output.flush()
    }

    private fun read(input: DataInputStream): Packet {
        val header = ByteArray(4)
        input.readFully(header)
        val length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).int
        if (length < 10 || length > 1 shl 20) throw IOException("bad RCON packet length $length")
        val data = ByteArray(length)
        input.readFully(data)
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        return Packet(buffer.int, buffer.int, data.copyOfRange(8, length - 2))
    }
}
