// Stand-in for Figura's S2CMessageHandler: a ping from the backend runs on its owner's avatar.
package org.figuramc.figura.backend2.websocket;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;

public class S2CMessageHandler {
    private static void ping(ByteBuffer bytes) {
        UUID owner = new UUID(bytes.getLong(), bytes.getLong());
        int id = bytes.getInt();
        bytes.get();
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        Avatar avatar = AvatarManager.getLoadedAvatar(owner);
        if (avatar != null) {
            avatar.runPing(id, data);
        }
    }
}
