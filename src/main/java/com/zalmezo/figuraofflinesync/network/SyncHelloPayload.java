/*
 * Server-to-client greeting giving the protocol number, a hash string named ownHash, and the
 * largest avatar and ping sizes in bytes. The three integers are VAR_INT and the hash is capped at
 * 128 characters. The codec's field order must match the record's constructor order.
 */
package com.zalmezo.figuraofflinesync.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncHelloPayload(int protocol, String ownHash, int maxAvatarBytes, int maxPingBytes) implements CustomPacketPayload {
    public static final Type<SyncHelloPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("figuraextrasync", "hello"));
    public static final StreamCodec<ByteBuf, SyncHelloPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, SyncHelloPayload::protocol, ByteBufCodecs.stringUtf8(128), SyncHelloPayload::ownHash, ByteBufCodecs.VAR_INT, SyncHelloPayload::maxAvatarBytes, ByteBufCodecs.VAR_INT, SyncHelloPayload::maxPingBytes, SyncHelloPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
