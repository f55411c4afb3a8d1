package me.selsarel.lands.core.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reading values from JSON objects.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The UUID stored as text under the key, or null when the key is missing, null or not a UUID.
     */
    @Nullable
    public static UUID getUuid(@NotNull JsonObject json, @NotNull String key) {
        JsonElement element = json.get(key);

        if (element == null || element.isJsonNull()) {
            return null;
        }

        try {
            return UUID.fromString(element.getAsString());
        } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
            return null;
        }
    }
}
