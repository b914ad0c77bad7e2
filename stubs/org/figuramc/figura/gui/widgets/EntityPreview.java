// Stand-in for Figura's EntityPreview: the wardrobe's avatar preview, here only its bounds.
package org.figuramc.figura.gui.widgets;

import net.minecraft.client.gui.components.events.GuiEventListener;

public class EntityPreview implements GuiEventListener {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public EntityPreview(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
