// Stand-in for Minecraft's net.minecraft.util.thread.ReentrantThreadExecutor (yarn name), written from DLC Manager's callers.
package net.minecraft;

public abstract class class_4093<R extends Runnable> extends class_1255<R> {
    protected class_4093(String name) {
        super(name);
    }
}
