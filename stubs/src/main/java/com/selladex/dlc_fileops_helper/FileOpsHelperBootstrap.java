// Stand-in for the DLC FileOps helper mod's com.selladex.dlc_fileops_helper.FileOpsHelperBootstrap (source not available),
// written from DLC Manager's caller (client/helper/DlcFileOpsHelperClient.kt): remembers the game folder and carries out
// the queued file operations when the game exits (JVM shutdown hook).
package com.selladex.dlc_fileops_helper;

import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi;
import java.nio.file.Path;

public final class FileOpsHelperBootstrap {
    private static volatile Path gameDir;
    private static boolean hookInstalled;

    private FileOpsHelperBootstrap() {
    }

    public static synchronized void initialize(Path gameDir, Path workDir) {
        FileOpsHelperBootstrap.gameDir = gameDir.toAbsolutePath().normalize();
        if (!hookInstalled) {
            Runtime.getRuntime().addShutdownHook(new Thread(FileOpsHelperApi::runPending, "dlc-fileops-helper"));
            hookInstalled = true;
        }
    }

    /** The game folder relative queued paths are resolved against (the working folder before initialize). */
    public static Path gameDir() {
        Path dir = gameDir;
        return dir != null ? dir : Path.of("").toAbsolutePath();
    }
}
