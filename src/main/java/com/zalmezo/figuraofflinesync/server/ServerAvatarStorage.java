/*
 * Keeps the server's avatar map in a gzip-compressed NBT file under the world's data folder, one
 * list entry per player holding its UUID, hex hash and raw bytes. ensureLoaded binds the caller's
 * map to one server instance and fills it from disk. save rebuilds the whole file from the map,
 * writing a temp file and moving it over the old one. reset forgets the server, so the next
 * ensureLoaded reloads. All three are synchronized on the class, so load, save and reset never
 * overlap.
 */
package com.zalmezo.figuraofflinesync.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

final class ServerAvatarStorage {
	private static final String FILE_NAME = "figuraextrasync_avatars.dat";
	private static final String AVATARS_KEY = "avatars";
	private static final String UUID_KEY = "uuid";
	private static final String HASH_KEY = "hash";
	private static final String DATA_KEY = "data";
	/**
	 * Compared by identity; null until the first load and again after reset.
	 */
	private static MinecraftServer loadedServer;
	/**
	 * Null when nothing is bound or the last load failed; save writes nothing while it is null.
	 */
	private static Path storageFile;

	private ServerAvatarStorage() {
	}

	/**
	 * Loads once per server instance; a different server clears the map and reloads it, and a
	 * missing or unreadable file leaves it empty. An unreadable file is not saved over.
	 */
	static synchronized void ensureLoaded(MinecraftServer server, Map<UUID, ServerAvatarSync.AvatarData> avatars) {
		if (loadedServer == server) {
			return;
		}

		avatars.clear();
		loadedServer = server;
		// Resolves to the world folder's data/figuraextrasync_avatars.dat. A missing file leaves
		// the map empty but keeps the path, so the first save creates the file.
		storageFile = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
		if (!Files.isRegularFile(storageFile)) {
			return;
		}

		try (InputStream input = Files.newInputStream(storageFile)) {
			// Reading is not capped: the file holds every player's avatar, each up to the
			// 8,000,000-byte stored limit.
			CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.create(Long.MAX_VALUE));
			ListTag list = root.getList(AVATARS_KEY, Tag.TAG_COMPOUND);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag tag = list.getCompound(i);
				UUID uuid = parseUuid(tag.getString(UUID_KEY));
				String hash = tag.getString(HASH_KEY);
				byte[] data = tag.getByteArray(DATA_KEY);
				// An entry is kept only if its UUID parses, its hash is 64 hex digits (a SHA-256
				// in hex), and its data is non-empty and within MAX_STORED_BYTES. Other entries
				// are dropped silently and vanish at the next save.
				if (uuid != null && hash.matches("[0-9a-fA-F]{64}") && data.length != 0 && data.length <= ServerAvatarSync.MAX_STORED_BYTES) {
					avatars.put(uuid, new ServerAvatarSync.AvatarData(hash, data));
				}
			}

			System.out.println("[FiguraExtraSync] Loaded " + avatars.size() + " persisted avatar(s) from " + storageFile);
		} catch (Exception exception) {
			System.err.println("[FiguraExtraSync] Failed to load persisted avatars: " + exception.getMessage());
			storageFile = null;
		}
	}

	static synchronized void save(MinecraftServer server, Map<UUID, ServerAvatarSync.AvatarData> avatars) {
		// If the map is not yet bound to this server, it is cleared and refilled from disk before
		// anything is written.
		ensureLoaded(server, avatars);
		if (loadedServer != server || storageFile == null) {
			return;
		}

		CompoundTag root = new CompoundTag();
		ListTag list = new ListTag();
		for (Map.Entry<UUID, ServerAvatarSync.AvatarData> entry : avatars.entrySet()) {
			ServerAvatarSync.AvatarData avatar = entry.getValue();
			CompoundTag tag = new CompoundTag();
			tag.putString(UUID_KEY, entry.getKey().toString());
			tag.putString(HASH_KEY, avatar.hash());
			tag.putByteArray(DATA_KEY, avatar.data());
			list.add(tag);
		}
		root.put(AVATARS_KEY, list);

		// Written to a sibling temp file first, then moved over the real file
		Path temp = storageFile.resolveSibling(FILE_NAME + ".tmp");
		try {
			Files.createDirectories(storageFile.getParent());
			try (OutputStream output = Files.newOutputStream(temp)) {
				NbtIo.writeCompressed(root, output);
			}
			try {
				// Tries an atomic replace first and falls back to a plain replace where the file
				// system refuses.
				Files.move(temp, storageFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				Files.move(temp, storageFile, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception exception) {
			System.err.println("[FiguraExtraSync] Failed to save persisted avatars: " + exception.getMessage());
			try {
				// Removes a partial temp file; a failure here is ignored because the save error is
				// already reported.
				Files.deleteIfExists(temp);
			} catch (Exception ignored) {
			}
		}
	}

	static synchronized void reset() {
		// The map is left as it is; the next ensureLoaded with any server, even the same one,
		// clears and reloads it.
		loadedServer = null;
		storageFile = null;
	}

	private static UUID parseUuid(String value) {
		try {
			// Any malformed string yields null, which makes the loader skip the entry.
			return UUID.fromString(value);
		} catch (Exception exception) {
			return null;
		}
	}
}
