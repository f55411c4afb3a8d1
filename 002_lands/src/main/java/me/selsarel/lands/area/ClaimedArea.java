/*
 * Models a named sub-area of a claimed land, bounded by an optional cuboid inside one of the
 * land's world containers. An area without a cuboid is not set up: contains returns false, toJson
 * returns null, and several save and change-tracking calls fall back to no-ops or the current
 * time. assignCuboid gives an area its bounds. It checks chunk ownership and overlaps, moves the
 * area between containers, and registers it with the land the first time. Saving, change tracking
 * and world lookups go to the container returned by createRoleConfig(), and roles are built from
 * the land's default area as tax-paying roles.
 */
package me.selsarel.lands.area;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.rental.model.RentSign;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.blockcoord.BlockCoordOwned;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.role.impl.DefaultRole;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.roles.Roles;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.visualization.ChunkVisualization;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.visualization.WildernessVisualization;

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
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.role.enums.RoleType;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimedArea extends AbstractArea implements LandArea, TaxHolder {
	/**
	 * Plain name with color codes stripped; used for lookups such as land.hasArea in setName.
	 */
	protected String name;
	/**
	 * Colored display name; written to JSON through ConfigUtil.formatName.
	 */
	protected String colorName;
	@Nullable
	private Cuboid cuboid;
	/**
	 * Container for the cuboid's world. The constructor sets it only when a cuboid is given, so it
	 * can be null for an area that is not set up.
	 */
	private LandContainer landWorld;

	@Override
	public void setLand(@NotNull ClaimedLand land) {
		// After the land changes, each player that has a view storage is given this area to
		// update, so shown outlines follow the new land.
		super.setLand(land);
		Lands.getPlugin().getDatabase().getPlayers().forEach((landPlayer) -> {
			ChunkVisualization visualization = landPlayer.getViewStorage();
			if (visualization != null) {
				visualization.update(this);
			}
		});
	}

	/**
	 * Creates an area with no container, cuboid or JSON. The land owner becomes owner; a different
	 * given owner is trusted with the highest role instead.
	 */
	public ClaimedArea(ClaimedLand land, UlidValue ulid, int id, String name, UUID ownerUUID) {
		this(land, ulid, id, null, null, name, null);

		UUID landOwnerUUID = land.getOwnerUID();
		setOwner(landOwnerUUID, true);
		if (!ownerUUID.equals(landOwnerUUID)) {
			trustPlayerWithRole(ownerUUID, getHighestRole());
		}
	}

	public ClaimedArea(ClaimedLand land, UlidValue ulid, int id, @Nullable LandContainer container,
			@Nullable Cuboid cuboid, String name, @Nullable JsonObject json) {
		super(land, ulid, id, container, json);

		// If colorizing leaves an empty string, "?" is used so the area never has a blank name.
		String tmp = ConfigUtil.colorize(name);
		if (tmp.length() == 0) {
			tmp = "?";
		}

		this.colorName = tmp;
		this.name = ChatColor.stripColor(tmp);
		this.cuboid = cuboid;

		if (this.cuboid != null) {
			// When no container is passed, one is fetched for the cuboid's world, and the true
			// argument asks for it to be created if needed; its height limits are then applied by
			// updateCuboid.
			this.landWorld = container == null ? land.getContainer(this.cuboid.getWorld(), true) : container;
			this.updateCuboid();
		}

		this.loadPending();
	}

	/**
	 * Runs after loading. An area that is not created and has no cuboid is deleted. A created area
	 * has its bans rebuilt and is marked changed and loaded. If the land has a nation, that nation
	 * is added as a role in either case.
	 */
	public final void postLoad() {
		boolean validLand = this.isCreated();
		if (!validLand && this.cuboid == null) {
			this.deleteArea(null, true, true, false, false);
		}

		if (validLand) {
			this.banAllForeignPlayers();
			this.setSaveChange();
			this.markLoaded();
		}

		NationImpl nation = this.land.getNation();
		if (nation != null) {
			this.addRole(nation);
		}
	}

	/**
	 * Clamps the cuboid's Y range to the container's min and max levels. It needs landWorld to be
	 * set, which holds whenever the constructor or assignCuboid set a cuboid.
	 */
	public void updateCuboid() {
		if (this.cuboid == null) {
			return;
		}

		this.cuboid.limitY(this.landWorld.getMinYLevel(), this.landWorld.getMaxYLevel());
	}

	public void banAllForeignPlayers() {
		// Bans are rebuilt from scratch from the default area's ban list, so any earlier area-only
		// bans are lost.
		this.bannedPlayers.clear();

		Collection<ClaimedArea> areas = this.land.getSubAreaList();
		Set<UUID> bannedPlayers = this.land.defaultArea().getBannedPlayers();

		// a player banned from the land stays banned here unless another area lets them in
		for (UUID uuid : bannedPlayers) {
			boolean banned = true;

			for (ClaimedArea area : areas) {
				if (area.equals(this)) {
					continue;
				}

				if (!area.isBanned(uuid)) {
					banned = false;
					break;
				}
			}

			if (banned) {
				this.banPlayer(uuid);
			}
		}
	}

	@Override
	@Nullable
	public JsonObject toJson() {
		// Areas without a cuboid return null here and so are left out of serialized data.
		Cuboid cuboid = this.getCuboid();
		if (cuboid == null) {
			return null;
		}

		JsonObject obj = super.toJson();
		if (obj == null) {
			return null;
		}

		obj.add("dimension", cuboid.toJson());
		obj.addProperty("name", ConfigUtil.formatName(this.colorName, true));

		if (this.rentalOffer != null) {
			obj.add("rented", this.rentalOffer.toJson());
		}

		return obj;
	}

	@Override
	public boolean contains(int x, int y, int z) {
		return this.cuboid != null && this.cuboid.contains(x, y, z);
	}

	@Override
	public boolean delete(@Nullable LandPlayerBase landPlayer) {
		if (this.landWorld != null) {
			// Only a set-up area, one with a container, runs the base delete and trust cleanup;
			// otherwise it is just unregistered from the land's loose sub-areas.
			super.delete(landPlayer);

			// An array copy is looped over so that untrusting does not change the collection being
			// walked. The owner throws OwnerUntrustException and stays trusted.
			for (UUID trustedUUID : this.getTrustedUIDs().toArray(new UUID[0])) {
				try {
					this.untrustPlayer(trustedUUID);
				} catch (OwnerUntrustException ignored) {
				}
			}

			if (landPlayer != null) {
				landPlayer.notifyVisualization(this);
			}

			// The cuboid is cleared only if the container actually removed the area; on failure
			// the area keeps its bounds and false is returned.
			if (this.landWorld.removeArea(this, true)) {
				this.cuboid = null;
				return true;
			}

			return false;

		} else {
			return this.land.unregisterSubArea(this);
		}
	}

	/**
	 * Drops what is shown of the area after it left its container: with removeSign, the sign of
	 * its rental offer; with notify, the outline in the area view of the player who caused it.
	 */
	public void unload(@Nullable LandPlayerBase cause, boolean removeSign, boolean notify) {
		RentalOfferBase offer = this.getRentalOffer();

		if (removeSign && offer != null) {
			RentSign sign = offer.getRental();

			if (sign != null) {
				sign.removeInstantly();
			}
		}

		if (notify && cause != null) {
			cause.notifyVisualization(this);
		}
	}

	@Nullable
	public Cuboid getCuboid() {
		return this.cuboid;
	}

	@Override
	@NotNull
	public String getColorName() {
		return this.getColorName(null);
	}

	@Override
	@NotNull
	public String getColorName(@Nullable CommandSender player) {
		// The sender is ignored; every caller gets the same colored name.
		return this.colorName;
	}

	@Override
	@Nullable
	public LandContainer getLandContainer() {
		return this.landWorld;
	}

	@Override
	public AbstractLandBlock getLandBlock(Block block) {
		// Needs landWorld, so it must only be called on an area that has a container.
		return this.landWorld.getLandBlockAt(block);
	}

	@Override
	public AbstractLandBlock getLandBlock(Material blockType, World world, int x, int y, int z) {
		// Looks the block up in this area's container by type and coordinates; the world argument
		// is not passed on.
		return this.landWorld.findLandBlock(blockType, x, y, z);
	}

	@Override
	@NotNull
	public ClaimedLand getParent() {
		return this.land;
	}

	@Override
	public long getLastChangeSave() {
		LandContainer config = this.createRoleConfig();
		// Without a container there is no saved state, so the current time is reported.
		return config == null ? System.currentTimeMillis() : config.getLastChangeSave();
	}

	@Override
	@NotNull
	public String getName() {
		return this.name;
	}

	@Override
	@Nullable
	public World getWorld() {
		LandContainer roleConfig = this.createRoleConfig();
		return roleConfig == null ? null : roleConfig.getWorldInternal().getWorld();
	}

	@Override
	public boolean hasSaveChange() {
		LandContainer config = this.createRoleConfig();
		return config != null && config.hasSaveChange();
	}

	public boolean hasCuboid() {
		return this.cuboid != null;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	/**
	 * True only when the cuboid spans the container's full height, with both the bottom and top Y
	 * equal to its limits.
	 */
	public boolean matchesWorldHeight() {
		return this.cuboid != null && this.cuboid.getMinCoordinate().getY() == this.landWorld.getMinYLevel()
				&& this.cuboid.getMaxCoordinate().getY() == this.landWorld.getMaxYLevel();
	}

	public boolean containsLocation(Location location, int blocks) {
		Cuboid cuboid = this.getCuboid();
		// Uses the cuboid's isNear with a block margin, so a location just outside the cuboid can
		// still match.
		return cuboid != null && cuboid.isNear(location, blocks);
	}

	public boolean containsLocation(Location location) {
		return this.containsLocation(location, ViewDistanceConstants.loadDistanceBlocks);
	}

	@Override
	public boolean isForRent() {
		return this.rentalOffer != null && this.rentalOffer.getType() == RentalType.RENT;
	}

	@Override
	public boolean isRented() {
		return this.rentalOffer != null && this.rentalOffer.getType() == RentalType.RENTED;
	}

	@Override
	public boolean isSetup() {
		return this.cuboid != null;
	}

	@Override
	public AbstractRole createRoleInstance(RoleType type, AbstractRoleHolder holder, UlidValue ulid, int ranking,
			UlidValue parent, int weight, String name, ItemStack item, Set<RoleFlag> actionFlags,
			Set<RoleFlag> managementFlags, JsonObject json) {
		// A parent is looked up by its ULID among the default area's roles, so area roles link to
		// land-wide roles.
		TaxPayingRole role = new TaxPayingRole(type, holder, ulid, ranking,
				parent == null ? null : (TaxPayingRole) this.land.defaultArea().getRoleByUlid(parent), weight, name,
				item, actionFlags, managementFlags, json);
		this.addRole(role, false);
		return role;
	}

	@Override
	public CompletableFuture<Void> save() {
		LandContainer config = this.createRoleConfig();
		if (config == null) {
			return CompletableFuture.completedFuture(null);
		}

		return config.save();
	}

	@Override
	@NotNull
	public CompletableFuture<Void> saveAndPublishToRedis() {
		LandContainer config = this.createRoleConfig();
		if (config == null) {
			return CompletableFuture.completedFuture(null);
		}

		return config.saveAndPublishToRedis();
	}

	@Override
	public int compareToSave(ChangeSaveable other) {
		// Without a container, the current time is compared against the other's last save time.
		return this.landWorld == null ? Long.compare(System.currentTimeMillis(), other.getLastChangeSave())
				: this.landWorld.compareToSave(other);
	}

	@Override
	public boolean exists() {
		// The land must still return an equal area for this area's getUlid() key, so an area
		// dropped from the land no longer exists even if the base check passes.
		return super.exists() && this.equals(this.land.getAreaByUlid(this.getUlid()));
	}

	@Override
	@Nullable
	public final Position getSpawn() {
		Position spawn = super.getSpawn();
		if (spawn == null && this.cuboid != null) {
			// no spawn set: use the cuboid's center at its lowest level
			WorldBlockCoord center = this.cuboid.getCenter();
			// Example: a cuboid from Y 60 to 80 gives its center X and Z at Y 60, with yaw and
			// pitch 0.
			center.setBlockY(this.cuboid.getMinCoordinate().getY());
			return new Position(center.getWorld(), center.blockX, center.blockY, center.blockZ, 0.0F, 0.0F);
		} else {
			return spawn;
		}
	}

	@Override
	public void setChangeSaveTime() {
		LandContainer container = this.createRoleConfig();
		if (container != null) {
			container.setChangeSaveTime();
		}
	}

	@Override
	public void initRoles(boolean allowCreation) {
		if (allowCreation) {
			// Only taxable roles of the default area are copied, each as a new area role that
			// keeps the parent's priority.
			for (TaxPayingRole parentRole : this.land.defaultArea().getRoles3().stream()
					.filter(TaxPayingRole::isTaxable).collect(Collectors.toList())) {
				this.addRole(new TaxPayingRole(this, parentRole, parentRole.getPriority()), true);
			}

			// Players trusted in the default area with a parent role get the matching role of this
			// area. A non-ParentRole role throws, and roles that are not parents, or that have no
			// counterpart here, are skipped.
			for (UUID trusted : this.land.defaultArea().getTrustedUIDs()) {
				AbstractRole role = this.land.defaultArea().getRoleOfPlayer(trusted);
				if (!(role instanceof ParentRole)) {
					throw new IllegalStateException("Role must be of type default role.");
				}

				ParentRole parent = (ParentRole) role;
				if (!parent.isParent()) {
					continue;
				}

				TaxPayingRole defaultParent = (TaxPayingRole) this.getRoleOf(parent);
				if (defaultParent == null) {
					continue;
				}

				this.playerRoles.put(trusted, defaultParent);
			}
		}

		// An owner role is created with order 0 and the owner priority if none exists, before the
		// base class sets up the remaining roles.
		if (this.getUniqueRole(RoleType.OWNER) == null) {
			Lands.getPlugin().getRolesConfig().getOwnerRole().createRoleWithOrder(this, 0, DefaultRole.OWNER_PRIORITY, true);
		}

		super.initRoles(allowCreation);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClaimedArea)) {
			return false;
		} else {
			ClaimedArea area = (ClaimedArea) obj;
			// Equality depends only on getUlid(). Land, name and cuboid are ignored, so a
			// renamed or resized area still equals itself.
			return this.getUlid().equals(area.getUlid());
		}
	}

	@Override
	public boolean setName(@NotNull String name) {
		// Spaces are removed before colorizing, and the uniqueness check uses the color-stripped
		// form.
		String color = ConfigUtil.colorize(name.replace(" ", "").replace(" ", ""));
		String check = ChatColor.stripColor(color);
		if (this.land.hasArea(check)) {
			return false;
		}

		// The area is taken out of its container, or of the land's loose sub-areas when it has
		// none, before the rename and put back through land.updateArea. If removal fails, name
		// and colorName stay unchanged and false is returned.
		if (this.landWorld != null ? this.landWorld.removeArea(this, true) : this.land.unregisterSubArea(this)) {
			this.name = check;
			this.colorName = color;
			this.land.updateArea(this, true);
			this.setSaveChange();
			return true;
		}

		return false;
	}

	public boolean assignCuboid(Cuboid cuboid, @Nullable LandPlayerBase landPlayer) {
		// Throws rather than returning false when the cuboid's world is not a claim world; the
		// other rejections return false with a message.
		LandWorldImpl claimWorld = Lands.getPlugin().getDatabase().getWorld(cuboid.getWorld());
		if (claimWorld == null) {
			throw new IllegalArgumentException("World '" + cuboid.getWorld().getName() + "' isn't a claim world.");
		}

		// every corner must lie in a chunk claimed by this land
		for (BlockCoordOwned corner : cuboid.getCorners()) {
			// Block coordinates are shifted right by 4 to get chunk coordinates, for example x =
			// 31 gives chunk 1 and x = -1 gives chunk -1.
			LandContainer config = claimWorld.getChunkAt(corner.getX() >> 4, corner.getZ() >> 4, false);

			if (config == null || !config.getLandData().equals(this.land)) {
				if (landPlayer != null) {
					landPlayer.sendMessage("assign.conflict.land", new String[] { "{land}" },
							new String[] {
									config == null
											? Messages.getMessages(landPlayer.getPlayer()).getString("wilderness")
											: config.getLandData().getColorName() });
				}

				return false;
			}
		}

		LandContainer newContainer = this.land.getContainer(cuboid.getWorld(), false);
		if (newContainer != null) {
			// The new cuboid must not overlap any other area of this land in that world's
			// container; the area's own old cuboid is skipped.
			for (ClaimedArea listArea : newContainer.getAreaCollection()) {
				if (listArea.equals(this)) {
					continue;
				}

				Cuboid listAreaCuboid = listArea.getCuboid();
				if (listAreaCuboid != null && listAreaCuboid.overlaps(cuboid, false)) {
					if (landPlayer != null) {
						landPlayer.sendMessage("assign.conflict.area", new String[] { "{area}" },
								new String[] { listArea.getColorName() });
					}

					return false;
				}
			}
		}

		// Captured before the cuboid is set: true only when the area had no cuboid, which means
		// this is its first setup.
		boolean updateGlobal = !this.isSetup();
		// When moving to another world's container, the area is taken out of the old one; if the
		// land had no container there yet, newContainer is null and the old one is still left.
		if (this.landWorld != null && !this.landWorld.equals(newContainer)) {
			this.landWorld.removeArea(this, true);
		}

		this.cuboid = cuboid;
		// Fetches the container again with creation allowed, since newContainer may have been
		// null.
		this.landWorld = this.land.getContainer(this.cuboid.getWorld(), true);
		this.landWorld.addArea(this, true);
		if (updateGlobal) {
			// First setup registers the area with the land and applies the land's bans to it.
			this.land.registerArea(this);
			this.banAllForeignPlayers();
		}

		// An area spawn that falls outside the new cuboid is cleared, so getSpawn then falls back
		// to the cuboid center.
		if (this.spawn != null && !cuboid.contains(this.spawn.x, this.spawn.y, this.spawn.z)) {
			this.setSpawn(null);
		}

		// the land's spawn may now lie inside this area instead of the default area
		AbstractArea defaultArea = this.land.defaultArea();
		BlockPosition defaultSpawn = defaultArea.spawn;
		if (defaultSpawn != null) {
			AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(defaultSpawn.toLocation());
			if (!defaultArea.equals(area)) {
				defaultArea.setSpawn(null);
			}
		}

		if (landPlayer != null) {
			// Clears the player's selection, refreshes their view of this area, starts a
			// wilderness visualization and reports success naming land and area.
			landPlayer.setPlayerSelection((PlayerSelection) null, false);
			landPlayer.notifyVisualization(this);
			new WildernessVisualization(landPlayer, this);
			landPlayer.sendMessage("assign.success", new String[] { "{land}", "{area}" },
					new String[] { this.getParent().getColorName(), this.getColorName() });
		}

		this.setSaveChange();
		return true;
	}

	@Override
	public void setSaveChange() {
		LandContainer config = this.createRoleConfig();
		if (config != null) {
			config.setSaveChange();
		}
	}

	@Override
	public String toString() {
		return "LandArea{land=" + this.land.toString() + ",ulid=" + this.getUlid() + ",id=" + this.getId() + ",name="
				+ this.getName() + "}";
	}

	@Override
	protected AbstractRole newRole(RoleType type, String name) {
		HashSet actionFlags;
		HashSet managementFlags;
		// Normal roles start from copies of the area default role's flags; other role types take
		// the flags the roles config sets for that type.
		if (type == RoleType.NORMAL) {
			TaxPayingRole defaultRole = this.getDefaultRole();
			actionFlags = new HashSet(defaultRole.getActionFlags());
			managementFlags = new HashSet(defaultRole.getManagementFlags());
		} else {
			Roles config = Lands.getPlugin().getRolesConfig();
			actionFlags = new HashSet(config.getFlags(type, RoleFlagCategory.ACTION));
			managementFlags = new HashSet(config.getFlags(type, RoleFlagCategory.MANAGEMENT));
		}

		TaxPayingRole role = new TaxPayingRole(type, this, name, actionFlags, managementFlags);
		this.addRole(role, true);
		return role;
	}

	@Override
	protected void onRentalChanged() {
		// A rental change resets tax to zero and untrusts everyone except the owner. The list is
		// collected first so untrusting does not change the set being read. Bans are then rebuilt
		// from the land.
		this.setTax(0.0D);
		UUID ownerUID = this.getOwnerUID();
		Iterator iterator = this.getTrustedUIDs().stream().filter((uuid) -> {
			return !uuid.equals(ownerUID);
		}).collect(Collectors.toList()).iterator();

		while (iterator.hasNext()) {
			UUID trusted = (UUID) iterator.next();
			this.untrustPlayer(trusted);
		}

		this.banAllForeignPlayers();
	}

	@Override
	@NotNull
	public ClaimedLand getLand() {
		return this.getParent();
	}

	@Override
	@Nullable
	public Container getContainer() {
		// Both container and bounding box are null for an area that is not set up.
		return this.createRoleConfig();
	}

	@Override
	@Nullable
	public BoundingBox getBoundingBox() {
		return this.getCuboid();
	}

}
