/*
 * Client-to-server request to delete the stored avatar of one owner. SyncNetwork registers it only
 * in that direction, and on the wire it is just the 16-byte UUID from PayloadCodecs.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarDeletePayload(UUID owner) implements CustomPacketPayload {
    public static final Type<AvatarDeletePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "avatar_delete"));
    public static final StreamCodec<ByteBuf, AvatarDeletePayload> STREAM_CODEC = StreamCodec.composite(PayloadCodecs.UUID_CODEC, AvatarDeletePayload::owner, AvatarDeletePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
