/*
 * Stores item stacks as JSON text and reads them back. serialize takes the item's serialized map
 * and passes it through plain, which turns nested serializable objects into maps tagged with their
 * type alias and copies maps and collections so Gson can write them. deserialize reads the text as
 * a map, and normalize turns whole-number doubles back into ints and tagged maps back into
 * objects. ItemStack.deserialize then builds the item. serializeAll and deserializeAll apply this
 * to lists, one JSON string or null per slot.
 */
package me.selsarel.lands.framework.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns items into text for storage and back, through the item's serialized map written as JSON.
 */
public final class ItemSerializer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Read as a map of objects, Gson turns nested JSON objects into maps, arrays into lists and
     * every number into a Double.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private ItemSerializer() {
    }

    /**
     * The item as text, or null for no item.
     */
    @Nullable
    public static String serialize(@Nullable ItemStack item) {
        if (item == null) {
            return null;
        }

        return GSON.toJson(plain(item.serialize()));
    }

    /**
     * Nested serializable objects become maps tagged with their type, so they can be read back.
     */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable) {
            ConfigurationSerializable serializable = (ConfigurationSerializable) value;
            Map<String, Object> map = new LinkedHashMap<>();
            // The type alias goes under the serialized-type key, so normalizeValue can later find
            // the tag and rebuild the object.
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            map.putAll(serializable.serialize());
            value = map;
        }
        // The map just built from a serializable object also falls into this branch, so its own
        // values are converted as well.
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), plain(entry.getValue()));
            }
            return copy;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(plain(element));
            }
            return list;
        }

        return value;
    }

    /**
     * The item written by {@link #serialize(ItemStack)}, or null for null, empty or unreadable
     * text.
     */
    @Nullable
    public static ItemStack deserialize(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        try {
            Map<String, Object> map = GSON.fromJson(text, MAP_TYPE);
            // The JSON text "null" parses to a null map, which yields no item.
            return map == null ? null : ItemStack.deserialize(normalize(map));
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Could not read stored item: " + text, e);
            return null;
        }
    }

    /**
     * Gson reads every number as a double; item amounts and other whole numbers are put back as
     * integers.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> normalize(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            entry.setValue(normalizeValue(entry.getValue()));
        }

        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object normalizeValue(Object value) {
        if (value instanceof Double) {
            double d = (Double) value;
            // 64.0 becomes the int 64 and 1.5 stays a double; 3.0E10 is whole but above
            // Integer.MAX_VALUE, so it also stays a double.
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : value;
        } else if (value instanceof Map) {
            Map<String, Object> map = normalize((Map<String, Object>) value);
            // The map's values are normalized first, so inner tagged objects are rebuilt before
            // the outer one that contains them.
            return map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(map) : map;
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            // The list Gson built is changed in place, each element normalized the same way.
            list.replaceAll(ItemSerializer::normalizeValue);
            return list;
        }

        return value;
    }

    /**
     * Serializes a list of items into a JSON array of texts, keeping empty slots as null.
     */
    @NotNull
    public static String serializeAll(@NotNull List<ItemStack> items) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();

        for (ItemStack item : items) {
            // serialize(null) gives null, which the array stores as JSON null, so empty slots keep
            // their position.
            array.add(serialize(item));
        }

        return array.toString();
    }

    @NotNull
    public static java.util.List<ItemStack> deserializeAll(@Nullable String text) {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();

        if (text == null || text.isEmpty()) {
            return items;
        }

        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            // A JSON null becomes a null slot, and an unreadable element also becomes null through
            // deserialize. Text that is not a JSON array throws from getAsJsonArray.
            items.add(element.isJsonNull() ? null : deserialize(element.getAsString()));
        }

        return items;
    }
}
