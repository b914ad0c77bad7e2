// Stand-in for Minecraft's server on a world folder, in the host's one JVM. Payloads from clients
// wait until the server's next tick. A server built without the mod registers none of its channels.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class MinecraftServer {
    private final Path world;
    private final boolean withMod;
    private final PlayerList playerList = new PlayerList();
    private final List<Runnable> pending = new ArrayList<>();

    public MinecraftServer(Path world, boolean withMod) {
        this.world = world;
        this.withMod = withMod;
    }

    public Path getWorldPath(LevelResource resource) {
        return world.resolve(resource.id());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The channels a client with the mod shares with this server. */
    public Set<ResourceLocation> channels() {
        return withMod ? Set.copyOf(PayloadRegistrar.REGISTERED.keySet()) : Set.of();
    }

    public void start() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    /** Connects a player whose client runs elsewhere, with or without the mod. */
    public ServerPlayer connectRemote(String name, boolean clientHasMod) {
        UUID uuid = UUIDUtil.createOfflinePlayerUUID(name);
        ServerPlayer player = new ServerPlayer(this, uuid);
        player.connection = new ServerGamePacketListenerImpl(player, clientHasMod ? channels() : Set.of(), null);
        playerList.placeNewPlayer(player);
        return player;
    }

    /**
     * The task is always queued, even on the server's own thread, unlike Minecraft, which runs it
     * at once there.
     */
    public void execute(Runnable task) {
        pending.add(task);
    }

    public void tick() {
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        tasks.forEach(Runnable::run);
    }
}
