// Stand-in for the Bukkit server API (org.bukkit.entity.minecart.HopperMinecart): a minecart with a hopper inventory.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.InventoryHolder;

public interface HopperMinecart extends Vehicle, InventoryHolder {
}
