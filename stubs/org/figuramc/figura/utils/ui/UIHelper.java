// Stand-in for Figura's UIHelper: draws nothing; the tooltip the screen would show is kept in tooltip.
package org.figuramc.figura.utils.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class UIHelper {
    public static final ResourceLocation OUTLINE_FILL = ResourceLocation.fromNamespaceAndPath("figura", "textures/gui/outline_fill.png");
    public static Component tooltip;

    public static void blitSliced(GuiGraphics graphics, int x, int y, int width, int height, ResourceLocation texture) {
    }

    public static void setTooltip(Component text) {
        tooltip = text;
    }
}
