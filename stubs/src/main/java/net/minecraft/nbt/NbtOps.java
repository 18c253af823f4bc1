// Stand-in for Minecraft's NbtOps: NBT as a data format for codecs.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            compound.getAllKeys().forEach(k -> object.add(k, toJson(compound.get(k))));
            return object;
        }
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            list.forEach(t -> array.add(toJson(t)));
            return array;
        }
        if (tag instanceof NumericTag n) {
            return new JsonPrimitive(n.getAsNumber());
        }
        if (tag instanceof IntArrayTag a) {
            JsonArray array = new JsonArray();
            for (int v : a.getAsIntArray()) {
                array.add(v);
            }
            return array;
        }
        return new JsonPrimitive(tag.getAsString());
    }

    @Override
    public Tag fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            CompoundTag compound = new CompoundTag();
            json.getAsJsonObject().entrySet().forEach(e -> compound.put(e.getKey(), fromJson(e.getValue())));
            return compound;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(e -> list.add(fromJson(e)));
            return list;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return ByteTag.valueOf(p.getAsBoolean());
        }
        if (p.isNumber()) {
            Number n = p.getAsNumber();
            if (n instanceof Integer i) {
                return IntTag.valueOf(i);
            }
            if (n instanceof Long l) {
                return LongTag.valueOf(l);
            }
            if (n instanceof Float f) {
                return FloatTag.valueOf(f);
            }
            if (n instanceof Double d) {
                return DoubleTag.valueOf(d);
            }
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? IntTag.valueOf((int) d) : d == Math.rint(d) ? LongTag.valueOf((long) d) : DoubleTag.valueOf(d);
        }
        return StringTag.valueOf(p.getAsString());
    }
}
