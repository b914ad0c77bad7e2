/*
 * Drops pings from Figura's backend for any owner that ClientAvatarSync says to ignore. The owner
 * UUID is read from the first 16 bytes of the message, and matching messages are cancelled before
 * Figura handles them.
 */
package com.zalmezo.figuraofflinesync.mixin;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.figuramc.figura.backend2.websocket.S2CMessageHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = S2CMessageHandler.class, remap = false)
public abstract class S2CMessageHandlerMixin {
    @Inject(method = "ping", at = @At("HEAD"), cancellable = true)
    private static void figuraExtraSync$dedupePing(ByteBuffer bytes, CallbackInfo ci) {
        // A message shorter than 16 bytes cannot hold a UUID, so it is left to Figura's handler.
        if (bytes.remaining() < 16) {
            return;
        }
        // The absolute getLong reads leave the buffer position unchanged, so Figura's handler
        // still reads the message from its start.
        int pos = bytes.position();
        UUID owner = new UUID(bytes.getLong(pos), bytes.getLong(pos + 8));
        if (ClientAvatarSync.shouldIgnoreBackendPing(owner)) {
            ci.cancel();
        }
    }
}
