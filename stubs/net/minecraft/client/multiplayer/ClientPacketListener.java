// Stand-in for the client end of the local player's connection. Payloads from the server wait
// until the client's next tick, then go to their registered handlers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final List<Runnable> pending = new ArrayList<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void send(CustomPacketPayload payload) {
        serverPlayer.connection.sendFromClient(payload);
    }

    public void receive(ResourceLocation id, byte[] bytes) {
        pending.add(() -> PayloadRegistrar.handle(PayloadRegistrar.decode(id, bytes), PacketFlow.CLIENTBOUND, Minecraft.getInstance().player));
    }

    public void tick() {
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        tasks.forEach(Runnable::run);
    }
}
