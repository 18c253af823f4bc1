// Stand-in for the serialization library's DynamicOps: a data format (JSON, NBT) that codecs read and write;
// the stand-in codecs work on JSON trees, and each format converts to and from them.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T value);

    T fromJson(JsonElement json);
}
