/*
 * Intercepts Figura's per-player avatar lookup. When ClientAvatarSync says the backend should be
 * bypassed for that UUID, the lookup returns the already loaded avatar at once, and setting the
 * return value skips Figura's own method body. Otherwise Figura's method runs unchanged.
 */
package com.zalmezo.figuraofflinesync.mixin;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;

import java.util.UUID;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AvatarManager.class, remap = false)
public abstract class AvatarManagerMixin {
    @Inject(method = "getAvatarForPlayer", at = @At("HEAD"), cancellable = true)
    private static void figuraExtraSync$useSyncedAvatar(UUID uuid, CallbackInfoReturnable<Avatar> cir) {
        if (ClientAvatarSync.shouldBypassBackend(uuid)) {
            cir.setReturnValue(AvatarManager.getLoadedAvatar(uuid));
        }
    }
}
