/*
 * Carries one slice of an avatar transfer: the owner, the hash of the whole avatar, the slice
 * index and the slice bytes. The codec writes the fields in that order, as a 16-byte UUID, a
 * string, a VAR_INT and a length-prefixed byte array.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarChunkPayload(UUID owner, String hash, int index, byte[] data) implements CustomPacketPayload {
    /**
     * Upper bound on the data array that the codec accepts. At this size a 50,000-byte avatar
     * takes three chunks of 24,000, 24,000 and 2,000 bytes.
     */
    public static final int CHUNK_BYTES = 24_000;
    public static final Type<AvatarChunkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "avatar_chunk"));
    public static final StreamCodec<ByteBuf, AvatarChunkPayload> STREAM_CODEC = StreamCodec.composite(
            PayloadCodecs.UUID_CODEC,
            AvatarChunkPayload::owner,
            ByteBufCodecs.stringUtf8(128),
            AvatarChunkPayload::hash,
            ByteBufCodecs.VAR_INT,
            AvatarChunkPayload::index,
            ByteBufCodecs.byteArray(CHUNK_BYTES),
            AvatarChunkPayload::data,
            AvatarChunkPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
