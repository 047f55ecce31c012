// Stand-in for Minecraft's net.minecraft.server.ServerTask (yarn name), written from DLC Manager's callers:
// the task type of the server's executor.
package net.minecraft;

public class class_3738 implements Runnable {
    private final int creationTicks;
    private final Runnable runnable;

    public class_3738(int creationTicks, Runnable runnable) {
        this.creationTicks = creationTicks;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
