// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginDescriptionFile): what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String apiVersion;
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(@NotNull Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException("plugin.yml is no valid YAML", e);
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        this.name = required(map, "name");
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        // At this point Bukkit replaces spaces in the name with underscores and rejects a main
        // class in the org.bukkit package; this stub does neither, so getName and getFullName may
        // contain spaces.
        this.main = required(map, "main");
        this.version = required(map, "version");
        this.apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        this.description = map.get("description") == null ? null : map.get("description").toString();
        List<String> authorList = strings(map.get("authors"));
        if (map.get("author") != null) {
            authorList.add(0, map.get("author").toString());
        }
        this.authors = Collections.unmodifiableList(authorList);
        this.depend = Collections.unmodifiableList(strings(map.get("depend")));
        this.softDepend = Collections.unmodifiableList(strings(map.get("softdepend")));

        Map<String, Map<String, Object>> commandMap = new LinkedHashMap<>();
        // Bukkit rejects a plugin.yml whose commands value, or whose command value other than
        // null, is not a map; this stub skips such values without error.
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    ((Map<?, ?>) entry.getValue()).forEach((key, value) -> properties.put(key.toString(), value));
                }
                commandMap.put(entry.getKey().toString(), Collections.unmodifiableMap(properties));
            }
        }
        this.commands = Collections.unmodifiableMap(commandMap);

        PermissionDefault defaultDefault = PermissionDefault.OP;
        if (map.get("default-permission") != null) {
            PermissionDefault value = PermissionDefault.getByName(map.get("default-permission").toString());
            if (value == null) {
                throw new InvalidDescriptionException("default-permission is invalid: " + map.get("default-permission"));
            }
            defaultDefault = value;
        }
        List<Permission> permissionList = new ArrayList<>();
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("permissions")).entrySet()) {
                permissionList.add(permission(entry.getKey().toString(), entry.getValue(), defaultDefault));
            }
        }
        this.permissions = Collections.unmodifiableList(permissionList);
    }

    private static Permission permission(String name, Object data, PermissionDefault defaultDefault) throws InvalidDescriptionException {
        Map<?, ?> properties = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        PermissionDefault value = defaultDefault;
        if (properties.get("default") != null) {
            value = PermissionDefault.getByName(properties.get("default").toString());
            if (value == null) {
                throw new InvalidDescriptionException("'default' of permission " + name + " is invalid: " + properties.get("default"));
            }
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object childData = properties.get("children");
        // Bukkit accepts as a child's value only a boolean or a map that defines a nested
        // permission; this stub takes any value other than false as true and defines no nested
        // permission.
        if (childData instanceof Map) {
            ((Map<?, ?>) childData).forEach((child, childValue) -> children.put(child.toString(), !Boolean.FALSE.equals(childValue)));
        } else if (childData instanceof List) {
            ((List<?>) childData).forEach(child -> children.put(child.toString(), true));
        }
        Object text = properties.get("description");
        return new Permission(name, text == null ? null : text.toString(), value, children);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> result.add(item.toString()));
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getMain() {
        return main;
    }

    public @NotNull String getVersion() {
        return version;
    }

    /** "Name vVersion". */
    public @NotNull String getFullName() {
        return name + " v" + version;
    }

    public @Nullable String getAPIVersion() {
        return apiVersion;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public @NotNull List<String> getAuthors() {
        return authors;
    }

    public @NotNull List<String> getDepend() {
        return depend;
    }

    public @NotNull List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name → its properties (aliases, description, usage, permission, permission-message). */
    public @NotNull Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public @NotNull List<Permission> getPermissions() {
        return permissions;
    }
}
