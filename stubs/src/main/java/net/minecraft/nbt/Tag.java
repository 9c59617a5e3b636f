// Stand-in of the game's NBT tag. Compounds and lists are the stand-in's own; every other value
// is held as the immutable tag of the NBT library that NbtIo hands on to.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

public interface Tag {
    Tag copy();

    record Value(BinaryTag tag) implements Tag {
        public Tag copy() { return this; }
    }
}
