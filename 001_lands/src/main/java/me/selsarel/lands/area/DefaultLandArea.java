/*
 * Represents a land's default area, which has no bounds, world or container of its own and hands
 * its save flag, save time, ordering and saving to the owning land. Block lookups go through the
 * land's container for the block's world. Roles come from the roles configuration: loadRoles makes
 * sure role id 0 exists and can apply configured defaults before the superclass loads the rest,
 * and newRole seeds flags either from the normal role or from configuration. Listings of the RENT
 * or RENTED type are refused.
 */
package me.selsarel.lands.area;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.EventUtils.EventBus;
import me.selsarel.lands.util.lang.Messages2;
import me.selsarel.lands.api.blockworks.BoundingBox;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.config.roles.LanguageSettings;
import me.selsarel.lands.config.roles.defaults.RoleDefaults;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.role.holder.RoleHolder;
import me.selsarel.lands.impl.model.holder.RoleImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.impl.model.role.LandRole;
import me.selsarel.lands.role.ParentRole;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultLandArea extends AbstractArea implements LandArea {

    /**
     * A null JSON means the area is new rather than loaded, so the owning land is flagged for
     * saving at once.
     */
    public DefaultLandArea(ClaimedLand land, int id, @Nullable JsonObject json) {
        super(land, id, null, json);

        if (json == null) {
            setSaveChange();
        }
    }

    @Override
    public int compareToSave(ChangeSaveable other) {
        // Like the other save methods in this class, this defers to the owning land, so the area
        // has no save state apart from the land's.
        return land.compareToSave(other);
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // Has no bounds, so no coordinate counts as inside it, and the bounding box and world
        // below are null as well.
        return false;
    }

    @Override
    public @Nullable BoundingBox getBoundingBox() {
        return null;
    }

    @Override
    public @NotNull String getColorName() {
        // Delegates with a null sender, which leaves the choice of message set to
        // Messages2.getMessages.
        return getColorName(null);
    }

    @Override
    public @NotNull String getColorName(@Nullable CommandSender sender) {
        // The display name is the localized "land.default-area" message for the sender, not a
        // stored name, and setName below changes nothing and returns false.
        return Messages2.getMessages(sender).getString("land.default-area");
    }

    @Override
    public long getLastChangeSave() {
        return land.getLastChangeSave();
    }

    @Override
    public @NotNull String getName() {
        // Gives the same localized text with chat color codes removed.
        return ChatColor.stripColor(getColorName());
    }

    @Override
    public @Nullable World getWorld() {
        return null;
    }

    @Override
    public boolean hasSaveChange() {
        return land.hasSaveChange();
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public boolean isRenting() {
        return false;
    }

    @Override
    public boolean isRented() {
        return false;
    }

    @Override
    public boolean isSetup() {
        return true;
    }

    @Override
    public @Nullable LandContainer getLandContainer() {
        // No container of its own; getContainer returns this same null.
        return null;
    }

    @Override
    public AbstractLandBlock getBlockArea(Block block) {
        // Passes the block's type, world and coordinates on to getMaterialArea.
        return getMaterialArea(block.getType(), block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    @Override
    public AbstractLandBlock getMaterialArea(Material material, World world, int x, int y, int z) {
        // If the land has no container for this world, the result is null and no block lookup
        // happens.
        final LandContainer chunk = land.getWorldContainer(world);
        return chunk == null ? null : chunk.getLandBlockAt(material, x, y, z);
    }

    @Override
    public RoleImpl createRoleInstance(RoleType type, RoleHolder holder, int id, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags, JsonObject json) {
        // Builds a ParentRole from stored values and registers it with addRole(role, false),
        // whereas newRole passes true.
        final ParentRole role = new ParentRole(type, holder, id, priority, name, icon, actionFlags, manageFlags, json);
        addRole(role, false);
        return role;
    }

    @Override
    public CompletableFuture<Void> save() {
        return land.save();
    }

    @Override
    public boolean exists() {
        // Besides the inherited check, the land's raw default area must still equal this object,
        // so a default area that has been replaced reports that it no longer exists.
        return super.exists() && equals(land.getDefaultAreaRaw());
    }

    @Override
    public void setChangeSaveTime() {
        land.setChangeSaveTime();
    }

    @Override
    public void loadRoles(boolean create) {
        final LanguageSettings language = Lands.getPlugin().getRolesConfig();

        // Role id 0 is created only when it is absent, so a role already loaded under id 0 is
        // kept; createDefaultRole receives this area, id 0, 100001 and true.
        if (!rolesById.containsKey(0)) {
            language.getRoleFactory().createDefaultRole(rolesById, this, 0, 100001, true);
        }

        if (create) {
            // When create is true, each configured role default whose type is enabled for this
            // area is applied under a fresh id from nextRoleId.
            for (RoleDefaults defaults : language.getRoleDefaults()) {
                if (isRoleEnabled(defaults.getType())) {
                    defaults.apply(rolesById, this, nextRoleId());
                }
            }
        }

        // Called last, after role 0 and any defaults are already in rolesById.
        super.loadRoles(create);
    }

    @Override
    @Deprecated
    public boolean setName(@NotNull String name) {
        return false;
    }

    @Override
    public void setListing(@Nullable PlayerLandData seller, @Nullable Listing listing, boolean logoutCancel) {
        // A null listing and non-rental listings go on to the superclass; RENT and RENTED throw
        // IllegalArgumentException before any state changes.
        if (listing != null && (listing.getType() == Listing.Type.RENT || listing.getType() == Listing.Type.RENTED)) {
            throw new IllegalArgumentException("Can't set default areas for rent.");
        }

        super.setListing(seller, listing, logoutCancel);
    }

    @Override
    protected void resetState() {
    }

    @Override
    public void setSaveChange() {
        // Posts a "Default area change" event and then marks the owning land, because the area
        // keeps no save flag of its own.
        EventBus.post("Default area change", null, 1);
        land.setSaveChange();
    }

    @Override
    protected RoleImpl newRole(RoleType type, String name) {
        final Set<RoleFlag> actionFlags;
        final Set<RoleFlag> manageFlags;

        // A NORMAL role copies the current normal role's flags into new HashSets, so later edits
        // to the new role's sets do not reach the normal role's sets.
        if (type == RoleType.NORMAL) {
            final LandRole normal = getNormalRole();
            actionFlags = new HashSet<>(normal.getActionFlags());
            manageFlags = new HashSet<>(normal.getManageFlags());
        } else {
            // Any other type takes its action and management flags from the roles configuration
            // for that type.
            final LanguageSettings language = Lands.getPlugin().getRolesConfig();
            actionFlags = new HashSet<>(language.getRoleFlags(type, RoleFlagCategory.ACTION));
            manageFlags = new HashSet<>(language.getRoleFlags(type, RoleFlagCategory.MANAGEMENT));
        }

        final ParentRole role = new ParentRole(type, this, name, actionFlags, manageFlags);
        addRole(role, true);
        return role;
    }

    @Override
    public String toString() {
        // Combines the land's own text, the area id and the localized name from getName.
        return "DefaultArea{" +
                "land=" + land.toString() +
                ",id=" + getId() +
                ",name=" + getName() +
                "}";
    }

    @Override
    public @Nullable Container getContainer() {
        return getLandContainer();
    }
}
