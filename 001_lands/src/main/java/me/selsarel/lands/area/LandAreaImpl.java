/*
 * Models one named sub-area of a claimed land, which may or may not yet be bound to a cuboid
 * region in one of the land's per-world containers. The constructors colour and store the name,
 * register the area with the land and, for new areas, derive its ban list from the land's other
 * sub-areas. assignArea checks that a region lies wholly in the land's chunks and overlaps no
 * sibling area, then moves this area into the matching container. Saving and change tracking go to
 * that container when one is set, and roles are built from or copied out of the land's default
 * area.
 */
package me.selsarel.lands.area;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.blockworks.BoundingBox;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.blockutil.impl.Position;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.TaxHolder;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.config.roles.RolesConfig;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.impl.core.holder.BaseRole;
import me.selsarel.lands.role.holder.RoleHolder;
import me.selsarel.lands.impl.core.location.BlockCoordinate;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.selsarel.lands.core.location.RenderFlag;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.role.ParentRole;
import me.selsarel.lands.impl.core.role.RoleImpl;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.util.EventUtils.ColorUtil;
import me.selsarel.lands.util.EventUtils.EventBus;
import me.selsarel.lands.util.message.Messages2;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An area whose region is null is unassigned: isAssigned and isSetup return false, contains finds
 * nothing and toJson3 yields null.
 */
public class LandAreaImpl extends AbstractArea implements LandArea, TaxHolder {
    /**
     * Colour-free form of displayName; getName returns it and setName checks it for duplicates
     * within the land.
     */
    protected String strippedName;
    protected String displayName;
    @Nullable
    private CuboidRegion2 area;
    /**
     * Container of the land in the region's world, set when a region is given to the constructor
     * or to assignArea; while null, save and change calls fall back to defaults.
     */
    private LandContainer worldContainer;

    /**
     * Creates a new, unassigned area. The delegated constructor runs banOrphanedPlayers before the
     * owner and creator trust are set here.
     */
    public LandAreaImpl(@NotNull ClaimedLand land, int id, @NotNull String displayName, @NotNull UUID creator) {
        this(land, id, null, null, displayName, null);
        UUID owner_uuid = land.getOwnerUID();
        setOwner(owner_uuid, true);

        // A creator who isn't the land owner gets the highest role, so whoever made the area keeps
        // control of it.
        if (!creator.equals(owner_uuid)) {
            trustPlayerWithRole(creator, getHighestRole());
        }

        setSaveChange();
    }

    /**
     * Shared constructor used both for new areas (json null) and for areas loaded from storage.
     */
    public LandAreaImpl(@NotNull ClaimedLand land, int id, @Nullable LandContainer container, @Nullable CuboidRegion2 area, @NotNull String displayName, @Nullable JsonObject json) {
        super(land, id, container, json);
        displayName = ColorUtil.colorize(displayName);

        // Colouring can leave an empty string, so "?" is used to keep the name non-empty.
        if (displayName.length() == 0) {
            displayName = "?";
        }

        this.displayName = displayName;
        this.strippedName = ChatColor.stripColor(displayName);

        this.area = area;

        // With a region, the container is fetched with creation allowed and the region's Y range
        // is widened to the container's bounds.
        if (this.area != null) {
            this.worldContainer = land.getChunkContainer(this.area.getWorld(), true);
            updateLocation();
        }

        land.addChunkArea(this, false);
        initialize();

        // Loaded data without a region still needs its saved state applied through restoreState.
        if (json != null && area == null) {
            restoreState(null, true, true, false, false);
        }

        // Only new areas compute bans here; loaded areas keep the ban list held in their JSON.
        if (json == null) {
            banOrphanedPlayers();
        }
    }

    /**
     * Widens the region vertically to the container's bottom and top Y, so an area spans the full
     * height; matchesYRange tests for this. The container must be set whenever the region is.
     */
    public void updateLocation() {
        if (area == null) {
            return;
        }

        area.setYRange(worldContainer.getBottomY(), worldContainer.getTopY());
    }

    /**
     * Bans every member of the default area that is banned in all other areas of the land.
     */
    public void banOrphanedPlayers() {
        // clear this area's ban list
        bannedUuids.clear();

        final Collection<LandAreaImpl> others = land.getSubAreas();

        // check if each uuid is present in another area as well
        outer:
        for (UUID uuid : land.getDefaultAreaRaw().getMemberUUIDs()) {
            for (LandAreaImpl other : others) {
                if (other.equals(this)) {
                    continue;
                }

                if (!other.isBanned(uuid)) {
                    // uuid is not banned on another area so it can't be claimed on this one
                    continue outer;
                }
            }

            banPlayer(uuid);
        }
    }

