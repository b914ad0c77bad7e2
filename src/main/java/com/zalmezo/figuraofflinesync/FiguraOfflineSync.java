/*
 * Registers the mod with NeoForge and, when constructed with the mod event bus, hooks
 * SyncNetwork's payload registration onto that bus.
 */
package com.zalmezo.figuraofflinesync;

import com.zalmezo.figuraofflinesync.network.SyncNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * FiguraExtraSync NeoForge entry point.
 */
@Mod(FiguraOfflineSync.MOD_ID)
public final class FiguraOfflineSync {
    public static final String MOD_ID = "figuraextrasync";

    public FiguraOfflineSync(IEventBus modBus) {
        modBus.addListener(SyncNetwork::registerPayloads);
    }
}
