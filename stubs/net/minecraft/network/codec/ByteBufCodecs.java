// Stand-in for Minecraft's ByteBufCodecs: the wire forms of numbers, flags, strings and byte arrays.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> {
            // Failures in these codecs throw IllegalArgumentException, whereas Minecraft's codecs
            // throw Netty's EncoderException when writing and DecoderException when reading.
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
            }
            writeBytes(buf, value.getBytes(StandardCharsets.UTF_8));
        }, buf -> {
            String value = new String(readBytes(buf, maxLength * 3), StandardCharsets.UTF_8);
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
            }
            return value;
        });
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, value) -> {
            if (value.length > maxSize) {
                throw new IllegalArgumentException("Byte array too big: " + value.length + " > " + maxSize);
            }
            writeBytes(buf, value);
        }, buf -> readBytes(buf, maxSize));
    }

    private static void writeBytes(ByteBuf buf, byte[] bytes) {
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    private static byte[] readBytes(ByteBuf buf, int maxSize) {
        int length = readVarInt(buf);
        if (length < 0 || length > maxSize || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Bad length " + length + " (at most " + maxSize + ")");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    private static void writeVarInt(ByteBuf buf, Integer value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buf.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        buf.writeByte(rest);
    }

    private static Integer readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }
}
