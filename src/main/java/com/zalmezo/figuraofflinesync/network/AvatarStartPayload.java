/*
 * Opens an avatar transfer, naming the owner, the avatar hash, the total byte size and the number
 * of chunks that will follow. Both counts are encoded as VAR_INT and the hash is capped at 128
 * characters. The same payload travels in both directions, for uploads to the server and for
 * deliveries to clients.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarStartPayload(UUID owner, String hash, int totalBytes, int chunkCount) implements CustomPacketPayload {
    public static final Type<AvatarStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "avatar_start"));
    public static final StreamCodec<ByteBuf, AvatarStartPayload> STREAM_CODEC = StreamCodec.composite(PayloadCodecs.UUID_CODEC, AvatarStartPayload::owner, ByteBufCodecs.stringUtf8(128), AvatarStartPayload::hash, ByteBufCodecs.VAR_INT, AvatarStartPayload::totalBytes, ByteBufCodecs.VAR_INT, AvatarStartPayload::chunkCount, AvatarStartPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
