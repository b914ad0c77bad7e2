/*
 * Runs the client side of a server-held avatar sync session. Login, logout and client ticks drive
 * a connection state: CONNECTING, then CONNECTED once a hello payload arrives, or NOT_INSTALLED
 * after a timeout. Uploads compress the local avatar's NBT, hash it with SHA-256 and send a start,
 * numbered chunks and an end payload. Downloads collect chunks per owner in DOWNLOADS until the
 * end payload triggers reassembly, a hash check and loading through AvatarManager. Sync status
 * compares the server-reported cloud hash with the local avatar's packed hash, which PACKED caches
 * per avatar. onFiguraPing and the shouldIgnore/shouldBypass checks return early or false unless
 * the state is CONNECTED.
 */
package com.zalmezo.figuraofflinesync.client;

import com.zalmezo.figuraofflinesync.FiguraOfflineSync;
import com.zalmezo.figuraofflinesync.network.AvatarChunkPayload;
import com.zalmezo.figuraofflinesync.network.AvatarDeletePayload;
import com.zalmezo.figuraofflinesync.network.AvatarEndPayload;
import com.zalmezo.figuraofflinesync.network.AvatarRemovePayload;
import com.zalmezo.figuraofflinesync.network.AvatarStartPayload;
import com.zalmezo.figuraofflinesync.network.PingC2SPayload;
import com.zalmezo.figuraofflinesync.network.PingS2CPayload;
import com.zalmezo.figuraofflinesync.network.SyncHelloPayload;
import com.zalmezo.figuraofflinesync.network.SyncNetwork;
import com.zalmezo.figuraofflinesync.network.UploadResultPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.figuramc.figura.FiguraMod;
import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.backend2.NetworkStuff;
import org.figuramc.figura.config.Configs;
import org.figuramc.figura.gui.FiguraToast;

@EventBusSubscriber(modid = FiguraOfflineSync.MOD_ID, value = Dist.CLIENT)
public final class ClientAvatarSync {
    /**
     * Upper bound on a download's declared total size. It is also the NBT accounter budget when
     * decoding, so a start that claims more than 8,000,000 bytes is ignored.
     */
    private static final int MAX_DOWNLOAD_BYTES = 8_000_000;
    /**
     * Ticks CONNECTING waits for a hello before concluding that the server lacks the mod; at 20
     * ticks per second that is five seconds.
     */
    private static final int HELLO_TIMEOUT_TICKS = 100;
    /**
     * The payload's own chunk size, so uploads split data and downloads validate chunks against
     * the same limit.
     */
    private static final int CHUNK = AvatarChunkPayload.CHUNK_BYTES;

    public enum State { NO_WORLD, NOT_INSTALLED, CONNECTING, CONNECTED }
    public enum UploadState { IDLE, UPLOADING, FAILED }
    /**
     * Compressed-form summary of an avatar's NBT. The tag is kept so pack can tell by identity
     * whether the avatar's tag was replaced and the entry is stale.
     */
    private record Packed(CompoundTag nbt, String hash, int size) {}

    /**
     * In-progress downloads keyed by owner; a new start for the same owner replaces the earlier
     * entry and its chunks.
     */
    private static final Map<UUID, Download> DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Avatars loaded from server data, with weak keys so an entry disappears once the avatar
     * object is unreachable. Membership decides whether a remove payload may clear an avatar and
     * whether server pings run on it.
     */
    private static final Set<Avatar> EXTRASYNC_AVATARS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Players known to have a copy on the server; shouldBypassBackend and the status checks read
     * it.
     */
    private static final Set<UUID> CLOUD_OWNERS = ConcurrentHashMap.newKeySet();
    /**
     * Cache of pack results, weakly keyed by avatar so dropped avatars do not keep their
     * compressed data alive.
     */
    private static final Map<Avatar, Packed> PACKED = Collections.synchronizedMap(new WeakHashMap<>());

