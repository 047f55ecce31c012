// Stand-in for Minecraft's dedicated-server launcher net.minecraft.server.Main, written to run DLC Manager without the game:
// it sets up the Fabric Loader stand-in, calls the mods' entrypoints, starts the dedicated-server stand-in (class_3176)
// in --gameDir (server.properties written with defaults when absent), serves RCON when enabled, and runs console
// commands from standard input (permission level 4) until `stop`.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3176;

public final class Main {
    /**
     * The game writes a far longer server.properties on first start; this stub writes only these
     * six keys, with the same default values, and reads nothing else from the file but the RCON
     * settings.
     */
    private static final String DEFAULT_PROPERTIES = """
        #Minecraft server properties
        enable-rcon=false
        level-name=world
        motd=A Minecraft Server
        rcon.password=
        rcon.port=25575
        server-port=25565
        """;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        class_3176 server = start(gameDir(args));
        daemon("Server console handler", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    server.execute(() -> runCommand(server, server.method_3739(), command));
                }
            }
        });
        server.runUntilStopped();
        System.exit(0);
    }

    /** Starts the dedicated server in that game folder, as the game does, with RCON when server.properties enables it. */
    public static class_3176 start(Path gameDir) throws Exception {
        Path propertiesFile = gameDir.resolve("server.properties");
        // Unlike the game, which writes eula.txt and refuses to start until it records agreement,
        // this stub starts without reading or writing any EULA file.
        Files.createDirectories(gameDir);
        if (!Files.exists(propertiesFile)) {
            Files.writeString(propertiesFile, DEFAULT_PROPERTIES);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile)) {
            properties.load(reader);
        }

        FabricLoaderImpl.setup(EnvType.SERVER, gameDir);
        invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        class_3176 server = new class_3176(gameDir); // its command manager fires the command-registration event
        server.method_3734().method_9235().register(class_2170.method_9247("stop").requires(source -> source.method_9259(4))
            .executes(context -> {
                context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
                server.method_3747(false);
                return 1;
            }));
        server.start();
        System.out.println("Done! For help, type \"help\"");

        if (Boolean.parseBoolean(properties.getProperty("enable-rcon", "false").trim())) {
            String password = properties.getProperty("rcon.password", "");
            int port = Integer.parseInt(properties.getProperty("rcon.port", "25575").trim());
            if (password.isEmpty()) {
                System.out.println("No rcon password set in server.properties, rcon disabled!");
            } else {
                // The game binds RCON to the server-ip property when it is set; this stub ignores
                // server-ip and always listens on every interface, as its message reports.
                ServerSocket socket = new ServerSocket(port);
                daemon("RCON Listener", () -> acceptRcon(server, socket, password));
                System.out.println("RCON running on 0.0.0.0:" + port);
            }
        }
        return server;
    }

    /** Runs one console command (permission level 4) on the server thread and waits for it. */
    public static void console(MinecraftServer server, String command) {
        CompletableFuture.runAsync(() -> runCommand(server, server.method_3739(), command), server).join();
    }

    /** The --gameDir argument (default: run); other arguments (nogui, ...) are ignored. */
    public static Path gameDir(String[] args) {
        String dir = "run";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                dir = args[i + 1];
            }
        }
        return Path.of(dir).toAbsolutePath().normalize();
    }

    /** Creates each entrypoint of that kind listed in the mods' fabric.mod.json (no-arg constructor) and calls it. */
    public static <T> void invokeEntrypoints(String key, Class<T> type, Consumer<T> call) throws ReflectiveOperationException {
        for (String name : FabricLoaderImpl.getEntrypointClassNames(key)) {
            call.accept(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
        }
    }

    private static void runCommand(MinecraftServer server, class_2168 source, String command) {
        try {
            server.method_3734().execute(source, command);
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
    }

    private static void daemon(String name, ThrowingRunnable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (EOFException e) {
                // the other end closed the connection
            } catch (IOException e) {
                System.out.println(name + ": " + e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private interface ThrowingRunnable {
        void run() throws IOException;
    }

    private static void acceptRcon(MinecraftServer server, ServerSocket socket, String password) throws IOException {
        while (true) {
            Socket client = socket.accept();
            daemon("RCON Client " + client.getInetAddress(), () -> serveRcon(server, client, password));
        }
    }

    /** Source RCON: packets of (length, id, type, body, two NULs), little-endian; 3 = login, 2 = command. */
    private static void serveRcon(MinecraftServer server, Socket client, String password) throws IOException {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            boolean loggedIn = false;
            while (true) {
                byte[] packet = in.readNBytes(Integer.reverseBytes(in.readInt()));
                ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                int id = buffer.getInt();
                int type = buffer.getInt();
                String body = new String(packet, 8, Math.max(0, packet.length - 10), StandardCharsets.UTF_8);
                if (type == 3) {
                    loggedIn = password.equals(body);
                    sendRcon(out, loggedIn ? id : -1, 2, "");
                } else if (!loggedIn) {
                    sendRcon(out, -1, 2, "");
                } else if (type == 2) {
                    StringBuilder answer = new StringBuilder();
                    class_2168 source = new class_2168(message -> answer.append(message.getString()).append('\n'), 4, server);
                    CompletableFuture<Void> done = new CompletableFuture<>();
                    server.execute(() -> {
                        try {
                            runCommand(server, source, body);
                        } finally {
                            done.complete(null);
                        }
                    });
                    done.join();
                    String text = answer.toString().strip();
                    for (int start = 0; start == 0 || start < text.length(); start += 4096) {
                        sendRcon(out, id, 0, text.substring(start, Math.min(text.length(), start + 4096)));
                    }
                } else {
                    sendRcon(out, id, 0, "Unknown request " + Integer.toHexString(type));
                }
            }
        }
    }

    private static void sendRcon(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }
}
