/*
 * Client-to-server ping carrying an id, a sync flag and at most MAX_BYTES of data. The id uses
 * fixed 4-byte INT encoding rather than VAR_INT, and the codec's field order must match the
 * record's constructor order.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PingC2SPayload(int id, boolean sync, byte[] data) implements CustomPacketPayload {
    /**
     * PingS2CPayload reuses this cap, so a ping relayed by the server has the same size limit as
     * the one the client sent.
     */
    public static final int MAX_BYTES = 1024;
    public static final Type<PingC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "ping_c2s"));
    public static final StreamCodec<ByteBuf, PingC2SPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,
            PingC2SPayload::id,
            ByteBufCodecs.BOOL,
            PingC2SPayload::sync,
            ByteBufCodecs.byteArray(MAX_BYTES),
            PingC2SPayload::data,
            PingC2SPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
