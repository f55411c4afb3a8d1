// Stand-in for the Bukkit server API (org.bukkit.material.PressureSensor): legacy material data of a pressure plate.
package org.bukkit.material;

public interface PressureSensor {
    boolean isPressed();
}
