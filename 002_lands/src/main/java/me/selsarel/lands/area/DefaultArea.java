/*
 * Stands for a land's area that has no bounds of its own. It reports no world, no bounding box and
 * no container, and it contains no coordinate. Its save flags, save timing, save ordering and
 * saving itself are all passed to the owning land. Roles it creates are ParentRole instances.
 * During setup it ensures an owner role exists, creates each enabled configured role, and then
 * hands off to the superclass. Renaming is refused, and offers of the RENT or RENTED type are
 * rejected.
 */
package me.selsarel.lands.area;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.blockworks.BoundingBox;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.role.impl.DefaultRole;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.roles.Roles;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultArea extends AbstractArea implements LandArea {

    /**
     * The fourth superclass argument is always null here. When isCreated is true, setSaveChange
     * marks the land rather than this area, because the save flag belongs to the land. loadPending
     * runs only after the superclass has processed the JSON.
     */
    public DefaultArea(ClaimedLand land, @NotNull UlidValue ulid, int id, @Nullable JsonObject json) {
        super(land, ulid, id, null, json);

        if (isCreated()) {
            setSaveChange();
        }

        loadPending();
    }

    /**
     * A NORMAL role copies the current flags of the area's normal role into new HashSets, so later
     * edits to one role's sets don't leak into the other. Every other type takes its action and
     * management flags from the roles config. The new role is registered with addRole(..., true)
     * before it is returned.
     */
    @Override
    protected AbstractRole newRole(RoleType type, String name) {
        Set<RoleFlag> actionFlags;
        Set<RoleFlag> managementFlags;

        if (type == RoleType.NORMAL) {
            TaxPayingRole normalRole = getNormalRole();
            actionFlags = new HashSet<>(normalRole.getActionFlags());
            managementFlags = new HashSet<>(normalRole.getManagementFlags());
        } else {
            Roles roles = Lands.getPlugin().getRolesConfig();
            actionFlags = new HashSet<>(roles.getFlags(type, RoleFlagCategory.ACTION));
            managementFlags = new HashSet<>(roles.getFlags(type, RoleFlagCategory.MANAGEMENT));
        }

        ParentRole parentRole = new ParentRole(type, this, name, actionFlags, managementFlags);
        addRole(parentRole, true);
        return parentRole;
    }

    /**
     * Save ordering comes from the land, so a default area sorts exactly where its land does.
     */
    @Override
    public int compareToSave(ChangeSaveable other) {
        return land.compareToSave(other);
    }

    /**
     * This always returns false: the area has no geometry, so it never claims a coordinate by
     * itself.
     */
    @Override
    public boolean contains(int x, int y, int z) {
        return false;
    }

    /**
     * Only another DefaultArea can be equal, and then only the ULIDs are compared. Null fails the
     * instanceof test and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DefaultArea)) {
            return false;
        }

        AbstractArea other = (AbstractArea) obj;
        return getUlid().equals(other.getUlid());
    }

    @Override
    public @Nullable BoundingBox getBoundingBox() {
        return null;
    }

    @Override
    public @NotNull String getColorName() {
        return getColorName(null);
    }

    @Override
    public @NotNull String getColorName(@Nullable CommandSender sender) {
        return Messages.getMessages(sender).getString("land.default-area");
    }

    @Override
    public long getLastChangeSave() {
        return land.getLastChangeSave();
    }

    @Override
    public @NotNull String getName() {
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
    public boolean isCustomArea() {
        return false;
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
    public boolean isSetup() {
        return true;
    }

    @Override
    protected void onRentalChanged() {
    }

    /**
     * Builds a role from fully specified values (ULID, id, order, head, flags, JSON) and registers
     * it with addRole(..., false), whereas newRole passes true.
     */
    @Override
    public AbstractRole createRoleInstance(RoleType type, AbstractRoleHolder holder, UlidValue ulid, int id, @Nullable UlidValue roleUlid, int order, String name, ItemStack head, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags, JsonObject json) {
        ParentRole role = new ParentRole(type, holder, ulid, id, order, name, head, actionFlags, managementFlags, json);
        addRole(role, false);
        return role;
    }

    @Override
    public @Nullable LandContainer getLandContainer() {
        return null;
    }

    @Override
    public AbstractLandBlock getLandBlock(Block block) {
        return getLandBlock(block.getType(), block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Resolves the land's container for the given world, then asks it for a block of that material
     * at the coordinates. Returns null when the land has no container in that world.
     */
    @Override
    public AbstractLandBlock getLandBlock(Material type, World world, int x, int y, int z) {
        LandContainer container = land.getContainer(world);
        return container == null ? null : container.findLandBlock(type, x, y, z);
    }

    @Override
    public CompletableFuture<Void> save() {
        return land.save();
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        return land.saveAndPublishToRedis();
    }

    /**
     * Besides the superclass check, this instance must equal the land's current default area,
     * meaning it shares that area's ULID. An area replaced as the default therefore stops
     * existing.
     */
    @Override
    public boolean exists() {
        return super.exists() && equals(land.defaultArea());
    }

    @Override
    public @Nullable Container getContainer() {
        return getLandContainer();
    }

    @Override
    public void setChangeSaveTime() {
        land.setChangeSaveTime();
    }

    /**
     * The owner role is created with order 0 and owner priority only when none exists yet, so
     * repeated calls don't duplicate it. With setupRoles, each configured role whose type is
     * enabled gets the next free role id. The superclass initRoles runs last, after these roles
     * exist.
     */
    @Override
    public void initRoles(boolean setupRoles) {
        Roles rolesConfig = Lands.getPlugin().getRolesConfig();

        if (getUniqueRole(RoleType.OWNER) == null) {
            rolesConfig.getOwnerRole().createRoleWithOrder(this, 0, DefaultRole.OWNER_PRIORITY, true);
        }

        if (setupRoles) {
            for (Roles.RoleConfig config : rolesConfig.getRoles()) {
                if (!isRoleEnabled(config.getType())) {
                    continue;
                }

                config.createRole(this, nextFreeRoleId());
            }
        }

        super.initRoles(setupRoles);
    }

    /**
     * This always refuses and returns false, because the name is never stored; it comes from the
     * localized message.
     */
    @Override
    @Deprecated
    public boolean setName(@NotNull String name) {
        return false;
    }

    /**
     * Offers of type RENT or RENTED throw IllegalArgumentException before anything changes. A null
     * offer, or any other type, is passed to the superclass unchanged.
     */
    @Override
    public void setRentalOwner(@Nullable LandPlayerBase newOwner, @Nullable RentalOfferBase offer, boolean removeOtherOffers) {
        if (offer != null && (offer.getType() == RentalType.RENT || offer.getType() == RentalType.RENTED)) {
            throw new IllegalArgumentException("Can't set default areas for rent.");
        }

        super.setRentalOwner(newOwner, offer, removeOtherOffers);
    }

    @Override
    public void setSaveChange() {
        land.setSaveChange();
    }

    @Override
    public String toString() {
        return "DefaultArea{" + "land=" + land.toString() + ",ulid=" + getUlid() + ",id=" + getId() + ",name=" + getName() + "}";
    }
}
