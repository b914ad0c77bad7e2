// Stand-in for the server end of a player's connection. Payloads cross encoded with their
// registered codecs; a remote client keeps what it was sent, decoded, in received.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    public final List<CustomPacketPayload> received = new ArrayList<>();
    private final ServerPlayer player;
    private final Set<ResourceLocation> channels;
    private final ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player, Set<ResourceLocation> channels, ClientPacketListener client) {
        this.player = player;
        this.channels = channels;
        this.client = client;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    /** Sends a payload to this player's client. */
    public void send(CustomPacketPayload payload) {
        byte[] bytes = PayloadRegistrar.encode(payload, PacketFlow.CLIENTBOUND, channels);
        if (client != null) {
            client.receive(payload.type().id(), bytes);
        } else {
            received.add(PayloadRegistrar.decode(payload.type().id(), bytes));
        }
    }

    /** Sends a payload to the server as this player's client; it is handled on the server's next tick. */
    public void sendFromClient(CustomPacketPayload payload) {
        byte[] bytes = PayloadRegistrar.encode(payload, PacketFlow.SERVERBOUND, channels);
        ResourceLocation id = payload.type().id();
        player.server.execute(() -> PayloadRegistrar.handle(PayloadRegistrar.decode(id, bytes), PacketFlow.SERVERBOUND, player));
    }
}
