/*
 * Passes each ping that Figura sends to ClientAvatarSync before Figura's own sendPing body runs.
 * The injection is not cancellable, so Figura still sends the ping its usual way. The relayed copy
 * carries the same id, sync flag and byte array.
 */
package com.zalmezo.figuraofflinesync.mixin;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;

import org.figuramc.figura.backend2.NetworkStuff;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NetworkStuff.class, remap = false)
public abstract class NetworkStuffMixin {
    @Inject(method = "sendPing", at = @At("HEAD"))
    private static void figuraExtraSync$relayPing(int id, boolean sync, byte[] data, CallbackInfo ci) {
        ClientAvatarSync.onFiguraPing(id, sync, data);
    }
}
