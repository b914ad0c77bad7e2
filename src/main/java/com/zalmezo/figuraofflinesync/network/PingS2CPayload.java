/*
 * Server-to-client ping tagged with the UUID of the player it came from. Unlike the
 * client-to-server form it has no sync flag. Its data is capped by PingC2SPayload.MAX_BYTES, and
 * the fields are encoded in the order UUID, 4-byte INT, then a length-prefixed byte array.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PingS2CPayload(UUID owner, int id, byte[] data) implements CustomPacketPayload {
    public static final Type<PingS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "ping_s2c"));
    public static final StreamCodec<ByteBuf, PingS2CPayload> STREAM_CODEC = StreamCodec.composite(
            PayloadCodecs.UUID_CODEC,
            PingS2CPayload::owner,
            ByteBufCodecs.INT,
            PingS2CPayload::id,
            ByteBufCodecs.byteArray(PingC2SPayload.MAX_BYTES),
            PingS2CPayload::data,
            PingS2CPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
