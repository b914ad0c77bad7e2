// Stand-in for Figura's AvatarManager: the loaded avatars. Figura's backend is absent; the players
// whose avatar would have been asked of it are kept in BACKEND_REQUESTS.
package org.figuramc.figura.avatar;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class AvatarManager {
    public static final Map<UUID, Avatar> LOADED = new LinkedHashMap<>();
    public static final Set<UUID> BACKEND_REQUESTS = new HashSet<>();
    public static boolean localUploaded;

    public static Avatar getLoadedAvatar(UUID owner) {
        return LOADED.get(owner);
    }

    public static void setAvatar(UUID owner, CompoundTag nbt) {
        Avatar avatar = new Avatar();
        avatar.nbt = nbt;
        avatar.loaded = true;
        LOADED.put(owner, avatar);
    }

    public static void clearAvatars(UUID owner) {
        LOADED.remove(owner);
    }

    public static Avatar getAvatarForPlayer(UUID owner) {
        BACKEND_REQUESTS.add(owner);
        return LOADED.get(owner);
    }
}
