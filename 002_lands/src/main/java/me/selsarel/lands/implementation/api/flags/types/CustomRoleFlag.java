/*
 * Role flag of the land module that carries its category and a predicate choosing which roles it
 * is set for. The shorter constructors default to the player target and to being set for every
 * role except visitors. Permission names are a fixed prefix plus the flag name. The denial message
 * depends on whether an area is given and on whether a war is on.
 */
package me.selsarel.lands.implementation.api.flags.types;

import java.util.function.Predicate;

import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.flag.impl.BaseFlag;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A role flag, built in or made by another plug-in through the API: what the players of a role
 * may do in a land.
 */
public class CustomRoleFlag extends BaseFlag<RoleFlag> implements RoleFlag {

    /**
     * New flags are set for every role but visitors, and in the wilderness (null).
     */
    private static final Predicate<Role> NOT_VISITOR = role -> role == null || role.getType() != RoleType.VISITOR;

    private final RoleFlagCategory category;
    private final Predicate<Role> updatePredicate;
    /**
     * True unless changed through setToggleableByNation after construction.
     */
    private boolean toggleableByNation = true;

    public CustomRoleFlag(@NotNull Plugin plugin, @NotNull RoleFlagCategory category, @NotNull String name) {
        // Shorthand: shown in the wilderness and not always allowed there.
        this(plugin, category, name, true, false);
    }

    public CustomRoleFlag(@NotNull Plugin plugin, @NotNull RoleFlagCategory category, @NotNull String name, boolean displayInWilderness, boolean alwaysAllowInWilderness) {
        // Uses the player target and NOT_VISITOR, so only the full constructor can pick another
        // target or update predicate.
        this(plugin, FlagTarget.PLAYER, category, name, displayInWilderness, alwaysAllowInWilderness, NOT_VISITOR);
    }

    public CustomRoleFlag(@NotNull Plugin plugin, @NotNull FlagTarget target, @NotNull RoleFlagCategory category, @NotNull String name, boolean displayInWilderness, boolean alwaysAllowInWilderness, @NotNull Predicate<Role> updatePredicate) {
        super(plugin, target, name, displayInWilderness, alwaysAllowInWilderness);
        this.category = category;
        this.updatePredicate = updatePredicate;
    }

    @Override
    protected RoleFlag getFlag() {
        // The base class works with this object as its RoleFlag.
        return this;
    }

    @Override
    @NotNull
    public FlagModule getModule() {
        // Every flag of this class reports the land module, whatever its category.
        return FlagModule.LAND;
    }

    @Override
    @NotNull
    public RoleFlagCategory getCategory() {
        return category;
    }

    @Override
    @NotNull
    public String getTogglePermission() {
        // For a flag named "trample" this gives "lands.role.setting.trample".
        return "lands.role.setting." + name;
    }

    @Override
    @NotNull
    public String getBypassPermission() {
        // This bypass covers claimed land; the wilderness has its own permission below.
        return "lands.bypass." + name;
    }

    @Override
    @NotNull
    public String getBypassPermissionWilderness() {
        // For "trample" this gives "lands.bypass.wilderness.trample".
        return "lands.bypass.wilderness." + name;
    }

    @Override
    @NotNull
    public Predicate<Role> getUpdatePredicate() {
        return updatePredicate;
    }

    @Override
    public boolean isToggleableByNation() {
        return toggleableByNation;
    }

    @Override
    @NotNull
    public RoleFlag setToggleableByNation(boolean toggleableByNation) {
        this.toggleableByNation = toggleableByNation;
        // Returns this so the call can be chained while building the flag.
        return this;
    }

    @Override
    public void sendDenied(@NotNull LandPlayer player, @Nullable Area area) {
        // A null area means the wilderness. That message has no land or area names and quotes the
        // wilderness bypass permission.
        if (area == null) {
            player.sendMessage("noaccess.wilderness", new String[]{"{flag}", "{bypass}"}, new String[]{getDisplayName(), getBypassPermissionWilderness()});
        } else {
            // Inside a land the message names the land and the area and quotes the land bypass
            // permission.
            player.sendMessage("noaccess.flag", new String[]{"{land}", "{area}", "{flag}", "{bypass}"}, new String[]{area.getLand().getColorName(), area.getColorName(), getDisplayName(), getBypassPermission()});
        }
    }

    @Override
    public void sendDeniedInWar(@NotNull LandPlayer player, @NotNull Land land) {
        // The war message quotes the land bypass, not the wilderness one.
        player.sendMessage("wars.noaccess.flag", new String[]{"{land}", "{flag}", "{bypass}"}, new String[]{land.getColorName(), getDisplayName(), getBypassPermission()});
    }
}
