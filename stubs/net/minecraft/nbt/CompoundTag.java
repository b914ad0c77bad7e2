// Stand-in for Minecraft's CompoundTag: named NBT values, kept as an adventure-nbt compound.
// A value put into it is copied, so later changes to that value are not seen here.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class CompoundTag implements Tag {
    private CompoundBinaryTag tag;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    public void putString(String key, String value) {
        tag = tag.putString(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        tag = tag.putByteArray(key, value);
    }

    /**
     * Always returns null, unlike Minecraft, which returns the tag it replaced.
     */
    public Tag put(String key, Tag value) {
        tag = tag.put(key, value.asBinary());
        return null;
    }

    public String getString(String key) {
        return tag.getString(key);
    }

    public byte[] getByteArray(String key) {
        return tag.getByteArray(key);
    }

    public CompoundTag getCompound(String key) {
        return new CompoundTag(tag.getCompound(key));
    }

    public ListTag getList(String key, int type) {
        ListBinaryTag list = tag.getList(key);
        return new ListTag(list.elementType().id() == type ? list : ListBinaryTag.empty());
    }

    @Override
    public CompoundBinaryTag asBinary() {
        return tag;
    }
}
