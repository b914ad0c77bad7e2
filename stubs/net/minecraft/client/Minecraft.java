// Stand-in for Minecraft's client: the one local client of the host, joining a server in the same
// JVM as a single-player game opened to LAN does. A tick runs the integrated server's tick, the
// payloads that arrived, ClientTickEvent.Post, Figura's tick count and the open screen's tick.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.figuramc.figura.FiguraMod;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins the server as the named player, with the offline-mode UUID of that name. */
    public void join(MinecraftServer server, String name) {
        this.server = server;
        player = new LocalPlayer(UUIDUtil.createOfflinePlayerUUID(name));
        serverPlayer = new ServerPlayer(server, player.getUUID());
        connection = new ClientPacketListener(serverPlayer);
        serverPlayer.connection = new ServerGamePacketListenerImpl(serverPlayer, server.channels(), connection);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        server.getPlayerList().placeNewPlayer(serverPlayer);
    }

    /** Leaves the server; a lost connection leaves without the client's logging-out event. */
    public void leave(boolean lost) {
        if (!lost) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        server.getPlayerList().remove(serverPlayer);
        connection = null;
        player = null;
        screen = null;
    }

    public void tick() {
        if (server != null) {
            server.tick();
        }
        if (connection != null) {
            connection.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        FiguraMod.ticks++;
        if (screen != null) {
            screen.tick();
        }
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        // A null screen throws here, unlike Minecraft, which accepts null to close the open
        // screen.
        screen.init(this, 427, 240);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
    }
}
