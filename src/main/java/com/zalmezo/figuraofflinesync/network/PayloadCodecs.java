/*
 * Shared UUID codec for the payloads. It writes the most significant and then the least
 * significant 64 bits as two longs, 16 bytes in all, and reads them back in the same order.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;

public final class PayloadCodecs {
    public static final StreamCodec<ByteBuf, UUID> UUID_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeLong(value.getMostSignificantBits());
                buf.writeLong(value.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private PayloadCodecs() {
    }
}
