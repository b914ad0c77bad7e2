// Stand-in for Figura's FiguraToast: each toast is kept in TOASTS and printed, as text.
package org.figuramc.figura.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class FiguraToast {
    public static final List<String> TOASTS = new ArrayList<>();

    public static void sendToast(Object title) {
        sendToast(title, ToastType.DEFAULT);
    }

    public static void sendToast(Object title, ToastType type) {
        String text = (title instanceof Component component ? component : Component.translatable(String.valueOf(title))).getString();
        TOASTS.add(type + ": " + text);
        System.out.println("[toast] " + type + ": " + text);
    }

    public enum ToastType {
        DEFAULT,
        WARNING,
        ERROR,
        CHEESE
    }
}
