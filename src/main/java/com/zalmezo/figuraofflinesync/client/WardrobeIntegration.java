/*
 * Adds upload and delete buttons and a status widget to Figura's wardrobe screen, once the screen
 * has built its own widgets. It finds the screen's entity preview and places everything relative
 * to it: both buttons go below the preview and the status widget goes above it. Both buttons start
 * disabled and are passed to the status widget when it is built. Clicking a button calls
 * ClientAvatarSync to upload the local avatar or to delete the cloud copy.
 */
package com.zalmezo.figuraofflinesync.client;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.figuramc.figura.gui.screens.WardrobeScreen;
import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.EntityPreview;

@EventBusSubscriber(modid = "figuraextrasync", value = Dist.CLIENT)
public final class WardrobeIntegration {
    private static final ResourceLocation UPLOAD_TEX = ResourceLocation.fromNamespaceAndPath("figuraextrasync", "textures/gui/cloud_upload.png");
    private static final ResourceLocation DELETE_TEX = ResourceLocation.fromNamespaceAndPath("figuraextrasync", "textures/gui/cloud_delete.png");

    private WardrobeIntegration() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Post-init fires for every screen, so all other screens return here untouched.
        if (!(event.getScreen() instanceof WardrobeScreen)) {
            return;
        }
        EntityPreview entity = null;
        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof EntityPreview preview) {
                entity = preview;
                break;
            }
        }
        // Without an entity preview there is nothing to anchor to, so no widgets are added.
        if (entity == null) {
            return;
        }

        int centerX = entity.getX() + entity.getWidth() / 2;
        int buttonY = entity.getY() + entity.getHeight() + 4;
        // Buttons sit symmetrically around the preview's center. For example, a preview at x=100
        // with width 80 has centerX 140, so upload spans 60..83 and ends 56 left of center, while
        // delete starts at 196, 56 right of center.
        Button upload = new Button(centerX - 48 - 8 - 24, buttonY, 24, 24, 0, 0, 24, UPLOAD_TEX, 72, 24, Component.translatable("figuraextrasync.button.upload"), b -> ClientAvatarSync.uploadLocalAvatar());
        Button delete = new Button(centerX + 48 + 8, buttonY, 24, 24, 0, 0, 24, DELETE_TEX, 72, 24, Component.translatable("figuraextrasync.button.delete"), b -> ClientAvatarSync.deleteCloudAvatar());
        upload.setActive(false);
        delete.setActive(false);

        ExtraSyncStatusWidget status = new ExtraSyncStatusWidget(entity.getX(), 0, 64, upload, delete);
        // The status widget's height is only known after it is built, so its y is set afterwards
        // to sit 4 pixels above the preview.
        status.setY(entity.getY() - status.getHeight() - 4);
        status.tick();
        event.addListener(upload);
        event.addListener(delete);
        event.addListener(status);
    }
}
