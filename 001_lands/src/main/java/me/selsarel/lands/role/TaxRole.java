/*
 * A role that carries a tax flag on top of RoleImpl. New and copied roles take a default from
 * their type, unless they hold the SETTING_EDIT_TAXES manage flag. Roles loaded from JSON use the
 * stored "taxes" value and fall back to the type alone. toJson writes the flag back under that
 * key.
 */
package me.selsarel.lands.role;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.role.holder.RoleHolder;
import me.selsarel.lands.impl.objects.base.RoleImpl;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class TaxRole extends RoleImpl implements Role {
    protected boolean taxes;

    public TaxRole(RoleType type, RoleHolder holder, String name, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags) {
        super(type, holder, name, new ItemStack(Material.PLAYER_HEAD), actionFlags, manageFlags);
        this.taxes = isTaxedByDefault(this);
    }

    /**
     * A null json gives the same default as a new role; a json without "taxes" skips the manage
     * flag check.
     */
    public TaxRole(RoleType type, RoleHolder holder, int roleId, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags, @Nullable JsonObject json) {
        super(type, holder, roleId, priority, name, icon, actionFlags, manageFlags);
        if (json != null) {
            this.taxes = json.has("taxes") ? json.get("taxes").getAsBoolean() : type.paysTaxes();
        } else {
            this.taxes = isTaxedByDefault(this);
        }
    }

    public TaxRole(RoleHolder holder, TaxRole role, int priority) {
        // Flag sets are copied into new HashSets and the icon into a new ItemStack, so the copy
        // can change them without touching the source; taxes is recomputed, not copied.
        super(role.getType(), holder, role.getRoleId(), priority, role.getColorName(), new ItemStack(role.getIcon()), new HashSet<>(role.getActionFlags()), new HashSet<>(role.getManageFlags()));
        this.taxes = isTaxedByDefault(this);
    }

    private static boolean isTaxedByDefault(TaxRole role) {
        // Runs after the super constructor, so the flags checked here are already set.
        if (role.hasManageFlag(Flags.SETTING_EDIT_TAXES)) return false;
        return role.getType().paysTaxes();
    }

    public boolean isTaxExempt() {
        return false;
    }

    public boolean isParent() {
        return false;
    }

    public final boolean getTaxes() {
        return this.taxes;
    }

    public void setTaxes(boolean taxes) {
        if (this.type == RoleType.OWNER) {
            throw new IllegalStateException("Owners can't pay taxes to themselves.");
        }
        this.taxes = taxes;
        setSaveChange();
    }

    public boolean isSpecialRole() {
        // parent roles and every role type other than NORMAL
        return isParent() || type != RoleType.NORMAL;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("taxes", this.taxes);
        return json;
    }
}
