/*
 * Models one role inside an AbstractRoleHolder: its name kept as colored, plain and command forms,
 * its type, priority, icon, parent and two flag sets split by flag category. Most mutators only
 * mark the holder as changed, so edits are written when the holder saves. Ordering rests on
 * priority: compareRole sorts by it, changePriority swaps it between two roles of the same holder,
 * and the find methods ask the holder's findNextRole for a neighbour and then drop owner or
 * visitor results. The three constructors chain from defaults taken from the roles config, through
 * fresh ids drawn from the holder, to a full one that takes every value as given. toJson writes
 * the role's state, including the parent's ulid.
 */
package me.selsarel.lands.role.impl;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.management.openmbean.KeyAlreadyExistsException;

import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.roles.Roles.RoleConfig;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Save, change and existence state are all delegated to the owning AbstractRoleHolder, so marking one
 * role changed marks its whole holder.
 */
public abstract class AbstractRole implements ChangeSaveable, CMDTarget, Role {

    /**
     * Shared holder that owns this role; save, change tracking, id allocation and role lookups all
     * go through it.
     */
    protected final AbstractRoleHolder stats;
    protected final UlidValue ulid;
    /**
     * Legacy numeric id, written as "id" in toJson and kept apart from the ulid.
     */
    protected final int roleId;
    protected int priority;
    protected RoleType type;
    /**
     * Both flag sets are stored as passed in and are changed in place by addFlag, removeFlag and
     * resetFlagsToDefault, so they must be mutable.
     */
    private Set<RoleFlag> actionFlags;
    private Set<RoleFlag> managementFlags;
    private String name, cmdName, colorName;
    private ItemStack icon;

    /**
     * Optional parent role; only its ulid is written, as "parent_ulid", when it is set.
     */
    @Nullable
    private final AbstractRole parent;

    /**
     * Builds a role with no parent and a player-head icon, and copies the roles config's default
     * action and management flags for the given type into new HashSets so later edits don't touch
     * the config's collections.
     */
    protected AbstractRole(RoleType type, AbstractRoleHolder stats, String name) {
        this(type, null, stats, name, new ItemStack(Material.PLAYER_HEAD), new HashSet<>(Lands.getPlugin().getRolesConfig().getFlags(type, RoleFlagCategory.ACTION)), new HashSet(Lands.getPlugin().getRolesConfig().getFlags(type, RoleFlagCategory.MANAGEMENT)));
    }

    protected AbstractRole(RoleType type, @Nullable AbstractRole parent, AbstractRoleHolder stats, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags) {
        // Draws a new ulid, the holder's next free role id and the holder's nextLowerFreePriority
        // value, so this must run against the holder the role will join.
        this(type, stats, UlidValue.newUlid(), stats.nextFreeRoleId(), parent, stats.nextLowerFreePriority(), name, icon, actionFlags, managementFlags);
    }

    /**
     * Full constructor: every id and the priority are taken as given, the flag sets are stored
     * without copying, and only the name and icon are normalised.
     */
    protected AbstractRole(RoleType type, AbstractRoleHolder stats, UlidValue ulid, int roleId, @Nullable AbstractRole parent,
                           int priority, String name, ItemStack icon, Set<? extends RoleFlag> actionFlags,
                           Set<? extends RoleFlag> managementFlags) {
        this.stats = stats;
        this.ulid = ulid;
        this.parent = parent;
        this.type = type;
        this.colorName = ConfigUtil.colorize(ConfigUtil.colorize(name)).replace("?", "§");
        // The plain name is the colored name with color codes stripped, and the command name is
        // parsed from that plain name.
        this.name = ChatColor.stripColor(colorName);
        this.cmdName = CMDTarget.parseCMDName(this.name);
        this.roleId = roleId;

        // A null or AIR icon falls back to a player head, so getIcon never returns null.
        if (icon == null || icon.getType() == Material.AIR) {
            this.icon = new ItemStack(Material.PLAYER_HEAD);
        } else {
            this.icon = icon;
        }

        this.actionFlags = (Set<RoleFlag>) actionFlags;
        this.managementFlags = (Set<RoleFlag>) managementFlags;
        this.priority = priority;
    }

    @Nullable
    public AbstractRole getParent() {
        return parent;
    }

    /**
     * Compares roles.
     *
     * @param other role to compare.
     * @return 1 if the other role has a higher priority, -1 if lower, otherwise the comparison of the names
     */
    public int compareRole(@NotNull AbstractRole other) {
        // Higher priority sorts first: this at 5 and other at 10 gives 1, placing other ahead.
        // Equal priorities fall back to names compared in reverse, so "Guard" sorts after "Admin"
        // but returns a positive value when this is "Admin".
        if (other.getPriority() > getPriority()) {
            return 1;
        } else if (other.getPriority() < getPriority()) {
            return -1;
        } else {
            return other.getName().compareTo(this.getName());
        }
    }

