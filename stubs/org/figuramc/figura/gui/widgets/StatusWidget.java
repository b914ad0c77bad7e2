// Stand-in for Figura's StatusWidget: a row of indicators, two bits of status each.
package org.figuramc.figura.gui.widgets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class StatusWidget implements FiguraTickable, Renderable, GuiEventListener {
    public static final List<Style> TEXT_COLORS = List.of(Style.EMPTY.withColor(ChatFormatting.GRAY), Style.EMPTY.withColor(ChatFormatting.RED), Style.EMPTY.withColor(ChatFormatting.YELLOW), Style.EMPTY.withColor(ChatFormatting.GREEN));
    protected int status;
    private final int x;
    private final int width;
    private int y;

    /**
     * In this stub count is ignored, unlike Figura's StatusWidget, which lays out that many
     * indicators.
     */
    protected StatusWidget(int x, int y, int width, int count) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public MutableComponent getStatusIcon(int type) {
        int level = status >> (type * 2) & 3;
        return Component.literal("\u25a0").setStyle(TEXT_COLORS.get(level));
    }

    public Component getTooltipFor(int type) {
        return Component.literal(String.valueOf(status >> (type * 2) & 3));
    }

    @Override
    public void tick() {
    }

    /**
     * In this stub render draws nothing, unlike Figura's, which draws the indicator row.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + getHeight();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return 13;
    }
}
