// Stand-in for Minecraft's NbtIo: gzip NBT read and written by adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.kyori.adventure.nbt.BinaryTagIO;

public class NbtIo {
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return new CompoundTag(BinaryTagIO.reader(accounter.quota).read(input, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        BinaryTagIO.writer().write(tag.asBinary(), output, BinaryTagIO.Compression.GZIP);
    }
}
