// Stand-in for Minecraft's GuiEventListener: a screen's child.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }
}
