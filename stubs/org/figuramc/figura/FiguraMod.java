// Stand-in for Figura's FiguraMod: the local player and the client tick count.
package org.figuramc.figura;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public class FiguraMod {
    public static int ticks;

    public static UUID getLocalPlayerUUID() {
        return Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID();
    }

    public static boolean isLocal(UUID other) {
        return other != null && other.equals(getLocalPlayerUUID());
    }
}