    /**
     * @see AbstractRoleHolder#saveAndPublishToRedis()
     */
    @NotNull
    @Override
    public CompletableFuture<Void> saveAndPublishToRedis() {
        return stats.saveAndPublishToRedis();
    }

    @NotNull
    @Override
    public String getColorName() {
        return colorName;
    }

    @Override
    public boolean toggleFlag(@NotNull RoleFlag flag) {
        return flipFlag(flag, true);
    }

    /**
     * Fetch config settings for this role.
     * Can be null.
     *
     * @return config instance.
     */
    public RoleConfig getRolesConfigData() {
        // Looks the role up in the roles config on each call instead of caching the result.
        return Lands.getPlugin().getRolesConfig().getRoleFor(this);
    }

    @Nullable
    public AbstractRole findHigherRole(boolean filterVisitor, boolean filterOwner) {
        AbstractRole role;

        try {
            // Any lookup failure yields null. The owner role is never returned, and a visitor
            // result is dropped unless visitors are filtered.
            role = stats.findNextRole(this, false, filterVisitor, filterOwner);
        } catch (Throwable e) {
            return null;
        }

        // findNextRole is treated as never returning null, since only a thrown error leads to the
        // null result.
        if (role.isOwnerRole()) {
            return null;
        }

        if (!filterVisitor && role.getType() == RoleType.VISITOR) {
            return null;
        }

        return role;
    }

    @Nullable
    public AbstractRole findLowerRoleOrSelf(boolean filterVisitor, boolean filterOwner) {
        AbstractRole role;

        try {
            // Any failure in the lookup falls back to this role instead of null.
            role = stats.findNextRole(this, false, filterVisitor, filterOwner);
        } catch (Throwable e) {
            return this;
        }

        // An owner role always returns itself, whatever the holder returns.
        if (isOwnerRole()) {
            return this;
        }

        if (!filterVisitor && role.getType() == RoleType.VISITOR) {
            return this;
        }

        return role;
    }

    public Set<RoleFlag> getActionFlags() {
        return actionFlags;
    }

    @Override
    public long getLastChangeSave() {
        return stats.getLastChangeSave();
    }

