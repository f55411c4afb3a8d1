/*
 * A land role that can be marked as a parent, in which case each area of the owning land gets its
 * own role with the same id. toggleParent flips the flag, then adds missing area copies or
 * unregisters memberless ones. The flag is saved under the "parent" key that the JSON constructor
 * reads back.
 */
package me.selsarel.lands.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.role.holder.RoleHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.LandAreaImpl;

import org.bukkit.inventory.ItemStack;

public class ParentRole extends TaxRole {
    private boolean parent;

    public ParentRole(RoleType type, RoleHolder holder, String name, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags) {
        super(type, holder, name, actionFlags, manageFlags);
    }

    public ParentRole(RoleType type, RoleHolder holder, int roleId, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags) {
        super(type, holder, roleId, priority, name, icon, actionFlags, manageFlags, null);
    }

    /**
     * json must be non-null here because get is called on it directly; a missing "parent" key
     * reads as false.
     */
    public ParentRole(RoleType type, RoleHolder holder, int roleId, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> manageFlags, JsonObject json) {
        super(type, holder, roleId, priority, name, icon, actionFlags, manageFlags, json);

        JsonElement element = json.get("parent");
        this.parent = element != null && element.getAsBoolean();
    }

    @Override
    public boolean isParent() {
        return this.parent;
    }

    public boolean toggleParent() {
        this.parent = !this.parent;

        // The holder is cast to AbstractArea, so this works only for roles whose holder is one.
        for (LandAreaImpl area : ((AbstractArea) holder).getOwnerLand().getAreas()) {
            if (this.parent) {
                if (area.getRoleById(getRoleId()) == null) { // may still have an area role with this id.
                    // The area copy takes this role's id, type, name, icon and flags, at the
                    // area's lowest free priority.
                    area.addRole(new TaxRole(area, this, area.getLowestFreePriority()), true);
                }
            } else { // remove subrole if it has no members
                // The flag is already false here, so only non-NORMAL types are skipped and keep
                // their area roles.
                if (isSpecialRole()) continue;
                TaxRole role = area.getRoleById(getRoleId());
                if (role != null && role.getMembers().isEmpty()) {
                    role.unregister(false);
                }
            }
        }

        holder.setSaveChange();
        return this.parent;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("parent", this.parent);
        return json;
    }
}
