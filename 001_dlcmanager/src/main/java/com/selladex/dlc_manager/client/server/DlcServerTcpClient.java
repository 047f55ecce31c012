/*
 * Runs a client for a line-based JSON protocol over TCP, where each message is one JSON object on
 * its own line. Each request opens a fresh socket, sends a hello with the password and optional
 * language, player name and UUID, then sends one request type and reads the replies in lock-step.
 * A failed handshake throws IOException. A missing reply, or one of the wrong type, becomes null
 * or false. Uploads and pushes stream Base64 chunks framed by init and finish messages that share
 * a random transfer id, and push first packs local DLC, config and game-root files into a
 * temporary zip.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.PlatformServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DlcServerTcpClient {
    /**
     * One shared Gson instance is used for every line that is parsed or written and for mapping
     * array elements onto the result classes. Gson instances are thread-safe, so concurrent calls
     * from different threads can share it.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Result of applyChangesWithResponse. Both flags stay false unless the apply reply carries
     * them as true.
     */
    public static final class ApplyResponse {
        public boolean ok;
        public boolean requiresRestart;
    }

    /**
     * 65536 bytes per read, used by uploads, pushes and zip copying. A full chunk becomes 87384
     * Base64 characters (ceil(65536 / 3) = 21846 groups of 4), so each chunk line stays bounded no
     * matter how large the file is.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * Convenience overload with no player identity, so the hello omits the player and uuid fields.
     */
    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
        return fetchServerInfo(entry, timeoutMs, null, null);
    }

    /**
     * Sends a list request after the hello and builds a DlcServerInfo from the reply. It returns
     * null when the stream ends, when the line is blank or when the reply type is not list, so a
     * reply meant for another request is never read as a server summary.
     */
    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject listReq = new JsonObject();
            listReq.addProperty("type", "list");
            writeLine(writer, listReq);

            JsonObject response = readObject(reader);
            if (response == null) return null;
            if (!response.has("type") || !"list".equals(response.get("type").getAsString())) return null;

            DlcServerInfo info = new DlcServerInfo();
            // getString yields null for an absent or JSON-null field, so the version fields may be
            // null on the result.
            info.baseVersion = getString(response, "base");
            info.dlcVersion = getString(response, "dlc");
            // getInt turns an absent or non-numeric count into 0 instead of throwing, which keeps
            // the summary usable when the server leaves a count out.
            info.remoteMissing = getInt(response, "remoteMissing");
            info.requiredMissing = getInt(response, "requiredMissing");
            // hasRequired is true when the server sets the flag or when requiredMissing is
            // positive. For example, {"requiredMissing":2} with no hasRequired field still ends
            // with hasRequired true.
            info.hasRequired = response.has("hasRequired") && response.get("hasRequired").getAsBoolean();
            if (!info.hasRequired && info.requiredMissing > 0) {
                info.hasRequired = true;
            }

            java.util.List<DlcServerItem> items = new java.util.ArrayList<>();
            // Elements that are not objects are skipped, and Gson maps the remaining ones onto
            // DlcServerItem by field name. An absent or non-array items field gives an empty list,
            // not null.
            if (response.has("items") && response.get("items").isJsonArray()) {
                response.getAsJsonArray("items").forEach(el -> {
                    if (!el.isJsonObject()) return;
                    DlcServerItem item = GSON.fromJson(el, DlcServerItem.class);
                    if (item != null) items.add(item);
                });
            }
            info.items = items;
            return info;
        }
    }

    /**
     * Overload without player identity, which delegates with null name and UUID.
     */
    public static boolean downloadMissingRemote(DlcServerEntry entry, int timeoutMs) throws IOException {
        return downloadMissingRemote(entry, timeoutMs, null, null);
    }

    /**
     * Asks the server to download its missing remote content. Unlike most requests here, it does
     * not check the reply type, so any reply with ok true counts as success.
     */
    public static boolean downloadMissingRemote(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "remote_download");
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null) return false;
            return response.has("ok") && response.get("ok").getAsBoolean();
        }
    }

    /**
     * Sends remote_list with the client language and maps the items array onto
     * DlcServerRemoteItem. A rejected or mismatched reply gives null, while a valid reply with no
     * items gives an empty list, so callers can tell a failure apart from having nothing missing.
     */
    public static java.util.List<com.selladex.dlc_manager.client.server.DlcServerRemoteItem> fetchRemoteMissingList(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "remote_list");
            // The language is added only when the platform reports a non-blank code, letting the
            // server pick its own default otherwise.
            addLang(request);
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"remote_list".equals(response.get("type").getAsString())) {
                return null;
            }
            java.util.List<com.selladex.dlc_manager.client.server.DlcServerRemoteItem> items = new java.util.ArrayList<>();
            if (response.has("items") && response.get("items").isJsonArray()) {
                response.getAsJsonArray("items").forEach(el -> {
                    if (el.isJsonObject()) {
                        com.selladex.dlc_manager.client.server.DlcServerRemoteItem item =
                                GSON.fromJson(el, com.selladex.dlc_manager.client.server.DlcServerRemoteItem.class);
                        if (item != null) items.add(item);
                    }
                });
            }
            return items;
        }
    }

    /**
     * Starts a remote download for the given keys and returns the server's status snapshot. A null
     * or empty key list leaves the keys field out entirely. A list with only blank entries still
     * sends an empty array, for example ["a", " ", null] is sent as ["a"] and [" "] is sent as [].
     */
    public static com.selladex.dlc_manager.client.server.DlcServerRemoteStatus startRemoteDownload(DlcServerEntry entry, int timeoutMs, java.util.List<String> keys, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "remote_download_start");
            addLang(request);
            if (keys != null && !keys.isEmpty()) {
                JsonArray arr = new JsonArray();
                for (String key : keys) {
                    if (key != null && !key.isBlank()) {
                        arr.add(key);
                    }
                }
                request.add("keys", arr);
            }
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"remote_download_start".equals(response.get("type").getAsString())) {
                return null;
            }
            // Gson maps the nested status object onto DlcServerRemoteStatus. A reply without that
            // object returns null, the same value as a failed request.
            if (response.has("status") && response.get("status").isJsonObject()) {
                return GSON.fromJson(response.get("status"), com.selladex.dlc_manager.client.server.DlcServerRemoteStatus.class);
            }
            return null;
        }
    }

    /**
     * Polling counterpart of startRemoteDownload. It sends no keys and expects a
     * remote_download_status reply carrying the same status shape.
     */
    public static com.selladex.dlc_manager.client.server.DlcServerRemoteStatus fetchRemoteDownloadStatus(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "remote_download_status");
            addLang(request);
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"remote_download_status".equals(response.get("type").getAsString())) {
                return null;
            }
            if (response.has("status") && response.get("status").isJsonObject()) {
                return GSON.fromJson(response.get("status"), com.selladex.dlc_manager.client.server.DlcServerRemoteStatus.class);
            }
            return null;
        }
    }

    /**
     * Sends required_list with the language and maps each object in items onto
     * DlcServerRequiredItem. It returns null on a rejected reply and an empty list when items is
     * absent.
     */
    public static java.util.List<DlcServerRequiredItem> fetchRequiredList(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_list");
            addLang(request);
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_list".equals(response.get("type").getAsString())) {
                return null;
            }
            java.util.List<DlcServerRequiredItem> items = new java.util.ArrayList<>();
            if (response.has("items") && response.get("items").isJsonArray()) {
                response.getAsJsonArray("items").forEach(el -> {
                    if (el.isJsonObject()) {
                        DlcServerRequiredItem item = GSON.fromJson(el, DlcServerRequiredItem.class);
                        if (item != null) items.add(item);
                    }
                });
            }
            return items;
        }
    }

    /**
     * Starts a download of required content by id and returns the status snapshot. Ids are
     * filtered like the keys in startRemoteDownload, and a null or empty list sends no ids field.
     */
    public static com.selladex.dlc_manager.client.server.DlcServerRequiredStatus startRequiredDownload(DlcServerEntry entry, int timeoutMs, java.util.List<String> ids, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_download_start");
            addLang(request);
            if (ids != null && !ids.isEmpty()) {
                JsonArray arr = new JsonArray();
                for (String id : ids) {
                    if (id != null && !id.isBlank()) {
                        arr.add(id);
                    }
                }
                request.add("ids", arr);
            }
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_download_start".equals(response.get("type").getAsString())) {
                return null;
            }
            if (response.has("status") && response.get("status").isJsonObject()) {
                return GSON.fromJson(response.get("status"), com.selladex.dlc_manager.client.server.DlcServerRequiredStatus.class);
            }
            return null;
        }
    }

    /**
     * Polling counterpart of startRequiredDownload. It matches the required_download_status reply
     * type and maps its status object.
     */
    public static com.selladex.dlc_manager.client.server.DlcServerRequiredStatus fetchRequiredDownloadStatus(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_download_status");
            addLang(request);
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_download_status".equals(response.get("type").getAsString())) {
                return null;
            }
            if (response.has("status") && response.get("status").isJsonObject()) {
                return GSON.fromJson(response.get("status"), com.selladex.dlc_manager.client.server.DlcServerRequiredStatus.class);
            }
            return null;
        }
    }

    /**
     * Asks the server to cancel the running required download. The result comes from the reply's
     * canceled field, not from ok, and is false when the reply type does not match. This request
     * carries no language.
     */
    public static boolean cancelRequiredDownload(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_download_cancel");
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_download_cancel".equals(response.get("type").getAsString())) {
                return false;
            }
            return response.has("canceled") && response.get("canceled").getAsBoolean();
        }
    }

    /**
     * Sends required_uninstall with the filtered ids. Success needs both the matching reply type
     * and ok true.
     */
    public static boolean uninstallRequired(DlcServerEntry entry, int timeoutMs, java.util.List<String> ids, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_uninstall");
            if (ids != null && !ids.isEmpty()) {
                JsonArray arr = new JsonArray();
                for (String id : ids) {
                    if (id != null && !id.isBlank()) {
                        arr.add(id);
                    }
                }
                request.add("ids", arr);
            }
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_uninstall".equals(response.get("type").getAsString())) {
                return false;
            }
            return response.has("ok") && response.get("ok").getAsBoolean();
        }
    }

    /**
     * Sends required_apply with the filtered ids. The reply is judged like uninstallRequired: the
     * type must match and ok must be true.
     */
    public static boolean applyRequired(DlcServerEntry entry, int timeoutMs, java.util.List<String> ids, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "required_apply");
            if (ids != null && !ids.isEmpty()) {
                JsonArray arr = new JsonArray();
                for (String id : ids) {
                    if (id != null && !id.isBlank()) {
                        arr.add(id);
                    }
                }
                request.add("ids", arr);
            }
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"required_apply".equals(response.get("type").getAsString())) {
                return false;
            }
            return response.has("ok") && response.get("ok").getAsBoolean();
        }
    }

    /**
     * Overload that collapses a null ApplyResponse, meaning a missing reply, into false, and drops
     * the restart flag.
     */
    public static boolean applyChanges(DlcServerEntry entry, int timeoutMs, java.util.List<DlcServerItem> items) throws IOException {
        ApplyResponse response = applyChangesWithResponse(entry, timeoutMs, items, null, null);
        return response != null && response.ok;
    }

    /**
     * Same collapse to a boolean as the overload above, but with the player identity passed
     * through to the hello.
     */
    public static boolean applyChanges(DlcServerEntry entry, int timeoutMs, java.util.List<DlcServerItem> items, String playerName, String playerUuid) throws IOException {
        ApplyResponse response = applyChangesWithResponse(entry, timeoutMs, items, playerName, playerUuid);
        return response != null && response.ok;
    }

    /**
     * Runs several requests on one connection: one set request per non-null item, then a single
     * apply. Each set reply is read before the next request is sent, so the apply reply cannot be
     * mistaken for a leftover set reply. The set replies are not inspected beyond being present. A
     * null or empty item list sends apply straight after the hello.
     */
    public static ApplyResponse applyChangesWithResponse(DlcServerEntry entry, int timeoutMs, java.util.List<DlcServerItem> items, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            if (items != null) {
                for (DlcServerItem item : items) {
                    if (item == null) continue;
                    JsonObject setReq = new JsonObject();
                    setReq.addProperty("type", "set");
                    setReq.addProperty("id", item.id);
                    setReq.addProperty("enabled", item.enabled);
                    writeLine(writer, setReq);
                    JsonObject setResp = readObject(reader);
                    // A missing set reply means the stream ended or a blank line arrived. The
                    // method then returns null without sending apply, so no partial change set is
                    // applied from this call.
                    if (setResp == null) return null;
                }
            }

            JsonObject applyReq = new JsonObject();
            applyReq.addProperty("type", "apply");
            writeLine(writer, applyReq);

            JsonObject applyResp = readObject(reader);
            if (applyResp == null) return null;
            ApplyResponse response = new ApplyResponse();
            // Both flags default to false when absent. For example, {"ok":true} gives ok true and
            // requiresRestart false.
            response.ok = applyResp.has("ok") && applyResp.get("ok").getAsBoolean();
            response.requiresRestart = applyResp.has("requiresRestart") && applyResp.get("requiresRestart").getAsBoolean();
            return response;
        }
    }

    /**
     * Asks the server to restart and returns the ok flag from whatever single reply arrives,
     * without checking its type.
     */
    public static boolean restartServer(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "server_restart");
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            return response != null && response.has("ok") && response.get("ok").getAsBoolean();
        }
    }

    /**
     * Downloads a server file into target through a .part sibling. After the init is accepted, it
     * reads chunk messages until a finish message, the end of the stream or a message with no
     * type. Only a finish with ok true moves the temp file over target. Every other ending deletes
     * the temp file and returns false.
     */
    public static boolean downloadFile(DlcServerEntry entry, int timeoutMs, String path, Path target, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject request = new JsonObject();
            request.addProperty("type", "file_download_init");
            // A null path is sent as an empty string, because the server request always has a path
            // field.
            request.addProperty("path", path == null ? "" : path);
            writeLine(writer, request);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"file_download_init".equals(response.get("type").getAsString())) {
                return false;
            }
            if (!response.has("ok") || !response.get("ok").getAsBoolean()) {
                return false;
            }

            // The parent directories are created first so that opening the temp file cannot fail
            // for a missing folder.
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // For example, a target of mods/a.jar writes to mods/a.jar.part in the same directory,
            // so the final move stays within one folder.
            Path temp = target.resolveSibling(target.getFileName().toString() + ".part");
            boolean ok = false;
            try (OutputStream out = Files.newOutputStream(temp)) {
                while (true) {
                    JsonObject chunk = readObject(reader);
                    // Treating an ended stream or an untyped message as the end keeps ok false, so
                    // a cut-off transfer is discarded rather than installed.
                    if (chunk == null || !chunk.has("type")) {
                        break;
                    }
                    String type = chunk.get("type").getAsString();
                    if ("file_download_chunk".equals(type)) {
                        // A chunk with absent or blank data writes nothing but keeps the loop
                        // going. The decoded bytes are appended in the order the chunks arrive.
                        String data = chunk.has("data") ? chunk.get("data").getAsString() : "";
                        if (!data.isBlank()) {
                            byte[] decoded = Base64.getDecoder().decode(data);
                            out.write(decoded);
                        }
                        continue;
                    }
                    // The outcome comes only from the finish message's ok field. Message types
                    // other than chunk and finish are ignored and the loop reads on.
                    if ("file_download_finish".equals(type)) {
                        ok = chunk.has("ok") && chunk.get("ok").getAsBoolean();
                        break;
                    }
                }
            } catch (IOException ignored) {
                ok = false;
            }

            if (ok) {
                // REPLACE_EXISTING overwrites any earlier copy. The target is replaced only after
                // the server reports the transfer finished with ok true.
                Files.move(temp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            // Failing to delete the leftover .part file is ignored, and the method still reports
            // false.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {}
            return false;
        }
    }

    /**
     * Overload without player identity.
     */
    public static java.util.List<DlcServerUpdateInfo> fetchUpdates(DlcServerEntry entry, int timeoutMs) throws IOException {
        return fetchUpdates(entry, timeoutMs, null, null);
    }

    /**
     * Sends update_list and maps each object in the updates array onto DlcServerUpdateInfo. It
     * returns null for a missing or mismatched reply and an empty list when updates is absent.
     */
    public static java.util.List<DlcServerUpdateInfo> fetchUpdates(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject listReq = new JsonObject();
            listReq.addProperty("type", "update_list");
            writeLine(writer, listReq);

            JsonObject response = readObject(reader);
            if (response == null) return null;
            if (!response.has("type") || !"update_list".equals(response.get("type").getAsString())) return null;

            java.util.List<DlcServerUpdateInfo> updates = new java.util.ArrayList<>();
            if (response.has("updates") && response.get("updates").isJsonArray()) {
                response.getAsJsonArray("updates").forEach(el -> {
                    if (!el.isJsonObject()) return;
                    DlcServerUpdateInfo info = GSON.fromJson(el, DlcServerUpdateInfo.class);
                    if (info != null) updates.add(info);
                });
            }
            return updates;
        }
    }

    /**
     * Builds a DlcServerUpdateState from one update_state reply. The base, dlc and rollbackFrom
     * strings may be null when absent. The history and updates arrays are mapped separately, and
     * each becomes an empty list when missing or not an array.
     */
    public static DlcServerUpdateState fetchUpdateState(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "update_state");
            writeLine(writer, req);

            JsonObject response = readObject(reader);
            if (response == null || !response.has("type") || !"update_state".equals(response.get("type").getAsString())) {
                return null;
            }

            DlcServerUpdateState state = new DlcServerUpdateState();
            state.baseVersion = getString(response, "base");
            state.dlcVersion = getString(response, "dlc");
            state.rollbackFrom = getString(response, "rollbackFrom");

            java.util.List<DlcUpdateMeta> history = new java.util.ArrayList<>();
            if (response.has("history") && response.get("history").isJsonArray()) {
                response.getAsJsonArray("history").forEach(el -> {
                    if (el.isJsonObject()) {
                        DlcUpdateMeta meta = GSON.fromJson(el, DlcUpdateMeta.class);
                        if (meta != null) history.add(meta);
                    }
                });
            }
            state.history = history;

            java.util.List<DlcServerUpdateInfo> updates = new java.util.ArrayList<>();
            if (response.has("updates") && response.get("updates").isJsonArray()) {
                response.getAsJsonArray("updates").forEach(el -> {
                    if (el.isJsonObject()) {
                        DlcServerUpdateInfo info = GSON.fromJson(el, DlcServerUpdateInfo.class);
                        if (info != null) updates.add(info);
                    }
                });
            }
            state.updates = updates;
            return state;
        }
    }

    /**
     * Requests an update, adding dlcOld and dlcNew only when they are non-blank, and returns null
     * only when no reply arrives. The reply type is not checked. Any reply object is turned into
     * an UpdateResponse with ok, missing, message and, when sent as an array, the missing paths.
     */
    public static UpdateResponse applyUpdate(DlcServerEntry entry, int timeoutMs, String dlcOld, String dlcNew, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject applyReq = new JsonObject();
            applyReq.addProperty("type", "update_apply");
            if (dlcOld != null && !dlcOld.isBlank()) {
                applyReq.addProperty("dlcOld", dlcOld);
            }
            if (dlcNew != null && !dlcNew.isBlank()) {
                applyReq.addProperty("dlcNew", dlcNew);
            }
            writeLine(writer, applyReq);

            JsonObject response = readObject(reader);
            if (response == null) return null;
            UpdateResponse result = new UpdateResponse();
            result.ok = response.has("ok") && response.get("ok").getAsBoolean();
            // The missing field may be an array or a boolean. ["a.zip"] gives missing true, []
            // gives false, and true gives true. When the field is absent, missing is false.
            result.missing = response.has("missing") && (response.get("missing").isJsonArray()
                    ? response.getAsJsonArray("missing").size() > 0
                    : response.get("missing").getAsBoolean());
            result.message = getString(response, "message");
            // Only an array replaces the default empty missingPaths. A boolean missing:true
            // therefore gives missing true with missingPaths still empty.
            if (response.has("missing") && response.get("missing").isJsonArray()) {
                java.util.List<String> missing = new java.util.ArrayList<>();
                response.getAsJsonArray("missing").forEach(el -> {
                    // Only primitive elements become paths. An array such as [{}] sets missing
                    // true, because its size is 1, but leaves missingPaths empty.
                    if (el.isJsonPrimitive()) missing.add(el.getAsString());
                });
                result.missingPaths = missing;
            }
            return result;
        }
    }

    /**
     * Asks the server to roll back to targetVersion, sending an empty target when it is null. Only
     * ok and message are filled. missing and missingPaths keep their defaults of false and an
     * empty list.
     */
    public static UpdateResponse rollbackUpdate(DlcServerEntry entry, int timeoutMs, String targetVersion, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "update_rollback");
            req.addProperty("target", targetVersion == null ? "" : targetVersion);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null) return null;
            UpdateResponse result = new UpdateResponse();
            result.ok = resp.has("ok") && resp.get("ok").getAsBoolean();
            result.message = getString(resp, "message");
            return result;
        }
    }

    /**
     * Imports an update package in three separate connections: it fetches the server config to
     * find the DLC root, uploads the file under that root's update folder, then sends
     * update_import naming the uploaded path. The import is sent only after the upload succeeds,
     * so the server is not asked to import a file that failed to transfer. A null or missing
     * source returns false before any connection is made.
     */
    public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path source, String playerName, String playerUuid) throws IOException {
        if (source == null || !Files.exists(source)) return false;
        // A null config gives an empty root from getDlcRootFromConfig. An IOException here, for
        // example a failed hello, propagates out of this method.
        JsonObject config = fetchServerConfig(entry, timeoutMs, playerName, playerUuid);
        String dlcRoot = getDlcRootFromConfig(config);
        // A missing or blank root falls back to DLC, so the package is uploaded under DLC/update/.
        if (dlcRoot == null || dlcRoot.isBlank()) {
            dlcRoot = "DLC";
        }
        // Backslashes become slashes and a trailing slash is added. For example, srv\DLC becomes
        // srv/DLC/, and a source named pack.zip targets srv/DLC/update/pack.zip.
        String normalizedRoot = dlcRoot.replace("\\", "/");
        if (!normalizedRoot.endsWith("/")) {
            normalizedRoot = normalizedRoot + "/";
        }
        String targetPath = normalizedRoot + "update/" + source.getFileName();
        if (!uploadFile(entry, timeoutMs, targetPath, source, playerName, playerUuid)) {
            return false;
        }
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;
            JsonObject req = new JsonObject();
            req.addProperty("type", "update_import");
            req.addProperty("path", targetPath);
            writeLine(writer, req);
            JsonObject resp = readObject(reader);
            return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
        }
    }

    /**
     * Overload without player identity.
     */
    public static boolean applyUpdates(DlcServerEntry entry, int timeoutMs) throws IOException {
        return applyUpdates(entry, timeoutMs, null, null);
    }

    /**
     * Sends update_apply with no version fields and returns only the ok flag. Unlike applyUpdate,
     * it discards the message and the missing information.
     */
    public static boolean applyUpdates(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject applyReq = new JsonObject();
            applyReq.addProperty("type", "update_apply");
            writeLine(writer, applyReq);

            JsonObject response = readObject(reader);
            if (response == null) return false;
            return response.has("ok") && response.get("ok").getAsBoolean();
        }
    }

    /**
     * Push with targets only and no extra game-root files.
     */
    public static boolean push(DlcServerEntry entry, int timeoutMs, java.util.List<String> targets, String mode, String playerName, String playerUuid) throws IOException {
        return push(entry, timeoutMs, targets, null, mode, playerName, playerUuid);
    }

    /**
     * Packs the requested targets and files into a temporary zip, then streams it with push_init,
     * push_chunk and push_finish messages that share one random transfer id. If neither targets
     * nor files are given, no zip is built and false is returned without connecting. The zip is
     * deleted in the finally block, whether the push succeeds, is rejected or throws.
     */
    public static boolean push(DlcServerEntry entry, int timeoutMs, java.util.List<String> targets, java.util.List<String> files, String mode, String playerName, String playerUuid) throws IOException {
        Path zipPath = buildPushZip(targets, files);
        if (zipPath == null) return false;
        String transferId = java.util.UUID.randomUUID().toString();

        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject init = new JsonObject();
            init.addProperty("type", "push_init");
            init.addProperty("id", transferId);
            init.addProperty("mode", mode);
            init.add("targets", GSON.toJsonTree(targets));
            if (files != null && !files.isEmpty()) {
                init.add("paths", GSON.toJsonTree(files));
            }
            // The init declares the zip's byte count before any chunk is sent.
            init.addProperty("size", Files.size(zipPath));
            writeLine(writer, init);

            JsonObject initResp = readObject(reader);
            // The server must accept the init with ok true before any data is streamed. Otherwise
            // the method returns false and the zip is still removed by the finally block.
            if (initResp == null || !initResp.has("ok") || !initResp.get("ok").getAsBoolean()) {
                return false;
            }

            try (InputStream in = Files.newInputStream(zipPath)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int len;
                // Chunks are sent back to back with no reply in between. Only the finish reply is
                // read. Each read yields up to 65536 bytes, so a 150000-byte zip is typically sent
                // as 65536, 65536 and 18928 bytes.
                while ((len = in.read(buffer)) > 0) {
                    // The buffer is trimmed to len before encoding. Otherwise the tail of a short
                    // final read would also encode stale bytes left from the previous, larger
                    // chunk.
                    String data = Base64.getEncoder().encodeToString(copyOf(buffer, len));
                    JsonObject chunk = new JsonObject();
                    chunk.addProperty("type", "push_chunk");
                    chunk.addProperty("id", transferId);
                    chunk.addProperty("data", data);
                    writeLine(writer, chunk);
                }
            }

            JsonObject finish = new JsonObject();
            finish.addProperty("type", "push_finish");
            finish.addProperty("id", transferId);
            writeLine(writer, finish);

            JsonObject finishResp = readObject(reader);
            return finishResp != null && finishResp.has("ok") && finishResp.get("ok").getAsBoolean();
        } finally {
            try {
                Files.deleteIfExists(zipPath);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Lists a server directory, with a null path sent as empty. This request is judged by ok
     * rather than by reply type. Each object in entries is mapped onto DlcServerFileEntry, and a
     * rejected request gives null rather than an empty list.
     */
    public static java.util.List<DlcServerFileEntry> listFiles(DlcServerEntry entry, int timeoutMs, String path, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "file_list");
            req.addProperty("path", path == null ? "" : path);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                return null;
            }
            java.util.List<DlcServerFileEntry> entries = new java.util.ArrayList<>();
            if (resp.has("entries") && resp.get("entries").isJsonArray()) {
                resp.getAsJsonArray("entries").forEach(el -> {
                    if (!el.isJsonObject()) return;
                    DlcServerFileEntry entryObj = GSON.fromJson(el, DlcServerFileEntry.class);
                    if (entryObj != null) entries.add(entryObj);
                });
            }
            return entries;
        }
    }

    /**
     * Deletes a server path, with a null path sent as empty, and returns the reply's ok flag.
     */
    public static boolean deleteFile(DlcServerEntry entry, int timeoutMs, String path, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject req = new JsonObject();
            req.addProperty("type", "file_delete");
            req.addProperty("path", path == null ? "" : path);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
        }
    }

    /**
     * Uploads one local file to targetPath using the same init, chunk and finish framing as push,
     * but with file_upload message types. The source must exist before a connection is opened, and
     * the declared size is taken from the file before streaming.
     */
    public static boolean uploadFile(DlcServerEntry entry, int timeoutMs, String targetPath, Path source, String playerName, String playerUuid) throws IOException {
        if (source == null || !Files.exists(source)) return false;
        String transferId = java.util.UUID.randomUUID().toString();

        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject init = new JsonObject();
            init.addProperty("type", "file_upload_init");
            init.addProperty("id", transferId);
            init.addProperty("path", targetPath == null ? "" : targetPath);
            init.addProperty("size", Files.size(source));
            writeLine(writer, init);

            JsonObject initResp = readObject(reader);
            if (initResp == null || !initResp.has("ok") || !initResp.get("ok").getAsBoolean()) {
                return false;
            }

            try (InputStream in = Files.newInputStream(source)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    // copyOf trims the final partial buffer so that only the bytes actually read
                    // are encoded.
                    String data = Base64.getEncoder().encodeToString(copyOf(buffer, len));
                    JsonObject chunk = new JsonObject();
                    chunk.addProperty("type", "file_upload_chunk");
                    chunk.addProperty("id", transferId);
                    chunk.addProperty("data", data);
                    writeLine(writer, chunk);
                }
            }

            JsonObject finish = new JsonObject();
            finish.addProperty("type", "file_upload_finish");
            finish.addProperty("id", transferId);
            writeLine(writer, finish);

            JsonObject finishResp = readObject(reader);
            return finishResp != null && finishResp.has("ok") && finishResp.get("ok").getAsBoolean();
        }
    }

    /**
     * Reads the stored RCON settings. The reply must carry ok true. The host and password become
     * null when absent, and the port becomes 0 when absent.
     */
    public static DlcServerRconConfig fetchRconConfig(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "rcon_get");
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                return null;
            }
            DlcServerRconConfig config = new DlcServerRconConfig();
            config.host = getString(resp, "host");
            config.port = resp.has("port") ? resp.get("port").getAsInt() : 0;
            config.password = getString(resp, "password");
            return config;
        }
    }

    /**
     * Reads RCON status. The reply must carry ok true. The enabled and passwordSet flags default
     * to false. An absent port defaults to 25575, unlike fetchRconConfig, where an absent port
     * gives 0.
     */
    public static DlcServerRconInfo fetchRconInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "rcon_info");
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                return null;
            }
            DlcServerRconInfo info = new DlcServerRconInfo();
            info.enabled = resp.has("enabled") && resp.get("enabled").getAsBoolean();
            info.port = resp.has("port") ? resp.get("port").getAsInt() : 25575;
            info.passwordSet = resp.has("passwordSet") && resp.get("passwordSet").getAsBoolean();
            return info;
        }
    }

    /**
     * Saves RCON settings. It returns false for a null config without connecting. A null host or
     * password is sent as an empty string, and the port is sent as given.
     */
    public static boolean saveRconConfig(DlcServerEntry entry, int timeoutMs, DlcServerRconConfig config, String playerName, String playerUuid) throws IOException {
        if (config == null) return false;
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject req = new JsonObject();
            req.addProperty("type", "rcon_set");
            req.addProperty("host", config.host == null ? "" : config.host);
            req.addProperty("port", config.port);
            req.addProperty("password", config.password == null ? "" : config.password);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
        }
    }

    /**
     * Runs an RCON command through the server. A message in the reply is returned whatever ok
     * says. Without a message, the result is "ok" when ok is true and null otherwise. For example,
     * {"ok":false,"message":"x"} returns "x".
     */
    public static String execRcon(DlcServerEntry entry, int timeoutMs, String command, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "rcon_exec");
            req.addProperty("command", command == null ? "" : command);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null) return null;
            if (resp.has("message")) {
                return resp.get("message").getAsString();
            }
            return resp.has("ok") && resp.get("ok").getAsBoolean() ? "ok" : null;
        }
    }

    /**
     * Fetches the server's configuration. It returns the nested config object when the reply has
     * ok true and config is an object, and null in every other case, including a missing reply.
     */
    public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return null;

            JsonObject req = new JsonObject();
            req.addProperty("type", "config_get");
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                return null;
            }
            if (resp.has("config") && resp.get("config").isJsonObject()) {
                return resp.getAsJsonObject("config");
            }
            return null;
        }
    }

    /**
     * Sends a whole configuration object in one config_set request. A null config returns false
     * before any connection is made.
     */
    public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config, String playerName, String playerUuid) throws IOException {
        if (config == null) return false;
        try (Socket socket = openSocket(entry, timeoutMs)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) return false;

            JsonObject req = new JsonObject();
            req.addProperty("type", "config_set");
            req.add("config", config);
            writeLine(writer, req);

            JsonObject resp = readObject(reader);
            return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
        }
    }

    /**
     * timeoutMs serves as both the connect timeout and the socket read timeout. Each later
     * readLine therefore waits at most timeoutMs, and a value of 0 means no limit for either. A
     * null host is replaced by an empty string before the address is built.
     */
    private static Socket openSocket(DlcServerEntry entry, int timeoutMs) throws IOException {
        String host = entry.host == null ? "" : entry.host;
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, entry.port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        return socket;
    }

    /**
     * Authenticates the connection and must run before any other request on the socket. It returns
     * true only when the reply is a hello with ok true. Every other outcome throws IOException:
     * "no response" for a missing reply, "auth_failed:" plus the reason for a refusal, and
     * "invalid response" for any other reply. For example, {"type":"hello","ok":false} throws
     * auth_failed:unauthorized.
     */
    private static boolean sendHello(DlcServerEntry entry, BufferedReader reader, BufferedWriter writer, String playerName, String playerUuid) throws IOException {
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        // A null password is sent as an empty string, so the field is present in every hello.
        String pwd = entry.password == null ? "" : entry.password;
        hello.addProperty("password", pwd);
        addLang(hello);
        // The player name and UUID are included only when non-blank.
        if (playerName != null && !playerName.isBlank()) {
            hello.addProperty("player", playerName);
        }
        if (playerUuid != null && !playerUuid.isBlank()) {
            hello.addProperty("uuid", playerUuid);
        }
        writeLine(writer, hello);

        JsonObject response = readObject(reader);
        if (response == null) throw new IOException("no response");
        if (response.has("type") && "hello".equals(response.get("type").getAsString())) {
            boolean ok = response.has("ok") && response.get("ok").getAsBoolean();
            if (!ok) {
                String reason = response.has("reason") ? response.get("reason").getAsString() : "unauthorized";
                throw new IOException("auth_failed:" + reason);
            }
            return true;
        }
        throw new IOException("invalid response");
    }

    /**
     * Adds the platform's language code as lang when it is non-blank. A null target object is
     * ignored.
     */
    private static void addLang(JsonObject obj) {
        if (obj == null) return;
        String lang = PlatformServices.get().languageCode();
        if (lang != null && !lang.isBlank()) {
            obj.addProperty("lang", lang);
        }
    }

    /**
     * One line holds one message. End of stream and a blank line both give null, which callers
     * treat as a failed exchange. Malformed JSON makes Gson throw its unchecked
     * JsonSyntaxException.
     */
    private static JsonObject readObject(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null || line.isBlank()) {
            return null;
        }
        return GSON.fromJson(line, JsonObject.class);
    }

    /**
     * Gson's compact output escapes newlines inside strings, so each object fits on one line. The
     * flush is required because every request is followed by a blocking read, and an unflushed
     * request would sit in the buffer until the read timed out.
     */
    private static void writeLine(BufferedWriter writer, JsonObject obj) throws IOException {
        writer.write(GSON.toJson(obj));
        writer.newLine();
        writer.flush();
    }

    /**
     * Returns null for a null object or key, an absent field or a JSON null. Otherwise it returns
     * the element's string form.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        return obj.get(key).getAsString();
    }

    /**
     * Returns 0 for an absent field. Any conversion failure, such as a JSON null or the string
     * "abc", is also caught and turned into 0.
     */
    private static int getInt(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return 0;
        }
        try {
            return obj.get(key).getAsInt();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns an empty string when there is no config or no paths object. Otherwise it returns
     * whatever JsonCaseUtil yields for dlcRoot, and importUpdatePackage falls back to DLC when
     * that is null or blank.
     */
    private static String getDlcRootFromConfig(JsonObject config) {
        if (config == null) return "";
        JsonObject paths = com.selladex.dlc_manager.core.JsonCaseUtil.getObjectIgnoreCase(config, "paths");
        if (paths == null) return "";
        return com.selladex.dlc_manager.core.JsonCaseUtil.getStringIgnoreCase(paths, "dlcRoot");
    }

    /**
     * Copies the first len bytes into a new exact-size array, so that only those bytes are
     * encoded.
     */
    private static byte[] copyOf(byte[] input, int len) {
        byte[] out = new byte[len];
        System.arraycopy(input, 0, out, 0, len);
        return out;
    }

    /**
     * Builds the push zip from the targets and files. all selects both dlc and config, and target
     * names match case-insensitively, so ["DLC"] includes only the DLC root. Entries are prefixed
     * dlc/, config/ or root/. It returns null only when both lists are null or empty. A target
     * list with no recognised names still produces a zip, but one with no entries.
     */
    private static Path buildPushZip(java.util.List<String> targets, java.util.List<String> files) throws IOException {
        boolean hasTargets = targets != null && !targets.isEmpty();
        boolean hasFiles = files != null && !files.isEmpty();
        if (!hasTargets && !hasFiles) return null;
        boolean includeAll = hasTargets && targets.stream().anyMatch(t -> "all".equalsIgnoreCase(t));
        boolean includeDlc = includeAll || (hasTargets && targets.stream().anyMatch(t -> "dlc".equalsIgnoreCase(t)));
        boolean includeConfig = includeAll || (hasTargets && targets.stream().anyMatch(t -> "config".equalsIgnoreCase(t)));

        Path dlcRoot = DlcPathConfig.getDlcRoot();
        Path configDir = PlatformServices.get().configDir().resolve("dlc_manager");
        Path gameDir = DlcPaths.gameDir();
        // The zip is written inside dlcRoot/update_tmp. That is why update_tmp is skipped when
        // zipping the DLC root, so the archive being written is not packed into itself.
        Path tempDir = dlcRoot.resolve("update_tmp").resolve("server_ops");
        Files.createDirectories(tempDir);
        // The file name carries the current time in milliseconds, for example push_1700.zip,
        // inside the server_ops temp folder.
        Path zipPath = tempDir.resolve("push_" + System.currentTimeMillis() + ".zip");

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            // A missing DLC root, config folder or game directory is silently skipped rather than
            // failing the push.
            if (includeDlc && Files.exists(dlcRoot)) {
                zipDirectory(dlcRoot, out, "dlc/", "update_tmp");
            }
            if (includeConfig && Files.exists(configDir)) {
                zipDirectory(configDir, out, "config/", null);
            }
            if (hasFiles && Files.exists(gameDir)) {
                zipSelectedFiles(gameDir, files, out, "root/");
            }
        }
        return zipPath;
    }

    /**
     * Adds every regular file under root as an entry named prefix plus its relative path with
     * forward slashes. For example, root/a/b.json with prefix config/ becomes config/a/b.json.
     * Directories produce no entries of their own, so empty folders are not carried over.
     */
    private static void zipDirectory(Path root, ZipOutputStream out, String prefix, String skipDirName) throws IOException {
        try (java.util.stream.Stream<Path> stream = Files.walk(root)) {
            stream.forEach(path -> {
                // The forEach lambda cannot throw checked exceptions, so an IOException on one
                // file is caught here and the walk moves on to the next path.
                try {
                    if (Files.isDirectory(path)) return;
                    Path relative = root.relativize(path);
                    // The relative path is empty when root itself is a regular file, because the
                    // walk yields root. That file is skipped.
                    if (relative.toString().isBlank()) return;
                    // Only the first path segment is compared, case-insensitively. Passing
                    // update_tmp drops that top-level folder but not deeper folders that share the
                    // name.
                    if (skipDirName != null && relative.getNameCount() > 0) {
                        String first = relative.getName(0).toString();
                        if (skipDirName.equalsIgnoreCase(first)) return;
                    }
                    String entryName = prefix + relative.toString().replace('\\', '/');
                    ZipEntry entry = new ZipEntry(entryName);
                    out.putNextEntry(entry);
                    try (InputStream in = Files.newInputStream(path)) {
                        byte[] buffer = new byte[CHUNK_SIZE];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                    out.closeEntry();
                } catch (IOException ignored) {}
            });
        }
    }

    /**
     * Adds user-chosen paths relative to the game directory. Each one is resolved and normalized,
     * and anything that ends up outside root, such as ../x, is skipped. Blank and non-existent
     * entries are skipped as well.
     */
    private static void zipSelectedFiles(Path root, java.util.List<String> files, ZipOutputStream out, String prefix) throws IOException {
        if (files == null || files.isEmpty()) return;
        for (String raw : files) {
            if (raw == null || raw.isBlank()) continue;
            Path target = root.resolve(raw).normalize();
            if (!target.startsWith(root)) continue;
            if (!Files.exists(target)) continue;
            // A directory is zipped recursively under prefix plus its relative path. For example,
            // config/foo becomes entries under root/config/foo/.
            if (Files.isDirectory(target)) {
                zipDirectory(target, out, prefix + root.relativize(target).toString().replace('\\', '/') + "/", null);
            } else {
                zipFile(root, target, out, prefix);
            }
        }
    }

    /**
     * Writes one file as a single entry named by its path relative to root. Unlike zipDirectory,
     * its IOExceptions propagate to the caller, so a failing selected file aborts the whole zip.
     */
    private static void zipFile(Path root, Path file, ZipOutputStream out, String prefix) throws IOException {
        Path relative = root.relativize(file);
        // The relative name is blank only when file equals root. No nameless entry is written in
        // that case.
        if (relative.toString().isBlank()) return;
        String entryName = prefix + relative.toString().replace('\\', '/');
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        out.closeEntry();
    }

    /**
     * Result of applyUpdate and rollbackUpdate. The fields keep their defaults unless the reply
     * sets them.
     */
    public static final class UpdateResponse {
        public boolean ok;
        public boolean missing;
        public String message;
        /**
         * Defaults to an immutable empty list, so callers can iterate without a null check. It is
         * replaced only when the reply's missing field is an array.
         */
        public java.util.List<String> missingPaths = java.util.List.of();
    }
}
