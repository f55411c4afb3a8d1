package me.selsarel.lands.internal.flag.impl.types;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.implementation.api.flags.types.CustomRoleFlag;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A role flag of a nation's management: set on the roles of the nation's capital, it decides who
 * may manage the nation. It is not shown in the wilderness, where nations have nothing to manage.
 */
public class NationFlag extends CustomRoleFlag {

    public NationFlag(@NotNull Plugin plugin, @NotNull String name) {
        super(plugin, RoleFlagCategory.MANAGEMENT, name, false, true);
    }

    @Override
    @NotNull
    public String getTogglePermission() {
        return "lands.nation.setting." + name;
    }
}
