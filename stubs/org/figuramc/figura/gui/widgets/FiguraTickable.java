// Stand-in for Figura's FiguraTickable: a widget ticked by its screen.
package org.figuramc.figura.gui.widgets;

public interface FiguraTickable {
    void tick();
}
