/*
 * Exercises the server half of avatar sync, using remote players from connectRemote whose received
 * payloads are inspected, plus the local client where the client's view matters. The tests cover
 * the hello and stored avatars sent on join, the path from the wardrobe's upload button to
 * storage, the save file and other players, the numbered upload result codes for refusals and
 * deletes, how the per-world save file is read, and what leaving resets. Several tests reopen a
 * Game on the same folder to check what was written to disk.
 */
package com.zalmezo.figuraofflinesync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;
import com.zalmezo.figuraofflinesync.network.AvatarChunkPayload;
import com.zalmezo.figuraofflinesync.network.AvatarDeletePayload;
import com.zalmezo.figuraofflinesync.network.AvatarEndPayload;
import com.zalmezo.figuraofflinesync.network.AvatarRemovePayload;
import com.zalmezo.figuraofflinesync.network.AvatarStartPayload;
import com.zalmezo.figuraofflinesync.network.PingC2SPayload;
import com.zalmezo.figuraofflinesync.network.PingS2CPayload;
import com.zalmezo.figuraofflinesync.network.SyncHelloPayload;
import com.zalmezo.figuraofflinesync.network.UploadResultPayload;
import com.zalmezo.figuraofflinesync.server.ServerAvatarSync;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.gui.FiguraToast;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSyncTest {
    @TempDir
    Path world;

    /**
     * Upload result codes a player received, in arrival order; in these tests 0 answers a success,
     * 1 a too-big start, 2 an unusable upload, 3 one sent too soon and 4 a delete.
     */
    private static List<Integer> codes(ServerPlayer player) {
        return Game.received(player, UploadResultPayload.class).stream().map(UploadResultPayload::code).toList();
    }

    /**
     * Queues every payload before a single server tick, so a start, its chunks and its end are
     * handled together as one upload.
     */
    private static void sendFromClient(Game game, ServerPlayer player, CustomPacketPayload... payloads) {
        for (CustomPacketPayload payload : payloads) {
            player.connection.sendFromClient(payload);
        }
        game.server.tick();
    }

    @Test
    void joinSendsHelloThenStoredAvatarsToModdedClientsOnly() throws Exception {
        try (Game game = new Game(world, true)) {
            // Rita uploads before Alice joins, and Vic joins without the mod.
            ServerPlayer rita = game.server.connectRemote("rita", true);
            byte[] data = Game.gzip(Game.avatar(100));
            game.upload(rita, data);
            ServerPlayer vanilla = game.server.connectRemote("vic", false);
            game.join("alice", null);
            // Alice's client got the hello and Rita's stored avatar on join, while the unmodded
            // Vic received nothing at all.
            assertEquals(ClientAvatarSync.State.CONNECTED, ClientAvatarSync.getState());
            assertNotNull(AvatarManager.getLoadedAvatar(rita.getUUID()));
            assertTrue(vanilla.connection.received.isEmpty());

            // On rejoin the hello comes first, carrying 2, Rita's stored hash, the 60,000-byte
            // size limit and the 1024-byte ping limit; the start of her stored avatar follows it.
            game.server.getPlayerList().remove(rita);
            ServerPlayer back = game.server.connectRemote("rita", true);
            assertEquals(new SyncHelloPayload(2, Game.sha256(data), 60_000, 1024), back.connection.received.get(0));
            assertInstanceOf(AvatarStartPayload.class, back.connection.received.get(1));
        }
        // Without the mod no hello arrives: join ticks once and 99 more ticks still show
        // CONNECTING, and on the 101st tick the client gives up with NOT_INSTALLED.
        try (Game game = new Game(world.resolve("vanilla"), false)) {
            game.join("alice", null);
            game.tick(99);
            assertEquals(ClientAvatarSync.State.CONNECTING, ClientAvatarSync.getState());
            game.tick(1);
            assertEquals(ClientAvatarSync.State.NOT_INSTALLED, ClientAvatarSync.getState());
        }
    }

    @Test
    void uploadButtonStoresSavesRelaysAndAnswersZero() throws Exception {
        try (Game game = new Game(world, true)) {
            // Bob has the mod and Vic does not; Amy's 1000-byte avatar fits in one chunk.
            ServerPlayer bob = game.server.connectRemote("bob", true);
            ServerPlayer vanilla = game.server.connectRemote("vic", false);
            UUID amy = game.join("amy", Game.avatar(1000));
            game.openWardrobe();
            game.press("cloud_upload.png");
            game.tick(1);
            // The press sends the upload, and the tick after it carries the server's answer back
            // as a toast.
            assertEquals(List.of("DEFAULT: Avatar uploaded to the server"), FiguraToast.TOASTS);
            assertEquals("Sync\n\u2022 Synced", game.widget().getTooltipFor(2).getString());
            assertTrue(ServerAvatarSync.hasAvatar(amy));
            // The server has written this file under the world folder before the game is closed.
            assertTrue(Files.isRegularFile(world.resolve("data/figuraextrasync_avatars.dat")));
            // Bob sees his own hello and then one full transfer of Amy's avatar, while Vic,
            // without the mod, receives nothing.
            assertEquals(List.of(SyncHelloPayload.class, AvatarStartPayload.class, AvatarChunkPayload.class, AvatarEndPayload.class), bob.connection.received.stream().map(Object::getClass).toList());
            assertEquals(amy, Game.received(bob, AvatarEndPayload.class).get(0).owner());
            assertTrue(vanilla.connection.received.isEmpty());
        }
    }

    @Test
    void serverRefusesTooBigInvalidAndTooFrequentUploads() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer carol = game.server.connectRemote("carol", true);
            UUID id = carol.getUUID();
            String hash = "ab".repeat(32);
            // 60,001 bytes is one over the limit and answers 1; the unusable hash "xyz" answers 2.
            sendFromClient(game, carol, new AvatarStartPayload(id, hash, 60_001, 3));
            sendFromClient(game, carol, new AvatarStartPayload(id, "xyz", 10, 1));
            // 50,000 bytes need three 24,000-byte chunks, not the two declared, so the start is
            // refused with 2.
            sendFromClient(game, carol, new AvatarStartPayload(id, hash, 50_000, 2));
            // Only 24,000 of a declared 30,000 bytes arrive before the end, so this upload also
            // answers 2.
            sendFromClient(game, carol, new AvatarStartPayload(id, hash, 30_000, 2), new AvatarChunkPayload(id, hash, 0, new byte[24_000]), new AvatarEndPayload(id, hash));
            assertEquals(List.of(1, 2, 2, 2), codes(carol));

            ServerPlayer dave = game.server.connectRemote("dave", true);
            UUID daveId = dave.getUUID();
            // Three zero bytes do not hash to the declared value, so the answer is 2; a start sent
            // right after answers 3, so even a refused upload makes the player wait.
            sendFromClient(game, dave, new AvatarStartPayload(daveId, hash, 3, 1), new AvatarChunkPayload(daveId, hash, 0, new byte[3]), new AvatarEndPayload(daveId, hash));
            sendFromClient(game, dave, new AvatarStartPayload(daveId, hash, 3, 1));
            assertEquals(List.of(2, 3), codes(dave));
            // None of the refused uploads stored anything.
            assertFalse(ServerAvatarSync.hasAvatar(id) || ServerAvatarSync.hasAvatar(daveId));
        }
    }

    @Test
    void deleteButtonForgetsAndTellsOthersWhoClearOnlyTheirSyncedAvatars() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer bob = game.server.connectRemote("bob", true);
            ServerPlayer gus = game.server.connectRemote("gus", true);
            game.upload(gus, Game.gzip(Game.avatar(100)));
            UUID fay = game.join("fay", Game.avatar(500));
            // Gus has an avatar on the server, while Hal gets one only on Fay's client and never
            // from the server.
            UUID hal = UUIDUtil.createOfflinePlayerUUID("hal");
            AvatarManager.setAvatar(hal, Game.avatar(10));
            game.openWardrobe();
            game.press("cloud_upload.png");
            game.tick(1);
            // Fay uploads and then deletes; the tick after the delete brings back its answer.
            game.press("cloud_delete.png");
            game.tick(1);
            assertFalse(ServerAvatarSync.hasAvatar(fay));
            // Other modded players are told through a remove that names Fay, which is the last
            // payload Bob receives.
            assertEquals(new AvatarRemovePayload(fay), bob.connection.received.get(bob.connection.received.size() - 1));
            // Toast 0 is the upload's success, so the delete's message is toast 1.
            assertEquals("DEFAULT: Avatar deleted from the server", FiguraToast.TOASTS.get(1));

            // Gus deletes his own avatar over the network, and Fay's client is sent a remove for
            // Hal; the remove for Gus clears his synced avatar on Fay's client, but Hal's locally
            // set avatar stays.
            sendFromClient(game, gus, new AvatarDeletePayload(gus.getUUID()));
            game.sendToClient(game.serverPlayer(fay), new AvatarRemovePayload(hal));
            // Gus got 0 for his upload and 4 for the delete.
            assertEquals(List.of(0, 4), codes(gus));
            assertEquals(null, AvatarManager.getLoadedAvatar(gus.getUUID()));
            assertNotNull(AvatarManager.getLoadedAvatar(hal));
        }
        // A fresh Game on the same world reads the save file, so the deletion was written to disk.
        try (Game game = new Game(world, true)) {
            assertFalse(ServerAvatarSync.hasAvatar(UUIDUtil.createOfflinePlayerUUID("gus")));
        }
    }

    @Test
    void avatarsPersistPerWorldAndBadEntriesAreDropped() throws Exception {
        // Writes a save file by hand with one good entry and three bad ones: a non-UUID owner, a
        // bad hash and empty data.
        byte[] data = Game.gzip(Game.avatar(50));
        String hash = Game.sha256(data);
        UUID ivy = UUIDUtil.createOfflinePlayerUUID("ivy");
        ListTag list = new ListTag();
        list.add(entry(ivy.toString(), hash, data));
        list.add(entry("not-a-uuid", hash, data));
        list.add(entry(UUIDUtil.createOfflinePlayerUUID("jon").toString(), "abc", data));
        list.add(entry(UUIDUtil.createOfflinePlayerUUID("kim").toString(), hash, new byte[0]));
        CompoundTag root = new CompoundTag();
        root.put("avatars", list);
        Path file = world.resolve("data/figuraextrasync_avatars.dat");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }

        try (Game game = new Game(world, true)) {
            // Only Ivy's entry survived: her hello reports her hash, and the only stored avatar
            // sent is hers.
            ServerPlayer back = game.server.connectRemote("ivy", true);
            assertEquals(hash, ((SyncHelloPayload) back.connection.received.get(0)).ownHash());
            assertEquals(List.of(ivy), Game.received(back, AvatarStartPayload.class).stream().map(AvatarStartPayload::owner).toList());
        }
        // Avatars are stored per world, so another folder has none, and reopening the first folder
        // has Ivy again.
        try (Game game = new Game(world.resolve("other"), true)) {
            assertFalse(ServerAvatarSync.hasAvatar(ivy));
        }
        try (Game game = new Game(world, true)) {
            assertTrue(ServerAvatarSync.hasAvatar(ivy));
        }

        // Many players' avatars together may pass any one read cap, and all of them load.
        ListTag big = new ListTag();
        // Three entries of 6,000,000 bytes each, 18,000,000 bytes in all.
        for (String name : List.of("lea", "max", "ned")) {
            big.add(entry(UUIDUtil.createOfflinePlayerUUID(name).toString(), hash, new byte[6_000_000]));
        }
        root.put("avatars", big);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }
        // Ned's is the last entry, so finding it shows that the whole list was read.
        try (Game game = new Game(world, true)) {
            assertTrue(ServerAvatarSync.hasAvatar(UUIDUtil.createOfflinePlayerUUID("ned")));
        }

        // A file that can't be read is kept as it is, not saved over with an empty list.
        byte[] unreadable = Arrays.copyOf(Files.readAllBytes(file), 100);
        // The first 100 bytes cut the compressed data short, so reading fails and nothing loads;
        // the bytes on disk are compared after the game has closed.
        Files.write(file, unreadable);
        try (Game game = new Game(world, true)) {
            assertFalse(ServerAvatarSync.hasAvatar(ivy));
        }
        assertArrayEquals(unreadable, Files.readAllBytes(file));
    }

    /**
     * Builds one saved entry in the layout the server reads from the "avatars" list: a uuid
     * string, a hash string and the avatar bytes.
     */
    private static CompoundTag entry(String uuid, String hash, byte[] data) {
        CompoundTag tag = new CompoundTag();
        tag.putString("uuid", uuid);
        tag.putString("hash", hash);
        tag.putByteArray("data", data);
        return tag;
    }

    @Test
    void leavingForgetsUnfinishedUploadsAndPingBudgetsAndResetsTheClient() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer lea = game.server.connectRemote("lea", true);
            byte[] data = Game.gzip(Game.avatar(100));
            String hash = Game.sha256(data);
            // Lea's upload is left without its end; she then leaves and rejoins before sending it.
            sendFromClient(game, lea, new AvatarStartPayload(lea.getUUID(), hash, data.length, 1), new AvatarChunkPayload(lea.getUUID(), hash, 0, data));
            game.server.getPlayerList().remove(lea);
            ServerPlayer back = game.server.connectRemote("lea", true);
            sendFromClient(game, back, new AvatarEndPayload(lea.getUUID(), hash));
            // No answer and no avatar, because the half-finished upload was dropped when she left.
            assertEquals(List.of(), codes(back));
            assertFalse(ServerAvatarSync.hasAvatar(lea.getUUID()));

            ServerPlayer obi = game.server.connectRemote("obi", true);
            // Obi watches Ned's pings; 100 pings in one tick use up Ned's budget, and burst counts
            // how many were relayed.
            ServerPlayer ned = game.server.connectRemote("ned", true);
            game.upload(ned, data);
            for (int i = 0; i < 100; i++) {
                ned.connection.sendFromClient(new PingC2SPayload(i, false, new byte[1]));
            }
            game.server.tick();
            int burst = Game.received(obi, PingS2CPayload.class).size();
            game.server.getPlayerList().remove(ned);
            // After Ned rejoins, one more ping is relayed at once, so leaving reset his budget;
            // his stored avatar remains, so his pings are still relayed.
            sendFromClient(game, game.server.connectRemote("ned", true), new PingC2SPayload(1, false, new byte[1]));
            assertEquals(burst + 1, Game.received(obi, PingS2CPayload.class).size());

            game.join("max", null);
            // The local client leaving resets its state to NO_WORLD.
            game.mc.leave(false);
            assertEquals(ClientAvatarSync.State.NO_WORLD, ClientAvatarSync.getState());
            // Joining under the name ned gives the same offline UUID the server stores an avatar
            // for, so the client sees a cloud avatar.
            game.join("ned", null);
            assertTrue(ClientAvatarSync.hasCloudAvatar());
            // After leave(true) and one tick, both the state and the cloud avatar flag are reset.
            game.mc.leave(true);
            game.tick(1);
            assertEquals(ClientAvatarSync.State.NO_WORLD, ClientAvatarSync.getState());
            assertFalse(ClientAvatarSync.hasCloudAvatar());
        }
    }
}
