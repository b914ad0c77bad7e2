/*
 * Closes one avatar transfer. It repeats the owner and the hash so the receiver can match it with
 * the start and chunk payloads sent before it. It is registered in both directions, and the hash
 * is capped at 128 characters like the other payloads.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AvatarEndPayload(UUID owner, String hash) implements CustomPacketPayload {
    public static final Type<AvatarEndPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "avatar_end"));
    public static final StreamCodec<ByteBuf, AvatarEndPayload> STREAM_CODEC = StreamCodec.composite(PayloadCodecs.UUID_CODEC, AvatarEndPayload::owner, ByteBufCodecs.stringUtf8(128), AvatarEndPayload::hash, AvatarEndPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