    /**
     * An unassigned area returns null, so callers must handle that case. The name is stored with
     * its colours, and rent values only when a rent listing exists.
     */
    @Override
    public @NotNull JsonObject toJson3() {
        final CuboidRegion2 area = this.getArea();
        if (area == null) {
            return null;
        }

        final JsonObject json = super.toJson3();
        json.add("dimension", area.toJson());
        json.addProperty("name", ColorUtil.serialize(displayName));

        if (rent != null) {
            json.add("rented", rent.getAreaValues());
        }

        return json;
    }

    /**
     * Clearing the map means loadRoles adds the default roles again and re-copies the special
     * roles from the default area.
     */
    public void reloadRoles() {
        roles.clear();
        loadRoles(true);
    }

    @Override
    public boolean contains(int x, int y, int z) {
        return area != null && area.contains(x, y, z);
    }

    /**
     * With a container, trusts are removed, any viewer's visualization is updated and the area is
     * taken out of the container; without one, it is only unregistered from the land's list of
     * sub-areas.
     */
    @Override
    public boolean deleteArea(@Nullable PlayerLandData landPlayer) {
        if (worldContainer != null) {
            super.deleteArea(landPlayer);

            // just untrust the players
            for (UUID uuid : getTrustedUUIDs().toArray(new UUID[0])) {
                try {
                    untrustPlayer(uuid);
                } catch (OwnerUntrustException ignored) {
                }
            }

            if (landPlayer != null) {
                landPlayer.sendVisualizationUpdate(this);
            }

            // The region is cleared only when removal succeeds; on failure the area keeps its
            // region and this returns false.
            if (worldContainer.removeArea(this)) {
                this.area = null;
                return true;
            } else {
                return false;
            }
        } else {
            return land.unregisterSubArea(this);
        }
    }

    @Nullable
    public CuboidRegion2 getArea() {
        return area;
    }

    @Override
    public @NotNull String getColorName() {
        return getColorName(null);
    }

    /**
     * The sender is not used; every viewer sees the same coloured name.
     */
    @Override
    public @NotNull String getColorName(@Nullable CommandSender user) {
        return displayName;
    }

    @Override
    public @Nullable LandContainer getWorldContainer() {
        return worldContainer;
    }

    /**
     * Needs a container; an unassigned area has none for this lookup.
     */
    @Override
    public AbstractLandBlock getBlockArea(Block block) {
        return worldContainer.getLandBlockAt(block);
    }

    @Override
    public AbstractLandBlock getMaterialArea(Material material, World world, int chunkX, int x, int y) {
        // The world argument is not used; the lookup goes through this area's own container.
        return worldContainer.getLandBlockAt(material, chunkX, x, y);
    }

    @Override
    public @NotNull ClaimedLand getOwnerLand() {
        return land;
    }

    @Override
    public long getLastChangeSave() {
        final LandContainer worldContainer = getWorldContainer();
        if (worldContainer == null) {
            // With no container the current time is reported, so the area counts as just changed;
            // compareToSave uses the same fallback.
            return System.currentTimeMillis();
        } else {
            return worldContainer.getLastChangeSave();
        }
    }

    @Override
    public @NotNull String getName() {
        return strippedName;
    }

    @Override
    public @Nullable World getWorld() {
        LandContainer c = getWorldContainer();

        return c == null ? null : c.getWorldData().getWorld();
    }

    @Override
    public boolean hasSaveChange() {
        LandContainer c = getWorldContainer();
        return c != null && c.hasSaveChange();
    }

