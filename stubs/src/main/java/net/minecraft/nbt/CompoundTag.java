// Stand-in of the game's NBT compound: named tags with the typed getters the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Named tags kept in insertion order; the typed getters give an empty Optional or the fallback
 * when the key is missing or holds another kind of tag.
 */
public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putString(String key, String value) { put(key, new Value(StringBinaryTag.stringBinaryTag(value))); }
    public void putBoolean(String key, boolean value) { put(key, new Value(ByteBinaryTag.byteBinaryTag((byte) (value ? 1 : 0)))); }
    public void remove(String key) { tags.remove(key); }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag list ? list : new ListTag(); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof Value v && v.tag() instanceof StringBinaryTag s ? Optional.of(s.value()) : Optional.empty(); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public Optional<Boolean> getBoolean(String key) { return tags.get(key) instanceof Value v && v.tag() instanceof NumberBinaryTag n ? Optional.of(n.byteValue() != 0) : Optional.empty(); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }
}
