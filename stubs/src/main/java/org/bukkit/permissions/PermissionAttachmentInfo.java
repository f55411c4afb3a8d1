// Stand-in for the Bukkit server API (org.bukkit.permissions.PermissionAttachmentInfo): one permission a sender has in effect, and its value.
package org.bukkit.permissions;

import org.jetbrains.annotations.NotNull;

public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(@NotNull String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public @NotNull String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return permission + "=" + value;
    }
}
