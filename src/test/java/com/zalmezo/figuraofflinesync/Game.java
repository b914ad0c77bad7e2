package com.zalmezo.figuraofflinesync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmezo.figuraofflinesync.network.AvatarChunkPayload;
import com.zalmezo.figuraofflinesync.network.AvatarEndPayload;
import com.zalmezo.figuraofflinesync.network.AvatarStartPayload;

import host.Loader;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.gui.FiguraToast;
import org.figuramc.figura.gui.screens.WardrobeScreen;
import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.StatusWidget;

/** One game in the stand-in host: the mod loaded, a server on a world folder, the local client. */
final class Game implements AutoCloseable {
    final Minecraft mc = Minecraft.getInstance();
    final MinecraftServer server;

    /**
     * The cleared collections and flags are static and outlive a game. They are reset so tests
     * don't see each other's avatars, requests or toasts.
     */
    Game(Path world, boolean withMod) throws Exception {
        Loader.load();
        AvatarManager.LOADED.clear();
        AvatarManager.BACKEND_REQUESTS.clear();
        AvatarManager.localUploaded = false;
        FiguraToast.TOASTS.clear();
        server = new MinecraftServer(world, withMod);
        server.start();
    }

    /** Joins the local client with an avatar loaded, and ticks once for the hello. */
    UUID join(String name, CompoundTag avatar) {
        mc.join(server, name);
        UUID uuid = mc.player.getUUID();
        if (avatar != null) {
            // Set before the tick, so the hello tick already sees the avatar.
            AvatarManager.setAvatar(uuid, avatar);
        }
        tick(1);
        return uuid;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
        }
    }

    void openWardrobe() {
        mc.setScreen(new WardrobeScreen());
        tick(1);
    }

    /** A button of the open screen, known by the end of its texture's path. */
    Button button(String texture) {
        // A suffix match, so "upload.png" also matches "cloud_upload.png". The first match in
        // child order wins.
        return mc.screen.children.stream().filter(c -> c instanceof Button b && b.texture.path().endsWith(texture)).map(Button.class::cast).findFirst().orElseThrow();
    }

    void press(String texture) {
        // Fails rather than pressing a disabled button, so a test cannot press past a blocker.
        assertTrue(button(texture).active, texture + " is off");
        button(texture).onPress();
    }

    StatusWidget widget() {
        return mc.screen.children.stream().filter(StatusWidget.class::isInstance).map(StatusWidget.class::cast).findFirst().orElseThrow();
    }

    /** The level, 0 to 3, that each of the widget's three indicators shows. */
    List<Integer> levels() {
        // A level is the index of the icon's style in TEXT_COLORS. A style missing from the list
        // gives -1.
        return IntStream.range(0, 3).mapToObj(i -> StatusWidget.TEXT_COLORS.indexOf(widget().getStatusIcon(i).getStyle())).toList();
    }

    /** Sends payloads from the server to a player's client, then ticks once. */
    void sendToClient(ServerPlayer player, CustomPacketPayload... payloads) {
        for (CustomPacketPayload payload : payloads) {
            PacketDistributor.sendToPlayer(player, payload);
        }
        tick(1);
    }

    ServerPlayer serverPlayer(UUID uuid) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElseThrow();
    }

    static <T> List<T> received(ServerPlayer player, Class<T> type) {
        // Everything the connection received, in arrival order, filtered by type.
        return player.connection.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** An avatar whose gzip NBT is a little over the given number of bytes. */
    static CompoundTag avatar(int bytes) {
        byte[] noise = new byte[bytes];
        // Seeded with the size, so equal sizes give identical bytes and hashes. An avatar of the
        // same size counts as already uploaded.
        new Random(bytes).nextBytes(noise);
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("data", noise);
        return tag;
    }

    static byte[] gzip(CompoundTag tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Uploads as a remote player's client would, then lets the server handle it. */
    void upload(ServerPlayer player, byte[] data) throws Exception {
        String hash = sha256(data);
        // Ceiling division by the 24_000-byte chunk size: 30_000 bytes gives (30_000 + 23_999) /
        // 24_000 = 2, and 24_000 gives 1.
        int count = (data.length + 23_999) / 24_000;
        player.connection.sendFromClient(new AvatarStartPayload(player.getUUID(), hash, data.length, count));
        for (int i = 0; i < count; i++) {
            // Math.min keeps the last chunk from reading past the end.
            player.connection.sendFromClient(new AvatarChunkPayload(player.getUUID(), hash, i, Arrays.copyOfRange(data, i * 24_000, Math.min(data.length, (i + 1) * 24_000))));
        }
        player.connection.sendFromClient(new AvatarEndPayload(player.getUUID(), hash));
        // One server tick handles all the queued payloads.
        server.tick();
    }

    @Override
    public void close() {
        // Some games never join a player.
        if (mc.player != null) {
            mc.leave(false);
        }
        server.stop();
    }
}