    private static volatile State state = State.NO_WORLD;
    private static volatile int ticksSinceLogin;
    private static volatile String cloudHash = "";
    /**
     * Fallback limit used until a hello supplies a positive value, and again whenever it sends
     * zero or less.
     */
    private static volatile int maxAvatarBytes = 100000;
    /**
     * Cap for outgoing pings, never above PingC2SPayload.MAX_BYTES even if the server allows more.
     */
    private static volatile int maxPingBytes = PingC2SPayload.MAX_BYTES;
    private static volatile UploadState uploadState = UploadState.IDLE;
    /**
     * -1 means no error; otherwise the server's result code, or INVALID after an upload timeout.
     */
    private static volatile int lastErrorCode = -1;
    /**
     * Ticks since the last upload was sent, counted only while UPLOADING.
     */
    private static volatile int uploadingTicks;

    public static State getState() { return state; }
    public static boolean isServerSupported() { return state == State.CONNECTED; }
    public static int getMaxAvatarBytes() { return maxAvatarBytes; }
    public static boolean hasCloudAvatar() { return !cloudHash.isEmpty(); }
    public static UploadState getUploadState() { return uploadState; }
    public static int getLastErrorCode() { return lastErrorCode; }
    public static Avatar getLocalAvatar() { UUID u = FiguraMod.getLocalPlayerUUID(); return u == null ? null : AvatarManager.getLoadedAvatar(u); }
    /**
     * Returns -1 when there is no avatar or NBT, or when compression fails.
     */
    public static int getPackedSize(Avatar avatar) { Packed p = pack(avatar); return p == null ? -1 : p.size; }

    /**
     * Compares case-insensitively, so an uppercase hex hash from the server still matches the
     * lowercase output of sha256.
     */
    public static boolean isLocalSynced() {
        if (cloudHash.isEmpty()) return false;
        Packed p = pack(getLocalAvatar());
        return p != null && p.hash.equalsIgnoreCase(cloudHash);
    }

