// Stand-in for Minecraft's ListTag: a list of NBT values.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {
    }

    // Only lists of compounds are read back here (CompoundTag.getList with TAG_COMPOUND).
    ListTag(ListBinaryTag list) {
        for (BinaryTag item : list) {
            items.add(new CompoundTag((CompoundBinaryTag) item));
        }
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Accepts any tag, where Minecraft's ListTag throws when the tag's type differs from the
     * list's element type.
     */
    @Override
    public void add(int index, Tag value) {
        items.add(index, value);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public ListBinaryTag asBinary() {
        return ListBinaryTag.from(items.stream().map(Tag::asBinary).toList());
    }
}
