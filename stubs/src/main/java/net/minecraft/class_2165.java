// Stand-in for Minecraft's net.minecraft.server.command.CommandOutput (yarn name), written from DLC Manager's callers:
// where a command source's feedback goes (the server prints it to the console).
package net.minecraft;

public interface class_2165 {
    /** sendMessage */
    void method_43496(class_2561 message);
}