    @Override
    public CompletableFuture<Void> save() {
        return stats.save();
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public int compareToSave(ChangeSaveable other) {
        return stats.compareToSave(other);
    }

    @Override
    public boolean exists() {
        // True only while the holder exists and still maps this role's ulid to this same instance,
        // so a deleted or replaced role reports false.
        return stats.exists() && this.equals(stats.getRoleByUlid(this.getUlidKey()));
    }

    @Override
    public void setSaveChange() {
        stats.setSaveChange();
    }

    @Override
    public boolean hasSaveChange() {
        return stats.hasSaveChange();
    }

    @NotNull
    @Override
    public CompletableFuture<Void> delete() {
        // Removal runs synchronously through the holder, and the returned future is already
        // complete.
        this.getStats().deleteRole(this, false);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void setChangeSaveTime() {
        stats.setChangeSaveTime();
    }

    @Override
    public void setAffectedPlayers(@NotNull String playerExpression, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
    }

    @Override
    public void setExpressionVariables(@NotNull String pref, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID playerUUID) {
        // With pref "role_" this adds "role_name", "role_name_cmd" and "role_type", the last
        // holding the RoleType value itself.
        builder.put(pref + "name", getName()).put(pref + "name_cmd", getCMDName()).put(pref + "type", type);
    }

    /**
     * Replaces the set without marking a save change; callers must call setSaveChange themselves
     * to persist it.
     */
    public void setActionFlags(Set<RoleFlag> actionFlags) {
        this.actionFlags = actionFlags;
    }

    public Set<RoleFlag> getManagementFlags() {
        return managementFlags;
    }

    public void setManagementFlags(Set<RoleFlag> managementFlags) {
        this.managementFlags = managementFlags;
    }

    @NotNull
    @Override
    public ItemStack getIcon() {
        return icon;
    }

    @Override
    public void setIcon(@NotNull ItemStack icon) {
        // The icon is cloned so later edits to the caller's ItemStack don't alter the stored icon;
        // the constructor, by contrast, keeps the instance it receives.
        this.icon = icon.clone();
        setSaveChange();
    }

    /**
     * return plugin-specific role id, which is separate from the api.
     *
     * @return legacy role id
     * @deprecated internal usage only
     */
    @Deprecated
    public int getRoleId() {
        return roleId;
    }

    @NotNull
    public final UlidValue getUlidKey() {
        return ulid;
    }

    public Collection<UUID> getMemberUuids() {
        // Members are resolved by this role's ulid through the holder's player index.
        return this.getStats().getPlayersWithRole(this.getUlidKey());
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public String getCMDName() {
        return cmdName;
    }

    @Override
    public void setName(@NotNull String name) {
        // Spaces and "&k" codes are removed before colorizing, so "My Role" becomes "MyRole".
        name = ConfigUtil.colorize(name.replace(" ", "").replace("&k", ""));
        String name_clean = ChatColor.stripColor(name);

        // A name that is empty once color codes are stripped throws before any field changes.
        if (name_clean.isEmpty()) {
            throw new IllegalArgumentException("Can't set efficiently empty role name");
        }

        this.name = name_clean;
        this.colorName = name;
        this.cmdName = CMDTarget.parseCMDName(this.name);
        setSaveChange();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Nullable
    public AbstractRole findHigherRoleOrSelf(boolean filterVisitor, boolean filterOwner) {
        AbstractRole role;

        try {
            // Only IllegalArgumentException falls back to this role; any other exception from the
            // holder propagates to the caller.
            role = stats.findNextRole(this, true, filterVisitor, filterOwner);
        } catch (IllegalArgumentException e) {
            return this;
        }

        // The next role is the owner role, which can't be reached.
        if (role.isOwnerRole()) {
            return this;
        }

        return role;
    }

    public AbstractRoleHolder getStats() {
        return stats;
    }

    @NotNull
    @Override
    public RoleType getType() {
        return type;
    }

    public boolean hasActionFlag(@NotNull RoleFlag flag) {
        return actionFlags.contains(flag);
    }

    @Override
    public boolean hasFlag(@NotNull RoleFlag flag) {
        // Any category other than ACTION is looked up in the management set; addFlag and
        // removeFlag route flags the same way.
        return flag.getCategory() == RoleFlagCategory.ACTION ? actionFlags.contains(flag) : managementFlags.contains(flag);
    }

    public boolean hasManagementFlag(@NotNull RoleFlag flag) {
        return managementFlags.contains(flag);
    }

    public boolean isProtected() {
        // Owner, visitor and entry roles are protected, and isDeleteable also refuses them
        // whatever their type says.
        return isOwnerRole() || type == RoleType.VISITOR || isEntryRole();
    }

    @Override
    public boolean isDeleteable() {
        return !isProtected() && type.isDeleteable();
    }

    public boolean isEntryRole() {
        return type == RoleType.ENTRY;
    }

    public boolean isOwnerRole() {
        return type == RoleType.OWNER;
    }

    @Override
    public boolean isVisitorRole() {
        return type == RoleType.VISITOR;
    }

    public void removeFlag(@NotNull RoleFlag flag, boolean save) {
        if (flag.getCategory() == RoleFlagCategory.ACTION) {
            actionFlags.remove(flag);
        } else {
            managementFlags.remove(flag);
        }

        if (save) {
            setSaveChange();
        }
    }

    public void resetFlagToDefault(RoleFlag flag) {
        // With no config entry for this role the flag is left as is; otherwise it is set to match
        // the config default.
        final RoleConfig role = Lands.getPlugin().getRolesConfig().getRoleFor(this);

        if (role == null) {
            return;
        }

        if (flag.getCategory() == RoleFlagCategory.ACTION) {
            if (role.getActionFlags().contains(flag)) {
                // addFlag and removeFlag with save set to true mark a change even when the flag
                // already matched the default.
                this.addFlag(flag, true);
            } else {
                removeFlag(flag, true);
            }
        } else {
            if (role.getManagementFlags().contains(flag)) {
                this.addFlag(flag, true);
            } else {
                removeFlag(flag, true);
            }
        }
    }

    public void resetFlagsToDefault() {
        final RoleConfig role = Lands.getPlugin().getRolesConfig().getRoleFor(this);

        if (role != null) {
            // Clears and refills the existing sets in place, so any reference handed out by
            // getActionFlags or getManagementFlags sees the new contents.
            actionFlags.clear();
            managementFlags.clear();
            actionFlags.addAll(role.getActionFlags());
            managementFlags.addAll(role.getManagementFlags());
            setSaveChange();
        }
    }

    public void addFlag(@NotNull RoleFlag flag, boolean save) {
        if (flag.getCategory() == RoleFlagCategory.ACTION) {
            actionFlags.add(flag);
        } else {
            managementFlags.add(flag);
        }

        if (save) {
            setSaveChange();
        }
    }

    public void setFlag(RoleFlag flag, boolean value) {
        if (value) {
            addFlag(flag, true);
        } else {
            removeFlag(flag, true);
        }
    }

    @Override
    public void swapPriority(@NotNull Role from) {
        // Passing a Role that isn't an AbstractRole fails with a ClassCastException here.
        changePriority((AbstractRole) from, true);
    }

    public void changePriority(@NotNull AbstractRole from, boolean swap) {
        Checks.requireNonNull(from, "fromRole");

        if (isOwnerRole()) {
            throw new IllegalArgumentException("You can't change the priority of a owner role: " + this.toString());
        }

        if (from.isOwnerRole()) {
            throw new IllegalArgumentException("You're not allowed to change the priority of a owner source role.");
        }

        if (!from.getStats().equals(getStats())) {
            throw new IllegalArgumentException("Role must be of same origin");
        }

        // Both roles' types must allow priority changes; the owner checks above run first and give
        // their own messages.
        if (!from.getType().canPriorityBeChanged()) {
            throw new IllegalArgumentException("Cannot change the priority for roles of type " + from.getType().toString());
        }

        if (!getType().canPriorityBeChanged()) {
            throw new IllegalArgumentException("Cannot change the priority for roles of type " + getType().toString());
        }

        // get the role that currently holds the source role's priority
        AbstractRole other = stats.getRoleByPriority(from.getPriority());

        // a different role already holds that priority
        if (other != null && !from.equals(other)) {
            throw new KeyAlreadyExistsException("A role with the priority " + from.getPriority() + " does already exist.");
        }

        // Read before the swap, because the nested call overwrites from's priority. Example: this
        // at 3, from at 7 gives newPriority 7; the nested call moves from to 3, and then this
        // takes 7.
        int newPriority = from.getPriority();

        if (swap) {
            // The nested call passes swap as false, so it only moves from to this role's current
            // priority and doesn't recurse again.
            from.changePriority(this, false);
        }

        this.priority = newPriority;
        setSaveChange();
    }

    /**
     * Set role type.
     *
     * @param type new role type.
     */
    public void changeType(RoleType type) {
        // Setting the same type returns without marking a change.
        if (this.type == type) {
            return;
        }

        if (isOwnerRole()) {
            throw new IllegalArgumentException("Can't change role type of owner role.");
        }

        // Only NORMAL skips the uniqueness scan; any other type fails if another role already has
        // it and that type doesn't allow several roles.
        if (type != RoleType.NORMAL) { // can only change if type isn't already set somewhere else
            for (AbstractRole role : stats.getRoles3()) {
                if (role.getType() == type && !role.getType().canMultiple() && !role.equals(this)) {
                    throw new IllegalArgumentException("Can't set another role as " + type.name() + " role.");
                }
            }
        }

        this.type = type;
        setSaveChange();
    }

    public JsonObject toJson() {
        final JsonObject object = new JsonObject();
        // The colored name is stored encoded, so the color codes survive a reload.
        object.addProperty("name", ConfigUtil.encode(this.getColorName(), true));
        object.addProperty("type", this.type.getId());
        object.addProperty("priority", this.getPriority());
        object.addProperty("id", this.getRoleId());
        object.addProperty("ulid", this.getUlidKey().toString());

        if (parent != null) {
            object.addProperty("parent_ulid", parent.getUlidKey().toString());
        }

        // Empty flag sets are left out, so a role without action flags has no "action" key at all.
        if (!this.actionFlags.isEmpty()) {
            final JsonArray flags = new JsonArray();
            this.actionFlags.forEach(flag -> flags.add(flag.getName()));
            object.add("action", flags);
        }

        if (!this.managementFlags.isEmpty()) {
            final JsonArray flags = new JsonArray();
            this.managementFlags.forEach(flag -> flags.add(flag.getName()));
            object.add("manage", flags);
        }

        object.addProperty("icon", ItemSerializer.serialize(this.icon));
        return object;
    }

    public boolean flipFlag(@NotNull RoleFlag flag, boolean save) {
        // Returns the flag's new state: true when it was added, false when it was removed.
        if (hasFlag(flag)) {
            removeFlag(flag, save);
            return false;
        }

        addFlag(flag, save);
        return true;
    }

    /**
     * @see #findHigherRoleOrSelf(boolean, boolean)
     */
    @Nullable
    @Override
    public Role getHigherPriorityRole(boolean filterVisitor, boolean filterOwner) {
        // Unlike findHigherRole, this falls back to this role rather than null when no higher role
        // fits.
        return findHigherRoleOrSelf(filterVisitor, filterOwner);
    }

    /**
     * @see #findLowerRoleOrSelf(boolean, boolean)
     */
    @Nullable
    @Override
    public Role getLowerPriorityRole(boolean filterVisitor, boolean filterOwner) {
        return findLowerRoleOrSelf(filterVisitor, filterOwner);
    }

    @NotNull
    @Override
    public ULID getULID() {
        return getUlidKey();
    }
}
