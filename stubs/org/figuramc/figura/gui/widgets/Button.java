// Stand-in for Figura's Button: a textured button with a tooltip.
package org.figuramc.figura.gui.widgets;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Button extends net.minecraft.client.gui.components.Button {
    public final ResourceLocation texture;
    private Component tooltip;

    /**
     * In this stub u, v, regionSize, textureWidth and textureHeight are ignored; Figura's Button
     * uses them to choose the texture region it draws.
     */
    public Button(int x, int y, int width, int height, int u, int v, int regionSize, ResourceLocation texture, int textureWidth, int textureHeight, Component tooltip, OnPress pressAction) {
        super(x, y, pressAction);
        this.texture = texture;
        this.tooltip = tooltip;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Component getTooltip() {
        return tooltip;
    }

    public void setTooltip(Component tooltip) {
        this.tooltip = tooltip;
    }
}
