// Stand-in of the game's NBT reader and writer: reads and writes real uncompressed NBT by handing
// on to the adventure-nbt library.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/**
 * Converts recursively between the library's compound and list tags and this package's own,
 * leaving every other value as the library's immutable tag, so read and write mirror each other.
 */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException { return (CompoundTag) toTag(BinaryTagIO.reader(accounter.limit()).read(in)); }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { BinaryTagIO.writer().write((CompoundBinaryTag) toBinary(tag), out); }

    private static Tag toTag(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            CompoundTag out = new CompoundTag();
            for (String key : compound.keySet()) out.put(key, toTag(compound.get(key)));
            return out;
        }
        if (tag instanceof ListBinaryTag list) {
            ListTag out = new ListTag();
            for (BinaryTag item : list) out.add(toTag(item));
            return out;
        }
        return new Tag.Value(tag);
    }

    private static BinaryTag toBinary(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            CompoundBinaryTag.Builder out = CompoundBinaryTag.builder();
            compound.tags.forEach((key, value) -> out.put(key, toBinary(value)));
            return out.build();
        }
        if (tag instanceof ListTag list) {
            List<BinaryTag> out = new ArrayList<>();
            for (Tag item : list) out.add(toBinary(item));
            return ListBinaryTag.from(out);
        }
        return ((Tag.Value) tag).tag();
    }
}
