// Stand-in for Minecraft's Button: a widget that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class Button implements Renderable, GuiEventListener {
    public boolean active = true;
    protected final OnPress onPress;
    private final int x;
    private final int y;

    protected Button(int x, int y, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.onPress = onPress;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    /**
     * Draws nothing, where Minecraft's button draws its sprite and message.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