    public boolean isAssigned() {
        return area != null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * True only while pos1's Y equals the container bottom and pos2's Y equals the container top,
     * as updateLocation sets; an unassigned area gives false.
     */
    public boolean matchesYRange() {
        if (area == null) {
            return false;
        }

        return area.getPos1().getY() == worldContainer.getBottomY() && area.getPos2().getY() == worldContainer.getTopY();
    }

    public boolean containsLocation(Location location, int depth) {
        final CuboidRegion2 area = getArea();
        return area != null && area.contains(location, depth);
    }

    /**
     * @see #containsLocation(Location, int)
     */
    public boolean containsLocationAny(Location location) {
        // Passes RenderFlag.DEFAULT as the depth argument to containsLocation.
        return containsLocation(location, RenderFlag.DEFAULT);
    }

    @Override
    public boolean isRenting() {
        // Rent state comes from the listing's type: RENT here, RENTED in isRented; no listing
        // gives false for both.
        return rent != null && rent.getLand2() == Listing.Type.RENT;
    }

    @Override
    public boolean isRented() {
        return rent != null && rent.getLand2() == Listing.Type.RENTED;
    }

    @Override
    public boolean isSetup() {
        return area != null;
    }

    @Override
    public BaseRole createRoleInstance(RoleType type, RoleHolder holder, int roleId, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags, JsonObject json) {
        // Rebuilds a role from stored values and adds it with false as addRole's flag, unlike
        // newRole, which passes true.
        RoleImpl role = new RoleImpl(type, holder, roleId, priority, name, icon, actionFlags, managementFlags, json);
        addRole(role, false);
        return role;
    }

    @Override
    public CompletableFuture<Void> save() {
        final LandContainer container = getWorldContainer();
        if (container == null) {
            return CompletableFuture.completedFuture(null);
        } else {
            return container.save();
        }
    }

    @Override
    public int compareToSave(@NotNull ChangeSaveable saveable) {
        if (worldContainer == null) {
            return Long.compare(System.currentTimeMillis(), saveable.getLastChangeSave());
        } else {
            return worldContainer.compareToSave(saveable);
        }
    }

    @Override
    public boolean exists() {
        // Also requires the land's lookup by this id to return this very instance, so a deleted or
        // replaced area reports false.
        return super.exists() && this.equals(land.getSubAreaById(getId()));
    }

    @Override
    @Nullable
    public final Position getSpawn() {
        Position spawn = super.getSpawn();
        // Without a stored spawn, an assigned area uses its minimum corner with pos1's Y, and yaw
        // and pitch of 0.
        if (spawn == null && area != null) {
            Position2 spawn2 = area.getMinCorner();
            spawn2.setY(area.getPos1().getY());

            spawn = new Position(spawn2.getWorld(), spawn2.x, spawn2.y, spawn2.z, 0, 0);
        }

        return spawn;
    }

    @Override
    public void setChangeSaveTime() {
        LandContainer container = getWorldContainer();

        if (container != null) {
            container.setChangeSaveTime();
        }
    }

    @Override
    public void loadRoles(boolean hasFlagsAlready) {
        // Default roles are added only when no role with key 0 exists yet.
        if (!roles.containsKey(0))
            Lands.getPlugin().getRolesConfig().getRoleFactory().addDefaultRoles(roles, this, 0, 100001, true);

        if (hasFlagsAlready) {
            // Special roles of the default area are copied into this area with their priorities.
            Collection<RoleImpl> roleImpls = land.getDefaultAreaRaw().getRoles2().stream().filter(RoleImpl::isSpecialRole).collect(Collectors.toList());
            for (RoleImpl role : roleImpls) {
                addRole(new RoleImpl(this, role, role.getPriority()), true);
            }

            // give trusted players of the default area the matching role of this area
            for (UUID uuid : land.getDefaultAreaRaw().getTrustedUUIDs()) {
                RoleImpl role = land.getDefaultAreaRaw().getPlayerRole(uuid);

                if (!(role instanceof ParentRole)) {
                    throw new IllegalStateException("Role must be of type default role.");
                }

                ParentRole defaultRole = (ParentRole) role;

                if (defaultRole.isParent()) {
                    RoleImpl childRole = getRoleById(defaultRole.getRoleId());

                    if (childRole == null) {
                        continue;
                    }

                    playerRoles.put(uuid, childRole);
                }
            }
        }

        // Runs after the copies above, so the base class sees the default and copied roles and the
        // copied player roles.
        super.loadRoles(hasFlagsAlready);
    }

    public boolean setName(@NotNull String name) {
        // Spaces are removed before colouring, and the duplicate check uses the colour-free
        // result.
        final String displayName = ColorUtil.colorize(name.replace(" ", "").replace(" ", ""));
        final String strippedName = ChatColor.stripColor(displayName);

        if (land.hasArea(strippedName)) {
            return false;
        }

        // Name fields change only if removal from the container, or from the land's loose
        // sub-areas when there is no container, succeeds. The area is then added to the land
        // again under the new name.
        if (worldContainer != null ? worldContainer.removeArea(this) : land.unregisterSubArea(this)) {
            this.strippedName = strippedName;
            this.displayName = displayName;

            // Re-registers the area with the land under its new name.
            land.addChunkArea(this, true);

            setSaveChange();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Attempts to assign a region to this area.
     *
     * @param area The new location
     * @return True if successfully, false if the region leaves the land or collides with another area
     */
    public boolean assignArea(CuboidRegion2 area, @Nullable PlayerLandData player) {
        final ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(area.getWorld());
        if (claimedWorld == null) {
            throw new IllegalArgumentException("World '" + area.getWorld().getName() + "' isn't a claim world.");
        }

        for (BlockCoordinate block : area.getCoordinates()) {
            // Shifting by 4 turns a block coordinate into a chunk coordinate: x = 37 gives chunk
            // 2, x = -1 gives chunk -1.
            final LandContainer container = claimedWorld.getContainerAt(block.getX() >> 4, block.getZ() >> 4, false);
            if (container == null || !container.land.equals(land)) {
                if (player != null) {
                    // The message names the owning land or, for an unclaimed chunk, the player's
                    // "wilderness" text.
                    player.sendMessage("assign.conflict.land", new String[]{"{land}"}, new String[]{container != null ? container.land.getColorName() : Messages2.forPlayer(player.getPlayer()).getString("wilderness")});
                }

                return false;
            }
        }

        // check if in relevant chunks is something which collides
        final LandContainer landContainer = land.getChunkContainer(area.getWorld(), false);
        if (landContainer != null) {
            // This area itself and unassigned siblings are skipped.
            for (LandAreaImpl other : landContainer.getAreaCollection()) {
                if (other.equals(this)) {
                    continue;
                }

                CuboidRegion2 otherArea = other.getArea();
                if (otherArea == null || !otherArea.overlaps(area, false)) {
                    continue;
                }

                if (player != null) {
                    player.sendMessage("assign.conflict.area", new String[]{"{area}"}, new String[]{other.getColorName()});
                }

                return false;
            }
        }

        // Must be read before the region is set, since isSetup tests the region.
        boolean firstTime = !isSetup();
        // Moving to another world takes the area out of its old container first.
        if (worldContainer != null && !worldContainer.equals(landContainer)) {
            worldContainer.removeArea(this);
        }

        this.area = area;
        // The target container is created if needed, so it is non-null from here on.
        worldContainer = land.getChunkContainer(area.getWorld(), true);
        worldContainer.addArea(this, true);

        if (firstTime) {
            // A first assignment takes the area off the land's list of unassigned sub-areas and
            // rebuilds its bans.
            land.unregisterSubArea(this);

            // ban orphaned players
            banOrphanedPlayers();
        }

        // reset the spawn if it is no longer inside the area
        if (this.spawn != null) {
            if (!area.contains(this.spawn.x, this.spawn.y, this.spawn.z)) {
                this.setSpawn(null);
            }
        }

        // reset the default area's spawn if it no longer lies in the default area
        AbstractArea defaultArea = land.getDefaultAreaRaw();
        BlockPosition defaultSpawn = defaultArea.spawn;
        if (defaultSpawn != null) {
            if (!defaultArea.equals(Lands.getPlugin().getDatabase().getAreaAt(defaultSpawn.toLocation()))) {
                defaultArea.setSpawn(null);
            }
        }

        if (player != null) {
            // The player's selection is cleared and the new border is shown before the success
            // message is sent.
            player.setSelection((PlayerSelection) null, false);
            player.sendVisualizationUpdate(this);
            new BorderVisualization(player, this);
            player.sendMessage("assign.success", new String[]{"{land}", "{area}"}, new String[]{getOwnerLand().getColorName(), getColorName()});
        }

        setSaveChange();
        return true;
    }

    @Override
    public void setSaveChange() {
        LandContainer c = getWorldContainer();

        // Without a container nothing happens: no event is posted and no change is recorded.
        if (c != null) {
            EventBus.post("Land area change", null, 1);
            c.setSaveChange();
        }
    }

    @Override
    public String toString() {
        return "LandArea{land=" + land.toString() + ",id=" + getId() + ",name=" + getName() + "}";
    }

    @Override
    protected BaseRole newRole(RoleType type, String name) {
        final Set<RoleFlag> actionFlags, managementFlags;

        // A NORMAL role copies the default role's flags; other types take the configured flags for
        // their type. The new HashSets mean later edits don't touch the source sets.
        if (type == RoleType.NORMAL) {
            final RoleImpl parent = getDefaultRole();
            actionFlags = new HashSet<>(parent.getActionFlags());
            managementFlags = new HashSet<>(parent.getManagementFlags());
        } else {
            final RolesConfig config = Lands.getPlugin().getRolesConfig();
            actionFlags = new HashSet<>(config.getFlags(type, RoleFlagCategory.ACTION));
            managementFlags = new HashSet<>(config.getFlags(type, RoleFlagCategory.MANAGEMENT));
        }

        RoleImpl role = new RoleImpl(type, this, name, actionFlags, managementFlags);

        addRole(role, true);
        return role;
    }

    @Override
    protected void resetState() {
        // Sets tax to 0, untrusts everyone but the owner, then rebuilds the ban list.
        setTax(0);

        UUID ownerUUID = getOwnerUID();
        // Collected into a list first so untrusting doesn't change the set being streamed.
        Collection<UUID> untrust = getTrustedUUIDs().stream().filter(uuid -> !uuid.equals(ownerUUID)).collect(Collectors.toList());

        for (UUID uuid : untrust) {
            untrustPlayer(uuid);
        }

        banOrphanedPlayers();
    }

    @Override
    public @NotNull Land getLand() {
        return getOwnerLand();
    }

    @Override
    public @Nullable Container getContainer() {
        return getWorldContainer();
    }

    @Override
    public @Nullable BoundingBox getBoundingBox() {
        // The region is the bounding box, so this is null while the area is unassigned.
        return getArea();
    }
}
