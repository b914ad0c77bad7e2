// Stand-in for NeoForge's PayloadRegistrar. It keeps each payload type's codec, handler and
// directions, and the host's connections encode, decode and hand on payloads with them.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.ByteBufUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, Set.of(PacketFlow.CLIENTBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, Set.of(PacketFlow.SERVERBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, Set.of(PacketFlow.CLIENTBOUND, PacketFlow.SERVERBOUND));
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows) {
        // Registering the same id again silently replaces the earlier entry in this stub, unlike
        // NeoForge, which rejects a payload id that is registered twice.
        REGISTERED.put(type.id(), new Registration<>(codec, handler, flows, version, optional));
        return this;
    }

    /** Encodes a payload for the wire; it must be registered for that direction on a channel of the connection. */
    public static byte[] encode(CustomPacketPayload payload, PacketFlow flow, Set<ResourceLocation> channels) {
        Registration<CustomPacketPayload> registration = registration(payload.type().id());
        if (!channels.contains(payload.type().id()) || !registration.flows().contains(flow)) {
            throw new IllegalStateException("No " + flow + " channel for " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registration.codec().encode(buf, payload);
        return ByteBufUtil.getBytes(buf);
    }

    public static CustomPacketPayload decode(ResourceLocation id, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeBytes(bytes);
        CustomPacketPayload payload = registration(id).codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left over in " + id);
        }
        return payload;
    }

    /** Hands a received payload to its handler; work it enqueues runs at once, on this one thread. */
    public static void handle(CustomPacketPayload payload, PacketFlow flow, Player player) {
        registration(payload.type().id()).handler().handle(payload, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Registration<CustomPacketPayload> registration(ResourceLocation id) {
        return (Registration<CustomPacketPayload>) REGISTERED.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows, String version, boolean optional) {
    }
}
