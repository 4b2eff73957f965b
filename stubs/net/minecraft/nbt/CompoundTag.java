// Stand-in for Minecraft's compound NBT tag (keys kept in insertion order).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag for key " + key);
        return tags.put(key, tag);
    }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void forEach(BiConsumer<String, Tag> action) {
        tags.forEach(action);
    }

    @Override
    public boolean equals(Object o) {
        // LinkedHashMap equality ignores order, so two tags with the same entries are equal even
        // though their toString output differs.
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(TagParser.isUnquotedText(k) ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
