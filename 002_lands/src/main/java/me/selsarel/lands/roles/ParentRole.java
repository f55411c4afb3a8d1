/*
 * Role that can be marked as a parent for the sub-areas of its land. The flag comes from the
 * "parent" key of the JSON it was loaded from and is written back by toJson. Switching it on gives
 * each sub-area without one its own TaxPayingRole copy of this role. Switching it off deletes
 * copies that have no members and allow deletion, unless the role is taxable. The returned future
 * completes with the new flag once every deletion finishes.
 */
package me.selsarel.lands.roles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.inventory.ItemStack;

public class ParentRole extends TaxPayingRole {
	/**
	 * Starts false; only the JSON constructor can set it to true.
	 */
	private boolean parent2;

	public ParentRole(RoleType type, AbstractRoleHolder stats, String colorName, Set<RoleFlag> actionFlags,
			Set<RoleFlag> managementFlags) {
		super(type, stats, colorName, actionFlags, managementFlags);
	}

	public ParentRole(RoleType type, AbstractRoleHolder stats, UlidValue roleKey, int id, int priority, String colorName,
			ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags) {
		super(type, stats, roleKey, id, null, priority, colorName, icon, actionFlags, managementFlags, null);
	}

	public ParentRole(RoleType type, AbstractRoleHolder stats, UlidValue roleKey, int id, int priority, String colorName,
			ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags, JsonObject json) {
		super(type, stats, roleKey, id, null, priority, colorName, icon, actionFlags, managementFlags, json);

		JsonElement parent = json.get("parent");
		// A missing "parent" key reads as false.
		parent2 = parent != null && parent.getAsBoolean();
	}

	@Override
	public boolean isParent() {
		return parent2;
	}

	public CompletableFuture<Boolean> toggleParent() {
		this.parent2 = !parent2;

		ArrayList<CompletableFuture<?>> futures = new ArrayList<>();
		// The holder must be an AbstractArea or this cast throws; the sub-areas come from that
		// area's owning land.
		for (ClaimedArea area : ((AbstractArea) stats).getOwningLand().getSubAreaList()) {
			if (parent2) {
				// If it's now a parent, we'll create a copy for every area
				if (area.getRoleByParent(this) == null) {
					// The copy takes the area's next priority, so it ranks after the roles the
					// area already has.
					TaxPayingRole copy = new TaxPayingRole(area, this, area.nextPriority());
					area.addRole(copy, true);
				}
			} else {
				// Area copies of a taxable role are kept.
				if (isTaxable()) {
					continue;
				}

				TaxPayingRole role = area.getRoleByParent(this);
				// Copies that still have members, or that refuse deletion, are kept.
				if (role != null && role.getMemberUuids().isEmpty() && role.isDeleteable())
					futures.add(role.delete());
			}
		}

		// The flag change itself is only marked for saving, not written here.
		stats.setSaveChange();

		CompletableFuture<?>[] array = futures.toArray(size -> new CompletableFuture[size]);
		// Captured before the deletions complete, so the future reports the flag as set by this
		// call.
		boolean result = parent2;
		// With no deletions queued, allOf gets an empty array and the future completes at once.
		return CompletableFuture.allOf(array).thenApply(v -> result);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.addProperty("parent", parent2);
		return json;
	}
}
