// Stand-in for Minecraft's ChatFormatting: the text colours used here.
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    RED,
    YELLOW,
    GREEN
}
