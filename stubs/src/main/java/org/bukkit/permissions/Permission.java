// Stand-in for the Bukkit server API (org.bukkit.permissions.Permission): a permission declared by a plug-in, with its default and children.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(@NotNull String name, @Nullable String description, @Nullable PermissionDefault defaultValue, @Nullable Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = children == null ? new LinkedHashMap<>() : new LinkedHashMap<>(children);
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child permission → value it gets from whoever has this one. */
    public @NotNull Map<String, Boolean> getChildren() {
        // This stub returns a read-only view, unlike Bukkit, whose Permission returns its own
        // children map for editing, followed by recalculatePermissibles.
        return Collections.unmodifiableMap(children);
    }

    @Override
    public String toString() {
        return "Permission{" + name + ", default " + defaultValue + ", children " + children + "}";
    }
}
