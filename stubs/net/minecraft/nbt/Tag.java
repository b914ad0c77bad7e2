// Stand-in for Minecraft's Tag: one NBT value, held here as an adventure-nbt tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

public interface Tag {
    int TAG_COMPOUND = 10;

    /** The adventure-nbt form of this value (the stand-in's own member). */
    BinaryTag asBinary();
}
