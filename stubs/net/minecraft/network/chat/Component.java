// Stand-in for Minecraft's Component: a text, literal or a translation key with arguments.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    MutableComponent copy();

    @Override
    String getString();
}
