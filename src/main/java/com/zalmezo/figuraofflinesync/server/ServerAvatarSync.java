/*
 * Receives avatar uploads from players in chunks, checks them and stores one avatar per player
 * UUID, then relays each stored avatar and short pings to other players. An upload runs in three
 * steps: start, chunks and end. Start validates the announced hash, size and chunk count and opens
 * an Upload in UPLOADS, the chunk handlers fill it, and end assembles the bytes, compares their
 * SHA-256 with the announced hash, then stores, saves and broadcasts. Each handler does its work
 * through enqueueWork and ignores payloads whose owner is not the sending player. Shared state is
 * four static maps keyed by player UUID, and AVATARS is persisted through ServerAvatarStorage.
 */
package com.zalmezo.figuraofflinesync.server;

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

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerAvatarSync {
	/**
	 * Per-upload size limit, read from the system property figuraextrasync.maxAvatarBytes with a
	 * default of 100,000 bytes; it is also sent to clients in the hello.
	 */
	public static final int MAX_AVATAR_BYTES = Integer.getInteger("figuraextrasync.maxAvatarBytes", 100_000);
	/**
	 * Limit applied when loading stored avatars, kept apart from the upload limit, so lowering the
	 * property does not drop avatars already on disk.
	 */
	static final int MAX_STORED_BYTES = 8_000_000;

	private static final int CHUNK = AvatarChunkPayload.CHUNK_BYTES;
	private static final double PINGS_PER_SECOND = 32.0;
	private static final double PING_BURST = 64.0;
	private static final long UPLOAD_COOLDOWN_MS = 3000L;

	/**
	 * Current avatar per player. UPLOADS holds uploads in progress, PING_BUCKETS the ping rate
	 * state, and LAST_UPLOAD the time of each accepted upload start.
	 */
	private static final Map<UUID, AvatarData> AVATARS = new ConcurrentHashMap<>();
	private static final Map<UUID, Upload> UPLOADS = new ConcurrentHashMap<>();
	private static final Map<UUID, PingBucket> PING_BUCKETS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_UPLOAD = new ConcurrentHashMap<>();

	private ServerAvatarSync() {
	}

	public static boolean hasAvatar(UUID uuid) {
		return AVATARS.containsKey(uuid);
	}

	public static void ensureLoaded(MinecraftServer server) {
		ServerAvatarStorage.ensureLoaded(server, AVATARS);
	}

	public static void save(MinecraftServer server) {
		ServerAvatarStorage.save(server, AVATARS);
	}

	public static void handleStartServer(AvatarStartPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (!(c.player() instanceof ServerPlayer sender)) {
				return;
			}
			if (!sender.getUUID().equals(p.owner())) {
				return;
			}
			ensureLoaded(sender.server);
			if (p.hash() == null || !p.hash().matches("[0-9a-fA-F]{64}")) {
				result(sender, UploadResultPayload.INVALID, "");
				return;
			}
			if (p.totalBytes() > MAX_AVATAR_BYTES) {
				result(sender, UploadResultPayload.TOO_BIG, "");
				return;
			}
			long now = System.currentTimeMillis();
			Long last = LAST_UPLOAD.get(sender.getUUID());
			// A new start is refused for three seconds after the last accepted one. Rejected
			// starts do not update the time, and a start that is too big or has a bad hash is
			// refused before this check.
			if (last != null && now - last < UPLOAD_COOLDOWN_MS) {
				result(sender, UploadResultPayload.RATE_LIMITED, "");
				return;
			}
			// Ceiling division: with a chunk size of 1000, 2500 bytes need 3 chunks. The size
			// check above keeps totalBytes at or under MAX_AVATAR_BYTES here.
			int expected = (p.totalBytes() + CHUNK - 1) / CHUNK;
			if (p.totalBytes() <= 0 || p.chunkCount() <= 0 || expected != p.chunkCount()) {
				result(sender, UploadResultPayload.INVALID, "");
				return;
			}
			LAST_UPLOAD.put(sender.getUUID(), now);
			// Replaces any unfinished upload from this player and drops its chunks.
			UPLOADS.put(sender.getUUID(), new Upload(p.hash(), p.totalBytes(), p.chunkCount()));
		});
	}

	public static void handleChunkServer(AvatarChunkPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (!(c.player() instanceof ServerPlayer sender)) {
				return;
			}
			if (!sender.getUUID().equals(p.owner())) {
				return;
			}
			Upload u = UPLOADS.get(sender.getUUID());
			// Chunks for an unknown upload or for another hash are dropped without a reply.
			if (u == null || !u.hash.equals(p.hash())) {
				return;
			}
			if (p.index() < 0 || p.index() >= u.chunkCount || p.data().length > CHUNK) {
				return;
			}
			// A repeated index keeps the first chunk it received; the array is cloned so the
			// stored chunk does not depend on the payload.
			u.chunks.putIfAbsent(p.index(), p.data().clone());
		});
	}

	public static void handleEndServer(AvatarEndPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (!(c.player() instanceof ServerPlayer sender)) {
				return;
			}
			if (!sender.getUUID().equals(p.owner())) {
				return;
			}
			Upload u = UPLOADS.remove(sender.getUUID());
			// A refused start was answered already, so the end that follows it is not answered again.
			if (u == null) {
				return;
			}
			// Indices were range-checked on arrival, so a count equal to chunkCount means every
			// index is present. Short or oversized totals are caught in assemble.
			if (!u.hash.equals(p.hash()) || u.chunks.size() != u.chunkCount) {
				result(sender, UploadResultPayload.INVALID, "");
				return;
			}
			try {
				byte[] data = assemble(u);
				String actual = sha256(data);
				// equalsIgnoreCase because HexFormat gives lower case, while the announced hash
				// may use upper case; the stored hash is the announced one as sent.
				if (!actual.equalsIgnoreCase(u.hash)) {
					result(sender, UploadResultPayload.INVALID, "");
					return;
				}
				AVATARS.put(sender.getUUID(), new AvatarData(u.hash, data));
				// The whole map is saved to disk on every successful upload, before anyone is
				// told.
				ServerAvatarStorage.save(sender.server, AVATARS);
				// The uploader is skipped here and learns of success through the OK result
				// instead.
				broadcastAvatar(sender.server, sender.getUUID(), u.hash, data, sender.getUUID());
				result(sender, UploadResultPayload.OK, u.hash);
			} catch (Exception e) {
				System.err.println("[FiguraExtraSync] Failed to finalize avatar: " + e.getMessage());
				result(sender, UploadResultPayload.INVALID, "");
			}
		});
	}

	public static void handleDeleteServer(AvatarDeletePayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (!(c.player() instanceof ServerPlayer sender)) {
				return;
			}
			if (!sender.getUUID().equals(p.owner())) {
				return;
			}
			// Binds the map to this server first, so a later load cannot bring the deleted avatar
			// back.
			ensureLoaded(sender.server);
			AVATARS.remove(sender.getUUID());
			// Also drops an upload in progress, so its end message finds nothing and gets no
			// reply.
			UPLOADS.remove(sender.getUUID());
			ServerAvatarStorage.save(sender.server, AVATARS);
			broadcastRemove(sender.server, sender.getUUID(), sender.getUUID());
			result(sender, UploadResultPayload.DELETED, "");
		});
	}

	public static void handlePingServer(PingC2SPayload p, IPayloadContext c) {
		c.enqueueWork(() -> {
			if (!(c.player() instanceof ServerPlayer sender)) {
				return;
			}
			UUID owner = sender.getUUID();
			// Only a player with a stored avatar can relay pings, and oversized ping data is
			// dropped without using a token.
			if (!AVATARS.containsKey(owner) || p.data().length > PingC2SPayload.MAX_BYTES) {
				return;
			}
			if (!PING_BUCKETS.computeIfAbsent(owner, k -> new PingBucket()).tryConsume()) {
				return;
			}
			PingS2CPayload out = new PingS2CPayload(owner, p.id(), p.data());
			for (ServerPlayer player : sender.server.getPlayerList().getPlayers()) {
				// With sync set, the ping goes to everyone, the sender included; otherwise the
				// sender is left out.
				if (p.sync() || !player.getUUID().equals(owner)) {
					SyncNetwork.sendToPlayer(player, out);
				}
			}
		});
	}

	public static void sendHello(ServerPlayer player) {
		ensureLoaded(player.server);
		// An empty hash tells the client that no avatar is stored for it.
		AvatarData own = AVATARS.get(player.getUUID());
		// The ping limit sent here is the one enforced in handlePingServer.
		SyncNetwork.sendToPlayer(player, new SyncHelloPayload(SyncNetwork.PROTOCOL_INT, own == null ? "" : own.hash(), MAX_AVATAR_BYTES, PingC2SPayload.MAX_BYTES));
	}

	public static void sendExistingTo(ServerPlayer player) {
		ensureLoaded(player.server);
		// Unlike broadcastAvatar, this includes the joining player's own stored avatar.
		for (Map.Entry<UUID, AvatarData> e : AVATARS.entrySet()) {
			sendAvatar(player, e.getKey(), e.getValue().hash(), e.getValue().data());
		}
	}

	public static void onLogout(UUID uuid) {
		// The stored avatar and LAST_UPLOAD stay, so both the avatar and the cooldown survive a
		// relog.
		UPLOADS.remove(uuid);
		PING_BUCKETS.remove(uuid);
	}

	private static void result(ServerPlayer player, int code, String hash) {
		SyncNetwork.sendToPlayer(player, new UploadResultPayload(code, hash));
	}

	private static void broadcastAvatar(MinecraftServer server, UUID owner, String hash, byte[] data, UUID exclude) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.getUUID().equals(exclude)) {
				sendAvatar(player, owner, hash, data);
			}
		}
	}

	private static void broadcastRemove(MinecraftServer server, UUID owner, UUID exclude) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.getUUID().equals(exclude)) {
				SyncNetwork.sendToPlayer(player, new AvatarRemovePayload(owner));
			}
		}
	}

	private static byte[] assemble(Upload u) {
		// Joins the chunks in index order. A missing chunk, a chunk that would overrun totalBytes,
		// or a total that falls short of it throws, and handleEndServer answers that with INVALID.
		byte[] data = new byte[u.totalBytes];
		int pos = 0;
		for (int i = 0; i < u.chunkCount; i++) {
			byte[] chunk = u.chunks.get(i);
			if (chunk == null || pos + chunk.length > data.length) {
				throw new IllegalArgumentException("Invalid avatar chunks");
			}
			System.arraycopy(chunk, 0, data, pos, chunk.length);
			pos += chunk.length;
		}
		if (pos != data.length) {
			throw new IllegalArgumentException("Invalid avatar size");
		}
		return data;
	}

	private static void sendAvatar(ServerPlayer player, UUID owner, String hash, byte[] data) {
		// Players whose connection has not registered the avatar channel are skipped.
		if (!player.connection.hasChannel(AvatarStartPayload.TYPE)) {
			return;
		}
		// Splits the data into chunks of at most CHUNK bytes; with a chunk size of 1000, 2500
		// bytes go out as 1000, 1000 and 500.
		int count = (data.length + CHUNK - 1) / CHUNK;
		SyncNetwork.sendToPlayer(player, new AvatarStartPayload(owner, hash, data.length, count));
		for (int i = 0; i < count; i++) {
			int from = i * CHUNK;
			int to = Math.min(data.length, from + CHUNK);
			SyncNetwork.sendToPlayer(player, new AvatarChunkPayload(owner, hash, i, Arrays.copyOfRange(data, from, to)));
		}
		SyncNetwork.sendToPlayer(player, new AvatarEndPayload(owner, hash));
	}

	private static String sha256(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/**
	 * Holds the hash string and the byte array as given, without copying the array.
	 */
	record AvatarData(String hash, byte[] data) {
	}

	/**
	 * Chunks are keyed by index; handleChunkServer fills them and assemble reads them once.
	 */
	private static final class Upload {
		final String hash;
		final int totalBytes;
		final int chunkCount;
		final Map<Integer, byte[]> chunks = new ConcurrentHashMap<>();

		Upload(String hash, int totalBytes, int chunkCount) {
			this.hash = hash;
			this.totalBytes = totalBytes;
			this.chunkCount = chunkCount;
		}
	}

	// Token bucket limiting how fast a player's pings are relayed
	private static final class PingBucket {
		/**
		 * The bucket starts full, so a player can send 64 pings at once before the refill of 32
		 * per second limits them.
		 */
		private double tokens = PING_BURST;
		private long last = System.nanoTime();

		synchronized boolean tryConsume() {
			long now = System.nanoTime();
			// Refills by elapsed seconds times 32, capped at 64. Example: an empty bucket holds 16
			// tokens half a second later.
			this.tokens = Math.min(PING_BURST, this.tokens + (now - this.last) / 1_000_000_000.0 * PINGS_PER_SECOND);
			this.last = now;
			if (this.tokens < 1.0) {
				return false;
			}
			this.tokens--;
			return true;
		}
	}
}
