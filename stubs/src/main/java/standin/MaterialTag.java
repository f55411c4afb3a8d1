// Stand-in server (for the Bukkit server API): a fixed tag of materials, as org.bukkit.Tag names them.
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.jetbrains.annotations.NotNull;

public final class MaterialTag implements Tag<Material> {
    private final String name;
    private final Set<Material> values;

    /**
     * The members are fixed when the tag is made, unlike the server's tags, which data packs can
     * change on reload.
     */
    public MaterialTag(@NotNull String name, @NotNull Material first, @NotNull Material... rest) {
        this.name = name;
        this.values = Collections.unmodifiableSet(EnumSet.of(first, rest));
    }

    @Override
    public boolean isTagged(@NotNull Material item) {
        return values.contains(item);
    }

    @Override
    public @NotNull Set<Material> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "Tag[minecraft:" + name + "]";
    }
}
