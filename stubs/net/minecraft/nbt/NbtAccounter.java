// Stand-in for Minecraft's NbtAccounter: the most bytes of NBT a read may take.
package net.minecraft.nbt;

public class NbtAccounter {
    final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }
}
