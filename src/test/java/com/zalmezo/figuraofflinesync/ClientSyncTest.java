/*
 * Drives the client side of avatar sync through Game, which starts a server on the temporary world
 * folder and joins the local client to it. The tests cover why the wardrobe's upload button is
 * blocked, loading avatars the server sends while dropping broken transfers and ones naming the
 * local player, ping relaying and its limits, which lookups still go to the backend, and the
 * wardrobe's added buttons and status widget. Each Game is closed by try-with-resources. Its
 * constructor clears AvatarManager's loaded avatars, backend requests and upload flag and the
 * toast list, so the static state does not carry from one game to the next.
 */
package com.zalmezo.figuraofflinesync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;
import com.zalmezo.figuraofflinesync.network.AvatarChunkPayload;
import com.zalmezo.figuraofflinesync.network.AvatarEndPayload;
import com.zalmezo.figuraofflinesync.network.AvatarStartPayload;
import com.zalmezo.figuraofflinesync.network.PingC2SPayload;
import com.zalmezo.figuraofflinesync.network.PingS2CPayload;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.backend2.NetworkStuff;
import org.figuramc.figura.backend2.websocket.S2CMessageHandler;
import org.figuramc.figura.gui.FiguraToast;
import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.StatusWidget;
import org.figuramc.figura.utils.ui.UIHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSyncTest {
    /**
     * JUnit gives each test a fresh folder, which becomes the server's world, so avatars stored in
     * one test are not seen by another.
     */
    @TempDir
    Path world;

    /**
     * Ticks once so that state changed just before the call reaches the screen, then checks that
     * the upload button is off and its tooltip ends with the given reason; the full tooltip text
     * serves as the failure message.
     */
    private static void assertUploadBlocked(Game game, String reason) {
        game.tick(1);
        Button upload = game.button("cloud_upload.png");
        assertFalse(upload.active);
        assertTrue(upload.getTooltip().getString().endsWith(reason), upload.getTooltip().getString());
    }

    @Test
    void uploadBlockersAndServerRefusalsShowTheirReason() throws Exception {
        // A server without the mod, so the first blocker is that it does not sync avatars, even
        // though an avatar is loaded.
        try (Game game = new Game(world, false)) {
            game.join("pia", Game.avatar(100));
            game.openWardrobe();
            assertUploadBlocked(game, "This server does not sync avatars");
        }
        try (Game game = new Game(world, true)) {
            // Joining with a null avatar leaves nothing loaded for the local player.
            UUID quinn = game.join("quinn", null);
            game.openWardrobe();
            assertUploadBlocked(game, "No avatar is loaded");
            AvatarManager.setAvatar(quinn, Game.avatar(100));
            Avatar avatar = AvatarManager.getLoadedAvatar(quinn);
            // The flags are flipped on the loaded Avatar itself, so each blocker shows in turn:
            // first still loading, then a script error.
            avatar.loaded = false;
            assertUploadBlocked(game, "The avatar is still loading");
            avatar.loaded = true;
            avatar.scriptError = true;
            assertUploadBlocked(game, "The avatar has a script error");
            // 70,000 random bytes barely compress, so the gzip NBT is a little over 70,000 bytes;
            // sizes read in thousands of bytes with one decimal, giving 70.1kb against the
            // 60,000-byte limit shown as 60.0kb.
            AvatarManager.setAvatar(quinn, Game.avatar(70_000));
            assertUploadBlocked(game, "The avatar is too big: 70.1kb of at most 60.0kb");
            AvatarManager.setAvatar(quinn, Game.avatar(100));
            game.tick(1);
            // Right after the press the upload is in flight, so the upload itself is the blocker;
            // after the next tick the server has stored the avatar, and the same avatar is then
            // refused as already there.
            game.press("cloud_upload.png");
            assertEquals("An upload is in progress", ClientAvatarSync.getUploadBlocker().getString());
            assertUploadBlocked(game, "This avatar is already on the server");

            // A 200-byte avatar has a new hash, so the button turns on again, but the server
            // refuses the upload as too soon after the last one; toast 0 is the first upload's
            // success, so the refusal is toast 1, and it also sets FAILED and the sync indicator's
            // tooltip at index 2.
            AvatarManager.setAvatar(quinn, Game.avatar(200));
            game.tick(1);
            game.press("cloud_upload.png");
            game.tick(1);
            assertEquals("ERROR: Upload refused: wait a few seconds between uploads", FiguraToast.TOASTS.get(1));
            assertEquals(ClientAvatarSync.UploadState.FAILED, ClientAvatarSync.getUploadState());
            assertEquals("Sync\n\u2022 Upload refused: wait a few seconds between uploads", game.widget().getTooltipFor(2).getString());
        }
    }

    @Test
    void receivesOthersAvatarsButNeverReplacesTheLocalOne() throws Exception {
        try (Game game = new Game(world, true)) {
            // Rex is a remote modded player; Game.upload sends his 30,000-byte avatar as two
            // chunks of at most 24,000 bytes and ticks the server, and one client tick then
            // delivers the relayed copy.
            ServerPlayer rex = game.server.connectRemote("rex", true);
            UUID sam = game.join("sam", Game.avatar(100));
            CompoundTag avatar = Game.avatar(30_000);
            game.upload(rex, Game.gzip(avatar));
            game.tick(1);
            // The loaded avatar's data must match the uploaded data byte for byte.
            assertArrayEquals(avatar.getByteArray("data"), AvatarManager.getLoadedAvatar(rex.getUUID()).nbt.getByteArray("data"));

            Avatar own = AvatarManager.getLoadedAvatar(sam);
            byte[] data = Game.gzip(Game.avatar(50));
            String hash = Game.sha256(data);
            // A complete, well-formed one-chunk transfer that names the local player as owner; the
            // client must keep its own avatar object rather than load this one.
            game.sendToClient(game.serverPlayer(sam), new AvatarStartPayload(sam, hash, data.length, 1), new AvatarChunkPayload(sam, hash, 0, data), new AvatarEndPayload(sam, hash));
            assertSame(own, AvatarManager.getLoadedAvatar(sam));
        }
    }

    @Test
    void brokenDownloadsLeaveNothingLoaded() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer tia = game.serverPlayer(game.join("tia", null));
            // 30,000 random bytes gzip to a little over 30,000, so splitting at 24,000 gives two
            // chunks, which matches the count of 2 used below.
            byte[] data = Game.gzip(Game.avatar(30_000));
            String hash = Game.sha256(data);
            String wrong = "00".repeat(32);
            // A random owner with no player behind it, so it has a loaded avatar only if one of
            // the transfers below completes.
            UUID owner = UUID.randomUUID();
            AvatarChunkPayload first = new AvatarChunkPayload(owner, hash, 0, Arrays.copyOf(data, 24_000));
            AvatarChunkPayload second = new AvatarChunkPayload(owner, hash, 1, Arrays.copyOfRange(data, 24_000, data.length));
            AvatarEndPayload end = new AvatarEndPayload(owner, hash);
            // Each call is one bad transfer that must be dropped: here the start and end name a
            // hash the data does not have; next the second chunk is missing; then chunk index 2
            // falls outside a count of 2; then the declared length is one byte too long.
            game.sendToClient(tia, new AvatarStartPayload(owner, wrong, data.length, 2), first, second, new AvatarEndPayload(owner, wrong));
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, data.length, 2), first, end);
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, data.length, 2), first, new AvatarChunkPayload(owner, hash, 2, second.data()), end);
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, data.length + 1, 2), first, second, end);
            // Two more bad starts: a declared length of 8,000,001 bytes, then a chunk count of
            // 1001.
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, 8_000_001, 2), first, second, end);
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, data.length, 1001), first, second, end);
            // None of the six bad transfers left an avatar behind.
            assertNull(AvatarManager.getLoadedAvatar(owner));
            // The same two chunks sent in reverse order still load, so arrival order does not
            // matter once the set is complete, and the earlier failures left nothing that blocks a
            // good transfer.
            game.sendToClient(tia, new AvatarStartPayload(owner, hash, data.length, 2), second, first, end);
            assertNotNull(AvatarManager.getLoadedAvatar(owner));
        }
    }

    @Test
    void pingsRelayThroughTheServerWithinTheirLimits() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer una = game.server.connectRemote("una", true);
            // Una's avatar is stored on the server before Vera joins with her own avatar loaded.
            game.upload(una, Game.gzip(Game.avatar(100)));
            UUID vera = game.join("vera", Game.avatar(100));
            byte[] data = {1, 2, 3};
            // Sent before Vera's avatar is on the server, so it is not relayed.
            NetworkStuff.sendPing(6, false, data);
            game.openWardrobe();
            game.press("cloud_upload.png");
            game.tick(1);
            // After the upload, pings 7 and 8 differ only in the flag, and ping 9 carries 1025
            // bytes, one over the 1024-byte ping limit that the server announces in its hello.
            NetworkStuff.sendPing(7, false, data);
            NetworkStuff.sendPing(8, true, data);
            NetworkStuff.sendPing(9, false, new byte[1025]);
            game.tick(1);
            // Una gets only 7 and 8, because 6 came before the upload and 9 was too big.
            assertEquals(List.of(7, 8), Game.received(una, PingS2CPayload.class).stream().map(PingS2CPayload::id).toList());
            // Only the ping sent with the flag set ran on the sender's own avatar.
            assertEquals(List.of(8), AvatarManager.getLoadedAvatar(vera).pings.stream().map(Avatar.Ping::id).toList());
            assertArrayEquals(data, Game.received(una, PingS2CPayload.class).get(0).data());

            ServerPlayer wes = game.server.connectRemote("wes", true);
            // Wes has no stored avatar, so his ping is not relayed; Una then sends 100 pings for a
            // single server tick.
            wes.connection.sendFromClient(new PingC2SPayload(1, false, data));
            for (int i = 0; i < 100; i++) {
                una.connection.sendFromClient(new PingC2SPayload(i, false, data));
            }
            game.tick(1);
            assertTrue(Game.received(una, PingS2CPayload.class).stream().noneMatch(p -> p.owner().equals(wes.getUUID())));
            int ran = AvatarManager.getLoadedAvatar(una.getUUID()).pings.size();
            // The server relays only a limited burst of Una's 100 pings, and the range leaves a
            // little slack around that budget.
            assertTrue(ran >= 64 && ran <= 68, ran + " pings ran");

            UUID xena = UUID.randomUUID();
            AvatarManager.setAvatar(xena, Game.avatar(10));
            // Figura's backend ping handler is private, so it is reached by reflection and given a
            // 24-byte buffer: the owner UUID as two longs, int id 3, a zero byte, then the three
            // data bytes, flipped for reading.
            Method backendPing = S2CMessageHandler.class.getDeclaredMethod("ping", ByteBuffer.class);
            backendPing.setAccessible(true);
            for (UUID owner : List.of(una.getUUID(), xena)) {
                backendPing.invoke(null, ByteBuffer.allocate(24).putLong(owner.getMostSignificantBits()).putLong(owner.getLeastSignificantBits()).putInt(3).put((byte) 0).put(data).flip());
            }
            // A backend ping for Una, whose avatar came from the server, is ignored, while Xena,
            // whose avatar was only set locally, runs hers.
            assertEquals(ran, AvatarManager.getLoadedAvatar(una.getUUID()).pings.size());
            assertEquals(1, AvatarManager.getLoadedAvatar(xena).pings.size());
        }
    }

    @Test
    void connectedClientSkipsTheBackendForItselfAndCloudOwners() throws Exception {
        try (Game game = new Game(world, true)) {
            ServerPlayer yan = game.server.connectRemote("yan", true);
            game.upload(yan, Game.gzip(Game.avatar(100)));
            UUID zoe = game.join("zoe", Game.avatar(100));
            UUID stranger = UUID.randomUUID();
            // While connected, the local player's avatar comes from the loaded one and Yan's comes
            // from the server, so neither lookup reaches the backend; only the stranger is queued
            // in BACKEND_REQUESTS.
            assertSame(AvatarManager.getLoadedAvatar(zoe), AvatarManager.getAvatarForPlayer(zoe));
            assertNotNull(AvatarManager.getAvatarForPlayer(yan.getUUID()));
            AvatarManager.getAvatarForPlayer(stranger);
            assertEquals(Set.of(stranger), AvatarManager.BACKEND_REQUESTS);
            // After leaving, the server's avatars no longer count, so a lookup for Yan goes to the
            // backend as well.
            game.mc.leave(false);
            AvatarManager.getAvatarForPlayer(yan.getUUID());
            assertEquals(Set.of(stranger, yan.getUUID()), AvatarManager.BACKEND_REQUESTS);
        }
    }

    @Test
    void wardrobeGetsTheButtonsAndStatusWidget() throws Exception {
        try (Game game = new Game(world, true)) {
            game.join("abe", Game.avatar(100));
            game.openWardrobe();
            Button upload = game.button("cloud_upload.png");
            Button delete = game.button("cloud_delete.png");
            StatusWidget widget = game.widget();
            // Exact pixel positions of the two added buttons and of the status widget on the
            // wardrobe screen.
            assertEquals(List.of(133, 184, 269, 184, 153, 23), List.of(upload.getX(), upload.getY(), delete.getX(), delete.getY(), widget.getX(), widget.getY()));
            // Levels are indexes into StatusWidget.TEXT_COLORS: connection 3, avatar 3, and sync 0
            // because nothing has been uploaded yet.
            assertEquals(List.of(3, 3, 0), game.levels());
            assertTrue(upload.active);
            // Delete stays off while the server stores no avatar for this player.
            assertFalse(delete.active);
            assertEquals("Delete avatar from this server\nThis server has no avatar of yours", delete.getTooltip().getString());
            assertTrue(widget.getTooltipFor(1).getString().startsWith("Avatar\n\u2022 Fits the limit of 60.0kb \u2022 1"), widget.getTooltipFor(1).getString());

            GuiGraphics graphics = new GuiGraphics();
            // With the mouse two pixels into the widget, rendering draws the label and three
            // squares and shows the title tooltip; moving 40 pixels right (18 + 15 + 7) lands on
            // the second indicator, whose tooltip matches getTooltipFor(1).
            game.mc.screen.render(graphics, widget.getX() + 2, widget.getY() + 2, 0);
            assertEquals(List.of("ES", "\u25a0", "\u25a0", "\u25a0"), graphics.drawn);
            assertEquals("ExtraSync: avatars through this server", UIHelper.tooltip.getString());
            game.mc.screen.render(graphics, widget.getX() + 18 + 15 + 7, widget.getY() + 2, 0);
            assertEquals(widget.getTooltipFor(1).getString(), UIHelper.tooltip.getString());

            // Figura's own upload button stays usable alongside the added ones.
            Button figuraUpload = game.button("upload.png");
            assertTrue(figuraUpload.active);
        }
    }

    @Test
    void statusBitsFollowSizeErrorsAndSync() throws Exception {
        try (Game game = new Game(world, true)) {
            UUID bea = game.join("bea", Game.avatar(50_000));
            game.openWardrobe();
            // A 50,000-byte avatar is under the 60,000-byte limit but already lowers the avatar
            // indicator to 2, and a script error lowers it further to 1.
            assertEquals(List.of(3, 2, 0), game.levels());
            AvatarManager.getLoadedAvatar(bea).scriptError = true;
            game.tick(1);
            assertEquals(List.of(3, 1, 0), game.levels());
            AvatarManager.setAvatar(bea, Game.avatar(100));
            game.tick(1);
            game.press("cloud_upload.png");
            // Ticking only the widget after the press shows sync 2 while the upload is out; the
            // next client tick brings the server's answer and raises sync to 3.
            game.widget().tick();
            assertEquals(List.of(3, 3, 2), game.levels());
            game.tick(1);
            assertEquals(List.of(3, 3, 3), game.levels());
            // A different avatar no longer matches the stored hash, so sync drops back to 2.
            AvatarManager.setAvatar(bea, Game.avatar(200));
            game.tick(1);
            assertEquals(List.of(3, 3, 2), game.levels());
        }
    }
}
