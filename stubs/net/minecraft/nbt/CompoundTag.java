// Stand-in for Minecraft's CompoundTag: named values saved for a block entity.
package net.minecraft.nbt;

import java.util.TreeMap;

/**
 * Only int, long and double values are held; Minecraft's CompoundTag also stores strings, lists
 * and nested tags.
 */
public class CompoundTag {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }

    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public double getDouble(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (out.length() > 1) out.append(',');
            out.append(k).append(':').append(v instanceof Long l ? l + "L" : v instanceof Double d ? d + "d" : v);
        });
        return out.append('}').toString();
    }
}
