// The README's start: plays the game's and the player's part once. It loads the mod, starts the
// integrated server on a world folder, joins a named player with an avatar file (gzip NBT) loaded
// in Figura, opens the wardrobe, presses the mod's upload button, ticks until the server answers,
// prints the toasts, the three status tooltips and the players whose avatars Figura has loaded,
// and stops the server.
package host;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;

import com.zalmezo.figuraofflinesync.client.ClientAvatarSync;

import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.gui.screens.WardrobeScreen;
import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.StatusWidget;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("arguments: <world folder> <player name> <avatar file>");
            System.exit(2);
        }
        Loader.load();
        MinecraftServer server = new MinecraftServer(Path.of(args[0]), true);
        server.start();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.join(server, args[1]);
        try (InputStream input = Files.newInputStream(Path.of(args[2]))) {
            AvatarManager.setAvatar(minecraft.player.getUUID(), NbtIo.readCompressed(input, NbtAccounter.create(8_000_000L)));
        }
        minecraft.tick();
        minecraft.setScreen(new WardrobeScreen());
        minecraft.tick();
        for (Object child : minecraft.screen.children) {
            if (child instanceof Button button && button.texture.path().endsWith("cloud_upload.png")) {
                System.out.println("upload button: " + button.getTooltip().getString().replace("\n", " / "));
                if (button.active) {
                    button.onPress();
                }
            }
        }
        for (int tick = 0; tick < 400 && ClientAvatarSync.getUploadState() == ClientAvatarSync.UploadState.UPLOADING; tick++) {
            minecraft.tick();
        }
        minecraft.tick();
        for (Object child : minecraft.screen.children) {
            if (child instanceof StatusWidget status) {
                for (int i = 0; i < 3; i++) {
                    System.out.println("status: " + status.getTooltipFor(i).getString().replace("\n", " "));
                }
            }
        }
        AvatarManager.LOADED.keySet().forEach(owner -> System.out.println("avatar loaded for " + owner + (owner.equals(minecraft.player.getUUID()) ? " (" + args[1] + ")" : "")));
        minecraft.leave(false);
        server.stop();
    }
}
