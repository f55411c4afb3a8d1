/*
 * Role that carries a taxes flag on top of the shared role data. When a role is loaded, the flag
 * comes from the JSON "taxes" key. Otherwise it comes from computeTaxes: false for roles allowed
 * to edit tax settings, else the role type's default. Area copies are built from a parent role
 * with its key, id, icon and flag sets duplicated, and they compute their own flag.
 */
package me.selsarel.lands.roles;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class TaxPayingRole extends AbstractRole implements Role {
	protected boolean taxes;

	public TaxPayingRole(RoleType type, AbstractRoleHolder stats, String colorName, Set<RoleFlag> actionFlags,
			Set<RoleFlag> managementFlags) {
		super(type, null, stats, colorName, new ItemStack(Material.PLAYER_HEAD), actionFlags, managementFlags);

		this.taxes = computeTaxes(this);
	}

	public TaxPayingRole(RoleType type, AbstractRoleHolder stats, UlidValue roleKey, int roleId, @Nullable TaxPayingRole parent,
			int priority, String colorName, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags,
			@Nullable JsonObject json) {
		super(type, stats, roleKey, roleId, parent, priority, colorName, icon, actionFlags, managementFlags);

		if (json != null) {
			// JSON without a "taxes" key uses the type default directly, so the tax-editing flag
			// is not considered on this path.
			this.taxes = json.has("taxes") ? json.get("taxes").getAsBoolean() : type.paysTaxes();
		} else {
			this.taxes = computeTaxes(this);
		}
	}

	public TaxPayingRole(AbstractRoleHolder stats, TaxPayingRole parent, int priority) {
		// The icon and both flag sets are copied into new objects, so later edits to the copy
		// leave the parent role unchanged; key and id are shared with the parent.
		super(parent.getType(), stats, parent.getUlidKey(), parent.getRoleId(), parent, priority,
				parent.getColorName(), new ItemStack(parent.getIcon()),
				new HashSet<>(parent.getActionFlags()), new HashSet<>(parent.getManagementFlags()));

		this.taxes = computeTaxes(this);
	}

	private static boolean computeTaxes(TaxPayingRole role) {
		// For example, a role whose type pays taxes but which holds the tax-editing management
		// flag gets false.
		if (role.hasManagementFlag(Flags.SETTING_EDIT_TAXES)) {
			// If role has this flag, we'll set taxes to false.
			return false;
		}

		return role.getType().paysTaxes();
	}

	public boolean isFixed() {
		return false;
	}

	public boolean isParent() {
		return false;
	}

	public final boolean getTaxes() {
		return taxes;
	}

	public void setTaxes(boolean value) {
		// Owners can never pay taxes; this throws before anything changes.
		if (this.type == RoleType.OWNER)
			throw new IllegalStateException("Owners can't pay taxes to themselves.");

		this.taxes = value;
		// The change is marked for a later save, not written immediately.
		setSaveChange();
	}

	public boolean isTaxable() {
		// In this class isParent is always false, so taxable means the type is not NORMAL.
		// ParentRole overrides isParent to add parent roles.
		return isParent() || this.type != RoleType.NORMAL;
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.addProperty("taxes", taxes);
		return json;
	}
}
