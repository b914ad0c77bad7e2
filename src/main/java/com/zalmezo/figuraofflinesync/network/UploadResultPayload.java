/*
 * Server-to-client outcome of an avatar upload or delete, carrying a numeric result code and a
 * hash. The code is a VAR_INT and the hash is capped at 128 characters.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UploadResultPayload(int code, String hash) implements CustomPacketPayload {
    /**
     * Only the number goes over the wire, so both sides must use the same numbering. As VAR_INT,
     * each of these values from 0 to 4 encodes in one byte.
     */
    public static final int OK = 0;
    public static final int TOO_BIG = 1;
    public static final int INVALID = 2;
    public static final int RATE_LIMITED = 3;
    public static final int DELETED = 4;

    public static final Type<UploadResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "upload_result"));
    public static final StreamCodec<ByteBuf, UploadResultPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, UploadResultPayload::code, ByteBufCodecs.stringUtf8(128), UploadResultPayload::hash, UploadResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
