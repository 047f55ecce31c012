// Stand-in for Brigadier's com.mojang.brigadier.Message, written from DLC Manager's callers (Minecraft's Text extends it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
