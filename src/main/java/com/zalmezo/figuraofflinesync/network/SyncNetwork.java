/*
 * Declares the sync channels and small send helpers. registerPayloads must be called from the
 * RegisterPayloadHandlersEvent, and every handler it registers points into SyncPayloadHandler,
 * which routes each payload by direction. Every send to a player goes through sendToPlayer, which
 * skips players whose connection lacks the channel.
 */
package com.zalmezo.figuraofflinesync.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SyncNetwork {
    /**
     * Version string passed to the payload registrar when the channels are registered.
     */
    public static final String PROTOCOL = "2";
    public static final int PROTOCOL_INT = 2;

    private SyncNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() marks these channels as not required, so a peer without them can still
        // connect.
        PayloadRegistrar r = event.registrar(PROTOCOL).optional();
        // Start, chunk and end are bidirectional because the same three payloads carry uploads to
        // the server and avatar deliveries to clients.
        r.playBidirectional(AvatarStartPayload.TYPE, AvatarStartPayload.STREAM_CODEC, SyncPayloadHandler::handleStart);
        r.playBidirectional(AvatarChunkPayload.TYPE, AvatarChunkPayload.STREAM_CODEC, SyncPayloadHandler::handleChunk);
        r.playBidirectional(AvatarEndPayload.TYPE, AvatarEndPayload.STREAM_CODEC, SyncPayloadHandler::handleEnd);
        // The remaining payloads are registered one-way, either playToClient or playToServer.
        r.playToClient(AvatarRemovePayload.TYPE, AvatarRemovePayload.STREAM_CODEC, SyncPayloadHandler::handleRemove);
        r.playToServer(AvatarDeletePayload.TYPE, AvatarDeletePayload.STREAM_CODEC, SyncPayloadHandler::handleDelete);
        r.playToClient(SyncHelloPayload.TYPE, SyncHelloPayload.STREAM_CODEC, SyncPayloadHandler::handleHello);
        r.playToClient(UploadResultPayload.TYPE, UploadResultPayload.STREAM_CODEC, SyncPayloadHandler::handleUploadResult);
        r.playToServer(PingC2SPayload.TYPE, PingC2SPayload.STREAM_CODEC, SyncPayloadHandler::handlePingServer);
        r.playToClient(PingS2CPayload.TYPE, PingS2CPayload.STREAM_CODEC, SyncPayloadHandler::handlePingClient);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // A message is sent only if the player's connection exists and negotiated this payload's
        // channel, so players without the channel are skipped silently.
        if (player.connection != null && player.connection.hasChannel(payload.type())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
