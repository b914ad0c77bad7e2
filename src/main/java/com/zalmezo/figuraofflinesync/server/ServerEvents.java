/*
 * Hooks the avatar store into the server lifecycle: it loads at start and saves and unbinds at
 * stop. On each login it loads if needed, then sends the hello and every stored avatar. Logout
 * drops the player's upload and ping state.
 */
package com.zalmezo.figuraofflinesync.server;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "figuraextrasync")
public final class ServerEvents {
	private ServerEvents() {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent e) {
		ServerAvatarSync.ensureLoaded(e.getServer());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent e) {
		ServerAvatarSync.save(e.getServer());
		// Reset comes after saving, so the next server started in this process reads its own
		// world's file.
		ServerAvatarStorage.reset();
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
		if (e.getEntity() instanceof ServerPlayer player) {
			ServerAvatarSync.ensureLoaded(player.server);
			// The hello is sent before the avatars, ahead of their start, chunk and end messages.
			ServerAvatarSync.sendHello(player);
			ServerAvatarSync.sendExistingTo(player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer player) {
			ServerAvatarSync.onLogout(player.getUUID());
		}
	}
}
