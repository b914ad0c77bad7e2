/*
 * Server-to-client notice to drop the avatar of one owner. SyncNetwork registers it only in that
 * direction, and it is serialized as the 16-byte UUID from PayloadCodecs.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarRemovePayload(UUID owner) implements CustomPacketPayload {
    public static final Type<AvatarRemovePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "avatar_remove"));
    public static final StreamCodec<ByteBuf, AvatarRemovePayload> STREAM_CODEC = StreamCodec.composite(PayloadCodecs.UUID_CODEC, AvatarRemovePayload::owner, AvatarRemovePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
