// Stand-in of the game's NBT size limit.
package net.minecraft.nbt;

public record NbtAccounter(long limit) {
    public static NbtAccounter create(long limit) { return new NbtAccounter(limit); }
}
