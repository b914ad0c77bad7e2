// Stand-in for Figura's wardrobe screen: the avatar preview and Figura's own upload and delete
// buttons. With no backend here, its tick turns both buttons off.
package org.figuramc.figura.gui.screens;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.EntityPreview;
import org.figuramc.figura.gui.widgets.FiguraTickable;

public class WardrobeScreen extends Screen {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("figura", "textures/gui/upload.png");
    private Button upload;
    private Button delete;

    @Override
    protected void init() {
        EntityPreview preview = new EntityPreview(width / 2 - 60, 40, 120, 140);
        children.add(preview);
        // The click actions of both buttons are empty in this stub, unlike Figura, whose upload
        // and delete buttons upload or delete the avatar through its backend.
        upload = addRenderableWidget(new Button(preview.getX() - 30, 190, 24, 24, 0, 0, 24, TEXTURE, 72, 24, Component.literal("upload"), button -> { }));
        delete = addRenderableWidget(new Button(preview.getX() + 126, 190, 24, 24, 0, 0, 24, TEXTURE, 72, 24, Component.literal("delete"), button -> { }));
    }

    @Override
    public void tick() {
        upload.setActive(false);
        delete.setActive(false);
        for (Renderable renderable : renderables) {
            if (renderable instanceof FiguraTickable tickable) {
                tickable.tick();
            }
        }
    }
}
