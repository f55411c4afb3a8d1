/*
 * Holds one land role: its display name, command name, icon, type, priority and two flag sets, one
 * for actions and one for management. It keeps these in step with its RoleHolder, which hands out
 * ids and free priorities, finds neighbouring roles, looks roles up by id or priority and stores
 * the data. Every change that counts goes through setSaveChange, which posts a bus event and marks
 * the holder dirty. Save timing and saving itself are left to the holder, and toJson gives the
 * stored form of the role.
 */
package me.selsarel.lands.role.holder;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.management.openmbean.KeyAlreadyExistsException;

import me.selsarel.lands.Lands;
import me.selsarel.lands.config.invites.LanguageSettings.RoleDefaults;
import me.selsarel.lands.invites.EventUtils.ColorUtil;
import me.selsarel.lands.invites.EventUtils.ItemStackSerializer;
import me.selsarel.lands.invites.EventUtils.EventBus;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.enums.RoleType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleImpl implements ChangeSaveable, CMDTarget, Role {

	/**
	 * Owning holder; the save, lookup and neighbour-search calls all delegate to it.
	 */
	protected final RoleHolder holder;
	protected int roleId;
	protected int priority;
	protected RoleType type;

	/**
	 * Two sets split by RoleFlagCategory: ACTION flags go in actionFlags, every other category in
	 * manageFlags. Both must be mutable, because addFlag, removeFlag and resetFlags change them in
	 * place.
	 */
	private Set<RoleFlag> actionFlags;
	private Set<RoleFlag> manageFlags;
	private String name;
	/**
	 * Derived from the stripped name and rebuilt whenever setName runs.
	 */
	private String cmdName;
	private String colorName;
	private ItemStack icon;

	protected RoleImpl(@NotNull RoleType type, @NotNull RoleHolder holder, @NotNull String rawName) {
		// The defaults from the roles config are copied into fresh HashSets, so later edits to
		// this role's flags leave the config's sets untouched.
		this(type, holder, rawName, new ItemStack(Material.PLAYER_HEAD), new HashSet<>(Lands.getPlugin().getRolesConfig().getDefaultFlags(type, RoleFlagCategory.ACTION)), new HashSet<>(Lands.getPlugin().getRolesConfig().getDefaultFlags(type, RoleFlagCategory.MANAGEMENT)));
	}

	protected RoleImpl(@NotNull RoleType type, @NotNull RoleHolder holder, @NotNull String rawName, @NotNull ItemStack icon, @NotNull Set<RoleFlag> actionFlags, @NotNull Set<RoleFlag> manageFlags) {

		// Gets a new id and the lowest unused priority from the holder, so it should be called
		// only once per role that is actually created.
		this(type, holder, holder.nextRoleId(), holder.getLowestFreePriority(), rawName, icon, actionFlags, manageFlags);
	}

	@SuppressWarnings("unchecked")
	protected RoleImpl(@NotNull RoleType type, @NotNull RoleHolder holder, int roleId, int priority, @NotNull String rawName, @NotNull ItemStack icon, @NotNull Set<? extends RoleFlag> actionFlags, @NotNull Set<? extends RoleFlag> manageFlags) {
		this.holder = holder;
		this.type = type;
		// The colour codes are translated first, then any '?' is turned into the section sign; the
		// plain name and the command name are both derived from the result.
		this.colorName = ColorUtil.colorize(rawName).replace("?", "§");
		this.name = ChatColor.stripColor(colorName);
		this.cmdName = CMDTarget.parseCMDName(name);
		this.roleId = roleId;

		// A null or AIR icon falls back to a player head, so getIcon never returns either of them.
		if (icon == null || icon.getType() == Material.AIR) {
			this.icon = new ItemStack(Material.PLAYER_HEAD);
		} else {
			this.icon = icon;
		}

		// The given sets are kept as they are, not copied, so later flag edits also change the
		// caller's set.
		this.actionFlags = (Set<RoleFlag>) actionFlags;
		this.manageFlags = (Set<RoleFlag>) manageFlags;
		this.priority = priority;

		// The first VISITOR role built while the holder reports no visitor role becomes the
		// holder's visitor role. The first ENTRY role likewise becomes its member role; any later
		// ones are ignored.
		if (type == RoleType.VISITOR) {
			if (holder.getVisitorRole2() == null) {
				holder.visitorRole = this;
			}
		} else if (type == RoleType.ENTRY) {
			if (holder.getMemberRole() == null) {
				holder.memberRole = this;
			}
		}
	}

	/**
	 * Orders roles by descending priority. For example, if this role has 2 and other has 5, the
	 * result is 1, so this role sorts after other. Equal priorities fall back to reverse name
	 * order.
	 */
	public int comparePriority(@NotNull me.selsarel.lands.role.holder.RoleImpl other) {
		if (other.getPriority() > getPriority()) {
			return 1;
		} else if (other.getPriority() < getPriority()) {
			return -1;
		}

		return other.getName().compareTo(getName());
	}

	public boolean unregister(boolean forceOwner) {
		return getHolder().deleteRole(this, forceOwner);
	}

	public void moveToNext() {
		this.setPriority(getNextRole(true), true);
	}

	@NotNull
	@Override
	public String getColorName() {
		return colorName;
	}

	public RoleDefaults getDefaults() {
		return Lands.getPlugin().getRolesConfig().getDefaults(this);
	}

	@Nullable
	public me.selsarel.lands.role.holder.RoleImpl getNextRoleOrNull(boolean includeVisitor) {
		me.selsarel.lands.role.holder.RoleImpl role;

		try {
			role = holder.findNextRole(this, false, includeVisitor, false);
		} catch (Throwable throwable) {
			return null;
		}

		// Owner roles never have a next role. When visitors are excluded, a visitor found next
		// also counts as none.
		if (isOwner() || (!includeVisitor && role.getType() == RoleType.VISITOR)) {
			return null;
		}

		return role;
	}

	@Nullable
	public me.selsarel.lands.role.holder.RoleImpl getNextRole(boolean includeVisitor) {
		me.selsarel.lands.role.holder.RoleImpl role;

		try {
			role = holder.findNextRole(this, false, includeVisitor, false);
		} catch (Throwable throwable) {
			return this;
		}

		if (isOwner() || (!includeVisitor && role.getType() == RoleType.VISITOR)) {
			return this;
		}

		return role;
	}

	public Set<RoleFlag> getActionFlags() {
		return actionFlags;
	}

	@Override
	public long getLastChangeSave() {
		return holder.getLastChangeSave();
	}

	@Override
	public CompletableFuture<Void> save() {
		return holder.save();
	}

	@Override
	public boolean forceSaveOnShutdown() {
		return false;
	}

	@Override
	public int compareToSave(@NotNull ChangeSaveable saveable) {
		return holder.compareToSave(saveable);
	}

	@Override
	public boolean exists() {
		// The holder must exist, and the role registered under this id must be this very object; a
		// removed or replaced role reports false.
		return holder.exists() && equals(holder.getRoleById(getRoleId()));
	}

	@Override
	public void setUserInteractionChange() {

	}

	@Override
	public void setSaveChange() {
		// The bus event is posted before the holder is marked dirty.
		EventBus.post("Role change", null, 1);
		holder.setSaveChange();
	}

	@Override
	public boolean hasSaveChange() {
		return holder.hasSaveChange();
	}

	/**
	 * Delete this role.
	 *
	 * @return Delete future
	 */
	@NotNull
	@Override
	public CompletableFuture<Void> delete() {
		// The result of deleteRole is ignored, so the returned future is already completed whether
		// or not the role was removed.
		unregister(false);
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void setChangeSaveTime() {
		holder.setChangeSaveTime();
	}

	@Override
	public void setAffectedPlayers(@NotNull String namePrefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {

	}

	@Override
	public void setExpressionVariables(@NotNull String namePrefix, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID relevantPlayer) {
		// For example, a prefix of "role_" yields the keys role_name, role_name_cmd and role_type.
		builder.put(namePrefix + "name", getName()).put(namePrefix + "name_cmd", getCMDName()).put(namePrefix + "type", type);
	}

	public void setActionFlags(@NotNull Set<RoleFlag> flags) {
		this.actionFlags = flags;
	}

	public Set<RoleFlag> getManageFlags() {
		return manageFlags;
	}

	public void setManageFlags(@NotNull Set<RoleFlag> flags) {
		this.manageFlags = flags;
	}

	/**
	 * Get the role icon.
	 * This is NOT a cloned ItemStack.
	 *
	 * @return Role icon
	 */
	@NotNull
	@Override
	public ItemStack getIcon() {
		return icon;
	}

	@Override
	public void setIcon(@NotNull ItemStack icon) {
		// A clone is stored so the caller's stack can change afterwards without affecting the
		// role. getIcon, by contrast, hands out the live instance.
		this.icon = icon.clone();
		setSaveChange();
	}

	public int getRoleId() {
		return roleId;
	}

	public Collection<UUID> getMembers() {
		return getHolder().getPlayersWithRole(getRoleId());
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
	public void setName(@NotNull String colorName) {
		// Spaces and &k codes are removed before colouring. An input like "&a " becomes "&a",
		// which strips to "", so it is rejected.
		String name = ColorUtil.colorize(colorName.replace(" ", "").replace("&k", ""));
		String strip = ChatColor.stripColor(name);

		if (strip.length() == 0) {
			throw new IllegalArgumentException("Can't set efficiently empty role name");
		}

		this.name = strip;
		this.colorName = name;
		this.cmdName = CMDTarget.parseCMDName(this.name);
		setSaveChange();
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Nullable
	public me.selsarel.lands.role.holder.RoleImpl getPreviousRole(boolean includeVisitor) {
		me.selsarel.lands.role.holder.RoleImpl role;

		try {
			// Searches in the reverse direction. Only an IllegalArgumentException is caught here,
			// so other exceptions reach the caller.
			role = holder.findNextRole(this, true, includeVisitor, false);
		} catch (IllegalArgumentException e) {
			return this;
		}

		// The owner is never returned as a previous role; this comes back instead, so
		// moveToPrevious does not touch the owner.
		return role.isOwner() ? this : role;
	}

	public RoleHolder getHolder() {
		return holder;
	}

	@NotNull
	@Override
	public RoleType getType() {
		return type;
	}

	public boolean hasActionFlag(@NotNull RoleFlag flag) {
		return this.actionFlags.contains(flag);
	}

	@Override
	public boolean hasFlag(@NotNull RoleFlag flag) {
		return flag.getCategory() == RoleFlagCategory.ACTION ? this.actionFlags.contains(flag) : this.manageFlags.contains(flag);
	}

	public boolean hasManageFlag(@NotNull RoleFlag flag) {
		return this.manageFlags.contains(flag);
	}

	public boolean isFixed() {
		return isOwner() || type == RoleType.VISITOR || isEntry();
	}

	public boolean canBeDeleted() {
		return !isFixed() && type.isDeleteable();
	}

	public boolean isEntry() {
		return type == RoleType.ENTRY;
	}

	public boolean isOwner() {
		// Role id 0 counts as owner whatever its type.
		return getRoleId() == 0 || type == RoleType.OWNER;
	}

	public boolean isVisitor() {
		return type == RoleType.VISITOR;
	}

	public void moveToPrevious() {
		this.setPriority(getPreviousRole(true), true);
	}

	public void removeFlag(@NotNull RoleFlag flag) {
		if (flag.getCategory() == RoleFlagCategory.ACTION) {
			this.actionFlags.remove(flag);
		} else {
			this.manageFlags.remove(flag);
		}

		setSaveChange();
	}

	public void resetFlag(@NotNull RoleFlag flag) {
		RoleDefaults defaults = Lands.getPlugin().getRolesConfig().getDefaults(this);
		// Without configured defaults, the flag is left as it is and nothing is marked for saving.
		if (defaults == null) return;

		if (flag.getCategory() == RoleFlagCategory.ACTION) {
			if (defaults.getActionFlags().contains(flag)) {
				this.addFlag(flag);
			} else {
				this.removeFlag(flag);
			}
		} else {
			if (defaults.getManageFlags().contains(flag)) {
				this.addFlag(flag);
			} else {
				this.removeFlag(flag);
			}
		}
	}

	public void resetFlags() {
		RoleDefaults defaults = Lands.getPlugin().getRolesConfig().getDefaults(this);
		if (defaults == null) return;

		// Clearing and refilling keeps the same set objects, so anyone holding these sets sees the
		// reset.
		this.actionFlags.clear();
		this.manageFlags.clear();
		this.actionFlags.addAll(defaults.getActionFlags());
		this.manageFlags.addAll(defaults.getManageFlags());
		setSaveChange();
	}

	public void addFlag(@NotNull RoleFlag flag) {
		if (flag.getCategory() == RoleFlagCategory.ACTION) {
			this.actionFlags.add(flag);
		} else {
			this.manageFlags.add(flag);
		}

		setSaveChange();
	}

	public void setFlag(@NotNull RoleFlag flag, boolean value) {
		if (value) {
			addFlag(flag);
		} else {
			removeFlag(flag);
		}
	}

	/**
	 * Set the priority.
	 *
	 * @param source       The source role
	 * @param switchSource if the sources priority should be switched.
	 */
	public void setPriority(me.selsarel.lands.role.holder.RoleImpl source, boolean switchSource) {
		// Checks run before anything changes, so a thrown exception leaves both roles untouched.
		if (this.isOwner()) {
			throw new IllegalArgumentException("You can't change the priority of a owner role: " + this.toString());
		} else if (source == null) {
			throw new NullPointerException("Can't set priority from source role that doesn't exist.");
		} else if (source.isOwner()) {
			throw new IllegalArgumentException("You're not allowed to change the priority of a owner source role.");
		}

		// The role found at the source's priority must be the source itself; otherwise the call
		// fails before anything changes.
		me.selsarel.lands.role.holder.RoleImpl role = holder.getRoleByPriority(source.getPriority());

		if (role != null && !source.equals(role)) {
			throw new KeyAlreadyExistsException("A role with the priority " + source.getPriority() + " does already exist.");
		}

		// The value is read before the swap, because the recursive call changes source's priority.
		// For example, this has 3 and source has 5: source is set to 3, then this is set to 5.
		int priority = source.getPriority();

		if (switchSource) {
			// Passing false stops the recursion after one level.
			source.setPriority(this, false);
		}

		this.priority = priority;
		setSaveChange();
	}

	/**
	 * Set the role type
	 *
	 * @param type Role type
	 */

	public void setType(RoleType type) {
		// Setting the current type returns at once, even for an owner role.
		if (this.type == type) return;

		if (isOwner()) {
			throw new IllegalArgumentException("Can't change role type of owner role.");
		} else if (type != RoleType.NORMAL) {
			for (me.selsarel.lands.role.holder.RoleImpl role : holder.getRoles2()) {
				if (role.getType() == type && !role.getType().canMultiple() && !role.equals(this)) {
					throw new IllegalArgumentException("Can't set another role as " + type.name() + " role.");
				}
			}
		}

		this.type = type;
		setSaveChange();
	}

	public JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		// The name is stored in its uncoloured, code-form version, and the type is stored by its
		// id.
		jsonObject.addProperty("name", ColorUtil.uncolorize(getColorName()));
		jsonObject.addProperty("type", type.getId());
		jsonObject.addProperty("priority", getPriority());

		// Empty flag sets are left out of the object entirely rather than written as empty arrays.
		if (!actionFlags.isEmpty()) {
			JsonArray array = new JsonArray();
			actionFlags.forEach(number -> {
				array.add(number.getName());
			});
			jsonObject.add("action", array);
		}
		if (!manageFlags.isEmpty()) {
			JsonArray array = new JsonArray();
			manageFlags.forEach(number -> {
				array.add(number.getName());
			});
			jsonObject.add("manage", array);
		}

		jsonObject.addProperty("icon", ItemStackSerializer.serialize(icon));
		return jsonObject;
	}

	@Override
	public boolean toggleFlag(@NotNull RoleFlag flag) {
		// Returns whether the flag is set after the toggle.
		if (hasFlag(flag)) {
			removeFlag(flag);
			return false;
		} else {
			addFlag(flag);
			return true;
		}
	}
}
