// Stand-in for the server API: turns maps tagged with a type back into the serializable objects
// that made them. The alias is the class name; the class reads the map in a static
// deserialize(Map) method.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    @NotNull
    public static String getAlias(@NotNull Class<? extends ConfigurationSerializable> clazz) {
        return clazz.getName();
    }

    /**
     * The object of a map tagged with its type, or null when the type is unknown or cannot read it.
     */
    @Nullable
    public static ConfigurationSerializable deserializeObject(@NotNull Map<String, ?> args) {
        try {
            Method method = Class.forName(String.valueOf(args.get(SERIALIZED_TYPE_KEY))).getMethod("deserialize", Map.class);
            Object result = method.invoke(null, args);
            return result instanceof ConfigurationSerializable ? (ConfigurationSerializable) result : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
