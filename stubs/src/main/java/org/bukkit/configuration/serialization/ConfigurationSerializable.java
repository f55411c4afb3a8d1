// Stand-in for the server API: an object that can be stored as a map of plain values.
package org.bukkit.configuration.serialization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationSerializable {

    @NotNull
    Map<String, Object> serialize();
}
