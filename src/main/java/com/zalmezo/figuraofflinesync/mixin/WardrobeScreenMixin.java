/*
 * Mixin into Figura's wardrobe screen that overrides the upload and delete button states at the
 * end of each tick, but only when ClientAvatarSync reports server support. Upload is enabled for a
 * loaded local avatar with NBT that has not yet been uploaded; delete follows the uploaded flag.
 */
package com.zalmezo.figuraofflinesync.mixin;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;

import net.minecraft.client.Minecraft;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.config.Configs;
import org.figuramc.figura.gui.screens.WardrobeScreen;
import org.figuramc.figura.gui.widgets.Button;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WardrobeScreen.class)
public abstract class WardrobeScreenMixin {
    /**
     * Shadowed field names must match the target screen's private fields.
     */
    @Shadow
    private Button upload;

    @Shadow
    private Button delete;

    // When the server handles avatar sync, re-enable upload/delete after the screen's own tick has set them
    @Inject(method = "tick", at = @At("TAIL"))
    private void figuraOfflineSync$enableOfflineSyncButtons(CallbackInfo ci) {
        // Without server support, the screen's own button states stand.
        if (!ClientAvatarSync.isServerSupported()) {
            return;
        }

        // Once uploaded, avatar stays null, so upload is disabled.
        Avatar avatar = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !AvatarManager.localUploaded)
            avatar = AvatarManager.getLoadedAvatar(mc.player.getUUID());

        // For example, a loaded avatar with a script error gives false unless the config allows
        // errored uploads.
        boolean uploadAllowed = avatar != null && avatar.nbt != null && avatar.loaded && (!avatar.scriptError || Configs.ALLOW_UPLOADING_ERRORED_AVATARS.value);
        upload.setActive(uploadAllowed);
        delete.setActive(AvatarManager.localUploaded);
    }
}