    /**
     * Returns the first reason that blocks an upload, or null when uploading is allowed. The
     * checks run from connection state to content, and both uploadLocalAvatar and the status
     * widget rely on this. A negative packed size means compression failed and is reported as
     * still loading.
     */
    public static Component getUploadBlocker() {
        if (state != State.CONNECTED) return Component.translatable("figuraextrasync.upload.blocked.not_connected");
        if (uploadState == UploadState.UPLOADING) return Component.translatable("figuraextrasync.upload.blocked.uploading");
        Avatar avatar = getLocalAvatar();
        if (avatar == null || avatar.nbt == null) return Component.translatable("figuraextrasync.upload.blocked.no_avatar");
        if (!avatar.loaded) return Component.translatable("figuraextrasync.upload.blocked.loading");
        if (avatar.scriptError && !Configs.ALLOW_UPLOADING_ERRORED_AVATARS.value) return Component.translatable("figuraextrasync.upload.blocked.script_error");
        int size = getPackedSize(avatar);
        if (size < 0) return Component.translatable("figuraextrasync.upload.blocked.loading");
        if (size > maxAvatarBytes) return Component.translatable("figuraextrasync.upload.blocked.too_big", ExtraSyncStatusWidget.fileSize(size), ExtraSyncStatusWidget.fileSize(maxAvatarBytes));
        if (isLocalSynced()) return Component.translatable("figuraextrasync.upload.blocked.already");
        return null;
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) { resetSession(); state = State.CONNECTING; }
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { resetSession(); state = State.NO_WORLD; }
    /**
     * PACKED and the byte limits are left as they are. The limits keep the last server's values
     * until the next hello overwrites them.
     */
    private static void resetSession() {
        DOWNLOADS.clear(); EXTRASYNC_AVATARS.clear(); CLOUD_OWNERS.clear();
        cloudHash = ""; uploadState = UploadState.IDLE; lastErrorCode = -1; ticksSinceLogin = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) { if (state != State.NO_WORLD) { resetSession(); state = State.NO_WORLD; } return; }
        if (state == State.NO_WORLD) state = State.CONNECTING;
        // ticksSinceLogin grows only while CONNECTING, and the pre-increment makes the 101st tick
        // flip the state to NOT_INSTALLED.
        if (state == State.CONNECTING && ++ticksSinceLogin > HELLO_TIMEOUT_TICKS) state = State.NOT_INSTALLED;
        // an upload without a server answer for 400 ticks counts as failed
        if (uploadState == UploadState.UPLOADING && ++uploadingTicks > 400) { uploadState = UploadState.FAILED; lastErrorCode = UploadResultPayload.INVALID; }
    }

    /**
     * Applied on the main thread through enqueueWork. A hello marks the server as supported even
     * after the NOT_INSTALLED timeout. A null hash becomes "", meaning no cloud copy. A ping limit
     * of 0 falls back to MAX_BYTES, and a limit above MAX_BYTES is capped to it.
     */
    public static void handleHelloClient(SyncHelloPayload p, IPayloadContext c) { c.enqueueWork(() -> {
        state = State.CONNECTED;
        cloudHash = p.ownHash() == null ? "" : p.ownHash();
        maxAvatarBytes = p.maxAvatarBytes() > 0 ? p.maxAvatarBytes() : 100000;
        maxPingBytes = p.maxPingBytes() > 0 ? Math.min(p.maxPingBytes(), PingC2SPayload.MAX_BYTES) : PingC2SPayload.MAX_BYTES;
        UUID local = FiguraMod.getLocalPlayerUUID();
        if (local != null && !cloudHash.isEmpty()) CLOUD_OWNERS.add(local);
    }); }

    /**
     * OK adopts the server's hash as cloudHash, so isLocalSynced compares against what was stored;
     * DELETED clears it. Either result leaves UPLOADING, which stops the 400-tick timeout in
     * onClientTick.
     */
    public static void handleUploadResultClient(UploadResultPayload p, IPayloadContext c) { c.enqueueWork(() -> {
        UUID local = FiguraMod.getLocalPlayerUUID();
        switch (p.code()) {
            // Any code other than OK and DELETED is reported as an upload error keyed by that number.
            case UploadResultPayload.OK -> { cloudHash = p.hash(); uploadState = UploadState.IDLE; lastErrorCode = -1; if (local != null) CLOUD_OWNERS.add(local); FiguraToast.sendToast(Component.translatable("figuraextrasync.toast.upload_success")); }
            case UploadResultPayload.DELETED -> { cloudHash = ""; uploadState = UploadState.IDLE; lastErrorCode = -1; if (local != null) CLOUD_OWNERS.remove(local); FiguraToast.sendToast(Component.translatable("figuraextrasync.toast.delete_success")); }
            default -> { uploadState = UploadState.FAILED; lastErrorCode = p.code(); FiguraToast.sendToast(Component.translatable("figuraextrasync.toast.upload_error." + p.code()), FiguraToast.ToastType.ERROR); }
        }
    }); }

    /**
     * Runs directly on the network thread, with no enqueueWork, which DOWNLOADS tolerates as a
     * concurrent map. A start outside 1..8,000,000 bytes or 1..1000 chunks is dropped silently,
     * and its later chunks then find no entry.
     */
    public static void handleStartClient(AvatarStartPayload p, IPayloadContext c) { if (p.totalBytes() <= 0 || p.totalBytes() > MAX_DOWNLOAD_BYTES || p.chunkCount() <= 0 || p.chunkCount() > 1000) return; DOWNLOADS.put(p.owner(), new Download(p.hash(), p.totalBytes(), p.chunkCount())); }
    /**
     * A chunk is dropped if no download exists, if its hash belongs to another upload, if its
     * index is out of range, or if it exceeds CHUNK bytes. A repeated index overwrites the old
     * data, so duplicates do not inflate the count, and the bytes are cloned rather than kept as
     * the payload's array.
     */
    public static void handleChunkClient(AvatarChunkPayload p, IPayloadContext c) { Download d = DOWNLOADS.get(p.owner()); if (d == null || !d.hash.equals(p.hash()) || p.index() < 0 || p.index() >= d.chunkCount || p.data().length > CHUNK) return; d.chunks.put(p.index(), p.data().clone()); }
    /**
     * The download is removed on the network thread as the end arrives, before validation, so a
     * failed or mismatched end discards it; the sender must start over.
     */
    public static void handleEndClient(AvatarEndPayload p, IPayloadContext c) { Download d = DOWNLOADS.remove(p.owner()); c.enqueueWork(() -> {
        // Indices are range-checked on arrival, so a map size equal to chunkCount means every
        // index from 0 to chunkCount-1 is present.
        if (d == null || !d.hash.equals(p.hash()) || d.chunks.size() != d.chunkCount) return;
        try {
            byte[] all = new byte[d.totalBytes]; int pos = 0;
            // Chunks are joined in index order, and any chunk that would overflow totalBytes
            // aborts. For example, with a total of 100, chunks of 60 and 60 would reach 120 on the
            // second copy and stop there.
            for (int i = 0; i < d.chunkCount; i++) { byte[] b = d.chunks.get(i); if (b == null || pos + b.length > all.length) return; System.arraycopy(b, 0, all, pos, b.length); pos += b.length; }
            // Rejects a short sum, such as 60+30 against 100, then checks the bytes against the
            // hash announced in the start payload.
            if (pos != all.length || !sha256(all).equalsIgnoreCase(d.hash)) return;
            // The owner is recorded before decoding and removed again in the catch if applying
            // fails.
            UUID owner = p.owner(); CLOUD_OWNERS.add(owner);
            // The player's own server copy is applied only when no avatar with NBT is loaded
            // locally, so it never overwrites one.
            if (FiguraMod.isLocal(owner)) { Avatar current = getLocalAvatar(); if (current != null && current.nbt != null) return; }
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(all), NbtAccounter.create(MAX_DOWNLOAD_BYTES));
            AvatarManager.setAvatar(owner, tag);
            Avatar avatar = AvatarManager.getLoadedAvatar(owner);
            // Seeds PACKED with the hash and size of the received bytes, lowercased to match
            // sha256, rather than a re-compression of the tag. This keeps the local copy matching
            // cloudHash without recompressing.
            if (avatar != null) { EXTRASYNC_AVATARS.add(avatar); PACKED.put(avatar, new Packed(tag, d.hash.toLowerCase(), all.length)); }
        } catch (Exception e) { CLOUD_OWNERS.remove(p.owner()); System.err.println("[FiguraExtraSync] Failed to apply avatar: " + e.getMessage()); }
    }); }

    /**
     * Clears an avatar only if this class loaded it from the server; avatars from other sources
     * stay.
     */
    public static void handleRemoveClient(AvatarRemovePayload p, IPayloadContext c) { c.enqueueWork(() -> { CLOUD_OWNERS.remove(p.owner()); Avatar avatar = AvatarManager.getLoadedAvatar(p.owner()); if (avatar != null && EXTRASYNC_AVATARS.contains(avatar)) AvatarManager.clearAvatars(p.owner()); }); }
    /**
     * Runs the ping only on server-synced avatars and updates Figura's ping counters the same way
     * sends do.
     */
    public static void handlePingClient(PingS2CPayload p, IPayloadContext c) { c.enqueueWork(() -> { Avatar avatar = AvatarManager.getLoadedAvatar(p.owner()); if (avatar == null || !isExtraSyncAvatar(p.owner(), avatar)) return; avatar.runPing(p.id(), p.data()); NetworkStuff.pingsReceived++; if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks; }); }

    /**
     * Sends only while CONNECTED, for non-null data within maxPingBytes, and when the running
     * avatar's hash equals the server-held copy. A send failure is logged, not thrown.
     */
    public static void onFiguraPing(int id, boolean sync, byte[] data) { if (state != State.CONNECTED || data == null || data.length > maxPingBytes || !isLocalSynced()) return; try { SyncNetwork.sendToServer(new PingC2SPayload(id, sync, data)); NetworkStuff.pingsSent++; if (NetworkStuff.lastPing == 0) NetworkStuff.lastPing = FiguraMod.ticks; } catch (Exception e) { System.err.println("[FiguraExtraSync] Failed to send ping: " + e.getMessage()); } }
    /**
     * True only while CONNECTED, for a loaded avatar that came from the server or is the local
     * avatar matching its cloud copy.
     */
    public static boolean shouldIgnoreBackendPing(UUID owner) { if (state != State.CONNECTED) return false; Avatar avatar = AvatarManager.getLoadedAvatar(owner); return avatar != null && isExtraSyncAvatar(owner, avatar); }
    /**
     * True while CONNECTED for the local player or any owner in CLOUD_OWNERS.
     */
    public static boolean shouldBypassBackend(UUID owner) { if (state != State.CONNECTED || owner == null) return false; return FiguraMod.isLocal(owner) || CLOUD_OWNERS.contains(owner); }
    private static boolean isExtraSyncAvatar(UUID owner, Avatar avatar) { if (EXTRASYNC_AVATARS.contains(avatar)) return true; return FiguraMod.isLocal(owner) && isLocalSynced(); }

    /**
     * Re-checks getUploadBlocker, then sends start, chunks in index order and end, and only then
     * enters UPLOADING. The chunk count is the ceiling of length over CHUNK; if CHUNK were 30000,
     * 70000 bytes would go as 30000, 30000 and 10000. An exception sets FAILED but leaves
     * lastErrorCode unchanged.
     */
    public static void uploadLocalAvatar() {
        if (getUploadBlocker() != null) return;
        Avatar avatar = getLocalAvatar(); Minecraft mc = Minecraft.getInstance();
        if (avatar == null || mc.player == null) return;
        try {
            byte[] data = compress(avatar.nbt); if (data.length == 0 || data.length > maxAvatarBytes) return;
            // PACKED is refreshed before sending, so size and sync checks use the hash of exactly
            // these bytes.
            String hash = sha256(data); PACKED.put(avatar, new Packed(avatar.nbt, hash, data.length));
            int count = (data.length + CHUNK - 1) / CHUNK; UUID owner = mc.player.getUUID();
            SyncNetwork.sendToServer(new AvatarStartPayload(owner, hash, data.length, count));
            for (int i = 0; i < count; i++) { int from = i * CHUNK, to = Math.min(data.length, from + CHUNK); SyncNetwork.sendToServer(new AvatarChunkPayload(owner, hash, i, Arrays.copyOfRange(data, from, to))); }
            SyncNetwork.sendToServer(new AvatarEndPayload(owner, hash));
            uploadState = UploadState.UPLOADING; uploadingTicks = 0;
        } catch (Exception e) { uploadState = UploadState.FAILED; System.err.println("[FiguraExtraSync] Failed to upload local avatar: " + e.getMessage()); }
    }

    /**
     * Only sends the request; cloudHash is cleared when the DELETED result arrives.
     */
    public static void deleteCloudAvatar() { Minecraft mc = Minecraft.getInstance(); if (state != State.CONNECTED || mc.player == null || cloudHash.isEmpty()) return; SyncNetwork.sendToServer(new AvatarDeletePayload(mc.player.getUUID())); }
    /**
     * A cache hit requires the same tag instance, not an equal one, so a replaced tag is
     * recompressed. Any exception yields null, which callers treat as unknown size.
     */
    private static Packed pack(Avatar avatar) { if (avatar == null) return null; CompoundTag nbt = avatar.nbt; if (nbt == null) return null; Packed cached = PACKED.get(avatar); if (cached != null && cached.nbt == nbt) return cached; try { byte[] data = compress(nbt); Packed p = new Packed(nbt, sha256(data), data.length); PACKED.put(avatar, p); return p; } catch (Exception e) { return null; } }
    private static byte[] compress(CompoundTag tag) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); NbtIo.writeCompressed(tag, out); return out.toByteArray(); }
    /**
     * Returns lowercase hex, 64 characters for the 32-byte digest.
     */
    private static String sha256(byte[] data) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
    /**
     * Chunks are keyed by index in a concurrent map, because they arrive on the network thread
     * while end handling reads them on the main thread.
     */
    private static final class Download { final String hash; final int totalBytes, chunkCount; final Map<Integer, byte[]> chunks = new ConcurrentHashMap<>(); Download(String hash, int totalBytes, int chunkCount) { this.hash = hash; this.totalBytes = totalBytes; this.chunkCount = chunkCount; } }

    private ClientAvatarSync() {}
}
