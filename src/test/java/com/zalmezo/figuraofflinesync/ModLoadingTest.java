/*
 * Loads the mod and checks its network and mixin wiring. Every registered payload must use version
 * "2" and be optional, the ids with their directions must match the nine expected ones, and four
 * Figura classes must each carry at least one merged mixin method.
 */
package com.zalmezo.figuraofflinesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Loader;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.backend2.NetworkStuff;
import org.figuramc.figura.backend2.websocket.S2CMessageHandler;
import org.figuramc.figura.gui.screens.WardrobeScreen;
import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void registersNinePayloadsAndAppliesTheMixins() throws Exception {
        Loader.load();
        Set<PacketFlow> both = Set.of(PacketFlow.CLIENTBOUND, PacketFlow.SERVERBOUND);
        Set<PacketFlow> toClient = Set.of(PacketFlow.CLIENTBOUND);
        Set<PacketFlow> toServer = Set.of(PacketFlow.SERVERBOUND);
        Map<String, Set<PacketFlow>> flows = new TreeMap<>();
        // Collects each id's flows into a sorted map, so the comparison below does not depend on
        // registration order.
        PayloadRegistrar.REGISTERED.forEach((id, registration) -> {
            assertEquals("2", registration.version());
            assertTrue(registration.optional());
            flows.put(id.toString(), registration.flows());
        });
        assertEquals(new TreeMap<>(Map.of("figuraextrasync:avatar_start", both, "figuraextrasync:avatar_chunk", both, "figuraextrasync:avatar_end", both,
                "figuraextrasync:avatar_remove", toClient, "figuraextrasync:hello", toClient, "figuraextrasync:upload_result", toClient,
                "figuraextrasync:ping_s2c", toClient, "figuraextrasync:avatar_delete", toServer, "figuraextrasync:ping_c2s", toServer)), flows);

        // Mixin handler names appear inside merged method names; any of the four names counts for
        // any class, so this checks that each class was changed, not which handler it received.
        for (Class<?> target : new Class<?>[] {AvatarManager.class, NetworkStuff.class, S2CMessageHandler.class, WardrobeScreen.class}) {
            assertTrue(Arrays.stream(target.getDeclaredMethods()).anyMatch(m -> m.getName().contains("$useSyncedAvatar") || m.getName().contains("$relayPing")
                    || m.getName().contains("$dedupePing") || m.getName().contains("$enableOfflineSyncButtons")), target + " has no mixin");
        }
    }
}
