// Stand-in server (for the Bukkit server API): a player profile of a UUID and a name.
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID uuid;
    private final String name;

    public StandInPlayerProfile(@Nullable UUID uuid, @Nullable String name) {
        if (uuid == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either a UUID or a name is needed");
        }
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public @Nullable UUID getUniqueId() {
        return uuid;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    @Override
    public boolean isComplete() {
        return uuid != null && name != null && !name.isEmpty();
    }

    @Override
    public PlayerProfile clone() {
        return new StandInPlayerProfile(uuid, name);
    }

    @Override
    public boolean equals(Object o) {
        // Only the UUID and the name are compared, whereas a Bukkit server's profiles also compare
        // their properties, such as textures.
        return o instanceof StandInPlayerProfile && Objects.equals(((StandInPlayerProfile) o).uuid, uuid) && Objects.equals(((StandInPlayerProfile) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name);
    }

    @Override
    public String toString() {
        return "PlayerProfile{" + uuid + ", " + name + "}";
    }
}
