/*
 * Keeps a world name plus coordinates and rotation apart from any live Bukkit World, so a position
 * can be stored and resolved later. It converts to and from a colon-separated string, where parse
 * and toString share the order world:x:y:z:yaw:pitch, and to and from a JSON object. The world is
 * looked up by name on each call, so getWorld, hasWorld, toLocation and isChunkLoaded follow
 * whether that world is currently loaded.
 */
package me.selsarel.lands.core.location;

import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

public class SavedLocation {

    /**
     * Only the name is kept, so a saved location outlives an unloaded world.
     */
    private final String worldName;
    private final float yaw;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;

    public SavedLocation(String worldName, double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.worldName = worldName;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public SavedLocation(Location location) {
        // The Location must carry a non-null world.
        this(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public static SavedLocation parse(String str) {
        // Null, empty or spaces-only input yields null instead of a location.
        if (str == null || str.replace(" ", "").equals("")) {
            return null;
        }

        String[] split = str.split(":");

        // A world name containing ':' splits into more than six parts and so yields null;
        // non-numeric parts throw NumberFormatException.
        if (split.length != 6) {
            return null;
        }

        double x = Double.parseDouble(split[1]);
        double y = Double.parseDouble(split[2]);
        double z = Double.parseDouble(split[3]);
        float yaw = Float.parseFloat(split[4]);
        float pitch = Float.parseFloat(split[5]);

        return new SavedLocation(split[0], x, y, z, yaw, pitch);
    }

    public static SavedLocation fromJson(JsonObject json) {
        return new SavedLocation(json.get("world").getAsString(), json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(), json.get("yaw").getAsFloat(), json.get("pitch").getAsFloat());
    }

    public boolean isAt(World world, int x, int y, int z) {
        // An unloaded stored world gives null here, so the check fails.
        if (!world.equals(getWorld())) {
            return false;
        }

        // The int coordinates are compared exactly with the stored doubles, so 10.5 never matches
        // block 10; only whole-number positions can match.
        return x == this.x && y == this.y && z == this.z;
    }

    public int getBlockX() {
        // Flooring keeps negatives right: -0.5 gives block -1, where a plain cast would give 0.
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    // block coordinate to chunk coordinate
    public int getChunkX() {
        // The coordinate is floored before the shift: x 37.9 becomes 37, then chunk 2.
        return getBlockX() >> 4;
    }

    public int getChunkZ() {
        // The arithmetic shift also floors negatives: block -1 gives chunk -1.
        return getBlockZ() >> 4;
    }

    public Location toLocation() {
        // The world is null here when it is not loaded.
        return new Location(getWorld(), x, y, z, yaw, pitch);
    }

    @Nullable
    public World getWorld() {
        return Bukkit.getWorld(getWorldName());
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public boolean isChunkLoaded() {
        World world = getWorld();

        // An unknown or unloaded world counts as not loaded rather than failing.
        if (world == null) {
            return false;
        }

        return world.isChunkLoaded(getChunkX(), getChunkZ());
    }

    public boolean hasWorld() {
        return getWorld() != null;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("world", worldName);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("yaw", yaw);
        json.addProperty("pitch", pitch);

        return json;
    }

    @Override
    public String toString() {
        return worldName + ":" + x + ":" + y + ":" + z + ":" + yaw + ":" + pitch;
    }
}
