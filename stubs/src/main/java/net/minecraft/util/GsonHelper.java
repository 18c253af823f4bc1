// Stand-in for Minecraft's GsonHelper: typed reads from JSON objects that fail with a JsonSyntaxException.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member) {
        JsonElement element = json.get(member);
        if (element == null) {
            throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
        }
        if (!element.isJsonObject()) {
            // Shows the element itself here, where the game names its JSON type.
            throw new JsonSyntaxException("Expected " + member + " to be a JsonObject, was " + element);
        }
        return element.getAsJsonObject();
    }
}
