// Stand-in for Figura's Avatar: a loaded avatar's NBT and state. It runs no scripts; a ping it
// runs is kept in pings.
package org.figuramc.figura.avatar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class Avatar {
    public final List<Ping> pings = new ArrayList<>();
    public CompoundTag nbt;
    public boolean loaded;
    public boolean scriptError;

    public void runPing(int id, byte[] data) {
        pings.add(new Ping(id, data));
    }

    public record Ping(int id, byte[] data) {
    }
}
