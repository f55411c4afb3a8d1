// Stand-in for the Bukkit server API (org.bukkit.configuration.MemorySection): a section whose values are held in a map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section of a Configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(@NotNull ConfigurationSection parent, @NotNull String path) {
        this.root = parent.getRoot();
        this.parent = parent;
        this.path = path;
        this.fullPath = createPath(parent, path);
    }

    private char separator() {
        // The stub options always give '.', so paths here always split at dots, unlike Bukkit,
        // where the separator can be set; without a root, Bukkit's get, set and createSection
        // throw IllegalStateException instead.
        return root == null ? '.' : root.options().pathSeparator();
    }

    private boolean copyDefaults() {
        return root != null && root.options().copyDefaults();
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public @NotNull Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(@NotNull String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(@NotNull String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        return copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public @NotNull String getCurrentPath() {
        return fullPath;
    }

    @Override
    public @NotNull String getName() {
        return path;
    }

    @Override
    public @Nullable Configuration getRoot() {
        return root;
    }

    @Override
    public @Nullable ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public @Nullable ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) {
            return defaults.getConfigurationSection(getCurrentPath());
        }
        return null;
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        if (root == null) {
            throw new IllegalStateException("Cannot add default without root");
        }
        if (root == this) {
            throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        }
        root.addDefault(createPath(this, path), value);
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        return get(path, getDefault(path));
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object def) {
        if (path.isEmpty()) {
            return this;
        }
        char separator = separator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            // Steps along the path skip the defaults, so a parent held only in the defaults makes
            // this return def at once; Bukkit steps with getConfigurationSection, which also
            // creates that parent here.
            Object node = section.get(path.substring(i2, i1), null);
            if (!(node instanceof ConfigurationSection)) {
                return def;
            }
            section = (ConfigurationSection) node;
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        // An empty path is taken as the key "" here; Bukkit rejects it with
        // IllegalArgumentException.
        char separator = separator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object existing = section.get(node, null);
            if (existing instanceof ConfigurationSection) {
                section = (ConfigurationSection) existing;
            } else if (value == null) {
                return;
            } else {
                section = section.createSection(node);
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else if (value instanceof Map) {
                // A Map is turned into a section here; Bukkit stores a Map value as it is, so get
                // returns the Map itself there.
                createSection(key, (Map<?, ?>) value);
            } else {
                map.put(key, value);
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path) {
        // An empty path makes a section under the key "" here, where Bukkit throws
        // IllegalArgumentException.
        char separator = separator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object existing = section.get(node, null);
            section = existing instanceof ConfigurationSection ? (ConfigurationSection) existing : section.createSection(node);
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                section.createSection(key, (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override
    public boolean isString(@NotNull String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(@NotNull String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public boolean isInt(@NotNull String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public boolean isBoolean(@NotNull String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(@NotNull String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(@NotNull String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public boolean isDouble(@NotNull String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(@NotNull String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override
    public boolean isLong(@NotNull String path) {
        return get(path) instanceof Long;
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    @Override
    public boolean isList(@NotNull String path) {
        return get(path) instanceof List;
    }

    @Override
    public @NotNull List<String> getStringList(@NotNull String path) {
        List<String> result = new ArrayList<>();
        for (Object object : listOrEmpty(path)) {
            // Any Number is kept, where Bukkit keeps only the boxed primitive types, so a
            // BigInteger or BigDecimal item is dropped there but kept here.
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public @NotNull List<Integer> getIntegerList(@NotNull String path) {
        List<Integer> result = new ArrayList<>();
        for (Object object : listOrEmpty(path)) {
            if (object instanceof Number) {
                result.add(((Number) object).intValue());
            } else if (object instanceof String) {
                try {
                    // Trimmed before parsing, so " 5" gives 5 here but is left out by Bukkit; a
                    // Character item is also left out here, where Bukkit adds its char code.
                    result.add(Integer.valueOf(((String) object).trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out, as with any other value of another type
                }
            }
        }
        return result;
    }

    @Override
    public @NotNull List<Double> getDoubleList(@NotNull String path) {
        List<Double> result = new ArrayList<>();
        for (Object object : listOrEmpty(path)) {
            if (object instanceof Number) {
                result.add(((Number) object).doubleValue());
            } else if (object instanceof String) {
                try {
                    // A Character item is left out here, where Bukkit adds its char code as a
                    // double.
                    result.add(Double.valueOf(((String) object).trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return result;
    }

    @Override
    public @NotNull List<Long> getLongList(@NotNull String path) {
        List<Long> result = new ArrayList<>();
        for (Object object : listOrEmpty(path)) {
            if (object instanceof Number) {
                result.add(((Number) object).longValue());
            } else if (object instanceof String) {
                try {
                    // Trimmed before parsing, unlike Bukkit, which leaves out a padded string such
                    // as " 5"; a Character item is left out here, where Bukkit adds its char code.
                    result.add(Long.valueOf(((String) object).trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return result;
    }

    @Override
    public @NotNull List<Map<?, ?>> getMapList(@NotNull String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object object : listOrEmpty(path)) {
            if (object instanceof Map) {
                result.add((Map<?, ?>) object);
            }
        }
        return result;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        }
        // Only in the defaults: a section is made here for it, its values still coming from the defaults.
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? new ArrayList<>() : list;
    }

    protected @Nullable Object getDefault(@NotNull String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    protected void mapChildrenKeys(@NotNull Set<String> output, @NotNull ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> entry : ((MemorySection) section).map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue() instanceof ConfigurationSection) {
                    mapChildrenKeys(output, (ConfigurationSection) entry.getValue(), true);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                output.add(createPath(section, key, this));
            }
        }
    }

    protected void mapChildrenValues(@NotNull Map<String, Object> output, @NotNull ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> entry : ((MemorySection) section).map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue());
                if (deep && entry.getValue() instanceof ConfigurationSection) {
                    mapChildrenValues(output, (ConfigurationSection) entry.getValue(), true);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
            }
        }
    }

    /** The full path of key in section, from the root. */
    public static @NotNull String createPath(@NotNull ConfigurationSection section, @Nullable String key) {
        return createPath(section, key, section.getRoot());
    }

    /** The path of key in section relative to relativeTo. */
    public static @NotNull String createPath(@NotNull ConfigurationSection section, @Nullable String key, @Nullable ConfigurationSection relativeTo) {
        Configuration root = section.getRoot();
        // Without a root the separator falls back to '.', where Bukkit throws
        // IllegalStateException.
        char separator = root == null ? '.' : root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
